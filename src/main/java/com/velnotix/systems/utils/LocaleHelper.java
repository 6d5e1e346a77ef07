package com.velnotix.systems.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the language chosen in the general settings to every screen's base context. The choice
 * is kept here, under its own key; with nothing stored the context is left as it is.
 */
public class LocaleHelper {
    private static final String PREFS_NAME = "locale_helper";
    private static final String SELECTED_LANGUAGE = "selected_language";

    public static Context onAttach(Context context) {
        // With no language stored, the context is returned unchanged and the system's own locale
        // applies.
        String language = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(SELECTED_LANGUAGE, null);
        if (language == null)
            return context;
        return updateResources(context, language);
    }

    public static Context setLocale(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SELECTED_LANGUAGE, language);
        // apply() writes to disk in the background, but the in-memory value is visible at once, so
        // the next onAttach in this process already reads the new language.
        editor.apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // This changes the process-wide default locale, so formatting that uses the default locale
        // follows the choice as well, not just this context's resources.
        Locale.setDefault(locale);

        // The configuration is copied, so the caller's context keeps its own; only the returned
        // context carries the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
