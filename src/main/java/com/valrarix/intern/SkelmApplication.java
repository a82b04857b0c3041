/*
 * Wraps the base context through LocaleHelper before anything else, applies the stored night mode
 * in onCreate, then calls LocaleHelper again and starts BouncerPermissionHelper with the
 * application.
 */
package com.valrarix.intern;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public class SkelmApplication extends Application {
    private static final String PREFS_SETTINGS = "skelm_settings_prefs";
    private static final String KEY_THEME = "app_theme_mode";

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context is passed to super, so application resources use what LocaleHelper
        // returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setting the default night mode here, before any activity starts, lets the first screen
        // open in the chosen theme.
        applySavedTheme();
        LocaleHelper.onAttach(this);
        BouncerPermissionHelper.startBouncerProtection(this);
    }

    private void applySavedTheme() {
        String mode = getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE)
                .getString(KEY_THEME, "system");
        // An unset preference reads as "system", and any unrecognised stored value also falls back
        // to following the system setting.
        switch (mode) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
