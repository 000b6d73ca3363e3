/*
 * Lists the language codes with translations for the app interface (UI) and for web content (WEB);
 * both lists currently hold the same five codes.
 */
package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.List;

/** Languages for which translations exist. */
final class TranslatedLanguages {
    static final List<String> UI = Arrays.asList("de", "en", "tr", "ar", "ru");
    static final List<String> WEB = Arrays.asList("de", "en", "tr", "ar", "ru");
}
