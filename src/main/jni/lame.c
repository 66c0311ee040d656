#include <jni.h>
#include <lame/lame.h>

/* One encoder at a time, as the app uses it. */
static lame_global_flags *gfp = NULL;

JNIEXPORT jstring JNICALL
Java_com_dorvevik_mixmusic_Lame_hello(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, get_lame_version());
}

JNIEXPORT void JNICALL
Java_com_dorvevik_mixmusic_Lame_init(JNIEnv *env, jobject obj, jint inSampleRate,
                                     jint inChannel, jint outSampleRate, jint outBitRate,
                                     jint quality)
{
    gfp = lame_init();
    lame_set_in_samplerate(gfp, inSampleRate);
    lame_set_num_channels(gfp, inChannel);
    lame_set_out_samplerate(gfp, outSampleRate);
    /* The app passes bits per second, LAME wants kbps. */
    lame_set_brate(gfp, outBitRate / 1000);
    lame_set_quality(gfp, quality);
    lame_init_params(gfp);
}

JNIEXPORT jint JNICALL
Java_com_dorvevik_mixmusic_Lame_encode(JNIEnv *env, jobject obj, jshortArray buffer_l,
                                       jshortArray buffer_r, jint samples, jbyteArray mp3buff)
{
    jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, buffer_r, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3buff, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buff);

    int result = lame_encode_buffer(gfp, l, r, samples, (unsigned char *) mp3, size);

    (*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buff, mp3, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_dorvevik_mixmusic_Lame_flush(JNIEnv *env, jobject obj, jbyteArray mp3buff)
{
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3buff, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buff);

    int result = lame_encode_flush(gfp, (unsigned char *) mp3, size);

    (*env)->ReleaseByteArrayElements(env, mp3buff, mp3, 0);
    return result;
}

JNIEXPORT void JNICALL
Java_com_dorvevik_mixmusic_Lame_close(JNIEnv *env, jobject obj)
{
    lame_close(gfp);
    gfp = NULL;
}
