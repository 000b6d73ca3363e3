/*
 * Keeps the user's language choice in private preferences and applies it to contexts. choice reads
 * the stored value, normalized and defaulting to "system"; locale resolves it against the device
 * locale list; wrap builds a context whose configuration uses that locale.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

final class AppLanguage {
    private static final String PREFERENCES = "zapfaster-language";

    static String choice(Context context) {
        return LanguageChoice.normalize(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("language", "system"));
    }

    static boolean save(Context context, String language) {
        // The value is normalized before storing; commit writes synchronously and returns whether
        // the write succeeded.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("language", LanguageChoice.normalize(language)).commit();
    }

    static Locale locale(Context context) {
        // Reads the device-wide locale list, not the context's, which wrap may have overridden.
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        java.util.List<Locale> values = new java.util.ArrayList<Locale>();
        for (int index = 0; index < locales.size(); index += 1) values.add(locales.get(index));
        // An empty device list falls back to Locale.getDefault().
        return LanguageChoice.formatting(choice(context), values,
                locales.isEmpty() ? Locale.getDefault() : locales.get(0));
    }

    static Context wrap(Context context) {
        // Copies the configuration so the original context's resources stay unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale(context)));
        // Layout direction follows the chosen locale, so right-to-left languages mirror the
        // layout.
        configuration.setLayoutDirection(locale(context));
        return context.createConfigurationContext(configuration);
    }
}
