#!/usr/bin/env bash
# Called by the pom in generate-sources: build-android.sh MAIN_AARS TEST_AARS JAVA_HOME
# (AAR paths joined by ':'). Unpacks the AARs' classes onto the class paths, makes R and the
# resource APK with aapt, writes Robolectric's test config and builds the JNI libraries.
set -euo pipefail
main_aars=$1 test_aars=$2 java_home=$3
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/test-aar-classes"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res_args=()
n=0
unpack() { # unpack AAR_PATHS CLASSES_DIR
    local aar d
    IFS=: read -ra aars <<<"$1"
    for aar in "${aars[@]}"; do
        [[ -n $aar ]] || continue
        n=$((n + 1)); d=$t/aar/$n
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [[ -f $jar ]] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then res_args+=(-S "$d/res"); fi
    done
}
unpack "$main_aars" "$t/classes"
unpack "$test_aars" "$t/test-aar-classes"

assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.github.angads25.filepicker \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat >"$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorvevik.mixmusic
EOF

jni=(-shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux")
gcc "${jni[@]}" src/main/jni/lame.c -o "$t/native/libgoolame.so" -lmp3lame
gcc "${jni[@]}" src/main/jni/ffmpegjni.c -o "$t/native/libffmpegjni.so" -lavformat -lavcodec -lswresample -lavutil
