/*
 * Downloads over HTTP(S) and parses M3U playlists into Channel entries. Every download goes
 * through connect, which opens the request via RequestScope and follows up to five redirects by
 * hand, checking each hop. connect also rejects codes outside 2xx and a declared length above the
 * cap. The body is then read through Limited, which enforces the byte cap, a ten-minute total time
 * and thread interruption. load streams a playlist through withStream into parse, which reads
 * capped lines and pairs each #EXTINF with the next URL line. parse then hands each Channel to a
 * Sink or collects them.
 */
package de.eldanex.auroratv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** M3U parsing and the guarded HTTP downloads used for playlists, EPGs and provider data. */
final class Playlist {
    /**
     * MAX_LINE counts characters per line, and MAX_PLAYLIST counts bytes read from the connection
     * by load.
     */
    static final int MAX_LINE = 64 * 1024;
    static final int MAX_PLAYLIST = 256 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;
    /**
     * The ten-minute total time is counted from the moment each Limited stream is built.
     */
    private static final long TOTAL_TIME = 10 * 60_000L;

    /** Receives entries one by one, so a large playlist is never held whole. */
    interface Sink {
        void accept(Channel channel) throws IOException;
    }

    interface Body<T> {
        T read(InputStream body, String type) throws IOException;
    }

    static final class Result {
        /** Parsed entries; empty when a sink received them. */
        final List<Channel> channels;
        /** The header's url-tvg / x-tvg-url, "" when absent or not http(s). */
        final String epgUrl;

        Result(List<Channel> channels, String epgUrl) {
            this.channels = channels;
            this.epgUrl = epgUrl;
        }
    }

    /**
     * safeReason holds no URL or credentials: an R.string key, "HTTP <code>: <key>", or a tag
     * that ImportFailure recognises (DATEIGRÖSSE, GESAMTZEIT, WEITERLEITUNG, METADATEN).
     */
    static final class SourceException extends IOException {
        final String safeReason;

        SourceException(String safeReason) {
            super(safeReason);
            this.safeReason = safeReason;
        }
    }

    /** Downloads and parses a playlist, handing each entry to the sink. */
    static Result load(String url, Sink sink) throws IOException {
        return withStream(url, MAX_PLAYLIST, (body, type) ->
                parse(new InputStreamReader(body, StandardCharsets.UTF_8), url, sink));
    }

    /**
     * A null sink means the entries are collected into Result.channels.
     */
    static Result parse(String text, String base) throws IOException {
        return parse(new StringReader(text), base, null);
    }

