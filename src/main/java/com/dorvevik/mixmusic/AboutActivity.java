/*
 * Shows the app name and the installed package's version name. If the package manager cannot find
 * this app's own package, the version text is left unset and only the stack trace is printed.
 */
package com.dorvevik.mixmusic;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * 关于界面，显示应用名称与版本号
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        try {
            // Flags of 0 ask only for the basic package info, which already carries versionName.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
