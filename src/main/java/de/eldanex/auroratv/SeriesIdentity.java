package de.eldanex.auroratv;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a playlist name such as "DE - Show (2008) S01E02": series part, season/episode marker,
 * year in brackets and an upper-case language prefix. Works on raw and on lower-cased names.
 */
final class SeriesIdentity {
    // S01E02, S01 E02, 1x02, "Staffel 1 Folge 2", "Season 1, Episode 2".
    private static final Pattern MARKER = Pattern.compile("(?i)(?<![\\p{L}\\p{N}])(?:s(\\d{1,2})[\\s._-]*e(\\d{1,4})"
            + "|(\\d{1,2})x(\\d{1,3})|(?:staffel|season)[\\s._-]*(\\d{1,2})[\\s.,:_-]*(?:folge|episode)[\\s._-]*(\\d{1,4}))(?!\\d)");
    private static final Pattern LANGUAGE = Pattern.compile("^\\|?([A-Z]{2})\\s*[|:-]\\s*(.+)$");
    private static final Pattern YEAR = Pattern.compile("^(.+?)\\s*[(\\[]((?:19|20)\\d\\d)[)\\]]\\s*$");
    private static final String EDGES = "^[\\s|:._,-]+|[\\s|:._,(\\[-]+$";

    /** Cleaned series name for display and search. */
    final String title;
    /** Series part as written in the playlist (marker and what follows removed). */
    final String original;
    /** -1 when unknown; 0 is Specials. */
    final int season;
    /** -1 when unknown. */
    final int episode;
    /** 0 when unknown. */
    final int year;
    /** English language name from the prefix, "" when unknown. */
    final String language;

    SeriesIdentity(String name) {
        String text = name.trim();
        Matcher marker = MARKER.matcher(text);
        int season = -1, episode = -1;
        String base = text;
        if (marker.find()) {
            int group = marker.group(1) != null ? 1 : marker.group(3) != null ? 3 : 5;
            season = Integer.parseInt(marker.group(group));
            episode = Integer.parseInt(marker.group(group + 1));
            base = text.substring(0, marker.start()).replaceAll(EDGES, "");
            if (base.isEmpty()) base = text.substring(marker.end());
        }
        original = base.replaceAll(EDGES, "");
        String title = original, language = "";
        Matcher prefix = LANGUAGE.matcher(title);
        if (prefix.matches()) {
            String code = prefix.group(1).toLowerCase(Locale.ROOT);
            String known = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
            if (!known.isEmpty() && !known.equalsIgnoreCase(code)) {
                language = known;
                title = prefix.group(2);
            }
        }
        int year = 0;
        Matcher dated = YEAR.matcher(title);
        if (dated.matches()) {
            year = Integer.parseInt(dated.group(2));
            title = dated.group(1);
        }
        this.title = title.replaceAll(EDGES, "");
        this.season = season;
        this.episode = episode;
        this.year = year;
        this.language = language;
    }

    /** Grouping key: the same for every episode of one series. */
    String key() {
        return normalize(original);
    }

    /** Name used for metadata lookups. */
    String query() {
        return title;
    }

    /** Comparison form: accents folded, lower case, runs of other characters as one space. */
    static String normalize(String text) {
        return ChannelStore.normalize(text).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static boolean hasEpisode(String name) {
        return MARKER.matcher(name).find();
    }
}
