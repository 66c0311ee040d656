/*
 * Builds the settings screen from one of two preference XML resources, chosen by the static
 * languageSelect.isEn flag, and keeps four boolean options in the private "option"
 * SharedPreferences file. onCreate first copies each stored value into its checkbox or switch,
 * then attaches click listeners. The option listeners flip the stored value, the link listeners
 * open a web page or AboutActivity, and the donate entry passes a QR payload to openAlipayPayPage,
 * which URL-encodes it and sends an alipayqr view intent through openUri.
 */
package com.dorvevik.mixmusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;

import java.net.URLEncoder;

public class SettingsFragment extends PreferenceFragment {
    /**
     * QR payload used by the donate entry; openAlipayPayPage URL-encodes it before putting it into
     * the alipayqr URI.
     */
    public static final String
            ALIPAY_PERSON_2 = "HTTPS://QR.ALIPAY.COM/YOUR_QR_CODE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read only while the fragment is created, so changing it later does not alter
        // a screen that is already built.
        if (languageSelect.isEn) {
            addPreferencesFromResource(R.xml.preferenceen);
        }
        else {
            addPreferencesFromResource(R.xml.preference);

        }
        // Editor and reader both use the same private "option" file, and the anonymous listeners
        // below capture both, which is why they are final.
        final SharedPreferences.Editor writer = getActivity().getSharedPreferences("option", Context.MODE_PRIVATE).edit();

        final SharedPreferences reader = getActivity().getSharedPreferences("option", Context.MODE_PRIVATE);
        SwitchPreference DeswitchPreference = (SwitchPreference) findPreference("delete_cache");
        SwitchPreference NTModeswitchPreference = (SwitchPreference) findPreference("netease_mode");
        CheckBoxPreference dev_mode = (CheckBoxPreference) findPreference("dev_mode");
        CheckBoxPreference visual_mode = (CheckBoxPreference) findPreference("visual_convert");
        // Every missing key defaults to false, so on first run all four options show unchecked.
        // The stored keys "deleteCache" and "nt_mode" differ from the preference keys delete_cache
        // and netease_mode, so this method is the only place that maps one to the other.
        boolean dev_Mode_bool = reader.getBoolean("dev_mode", false);
        boolean visual_convert_bool = reader.getBoolean("visual_convert", false);
        boolean switchState = reader.getBoolean("deleteCache", false);
        boolean nt_mode_bool = reader.getBoolean("nt_mode", false);
        dev_mode.setChecked(dev_Mode_bool);
        visual_mode.setChecked(visual_convert_bool);
        DeswitchPreference.setChecked(switchState);
        NTModeswitchPreference.setChecked(nt_mode_bool);
        Preference lame = findPreference("lame_version");
        Preference ffmpeg = findPreference("ffmpeg_version");
        Preference angads25 = findPreference("file_picker");
        Preference donate = findPreference("donate");
        Preference about = findPreference("version");

        visual_mode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Toggles from the last stored value, not from the widget. For example, stored
                // false becomes true on the first click and false again on the second.
                boolean b = reader.getBoolean("visual_convert", false);
                writer.putBoolean("visual_convert", !b);
                Log.d("visual_convert", ": " + (!b));
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next click's getBoolean already sees the new value.
                writer.apply();
                return false;
            }

        });
        dev_mode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                boolean b = reader.getBoolean("dev_mode", false);
                writer.putBoolean("dev_mode", !b);
                Log.d("dev_mode", ": " + (!b));
                writer.apply();
                return false;
            }

        });
        angads25.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the project page of the file picker library in whatever app handles
                // ACTION_VIEW for https links.
                Uri uri = Uri.parse("https://github.com/Angads25/android-filepicker");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });

        lame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("http://lame.sourceforge.net/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });
        ffmpeg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("http://ffmpeg.org/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });
        NTModeswitchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same read-negate-apply toggle as above, stored under "nt_mode".
                boolean b = reader.getBoolean("nt_mode", false);
                writer.putBoolean("nt_mode", !b);
                writer.apply();
                return false;
            } });


        DeswitchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Stored under "deleteCache", the key that the initial setChecked call reads.
                boolean b = reader.getBoolean("deleteCache", false);
                writer.putBoolean("deleteCache", !b);
                writer.apply();
                return false;
            }
        });
        donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The boolean result of openAlipayPayPage is ignored here.
                SettingsFragment.openAlipayPayPage(getActivity(), ALIPAY_PERSON_2);
                return false;
            }
        });
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                // Explicit intent to AboutActivity, built from the hosting activity as its
                // context.
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Returns true once openUri returns without throwing. If no installed app handles the alipayqr
     * scheme, startActivity throws, the exception is logged and the result stays false.
     */
    public static boolean openAlipayPayPage(Context context, String qrcode) {
        boolean result = false;
        try {
            // If encoding throws, the exception is swallowed and the raw qrcode string is used
            // instead.
            qrcode = URLEncoder.encode(qrcode, "utf-8");
        } catch (Exception e) {
        }
        try {
            final String alipayqr = "alipayqr://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=" + qrcode;
            // The appended "%3F_s%3Dweb-other" is already percent-encoded, so it becomes part of
            // the qrcode value. "&_t=" adds a separate parameter holding the current time in
            // milliseconds.
            openUri(context, alipayqr + "%3F_s%3Dweb-other&_t=" + System.currentTimeMillis());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Any exception from parsing or starting the activity reaches the caller, which is where
     * openAlipayPayPage catches it.
     */
    private static void openUri(Context context, String s) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
        context.startActivity(intent);
    }

}
