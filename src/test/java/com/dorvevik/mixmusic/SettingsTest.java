/*
 * Tests the settings screen, opened from the main screen's options menu: its switches, its link
 * and version entries, and its two locales. openSettings and click go through the real menu and
 * preference list, so the mapping from preference key to stored option is covered too. Most checks
 * then build a fresh MainActivity to see the stored options take effect. nextStarted reads the
 * next intent recorded by the application's shadow.
 */
package com.dorvevik.mixmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Keys of the four switches. The options they write carry other names; for example,
     * delete_cache writes deleteCache.
     */
    private static final String[] SWITCHES = {"delete_cache", "netease_mode", "dev_mode", "visual_convert"};
    private final SharedPreferences option =
            RuntimeEnvironment.getApplication().getSharedPreferences("option", Context.MODE_PRIVATE);

    /** Opens the settings from MainActivity's options menu, as the user does. */
    private PreferenceFragment openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.option);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The options menu must start settingActivity.
        assertEquals(settingActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(settingActivity.class, intent).setup().get();
        // settingActivity puts its fragment in the content container, so the fragment is found by
        // that ID.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Finds the preference's row by identity in the list adapter and clicks that row, the
            // same path a tap takes; a key with no row clicks nothing.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void switchesToggleTheirOptionsAndMainActivityHonoursThem() {
        PreferenceFragment fragment = openSettings();
        for (String key : SWITCHES) {
            click(fragment, key);
        }
        // One click on each switch turns all four options on, from their default of off.
        assertTrue(option.getBoolean("deleteCache", false) && option.getBoolean("nt_mode", false)
                && option.getBoolean("dev_mode", false) && option.getBoolean("visual_convert", false));

        fragment = openSettings();
        for (String key : SWITCHES) {
            // A fresh settings screen shows every switch checked, read back from the stored
            // options.
            assertTrue(key, ((TwoStatePreference) fragment.findPreference(key)).isChecked());
        }
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        // create() alone is enough for the mode switch to have set properties.root to the music
        // folder.
        assertEquals(new File("/mnt/sdcard/netease/cloudmusic/music"), created.properties.root);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With dev_mode on, divide and mix are visible from the start, and a toast announces debug
        // mode.
        assertEquals(View.VISIBLE, main.divideButton.getVisibility());
        assertEquals(View.VISIBLE, main.mixButton.getVisibility());
        assertTrue(ShadowToast.showedToast("调试模式开启,请合法操作"));
        main.mixButton.performClick();
        // visual_convert sends the mix click to CompositionActivity.
        assertEquals(CompositionActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Clicking the mode switch again turns it off, and a new screen's root falls back to /mnt.
        click(fragment, "netease_mode");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new File("/mnt"), main.properties.root);
    }

    @Test
    public void linksOpenTheirPagesDonateOpensAlipayAndVersionOpensAbout() {
        PreferenceFragment fragment = openSettings();
        String[][] links = {{"lame_version", "http://lame.sourceforge.net/"}, {"ffmpeg_version", "http://ffmpeg.org/"},
                {"file_picker", "https://github.com/Angads25/android-filepicker"}};
        // Each link entry starts an ACTION_VIEW intent whose data is that entry's page address.
        for (String[] link : links) {
            click(fragment, link[0]);
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        click(fragment, "donate");
        // Donate starts an intent with a payment app's QR scheme; only the part up to _t= is
        // compared.
        assertTrue(nextStarted().getDataString().startsWith("alipayqr://platformapi/startapp?saId=10000007"
                + "&clientVersion=3.7.0.0718&qrcode=HTTPS%3A%2F%2FQR.ALIPAY.COM%2FYOUR_QR_CODE%3F_s%3Dweb-other&_t="));

        // The version entry opens AboutActivity, which shows the app name and version 1.0.
        click(fragment, "version");
        Intent about = nextStarted();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("mixmusic", ((TextView) activity.findViewById(R.id.about_name)).getText().toString());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }

    private static void assertLanguage(String loadLeft, String settings, String deleteCache, String pickLeft) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(loadLeft, main.leftAudioLoadButton.getText().toString());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(settings, toolbar.getMenu().findItem(R.id.option).getTitle().toString());
        // Read permission is granted so the left load click opens the file picker dialog, whose
        // title is checked next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.leftAudioLoadButton.performClick();
        assertEquals(pickLeft, ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.github.angads25.filepicker.R.id.title)).getText().toString());
        shadowOf(main).clickMenuItem(R.id.option);
        Activity settingsActivity = Robolectric.buildActivity(settingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settingsActivity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(deleteCache, fragment.findPreference("delete_cache").getTitle().toString());
    }

    @Test
    public void englishLocaleShowsEnglishScreensMenusPreferencesAndDialogs() {
        // The default qualifiers give the English strings.
        assertLanguage("Load left source", "Settings", "Delete cache files after mixing", "Select Left Audio File");
    }

    @Test
    public void chineseLocaleShowsChineseScreensMenusPreferencesAndDialogs() {
        // zh-rCN switches the resources to the Chinese strings before any screen is built.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertLanguage("载入左音源", "设置", "混音后删除缓存文件", "选择左音频文件");
    }
}
