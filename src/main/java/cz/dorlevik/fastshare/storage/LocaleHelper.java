/*
 * Keeps the chosen language in the default shared preferences and applies it to both the JVM
 * default locale and the context's resources. applyDefaultLocale reapplies the stored language, or
 * the current default locale's language when none is stored. setLocale both stores and applies the
 * language.
 */
package cz.dorlevik.fastshare.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    public static void applyDefaultLocale(Context context) {
        setLocale(context, getPersistedLanguage(context, Locale.getDefault().getLanguage()));
    }

    /**
     * Reads the language without applying it; the fallback comes from Locale.getDefault, which
     * setLocale itself changes.
     */
    public static String getLanguage(Context context) {
        return getPersistedLanguage(context, Locale.getDefault().getLanguage());
    }

    public static void setLocale(Context context, String language) {
        persistLanguage(context, language);
        updateResources(context, language);
    }

    private static String getPersistedLanguage(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("Locale.Helper.Selected.Language", defaultLanguage);
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        editor.apply();
    }

    /**
     * Changes the context's existing Configuration in place and pushes it through
     * updateConfiguration, so strings loaded later through these resources use the language;
     * Locale.setDefault also changes the default for the whole process.
     */
    private static void updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