    /**
     * Relative entry URLs resolve against base ("" for none). With a null sink the entries are
     * collected into the result.
     */
    static Result parse(Reader reader, String base, Sink sink) throws IOException {
        URI baseUri = null;
        // With a base of "", relative lines are not resolved. An invalid base fails before
        // anything is read.
        if (!base.isEmpty()) {
            try {
                baseUri = new URI(httpUrl(base));
            } catch (Exception e) {
                throw new SourceException("playlist.format_invalid_playlist_base_url");
            }
        }
        List<Channel> channels = new ArrayList<>();
        Lines lines = new Lines(reader);
        String epgUrl = "";
        Map<String, String> info = null;
        boolean described = false, first = true;
        int count = 0;
        for (String line; (line = lines.next()) != null; ) {
            // A byte-order mark is stripped only from the first line.
            if (first && line.startsWith("\uFEFF")) line = line.substring(1);
            first = false;
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) {
                // The upper-cased copy is used only to match tags; attributes are read from the
                // original line, so values keep their case.
                String tag = line.toUpperCase(Locale.ROOT);
                if (tag.startsWith("#EXTM3U")) {
                    // A later #EXTM3U line replaces the EPG URL taken from an earlier one.
                    epgUrl = epgUrl(attributes(line, false));
                } else if (tag.startsWith("#EXTINF:")) {
                    info = attributes(line, true);
                    // described only chooses which error to raise when no channel is found.
                    described = true;
                } else if (tag.startsWith("#EXT-X-STREAM-INF") || tag.startsWith("#EXT-X-TARGETDURATION")) {
                    // These tags belong to an HLS stream rather than a channel list, so the whole
                    // parse stops.
                    throw new SourceException("ui.format_this_url_is_an_hls_stream_not_a");
                }
                continue;
            }
            String url = line;
            // If resolution fails, the raw line is kept; it then fails the http check and is
            // skipped.
            if (baseUri != null && !http(url)) {
                try {
                    url = baseUri.resolve(url).toString();
                } catch (Exception ignored) {
                }
            }
            // An #EXTINF applies only to the next URL line. A URL line without one gets empty id,
            // name, group and logo.
            Map<String, String> values = info == null ? new HashMap<>() : info;
            info = null;
            // The info has already been consumed, so a skipped non-http line does not pass its
            // #EXTINF on to the next entry.
            if (!http(url)) continue;
            String name = values.getOrDefault("", "");
            if (name.isEmpty()) name = values.getOrDefault("tvg-name", "");
            Channel channel = new Channel(values.getOrDefault("tvg-id", ""), name,
                    values.getOrDefault("group-title", ""), values.getOrDefault("tvg-logo", ""), url);
            if (sink == null) channels.add(channel); else sink.accept(channel);
            count++;
        }
        // Example: a file with #EXTINF lines but only rtsp URLs gets the "no http/https channels"
        // key; a file with no #EXTINF at all gets the "no readable list" key.
        if (count == 0) {
            throw new SourceException(described ? "ui.format_no_http_https_channels_found_the_url_must"
                    : "ui.format_the_response_contains_no_readable_m3u_channel_list");
        }
        return new Result(channels, epgUrl);
    }

    /**
     * Reads `key="value, with commas" key=value,Display name` after "#EXTM3U" or after the
     * duration of "#EXTINF:". The display name is stored under "".
     */
    private static Map<String, String> attributes(String line, boolean entry) {
        Map<String, String> values = new HashMap<>();
        // Index 8 skips "#EXTINF:" and index 7 skips "#EXTM3U"; for entries the duration, for
        // example "-1", is also skipped. Example: `-1 tvg-id="a" group-title="News, Local",One`
        // yields tvg-id=a, group-title="News, Local" with its comma kept, and "" = "One".
        int n = line.length(), i = entry ? 8 : 7;
        if (entry) while (i < n && line.charAt(i) != ',' && !Character.isWhitespace(line.charAt(i))) i++;
        while (i < n) {
            char c = line.charAt(i);
            if (c == ',') {
                values.put("", line.substring(i + 1).trim());
                break;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int keyStart = i;
            while (i < n && line.charAt(i) != '=' && line.charAt(i) != ',' && !Character.isWhitespace(line.charAt(i))) i++;
            String key = line.substring(keyStart, i).toLowerCase(Locale.ROOT);
            // A bare key without '=' is dropped. The loop resumes at the character that ended it,
            // so a comma there still starts the display name.
            if (i >= n || line.charAt(i) != '=') continue;
            i++;
            char quote = i < n ? line.charAt(i) : 0;
            // An unmatched quote gives end -1, so the value is read unquoted and includes the
            // quote character.
            int end = quote == '"' || quote == '\'' ? line.indexOf(quote, i + 1) : -1;
            if (end > 0) {
                values.put(key, line.substring(i + 1, end).trim());
                i = end + 1;
            } else {
                int valueStart = i;
                while (i < n && line.charAt(i) != ',' && !Character.isWhitespace(line.charAt(i))) i++;
                values.put(key, line.substring(valueStart, i));
            }
        }
        return values;
    }

    private static String epgUrl(Map<String, String> header) {
        // Only the first of a comma-separated list is kept.
        String value = header.getOrDefault("url-tvg", header.getOrDefault("x-tvg-url", "")).split(",")[0];
        try {
            // An invalid EPG URL becomes "" instead of failing the playlist.
            return value.trim().isEmpty() ? "" : httpUrl(value);
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean http(String url) {
        // A prefix check only, used to decide which entry lines count as channels.
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A trimmed http/https URL with a host, scheme lower-cased; clean URLs come back unchanged. */
    static String httpUrl(String value) throws IOException {
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                return scheme + "://" + uri.getRawAuthority() + (uri.getRawPath() == null ? "" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
        } catch (Exception ignored) {
        }
        // Reached for unparsable text, other schemes, and URIs without a host.
        throw new SourceException("ui.a_valid_http_or_https_url_is_required");
    }

    static byte[] fetchProvider(String url, int maxBytes) throws IOException {
        // connect has already compared Content-Length against the cap; Limited also counts the
        // bytes actually read.
        HttpURLConnection connection = connect(url, maxBytes);
        try (InputStream input = new Limited(connection.getInputStream(), maxBytes)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toByteArray();
        } finally {
            // The connection is released whether the read succeeds or fails.
            RequestScope.release(connection);
        }
    }

    /** Hands the body to the reader, gunzipped when it is gzip data; maxBytes -1 means no cap. */
    static <T> T withStream(String url, int maxBytes, Body<T> reader) throws IOException {
        HttpURLConnection connection = connect(url, maxBytes);
        try (InputStream body = new BufferedInputStream(new Limited(connection.getInputStream(), maxBytes), 64 * 1024)) {
            // The first two bytes are peeked for the gzip magic 1f 8b and then reset, so the
            // reader still gets the whole body. With a body shorter than two bytes, read returns
            // -1 and the check fails.
            body.mark(2);
            boolean gzip = body.read() == 0x1f && body.read() == 0x8b;
            body.reset();
            String type = connection.getContentType();
            // A missing Content-Type is passed on as "".
            return reader.read(gzip ? new GZIPInputStream(body, 64 * 1024) : body, type == null ? "" : type);
        } finally {
            RequestScope.release(connection);
        }
    }

    static String text(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        // Drops a leading byte-order mark that UTF-8 decoding leaves in the text.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** GET through the current RequestScope; redirects are followed by hand and each hop checked. */
    private static HttpURLConnection connect(String address, long maxBytes) throws IOException {
        URL url = new URL(httpUrl(address));
        // hop runs 0 to 5, which is six requests. Five redirects are followed, and a sixth
        // redirect ends in "zu viele".
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            String host = url.getHost();
            // Two metadata API hosts are refused at every hop, including redirect targets.
            if ("api.themoviedb.org".equalsIgnoreCase(host) || "api.tvmaze.com".equalsIgnoreCase(host)) {
                throw new SourceException("METADATEN: externe API deaktiviert");
            }
            HttpURLConnection connection = RequestScope.open(url);
            try {
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                // Redirects are followed by hand so each target passes httpUrl and the host check.
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    // Each redirecting connection is released before the next hop opens.
                    RequestScope.release(connection);
                    try {
                        // Location resolves relative to the current URL. A missing or unusable
                        // target ends in "WEITERLEITUNG".
                        url = new URL(httpUrl(new URL(url, location).toString()));
                    } catch (Exception e) {
                        throw new SourceException("WEITERLEITUNG: ungültiges Ziel");
                    }
                    continue;
                }
                if (code < 200 || code > 299) throw new SourceException("HTTP " + code + ": " + reason(code));
                // An unknown length (-1) passes here; the actual bytes are still capped by
                // Limited.
                if (maxBytes >= 0 && connection.getContentLengthLong() > maxBytes) {
                    throw new SourceException("DATEIGRÖSSE: mehr als " + maxBytes + " Bytes");
                }
                return connection;
            } catch (IOException | RuntimeException e) {
                RequestScope.release(connection);
                throw e;
            }
        }
        throw new SourceException("WEITERLEITUNG: zu viele");
    }

    private static String reason(int code) {
        if (code == 401) return "playlist.login_expired_or_credentials_invalid_check_playlist_access";
        if (code == 403) return "playlist.the_provider_refused_access_check_the_complete_playlist_link";
        if (code == 404) return "playlist.the_playlist_url_was_not_found_on_the_server";
        if (code == 429) return "ui.the_provider_is_limiting_requests_please_try_again_later";
        return code >= 500 ? "ui.the_provider_reported_a_server_error" : "ui.the_provider_did_not_return_a_valid_response";
    }

    /** Caps raw bytes and total time, and stops when the thread is interrupted. */
    private static final class Limited extends FilterInputStream {
        private final long maxBytes;
        /**
         * Set when the stream is wrapped, after connect has finished, so connect time is not
         * counted.
         */
        private final long deadline = System.currentTimeMillis() + TOTAL_TIME;
        private long count;

        Limited(InputStream input, long maxBytes) {
            super(input);
            this.maxBytes = maxBytes;
        }

        @Override
        public int read() throws IOException {
            // The single-byte read goes through the bulk read so that the same checks apply. The
            // byte is returned as 0–255, and -1 at end of stream.
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Interruption and the deadline are checked before each read, so a read that is
            // already blocked ends only at its socket timeout.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (System.currentTimeMillis() > deadline) throw new SourceException("GESAMTZEIT: über 10 Minuten");
            int read = super.read(buffer, offset, length);
            // Example: with maxBytes 1000, reads of 600 and then 600 throw on the second read at
            // 1200. A maxBytes of -1 skips the count.
            if (read > 0 && maxBytes >= 0 && (count += read) > maxBytes) {
                throw new SourceException("DATEIGRÖSSE: mehr als " + maxBytes + " Bytes");
            }
            return read;
        }
    }

    /** Lines split at '\n'; a line longer than MAX_LINE characters is refused. */
    private static final class Lines {
        private final Reader reader;
        private final char[] buffer = new char[16 * 1024];
        private final StringBuilder line = new StringBuilder();
        private int position, limit;

        Lines(Reader reader) {
            this.reader = reader;
        }

        String next() throws IOException {
            line.setLength(0);
            while (true) {
                if (position == limit) {
                    // End of stream (-1) becomes 0, which ends the loop for the last line.
                    limit = Math.max(0, reader.read(buffer, 0, buffer.length));
                    position = 0;
                    // A final line without '\n' is still returned. '\r' before '\n' stays in the
                    // line for parse's trim to remove.
                    if (limit == 0) return line.length() == 0 ? null : line.toString();
                }
                int start = position;
                while (position < limit && buffer[position] != '\n') position++;
                line.append(buffer, start, position - start);
                // Checked after each chunk, so memory stays near MAX_LINE plus one buffer before
                // the refusal.
                if (line.length() > MAX_LINE) {
                    throw new SourceException("playlist.format_an_individual_playlist_line_is_longer_than_64");
                }
                if (position < limit) {
                    // Steps past '\n' so the next call starts on the following line.
                    position++;
                    return line.toString();
                }
            }
        }
    }
}
