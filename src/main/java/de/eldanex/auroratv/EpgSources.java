/*
 * Reads the EPG source URLs configured in a settings object as an ordered, de-duplicated list and
 * merges a focused form's selection into it. The epgSources array takes priority over the single
 * epg string; entries are trimmed, blanks are skipped, and each one is normalized by
 * Playlist.httpUrl. Membership in PRESETS separates built-in choices from custom URLs.
 */
package de.eldanex.auroratv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Focused setup-owned EPG-source model. */
final class EpgSources {
    /**
     * Built-in choices; any configured URL not in this list counts as custom.
     */
    static final List<String> PRESETS = Arrays.asList(
            "https://www.open-epg.com/files/germany.xml.gz",
            "https://epg.pw/xmltv/epg_DE.xml.gz",
            "https://iptv-epg.org/files/epg-de.xml.gz");

    static List<String> configured(JSONObject settings) throws Exception {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        JSONArray array = settings.optJSONArray("epgSources");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) add(result, array.getString(index));
        } else {
            add(result, settings.optString("epg"));
        }
        return new ArrayList<>(result);
    }

    private static void add(Set<String> result, String raw) throws Exception {
        // Rejects a bad URL with a localized InputException. The limit of 8 is checked after
        // adding, and duplicates don't grow the set, so only a ninth distinct URL fails.
        String url = raw.trim();
        if (url.isEmpty()) return;
        try {
            result.add(Playlist.httpUrl(url));
        } catch (Exception e) {
            throw new SetupServer.InputException(
                    AppText.text("epg.please_use_valid_http_https_urls_for_epg_sources"));
        }
        if (result.size() > 8) {
            throw new SetupServer.InputException(
                    AppText.text("epg.please_select_at_most_eight_additional_epg_sources"));
        }
    }

    /** Applies only the focused EPG fields to the current canonical configuration. */
    static void merge(JSONObject target, JSONObject focused) throws Exception {
        // The focused list comes first. Unless replaceEpgCustom is set, existing custom URLs are
        // appended, while presets absent from the focused list are dropped. The limit applies to
        // the combined list, and the legacy epg field is emptied.
        if (focused.has("epgSources")) {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            JSONArray array = focused.getJSONArray("epgSources");
            for (int index = 0; index < array.length(); index++) add(result, array.getString(index));
            if (!focused.optBoolean("replaceEpgCustom", false)) {
                for (String url : configured(target)) if (!PRESETS.contains(url)) add(result, url);
            }
            target.put("epgSources", new JSONArray(result)).put("epg", "");
        }
        // epgAuto is only copied when the form supplies it.
        if (focused.has("epgAuto")) target.put("epgAuto", focused.getBoolean("epgAuto"));
    }

    static JSONArray selectedPresets(JSONObject settings) throws Exception {
        JSONArray result = new JSONArray();
        for (String url : configured(settings)) if (PRESETS.contains(url)) result.put(url);
        return result;
    }

    static int customCount(JSONObject settings) throws Exception {
        int result = 0;
        for (String url : configured(settings)) if (!PRESETS.contains(url)) result += 1;
        return result;
    }
}
