/*
 * Turns TVmaze JSON response bodies into bounded, checked values: plain-text summaries, image URLs
 * limited to one host, Show records and episode lookups. search wraps each result in a Show and
 * drops malformed entries. ranked, score and automatic compare candidates against a SeriesIdentity
 * by normalized name, year and language, and accept a match only when it is strong and clearly
 * ahead. episodeData and episode find an episode by season and number and treat duplicate
 * numbering as no match. describedArray changes the parsed objects in place by adding a plain-text
 * summary field.
 */
package de.eldanex.auroratv;

import android.text.Html;

import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates TVmaze responses before exposing them to the UI. */
final class TvMaze {
    static final String LICENSE = "https://creativecommons.org/licenses/by-sa/4.0/";

    /**
     * JSONObject.isNull is also true for a missing name, so a null object, an absent field and
     * JSON null all give ""; non-string values come back as their text form.
     */
    static String string(JSONObject object, String name) {
        if (object == null || object.isNull(name)) {
            return "";
        }
        return object.optString(name, "");
    }

    static String plain(String html) {
        if (html == null) {
            html = "";
        }
        // Only the first 32,768 characters are kept, so the cost of the regex and HTML parse stays
        // bounded; the cut may split a tag in half.
        String boundedInput = html.substring(0, Math.min(html.length(), 32_768));
        // Flags i and s make the match case-insensitive and let it span lines; the backreference
        // makes the closing tag name match the opening one, and the lazy .*? stops at the first
        // such closing tag.
        String sanitized = boundedInput.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", "");
        // fromHtml resolves tags and entities; toString then drops all styling, leaving bare text.
        return Html.fromHtml(sanitized, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    static String image(JSONObject show) {
        JSONObject image = show == null ? null : show.optJSONObject("image");
        String url = string(image, "medium");
        try {
            // URI.create throws on a malformed string, and an empty string yields a URI with no
            // scheme; both cases end in "".
            URI uri = URI.create(url);
            if ("https".equals(uri.getScheme()) && "static.tvmaze.com".equals(uri.getHost()) && uri.getUserInfo() == null) {
                return url;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Episodes whose number is null, missing or not positive, or whose season is negative or
     * missing, are not indexed.
     */
    static Episodes episodeData(String body) throws Exception {
        JSONArray episodes = describedArray(body);
        Episodes data = new Episodes();
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            if (episode == null || episode.isNull("number")) {
                continue;
            }
            int season = episode.optInt("season", -1);
            int number = episode.optInt("number", -1);
            if (season < 0 || number <= 0) {
                continue;
            }
            // Season goes in the high 32 bits and number in the low 32; the mask stops sign
            // extension. For example, season 2 and number 5 give 8589934592 + 5 = 8589934597.
            long key = ((long) season << 32) | (number & 0xffffffffL);
            // A repeated key is stored with a null value, so containsKey stays true and every
            // later copy also maps to null; get then returns no episode for ambiguous numbering.
            data.numbered.put(key, data.numbered.containsKey(key) ? null : episode);
        }
        return data;
    }

    static JSONArray describedArray(String body) throws Exception {
        JSONArray items = new JSONArray(body);
        for (int i = 0; i < items.length(); i++) {
            // Summaries can be long HTML, so cancellation is checked before each item;
            // isInterrupted leaves the flag set for the caller.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are left unchanged.
            if (item != null) {
                item.put("_aurora_summary", plain(string(item, "summary")));
            }
        }
        return items;
    }

    static List<Show> search(String body) throws JSONException {
        List<Show> shows = new ArrayList<>();
        JSONArray results = new JSONArray(body);
        // Only the first 50 results are examined; each result wraps the actual show under "show".
        for (int i = 0; i < Math.min(results.length(), 50); i++) {
            JSONObject result = results.optJSONObject(i);
            JSONObject show = result == null ? null : result.optJSONObject("show");
            if (show == null) {
                continue;
            }
            try {
                shows.add(new Show(show));
            } catch (JSONException ignored) {
                // A single malformed public result must not discard the whole search.
            }
        }
        return shows;
    }

    static String imdb(String value) {
        // String.matches needs the whole value to fit, so "tt1234567" passes while "tt123" or "
        // tt1234567" give "".
        return value != null && value.matches("tt\\d{5,12}") ? value : "";
    }

    /**
     * Builds an exact-ID lookup path from an IMDb ID (optionally prefixed
     * with "imdb:") or a "tvdb:" reference; anything else yields "".
     */
    static String lookup(String reference) {
        // For example, "imdb:tt1234567" gives "/lookup/shows?imdb=tt1234567", "tvdb:42" gives
        // "/lookup/shows?thetvdb=42", and "tvdb:042" gives "" because of its leading zero. These
        // shapes match those TvMazeClient.endpoint accepts.
        String raw = reference == null ? "" : reference;
        if (raw.startsWith("imdb:")) {
            raw = raw.substring("imdb:".length());
        }
        if (!imdb(raw).isEmpty()) {
            return "/lookup/shows?imdb=" + raw;
        }
        if (raw.matches("tvdb:[1-9][0-9]{0,11}")) {
            return "/lookup/shows?thetvdb=" + raw.substring("tvdb:".length());
        }
        return "";
    }

    static List<Show> ranked(SeriesIdentity media, List<Show> shows) {
        // Sorts a copy, so the caller's list stays unchanged; List.sort is stable, so shows with
        // equal scores keep their input order.
        List<Show> ranked = new ArrayList<>(shows);
        ranked.sort((left, right) -> Double.compare(score(media, right), score(media, left)));
        return ranked;
    }

    static double score(SeriesIdentity media, Show show) {
        // Scores are 0 if the normalized names differ, .4 if the name matches but a requested year
        // differs, and otherwise .99 with a year or .95 without, plus .005 for a matching
        // language. Same name, year 2011 requested and found, same language: .995. A show with no
        // year (0) scores .4 when a year is requested.
        if (!SeriesIdentity.normalize(media.query()).equals(SeriesIdentity.normalize(show.name))) {
            return 0;
        }
        if (media.year > 0 && show.year != media.year) {
            return .4;
        }
        return (media.year > 0 ? .99 : .95)
                + (!media.language.isEmpty() && media.language.equalsIgnoreCase(show.language) ? .005 : 0);
    }

    static double score(SeriesIdentity media, Show show, JSONArray akas) {
        double base = score(media, show);
        // Alternate titles are tried only when the main name scored 0; the first matching
        // alternate name is then scored by the same year and language rules.
        if (base > 0 || akas == null) {
            return base;
        }
        for (int i = 0; i < akas.length(); i++) {
            JSONObject aka = akas.optJSONObject(i);
            if (aka != null && SeriesIdentity.normalize(media.query()).equals(SeriesIdentity.normalize(string(aka, "name")))) {
                if (media.year > 0 && show.year != media.year) {
                    return .4;
                }
                return (media.year > 0 ? .99 : .95)
                        + (!media.language.isEmpty() && media.language.equalsIgnoreCase(show.language) ? .005 : 0);
            }
        }
        return 0;
    }

    /**
     * Only high-confidence matches may be applied silently. Low-confidence
     * results and near-equal top candidates yield no automatic match.
     */
    static Show automatic(SeriesIdentity media, List<Show> shows) {
        List<Show> ranked = ranked(media, shows);
        // A score of .94 or more needs an exact name match, and a matching year when the query
        // gives one. The automatic check uses the two-argument score, so alternate titles never
        // count here.
        if (ranked.isEmpty() || score(media, ranked.get(0)) < .94) {
            return null;
        }
        // Without a year, every show with the same name scores .95 or .955, so their gap is under
        // .12 and nothing is picked; only a single name match, next to shows scoring 0, passes.
        if (ranked.size() > 1 && score(media, ranked.get(0)) - score(media, ranked.get(1)) < .12) {
            return null;
        }
        return ranked.get(0);
    }

    static JSONObject episode(JSONArray episodes, int season, int number) {
        if (season < 0 || number <= 0 || episodes == null) {
            return null;
        }
        JSONObject ordinary = null;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject candidate = episodes.optJSONObject(i);
            if (candidate == null || candidate.isNull("number")) {
                continue;
            }
            // The default of -2 makes entries that lack season or number fail against the checked
            // season (0 or more) and number (above 0).
            if (candidate.optInt("season", -2) == season && candidate.optInt("number", -2) == number) {
                if (ordinary != null) {
                    // A second exact match makes the result ambiguous, so no episode is returned.
                    return null;
                }
                ordinary = candidate;
            }
        }
        return ordinary;
    }

    static final class Episodes {
        /**
         * Maps the packed season/number key to an episode, or to null when that numbering appears
         * more than once.
         */
        private final Map<Long, JSONObject> numbered = new HashMap<>();

        JSONObject get(int season, int number) {
            if (season < 0 || number <= 0) {
                return null;
            }
            return numbered.get(((long) season << 32) | (number & 0xffffffffL));
        }
    }

    static final class Show {
        /**
         * Fields are final and filled once in the constructor; json keeps the source object.
         */
        final int id;
        final String name;
        final String summary;
        final String image;
        final String language;
        final String status;
        final String premiered;
        final String ended;
        final int year;
        final String imdb;
        final String tvdb;
        final double rating;
        final String genres;
        final String url;
        final JSONObject json;

        Show(JSONObject show) throws JSONException {
            json = show;
            id = show.optInt("id", 0);
            if (id <= 0) {
                // Rejecting ids of 0 or less lets search drop that result through its
                // JSONException catch.
                throw new JSONException(AppText.text("ui.invalid_tvmaze_id"));
            }
            name = string(show, "name");
            summary = plain(string(show, "summary"));
            image = TvMaze.image(show);
            language = string(show, "language");
            status = string(show, "status");
            premiered = string(show, "premiered");
            ended = string(show, "ended");
            // "2011-04-17" gives 2011; any premiered value not starting with four digits and a
            // dash gives 0, meaning no known year.
            year = premiered.matches("\\d{4}-.*") ? Integer.parseInt(premiered.substring(0, 4)) : 0;
            JSONObject externals = show.optJSONObject("externals");
            String reportedImdb = string(externals, "imdb");
            // A missing externals object gives "" through string, which then fails the pattern.
            imdb = reportedImdb.matches("tt\\d{5,12}") ? reportedImdb : "";

            String reportedTvdb = string(externals, "thetvdb");
            tvdb = reportedTvdb.matches("[1-9][0-9]{0,11}") ? reportedTvdb : "";
            JSONObject rating = show.optJSONObject("rating");
            double average = rating == null || rating.isNull("average")
                    ? Double.NaN : rating.optDouble("average", Double.NaN);
            // A missing, null or non-numeric average stays NaN; NaN fails both comparisons, so
            // only values from 0 to 10 are kept.
            this.rating = average >= 0 && average <= 10 ? average : Double.NaN;

            JSONArray genreArray = show.optJSONArray("genres");
            List<String> values = new ArrayList<>();
            if (genreArray != null) {
                for (int i = 0; i < genreArray.length(); i++) {
                    values.add(genreArray.optString(i));
                }
            }
            genres = String.join(" · ", values);
            // The page URL is built from the checked positive id.
            url = "https://www.tvmaze.com/shows/" + id;
        }

        String label() {
            // For example "Name (2011)"; the year part is left out when the year is 0.
            return name + (year > 0 ? " (" + year + ")" : "");
        }

        String details() {
            // The rating line appears only for a valid rating; the ID line can be empty when
            // neither ID passed validation.
            return genres + "\n" + language + " · " + status + "\n" + premiered
                    + (ended.isEmpty() ? "" : " – " + ended)
                    + (Double.isNaN(rating) ? "" : "\nTVmaze: " + rating + "/10")
                    + "\n" + (imdb.isEmpty() ? "" : "IMDb-ID: " + imdb)
                    + (tvdb.isEmpty() ? "" : " · TheTVDB-ID: " + tvdb)
                    + "\n\n" + summary;
        }
    }
}
