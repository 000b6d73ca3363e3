/*
 * Derives provider API access from a profile's config. That config is either a server address with
 * username and password, or a playlist URL ending in /get.php whose query carries them. The class
 * builds player API URLs for three metadata actions. It extracts numeric stream ids from channel
 * URLs only when the path carries the same credentials. Its scope value keys cached metadata per
 * profile and login.
 */
package de.eldanex.auroratv;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ProviderSource {
    final String base;
    final String user;
    final String password;
    final String scope;
    private ProviderSource(String base, String user, String password, String profileId) {
        this.base = base; this.user = user; this.password = password;
        // Hashing the profile id, base, user and password joined by newlines gives each login its
        // own cache scope.
        this.scope = ChannelStore.seriesHash(profileId + "\n" + base + "\n" + user + "\n" + password);
    }
    static ProviderSource from(JSONObject profile, String profileId) throws Exception {
        String base; String user; String password;
        if ("xtream".equals(profile.optString("mode"))) {
            base = Playlist.httpUrl(profile.optString("server")).replaceAll("/+$", "");
            user = profile.optString("username"); password = profile.optString("password");
        } else {
            URI uri = new URI(Playlist.httpUrl(profile.optString("url")));
            String path = uri.getPath();
            if (path == null || !path.endsWith("/get.php") || uri.getRawQuery() == null) throw new IllegalArgumentException(AppText.text("ui.no_provider_api_configured"));
            Map<String, String> q = new HashMap<>();
            // Query pairs without "=" are skipped, keys and values are URL-decoded, and a repeated
            // key keeps its last value.
            for (String part : uri.getRawQuery().split("&")) { String[] kv = part.split("=", 2); if (kv.length == 2) q.put(decode(kv[0]), decode(kv[1])); }
            user = q.getOrDefault("username", ""); password = q.getOrDefault("password", "");
            base = uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, path.length() - "/get.php".length());
        }
        if (user.isEmpty() || password.isEmpty()) throw new IllegalArgumentException(AppText.text("ui.no_provider_api_configured"));
        return new ProviderSource(base, user, password, profileId);
    }
    private static String decode(String value) throws Exception { return URLDecoder.decode(value, "UTF-8"); }
    String endpoint(String action, String id) throws Exception {
        if (!Arrays.asList("get_series", "get_series_info", "get_vod_info").contains(action)) throw new IllegalArgumentException();
        String key = action.equals("get_series") ? "" : (action.equals("get_series_info") ? "series_id" : "vod_id");
        // The id for series and movie info must be 1 to 18 digits, which fits in a long and means
        // only digits are appended unencoded.
        if (!key.isEmpty() && !id.matches("[0-9]{1,18}")) throw new IllegalArgumentException();
        // Example: get_vod_info with id 42 yields base +
        // "/player_api.php?username=…&password=…&action=get_vod_info&vod_id=42".
        return base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=" + action + (key.isEmpty() ? "" : "&" + key + "=" + id);
    }
    String streamId(Channel channel) {
        try {
            String[] rawParts = new URI(channel.url).getRawPath().split("/");
            String[] parts = new String[rawParts.length];
            // "+" is turned into %2B before decoding, so a literal plus in a segment survives
            // instead of becoming a space.
            for (int i = 0; i < rawParts.length; i++) parts[i] = decode(rawParts[i].replace("+", "%2B"));
            // At least five segments are needed: the empty one before the leading slash, then
            // category, user, password and file name, as in /movie/a/b/123.mkv.
            if (parts.length < 5) return "";
            String category = parts[parts.length - 4];
            boolean categoryMatches = channel.kind.equals("SERIES") ? category.equals("series") || category.equals("serien") : channel.kind.equals("MOVIE") && (category.equals("movie") || category.equals("movies") || category.equals("vod"));
            if (!categoryMatches || !user.equals(parts[parts.length - 3]) || !password.equals(parts[parts.length - 2])) return "";
            // One trailing extension is removed, so "123.mkv" gives "123"; a name that is not all
            // digits yields "".
            String name = parts[parts.length - 1].replaceFirst("\\.[A-Za-z0-9]+$", "");
            return name.matches("[0-9]{1,18}") ? name : "";
        } catch (Exception ignored) { return ""; }
    }
}
