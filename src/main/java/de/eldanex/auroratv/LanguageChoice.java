/*
 * Maps a stored UI language choice to an effective language and a formatting Locale. `resolve`
 * builds on `normalize`, and `formatting` builds on `resolve`. The value "system" defers to the
 * device's locale list, and "en" is the last fallback.
 */
package de.eldanex.auroratv;

import java.util.List;
import java.util.Locale;

/** Normalizes persisted language choices and resolves Android's language list. */
final class LanguageChoice {
    /**
     * Any value not in `TranslatedLanguages.UI` becomes "system", so an outdated or corrupted
     * stored value falls back to the device languages.
     */
    static String normalize(String choice) {
        return TranslatedLanguages.UI.contains(choice) ? choice : "system";
    }

    static String resolve(String choice, List<Locale> systemLocales) {
        String normalized = normalize(choice);
        if (!"system".equals(normalized)) return normalized;
        // Only the language part is compared, so the first system locale whose language is
        // supported wins, in list order.
        for (Locale locale : systemLocales) {
            if (TranslatedLanguages.UI.contains(locale.getLanguage())) {
                return locale.getLanguage();
            }
        }
        return "en";
    }

    static Locale formatting(String choice, List<Locale> systemLocales, Locale fallback) {
        String language = resolve(choice, systemLocales);
        String country = fallback.getCountry();
        // The region comes from the first system locale with the same language and a non-empty
        // country, otherwise from the fallback. For example, "de" with system locales [en-US,
        // de-AT] gives de-AT.
        for (Locale locale : systemLocales) {
            if (language.equals(locale.getLanguage()) && !locale.getCountry().isEmpty()) {
                country = locale.getCountry();
                break;
            }
        }
        return country.isEmpty()
                ? Locale.forLanguageTag(language)
                : new Locale.Builder().setLanguage(language).setRegion(country).build();
    }

    static String title(String choice) {
        return AppText.text("system".equals(choice)
                ? "settings.language.system"
                : "languages." + choice);
    }
}
