/*
 * Holds static helpers for reading provider JSON about series. value turns missing, JSON null or
 * literal "null" entries into empty strings, text turns HTML into plain text, and image picks the
 * first usable picture URL. candidates filters a series list down to entries whose normalized name
 * and year fit a wanted SeriesIdentity. Info parses one series info response into display fields
 * and an ordered episode map built from Episode entries.
 */
package de.eldanex.auroratv;

import android.text.Html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderMetadata {
    /**
     * isNull is true for an absent key as well as for JSON null, so both give ""; the value is
     * trimmed and the text "null" is treated as empty too.
     */
    static String value(JSONObject object, String name) {
        if (object == null || object.isNull(name)) {
            return "";
        }
        String value = object.optString(name, "").trim();
        return value.equals("null") ? "" : value;
    }

    /**
     * Runs of tabs or spaces become one space, and three or more newlines become one blank line,
     * so "a\n\n\n\nb" becomes "a\n\nb".
     */
    static String text(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
                .replaceAll("[\\t ]+", " ").replaceAll("\\n{3,}", "\n\n").trim();
    }

    /**
     * Tries cover, then movie_image, then stream_icon; a value that httpUrl rejects is skipped,
     * and "" is returned if none pass.
     */
    static String image(JSONObject object) {
        for (String name : new String[]{"cover", "movie_image", "stream_icon"}) {
            String value = value(object, name);
            if (!value.isEmpty()) {
                try {
                    return Playlist.httpUrl(value);
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    /**
     * The name must match exactly after normalizing. A year of zero or less on either side counts
     * as unknown and matches: 2010 against 0 matches, 2010 against 2011 does not. series_id must
     * be 1 to 18 digits, and non-object entries are skipped.
     */
    static List<JSONObject> candidates(JSONArray series, SeriesIdentity wanted) {
        String wantedName = SeriesIdentity.normalize(wanted.query());
        List<JSONObject> matches = new ArrayList<>();
        for (int index = 0; index < series.length(); index++) {
            JSONObject item = series.optJSONObject(index);
            if (item == null) {
                continue;
            }
            SeriesIdentity actual = new SeriesIdentity(value(item, "name"));
            String actualName = SeriesIdentity.normalize(actual.query());
            boolean nameMatches = actualName.equals(wantedName);
            boolean yearMatches = wanted.year <= 0 || actual.year <= 0 || wanted.year == actual.year;
            if (nameMatches && yearMatches && value(item, "series_id").matches("[0-9]{1,18}")) {
                matches.add(item);
            }
        }
        return matches;
    }

    static final class Info {
        final String id;
        final JSONObject raw;
        final String name;
        final String plot;
        final String image;
        final String cast;
        final String genre;
        final String director;
        final String date;
        final String rating;
        final String duration;
        final Map<String, Episode> episodes = new LinkedHashMap<>();

        Info(String id, JSONObject raw) {
            this.id = id;
            this.raw = raw;
            // When "info" is missing, value returns "" for every field, so the display fields end
            // up empty instead of failing.
            JSONObject info = raw.optJSONObject("info");
            name = text(value(info, "name"));
            String description = value(info, "plot");
            if (description.isEmpty()) {
                description = value(info, "description");
            }
            plot = text(description);
            image = ProviderMetadata.image(info);
            cast = text(value(info, "cast"));
            genre = text(value(info, "genre"));
            director = text(value(info, "director"));
            String released = value(info, "releaseDate");
            // Prefers "releaseDate" and falls back to the lowercase key.
            date = released.isEmpty() ? value(info, "releasedate") : released;
            rating = value(info, "rating");
            duration = value(info, "duration");
            JSONObject orderedSeasons = raw.optJSONObject("episodes");
            if (orderedSeasons != null) {
                for (Iterator<String> keys = orderedSeasons.keys(); keys.hasNext(); ) {
                    String seasonKey = keys.next();
                    int seasonNumber;
                    try {
                        // A season key that is not a number gives -1, which is used only when the
                        // episode has no season of its own.
                        seasonNumber = Integer.parseInt(seasonKey);
                    } catch (Exception ignored) {
                        seasonNumber = -1;
                    }
                    JSONArray seasonEpisodes = orderedSeasons.optJSONArray(seasonKey);
                    if (seasonEpisodes == null) {
                        continue;
                    }
                    for (int index = 0; index < seasonEpisodes.length(); index++) {
                        JSONObject source = seasonEpisodes.optJSONObject(index);
                        if (source == null) {
                            continue;
                        }
                        Episode episode = new Episode(source, seasonNumber);
                        // Episodes without an id are dropped; a repeated id replaces the earlier
                        // episode but keeps its first position in the map.
                        if (!episode.id.isEmpty()) {
                            episodes.put(episode.id, episode);
                        }
                    }
                }
            }
        }

        /**
         * Joins only the non-empty fields with newlines and puts an extra blank line before the
         * plot; it returns "" when every field is empty.
         */
        String details() {
            List<String> parts = new ArrayList<>();
            if (!name.isEmpty()) {
                parts.add(name);
            }
            if (!genre.isEmpty()) {
                parts.add(genre);
            }
            if (!date.isEmpty()) {
                parts.add(AppText.text("ui.released") + date);
            }
            if (!rating.isEmpty()) {
                parts.add(AppText.text("ui.rating") + rating);
            }
            if (!duration.isEmpty()) {
                parts.add(AppText.text("ui.runtime") + duration);
            }
            if (!director.isEmpty()) {
                parts.add(AppText.text("ui.director") + director);
            }
            if (!plot.isEmpty()) {
                parts.add("\n" + plot);
            }
            return String.join("\n", parts);
        }
    }

    static final class Episode {
        final String id;
        final String title;
        final int season;
        final int number;
        final String plot;
        final String image;
        final String date;

        Episode(JSONObject raw, int fallbackSeason) {
            id = value(raw, "id");
            title = value(raw, "title");
            // The episode's own season wins over the number taken from the season key; a missing
            // episode number becomes -1.
            season = raw.optInt("season", fallbackSeason);
            number = raw.optInt("episode_num", -1);
            JSONObject info = raw.optJSONObject("info");
            plot = text(value(info, "plot"));
            image = ProviderMetadata.image(info);
            date = value(info, "releasedate");
        }
    }
}
