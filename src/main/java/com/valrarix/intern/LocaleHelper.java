/*
 * Keeps the user's chosen language code in private shared preferences and builds a context whose
 * resources use that language. onAttach, called from an activity's attachBaseContext, reads the
 * stored code with English as the default and passes it through setLocale, which stores it again
 * and returns the wrapped context.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleHelper {

    public static final String LANG_ENGLISH = "en";
    public static final String LANG_SETSWANA = "tn";
    public static final String LANG_ZULU = "zu";

    private static final String PREF_NAME = "app_language_pref";
    private static final String KEY_LANGUAGE = "selected_language";

    public static Context onAttach(Context context) {
        String lang = getPersistedLanguage(context, LANG_ENGLISH);
        return setLocale(context, lang);
    }

    /**
     * The code is stored before the resources are updated, so getLanguage reflects it at once.
     * apply writes to disk asynchronously.
     */
    public static Context setLocale(Context context, String language) {
        persist(context, language);
        return updateResources(context, language);
    }

    public static String getLanguage(Context context) {
        return getPersistedLanguage(context, LANG_ENGLISH);
    }

    public static String getLanguageDisplayName(Context context) {
        String lang = getLanguage(context);
        // Any code other than the three constants shows as English.
        switch (lang) {
            case LANG_SETSWANA:
                return "Setswana";
            case LANG_ZULU:
                return "isiZulu";
            case LANG_ENGLISH:
            default:
                return "English";
        }
    }

    private static String getPersistedLanguage(Context context, String defaultLanguage) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_LANGUAGE, language).apply();
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Both default-setting calls change process-wide defaults, so locale-dependent formatting
        // elsewhere follows the chosen language too, not only this context.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);

        // The given context is left unchanged. Only the returned one carries the new
        // configuration, so callers must use the return value.
        return context.createConfigurationContext(configuration);
    }
}
