/*
 * Shows SettingsFragment as the screen's whole content by replacing whatever the content container
 * holds; the screen sets no layout of its own.
 */
package com.dorvevik.mixmusic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 设置界面，显示SettingsFragment
 */
public class settingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
