/*
 * Turns TMDB JSON responses into read models, taking each text field from the response in the
 * requested language and falling back to the English response when that field is null, missing or
 * blank. `language` picks the request language, `uniqueSearch` accepts a search result only when
 * exactly one candidate matches by name and year, and Show and Season each merge a
 * selected/English response pair.
 */
package de.eldanex.auroratv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** TMDB read models with field-wise fallback to English. */
final class Tmdb {

    /** The configured locale's language tag if it is well-formed, otherwise en-US. */
    static String language(Context context) {
        String value = context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        // Example: "de-DE" and "zh-Hant-TW" pass the check. A tag that fails it falls back to
        // en-US.
        return value.matches("[a-zA-Z]{2,3}(?:-[a-zA-Z0-9]{2,8})*") ? value : "en-US";
    }

    static String value(JSONObject json, String field) {
        // A null object, a JSON null or a missing field all give an empty string. Other values are
        // returned trimmed.
        return json == null || json.isNull(field) ? "" : json.optString(field, "").trim();
    }

    static String translated(JSONObject selected, JSONObject english, String field) {
        String translated = value(selected, field);
        // Because value trims, a whitespace-only translation counts as missing.
        return translated.isEmpty() ? value(english, field) : translated;
    }

    static String poster(String path) {
        // Only a single path segment of letters, digits, dots, underscores or hyphens that ends in
        // .jpg or .png is accepted. It is appended to a fixed image base, and anything else gives
        // an empty string.
        return path.matches("/[A-Za-z0-9._-]+\\.(?:jpg|png)")
                ? "https://image.tmdb.org/t/p/w342" + path : "";
    }

    /**
     * Returns 0 when there are no results, no match, or more than one match.
     */
    static int uniqueSearch(JSONObject search, TvMaze.Show show) {
        JSONArray results = search.optJSONArray("results");
        if (results == null) return 0;
        int id = 0;
        for (int index = 0; index < results.length(); index++) {
            JSONObject candidate = results.optJSONObject(index);
            if (candidate == null) continue;
            String expected = SeriesIdentity.normalize(show.name);
            String actual = SeriesIdentity.normalize(value(candidate, "name"));
            String original = SeriesIdentity.normalize(value(candidate, "original_name"));
            boolean name = expected.equals(actual) || expected.equals(original);
            String date = value(candidate, "first_air_date");
            // A candidate must match the normalized name or original_name, and when the show has a
            // year, its first_air_date must start with that year. Example: year 2008 accepts
            // "2008-01-20".
            if (!name || (show.year > 0 && !date.startsWith(show.year + "-"))) continue;
            // A second match makes the result ambiguous.
            if (id > 0) return 0;
            id = candidate.optInt("id", 0);
        }
        return id;
    }

    /** Show details, each field falling back to English when missing. */
    static final class Show {
        final int id;
        final String language;
        final String name;
        final String summary;
        final String image;
        final String premiered;
        final String ended;
        final String genres;
        final boolean englishFallback;

        Show(JSONObject selected, JSONObject english, String language) throws JSONException {
            id = selected.getInt("id");
            // Because && binds tighter than ||, this throws when the id is not positive, or when
            // an English response exists and has a different id. getInt also throws if id is
            // absent.
            if (id <= 0 || english != null && english.getInt("id") != id) {
                throw new JSONException("TMDB identity mismatch");
            }
            this.language = language;
            name = translated(selected, english, "name");
            summary = translated(selected, english, "overview");
            image = poster(translated(selected, english, "poster_path"));
            premiered = translated(selected, english, "first_air_date");
            ended = translated(selected, english, "last_air_date");
            // True only when the overview shown came from the English response.
            englishFallback = value(selected, "overview").isEmpty() && !value(english, "overview").isEmpty();
            JSONArray selectedGenres = selected.optJSONArray("genres");
            // English genres are used only when an English response exists and the selected list
            // is missing or empty.
            if (selectedGenres != null && selectedGenres.length() > 0 || english == null) {
                genres = genres(selectedGenres);
            } else {
                genres = genres(english.optJSONArray("genres"));
            }
        }

        private static String genres(JSONArray values) {
            List<String> items = new ArrayList<>();
            for (int index = 0; values != null && index < values.length(); index++) {
                items.add(value(values.optJSONObject(index), "name"));
            }
            // Entries without a name still add an empty item between separators.
            return String.join(" · ", items);
        }

        String details() {
            // Name, genres and date range on separate lines, then a blank line and the summary.
            // The " – ended" part appears only when there is a last air date.
            return name + "\n" + genres + "\n" + premiered + (ended.isEmpty() ? "" : " – " + ended)
                    + "\n\n" + summary;
        }
    }

    static final class Season {
        final String summary;
        /**
         * Keyed by positive episode number. Each value holds only the name, overview, air_date and
         * still_path after the English fallback.
         */
        final Map<Integer, JSONObject> episodes = new HashMap<>();

        Season(JSONObject selected, JSONObject english) {
            summary = translated(selected, english, "overview");
            JSONArray selectedEpisodes = selected.optJSONArray("episodes");
            JSONArray englishEpisodes = english == null ? null : english.optJSONArray("episodes");
            Map<Integer, JSONObject> englishByNumber = new HashMap<>();
            for (int index = 0; englishEpisodes != null && index < englishEpisodes.length(); index++) {
                JSONObject item = englishEpisodes.optJSONObject(index);
                // English entries without a number are keyed under -1, and a later duplicate
                // number overwrites an earlier one.
                if (item != null) englishByNumber.put(item.optInt("episode_number", -1), item);
            }
            for (int index = 0; selectedEpisodes != null && index < selectedEpisodes.length(); index++) {
                JSONObject item = selectedEpisodes.optJSONObject(index);
                if (item == null) continue;
                int number = item.optInt("episode_number", -1);
                // The selected list decides which episodes exist: episodes present only in the
                // English response are dropped.
                if (number > 0) episodes.put(number, mergedEpisode(item, englishByNumber.get(number)));
            }
        }

        private JSONObject mergedEpisode(JSONObject selected, JSONObject english) {
            JSONObject merged = new JSONObject();
            try {
                for (String field : new String[] {"name", "overview", "air_date", "still_path"}) {
                    // Missing fields are stored as empty strings, not omitted.
                    merged.put(field, translated(selected, english, field));
                }
            } catch (JSONException ignored) {
                // cannot happen for these string fields
            }
            return merged;
        }
    }
}
