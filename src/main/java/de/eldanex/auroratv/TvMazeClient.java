/*
 * Fetches raw JSON text from api.tvmaze.com for a path that must match a fixed set of endpoints.
 * get checks the path, then makes up to three attempts; each follows up to four redirects,
 * checking every hop against the same host and a /shows/<id> path. A 404 returns the text "null",
 * other non-200 replies raise HttpFailure, and transient failures wait with backoff before the
 * next attempt. The instance field nextRequest carries the time of the next allowed request across
 * calls, which spaces requests 700 ms apart. Opener and Sleeper are injectable; by default they
 * use RequestScope.open and Thread.sleep.
 */
package de.eldanex.auroratv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.SSLException;

/** JSON client for the TVmaze API origin. */
final class TvMazeClient implements TvMazeRepository.Transport {
    /** Opens one connection. */
    interface Opener {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Sleeps without converting cancellation into an HTTP failure; an
     * interruption surfaces as InterruptedIOException.
     */
    interface Sleeper {
        void sleep(long milliseconds) throws InterruptedIOException;
    }

    /** Distinguishes actual HTTP outcomes from transport failures. */
    static final class HttpFailure extends IOException {
        final int code;
        /**
         * Milliseconds taken from Retry-After, or 0 when the header is absent or unreadable.
         */
        final long retryDelay;

        HttpFailure(int code, long retryDelay) {
            super("TVmaze HTTP " + code);
            this.code = code;
            this.retryDelay = retryDelay;
        }
    }

    private final Opener opener;
    private final Sleeper sleeper;
    /**
     * Epoch milliseconds before which no request may start; it is updated before every open,
     * including redirect hops and retries.
     */
    private long nextRequest;

    TvMazeClient() {
        this(RequestScope::open, TvMazeClient::pause);
    }

    TvMazeClient(Opener opener, Sleeper sleeper) {
        this.opener = opener;
        this.sleeper = sleeper;
    }

    /** Parses RFC 9110 delta-seconds and HTTP-date values. */
    static long retryAfter(String header, long now) {
        try {
            // "120" gives 120000 ms and negative numbers are clamped to 0; an overflowing multiply
            // or a null header throws and falls through to the date form, which then also fails,
            // giving 0.
            long seconds = Math.max(0L, Long.parseLong(header.trim()));
            return Math.multiplyExact(seconds, 1000L);
        } catch (Exception ignored) {
        }
        try {
            ZonedDateTime date = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME);
            // A date already in the past gives 0.
            return Math.max(0L, date.toInstant().toEpochMilli() - now);
        } catch (Exception ignored) {
        }
        return 0L;
    }

    private static void pause(long milliseconds) throws InterruptedIOException {
        try {
            Thread.sleep(Math.max(0L, milliseconds));
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so that get and its callers can still tell a real
            // cancellation from a timeout.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("TVmaze abgebrochen");
        }
    }

    /** URL.getPath() decodes "%2F"; confinement must use the wire path. */
    static URL endpoint(String path) throws IOException {
        // String.matches anchors the whole path: search text of 1 to 480 URL-safe or
        // percent-encoded characters, a lookup by IMDb or TheTVDB ID, or a show id with an
        // optional cast, seasons, akas or episodes-with-specials suffix.
        if (!path.matches("/(?:search/shows\\?q=[A-Za-z0-9%+._~-]{1,480}"
                + "|lookup/shows\\?(?:imdb=tt[0-9]{5,12}|thetvdb=[1-9][0-9]{0,11})"
                + "|shows/[1-9][0-9]*(?:/(?:cast|seasons|akas)|/episodes\\?specials=1)?)")) {
            throw new IOException(AppText.text("ui.invalid_metadata_endpoint"));
        }
        return new URL("https://api.tvmaze.com" + path);
    }

