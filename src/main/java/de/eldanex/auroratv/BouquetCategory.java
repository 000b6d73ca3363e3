package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Built-in list sections, the guess from a list's name, and the section sort rank. */
final class BouquetCategory {
    /** Names as stored; AppText.category translates them via "categories.<name>". */
    static final List<String> PRESETS = Collections.unmodifiableList(Arrays.asList("Sport", "Bundesliga", "Cinema"));

    private BouquetCategory() {}

    /** Section for a list without a stored one; unknown names get the "other bouquets" text. */
    static String detect(String label) {
        String name = label.toLowerCase(Locale.ROOT);
        // Bundesliga first: its lists usually also say "sport".
        if (name.contains("bundesliga")) return "Bundesliga";
        if (name.contains("sport")) return "Sport";
        if (name.contains("cinema") || name.contains("kino") || name.contains("film") || name.contains("movie")) return "Cinema";
        return AppText.text("ui.other_bouquets");
    }

    /** Presets in their order, then custom sections, then "other bouquets". */
    static int rank(String section) {
        int index = PRESETS.indexOf(section);
        if (index >= 0) return index;
        return section.equals(AppText.text("ui.other_bouquets")) ? PRESETS.size() + 1 : PRESETS.size();
    }
}
