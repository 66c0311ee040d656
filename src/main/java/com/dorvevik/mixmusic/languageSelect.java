/*
 * Process-wide flag that makes SettingsFragment load its English preference layout.
 */
package com.dorvevik.mixmusic;

public class languageSelect {
    public static boolean isEn = false;
}