    @Override
    public String get(String path) throws Exception {
        URL origin = endpoint(path);
        for (int attempt = 0; attempt < 3; attempt++) {
            URL requestUrl = origin;
            long retryDelay = 0L;
            try {
                for (int redirect = 0; redirect < 4; redirect++) {
                    // For example, if the last request was 200 ms ago, this waits 500 ms before
                    // sending the next one.
                    long waitInterval = Math.max(0L, nextRequest - System.currentTimeMillis());
                    sleeper.sleep(waitInterval);
                    nextRequest = System.currentTimeMillis() + 700L;
                    HttpURLConnection connection = opener.open(requestUrl);
                    try {
                        // Redirects are followed by hand, so each target can be checked before it
                        // is requested.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(7_000);
                        connection.setReadTimeout(10_000);
                        connection.setRequestProperty("User-Agent", "AuroraTV/0.3.0 (TVmaze metadata)");
                        connection.setRequestProperty("Accept", "application/json");
                        int code = connection.getResponseCode();
                        // Other 3xx codes such as 303 fall through to HttpFailure and, not being
                        // retryable, end the call.
                        if (code == 301 || code == 302 || code == 307 || code == 308) {
                            requestUrl = new URL(requestUrl, connection.getHeaderField("Location"));
                            // Any target other than https, the same host, the default port, no
                            // user info and a /shows/<id> path aborts the attempt with an
                            // IOException.
                            if (!requestUrl.getProtocol().equals("https")
                                    || !requestUrl.getHost().equals("api.tvmaze.com")
                                    || requestUrl.getPort() != -1
                                    || requestUrl.getUserInfo() != null
                                    || !requestUrl.getPath().matches("/shows/[1-9][0-9]*")) {
                                throw new IOException("Unsichere TVmaze-Weiterleitung");
                            }
                            continue;
                        }
                        if (code == 404) {
                            // The caller receives the JSON literal null as text instead of an
                            // exception.
                            return "null";
                        }
                        if (code != 200) {
                            // retryDelay is also kept in the local variable so the backoff after
                            // the catch can honour it.
                            retryDelay = retryAfter(connection.getHeaderField("Retry-After"), System.currentTimeMillis());
                            throw new HttpFailure(code, retryDelay);
                        }
                        // An unknown length (-1) passes here; the read loop still enforces the 4
                        // MiB limit.
                        if (connection.getContentLengthLong() > 4_194_304L) {
                            throw new IOException(AppText.text("ui.tvmaze_response_too_large"));
                        }
                        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException();
                                }
                                if (output.size() + read > 4_194_304) {
                                    throw new IOException(AppText.text("ui.tvmaze_response_too_large"));
                                }
                                output.write(buffer, 0, read);
                            }
                            // The body is decoded as UTF-8 whatever charset the server declares.
                            return output.toString(StandardCharsets.UTF_8.name());
                        }
                    } finally {
                        // Runs on every exit from the try, including redirect hops that continue
                        // the loop.
                        RequestScope.release(connection);
                    }
                }
                // Too many redirects is an ordinary IOException, so the catch below retries it
                // unless this was the last attempt.
                throw new IOException("Zu viele TVmaze-Weiterleitungen");
            } catch (InterruptedIOException cancelled) {
                // SocketTimeoutException is an InterruptedIOException, so timeouts are retried; it
                // is rethrown only on real cancellation (interrupt flag set) or on the last
                // attempt. HttpFailure and SSLException must be caught before the general
                // IOException.
                if (Thread.currentThread().isInterrupted() || attempt == 2) throw cancelled;
            } catch (SSLException tls) {
                // Platform certificate or handshake failure: retrying just repeats it.
                throw tls;
            } catch (HttpFailure failure) {
                // Only transient statuses are retried, and only when the
                // requested wait is at most one minute.
                if (!retryable(failure.code) || attempt == 2 || failure.retryDelay > 60_000L) {
                    throw failure;
                }
            } catch (IOException error) {
                if (attempt == 2) throw error;
            }
            // Waits the larger of Retry-After and 1 s × 2^attempt, plus 0–249 ms of random jitter.
            // For example, a 429 with Retry-After 5 on attempt 0 waits 5000 ms plus the jitter.
            sleeper.sleep(Math.max(retryDelay, (1L << attempt) * 1_000L)
                    + ThreadLocalRandom.current().nextLong(250L));
        }
        throw new IOException(AppText.text("ui.tvmaze_unreachable"));
    }

    /** HTTP statuses that may succeed on a later attempt. */
    static boolean retryable(int code) {
        // All other codes, such as 403 or 501, fail at once.
        return code == 408 || code == 429 || code == 500 || code == 502
                || code == 503 || code == 504;
    }
}
