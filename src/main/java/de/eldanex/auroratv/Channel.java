/*
 * Holds one playlist entry and fixes its kind when it is built. With no kind given, a "/series/"
 * or "/serien/" URL path or an episode-style name marks it SERIES; otherwise classify maps a
 * declared kind or the URL path to SERIES, MOVIE or LIVE. key gives the identity string that other
 * code hashes.
 */
package de.eldanex.auroratv;

public final class Channel {
  public final String id, name, group, logo, url, kind;

  public Channel(String id, String name, String group, String logo, String url) {
    this(id, name, group, logo, url, "");
  }

  public Channel(String id, String name, String group, String logo, String url, String kind) {
    this.id = id; this.name = name; this.group = group; this.logo = logo; this.url = url;
    // An empty kind that matches neither series test still goes through classify, which then
    // decides from the URL alone.
    this.kind = kind.isEmpty() && (explicitSeriesPath(url) || SeriesIdentity.hasEpisode(name)) ? "SERIES" : classify(url, kind);
  }

  private static boolean explicitSeriesPath(String rawUrl) {
    int scheme = rawUrl.indexOf("://");
    if(scheme < 0) return false;
    int path = rawUrl.indexOf('/', scheme + 3);
    if(path < 0) return false;
    int query = rawUrl.indexOf('?'), fragment = rawUrl.indexOf('#');
    int end = rawUrl.length();
    if(query >= 0) end = Math.min(end, query);
    if(fragment >= 0) end = Math.min(end, fragment);
    if(path >= end) return false;
    String segment = rawUrl.substring(path, end).toLowerCase(java.util.Locale.ROOT);
    return segment.contains("/series/") || segment.contains("/serien/");
  }

  static String classify(String rawUrl, String kind) {
    String explicit = kind.toLowerCase(java.util.Locale.ROOT);
    if(explicit.equals("series") || explicit.equals("serie")) return "SERIES";
    if(explicit.equals("movie") || explicit.equals("vod") || explicit.equals("film")) return "MOVIE";
    if(explicit.equals("live")) return "LIVE";
    String path;
    // If parsing fails, or there is no path, the whole lower-cased URL is searched instead.
    try { path = new java.net.URI(rawUrl).getPath().toLowerCase(java.util.Locale.ROOT); }
    catch(Exception ignored) { path = rawUrl.toLowerCase(java.util.Locale.ROOT); }
    if(path.contains("/series/") || path.contains("/serien/")) return "SERIES";
    // The file extension must end the path, so "/a/b.mkv" is MOVIE, while any path with no movie
    // marker is LIVE.
    return path.contains("/movie/") || path.contains("/movies/") || path.contains("/vod/")
        || path.matches(".*\\.(mp4|mkv|avi|mov|m4v)$") ? "MOVIE" : "LIVE";
  }

  /** Identity key: id and name, or name and group when there is no id. */
  public String key() { return id.isEmpty() ? name + "|" + group : id + "|" + name; }
}
