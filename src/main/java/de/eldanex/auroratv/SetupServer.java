/*
 * Serves a small HTTP setup interface on port 8765 for browsers on the local network. Every
 * request first passes an address check and an Origin check. The HTML pages and script assets are
 * then served without a token. Every other route needs the random bearer token made at
 * construction, and the request must arrive before the ten-minute pairing window closes.
 * Authenticated GET and POST routes are forwarded to a Receiver, and the exception types it throws
 * are mapped to HTTP status codes. Every reply goes through response, which adds the shared
 * caching and content-security headers.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.function.LongSupplier;

final class SetupServer extends NanoHTTPD {
    /**
     * Callbacks supplied by the owning screen. Only status and receive must be implemented. The
     * defaults make the optional editor, remote and VPN routes answer 400 with an explanatory text
     * (via InputException), and make logs, profiles and remote state return empty values until a
     * screen overrides them.
     */
    interface Receiver {
        String status();
        void receive(String json) throws Exception;
        default String bouquets(Map<String, String> params) throws Exception { throw new InputException(AppText.text("ui.list_editor_unavailable")); }
        default void bouquetChange(String json) throws Exception { throw new InputException(AppText.text("ui.list_editor_unavailable")); }
        default void command(String json) throws Exception { throw new InputException(AppText.text("ui.remote_control_is_not_open")); }
        default String vpnInfo() throws Exception { throw new InputException(AppText.text("vpn.please_open_wireguard_import_on_the_tv")); }
        default void vpnImport(String json) throws Exception { throw new InputException(AppText.text("vpn.please_open_wireguard_import_on_the_tv")); }
        default String epg(String channelId, Map<String, String> params) throws Exception { throw new InputException(AppText.text("epg.epg_editor_unavailable")); }
        default void epgAssign(String json) throws Exception { throw new InputException(AppText.text("epg.epg_editor_unavailable")); }
        default String logs() throws Exception { return ""; }
        default String profiles() throws Exception { return "{\"profiles\":[]}"; }
        default String remoteState() throws Exception { return "{}"; }
    }
    /**
     * Package-visible bearer secret; an authenticated request must send exactly "Bearer " followed
     * by this value.
     */
    final String token;
    private final Context context;
    private final Receiver receiver;
    private final LongSupplier clock;
    /**
     * Absolute deadline in clock milliseconds, fixed at construction. After it, every route past
     * the static pages answers 403, while the pages themselves still load.
     */
    private final long expires;

    /**
     * Returns the installed versionName for the setup page placeholder; any lookup failure yields
     * "?" so rendering the page never fails on it.
     */
    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "?";
        }
    }
    /**
     * Uses wall-clock time; the three-argument constructor takes any LongSupplier, so expiry
     * follows whatever time source is passed in.
     */
    SetupServer(Context context, Receiver receiver) { this(context, receiver, System::currentTimeMillis); }
    SetupServer(Context context, Receiver receiver, LongSupplier clock) {
        super(8765);
        this.context = context; this.receiver = receiver; this.clock = clock;
        // 600000 ms gives ten minutes of pairing validity from construction.
        expires = clock.getAsLong() + 600000;
        // 24 random bytes (192 bits) encode to exactly 32 URL-safe Base64 characters, with no
        // padding or line breaks, so the token can appear in a header or URL unchanged.
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
    /**
     * Resolves a localized asset path. Swiss German uses the de-CH folder, and a language not in
     * TranslatedLanguages.WEB falls back to en. forge.min.js is always opened from the asset root.
     * For example, a de_CH locale asking for setup.html opens de-CH/setup.html, and an unlisted
     * language opens en/setup.html.
     */
    private InputStream asset(String name) throws IOException {
        String language = AppLanguage.locale(context).getLanguage();
        if ("de".equals(language) && "CH".equals(AppLanguage.locale(context).getCountry())) language = "de-CH";
        else if (!TranslatedLanguages.WEB.contains(language)) language = "en";
        String prefix = name.equals("forge.min.js") ? "" : language + "/";
        return context.getAssets().open(prefix + name);
    }
    /**
     * Accepts only site-local, loopback or link-local peers; an address that cannot be parsed
     * counts as not local.
     */
    static boolean local(String address) {
        try {
            InetAddress ip = InetAddress.getByName(address);
            return ip.isSiteLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress();
        } catch (Exception ignored) { return false; }
    }
    /**
     * The instance stays usable only while the pairing window is open and the server is still
     * alive.
     */
    boolean reusable() { return clock.getAsLong() < expires && isAlive(); }
    @Override public Response serve(IHTTPSession session) {
        String path = session.getUri();
        // Trailing-slash forms of the four page routes are trimmed, so "/epg/" serves the same
        // page as "/epg"; other paths keep their slash.
        if (Arrays.asList("/bouquets/", "/remote/", "/epg/", "/vpn/").contains(path)) path = path.substring(0, path.length() - 1);
        // This network check runs before everything else, including the static assets.
        if (!local(session.getRemoteIpAddress())) return response(Response.Status.FORBIDDEN, "text/plain", AppText.text("ui.available_only_on_the_home_network"));
        String origin = session.getHeaders().get("origin"), host = session.getHeaders().get("host");
        // A request that carries an Origin header must name this same host over http. A request
        // without Origin passes this check.
        if (origin != null && !origin.equals("http://" + host)) return response(Response.Status.FORBIDDEN, "text/plain", "Fremder Ursprung verweigert.");
        try {
            // The setup page is read whole so its {{APP_VERSION}} placeholder can be replaced with
            // the installed version.
            if (session.getMethod() == Method.GET && "/".equals(path)) {
                try (InputStream input = asset("setup.html")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                    return response(Response.Status.OK, "text/html; charset=utf-8", output.toString("UTF-8").replace("{{APP_VERSION}}", version(context)));
                }
            }
            // Only this fixed set of script names is served, so a request path never selects any
            // other asset. The leading slash is stripped before the name is localized.
            if (session.getMethod() == Method.GET && ("/manage.js".equals(path) || "/setup.js".equals(path) || "/bouquets.js".equals(path) || "/remote.js".equals(path) || "/epg.js".equals(path) || "/vpn.js".equals(path) || "/forge.min.js".equals(path)))
                try (InputStream input = asset(path.substring(1)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                    return response(Response.Status.OK, "application/javascript; charset=utf-8", output.toString("UTF-8"));
                }
            // Page routes map to their HTML file; the last remaining case, "/remote", falls
            // through to remote.html.
            if (session.getMethod() == Method.GET && ("/bouquets".equals(path) || "/remote".equals(path) || "/epg".equals(path) || "/vpn".equals(path)))
                try (InputStream input = asset("/bouquets".equals(path) ? "bouquets.html" : "/vpn".equals(path) ? "vpn.html" : "/epg".equals(path) ? "epg.html" : "remote.html")) {
                    return response(Response.Status.OK, "text/html; charset=utf-8", readAsset(input));
                }
            // Expiry is checked before the token, so a late request gets the expired message even
            // when its token is correct.
            if (clock.getAsLong() >= expires) return response(Response.Status.FORBIDDEN, "text/plain; charset=utf-8", AppText.text("ui.pairing_expired_open_again_on_the_tv_and_scan"));
            // A missing Authorization header becomes an empty array and never matches.
            // MessageDigest.isEqual compares the bytes without stopping at the first difference.
            byte[] supplied = session.getHeaders().getOrDefault("authorization", "").getBytes(StandardCharsets.UTF_8);
            byte[] expected = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(supplied, expected)) return response(Response.Status.UNAUTHORIZED, "text/plain", AppText.text("ui.pairing_code_missing_or_invalid"));
            if (session.getMethod() == Method.GET && "/api/bouquets".equals(path)) return response(Response.Status.OK, "application/json; charset=utf-8", receiver.bouquets(session.getParms()));
            if (session.getMethod() == Method.GET && "/api/vpn".equals(path)) return response(Response.Status.OK, "application/json; charset=utf-8", receiver.vpnInfo());
            if (session.getMethod() == Method.GET && "/api/status".equals(path)) return response(Response.Status.OK, "text/plain; charset=utf-8", receiver.status());
            if (session.getMethod() == Method.GET && "/api/profiles".equals(path)) return response(Response.Status.OK, "application/json; charset=utf-8", receiver.profiles());
            if (session.getMethod() == Method.GET && "/api/logs".equals(path)) return response(Response.Status.OK, "application/x-ndjson; charset=utf-8", receiver.logs());
            if (session.getMethod() == Method.GET && "/api/remote".equals(path)) return response(Response.Status.OK, "application/json; charset=utf-8", receiver.remoteState());
            // Everything after the 9-character prefix "/api/epg/" becomes the channel id; for
            // example, "/api/epg/ch1" passes "ch1".
            if (session.getMethod() == Method.GET && path.startsWith("/api/epg/")) return response(Response.Status.OK, "application/json; charset=utf-8", receiver.epg(path.substring(9), session.getParms()));
            // Only five POST routes exist. Any other method or path returns 404 here, after
            // authentication has already succeeded.
            if (session.getMethod() != Method.POST || (!"/api/bouquets".equals(path) && !"/api/config".equals(path) && !"/api/remote".equals(path) && !"/api/epg/assignment".equals(path) && !"/api/vpn/import".equals(path)))
                return response(Response.Status.NOT_FOUND, "text/plain", AppText.text("ui.not_found"));
            // The body size comes only from Content-Length. A missing or unparsable value stays 0.
            int length = 0;
            try { length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0")); } catch (Exception ignored) {}
            // Below 2 bytes (the size of "{}"), above 16384 bytes, or chunked transfer are all
            // rejected before any body is read.
            if (length < 2 || length > 16384 || session.getHeaders().containsKey("transfer-encoding")) return response(Response.Status.BAD_REQUEST, "text/plain", AppText.text("ui.invalid_request_size"));
            if (!session.getHeaders().getOrDefault("content-type", "").startsWith("application/json")) return response(Response.Status.BAD_REQUEST, "text/plain", AppText.text("ui.json_expected"));
            // readFully blocks until exactly length bytes arrive. A stream that ends early throws,
            // and the generic catch turns that into 400.
            byte[] buffer = new byte[length];
            new DataInputStream(session.getInputStream()).readFully(buffer);
            // The path chooses the Receiver callback; POST /api/config is the only route that
            // reaches receive.
            if ("/api/bouquets".equals(path)) receiver.bouquetChange(new String(buffer, StandardCharsets.UTF_8));
            else if ("/api/vpn/import".equals(path)) receiver.vpnImport(new String(buffer, StandardCharsets.UTF_8));
            else if ("/api/epg/assignment".equals(path)) receiver.epgAssign(new String(buffer, StandardCharsets.UTF_8));
            else if ("/api/remote".equals(path)) receiver.command(new String(buffer, StandardCharsets.UTF_8));
            else receiver.receive(new String(buffer, StandardCharsets.UTF_8));
            // Only the bouquet and VPN routes have their own success text; config and remote
            // commands get the generic "sent to the TV" acknowledgement.
            if ("/api/bouquets".equals(path)) return response(Response.Status.OK, "text/plain; charset=utf-8", AppText.text("ui.saved_on_the_tv"));
            if ("/api/vpn/import".equals(path)) return response(Response.Status.OK, "text/plain; charset=utf-8", AppText.text("vpn.wireguard_profile_saved_start_the_connection_on_the_tv"));
            return response(Response.Status.OK, "text/plain; charset=utf-8", AppText.text("ui.request_sent_to_the_tv_the_tv_is_processing"));
        } catch (ConflictException error) {
            // ConflictException passes its own message through with status 409.
            return response(Response.Status.CONFLICT, "text/plain; charset=utf-8", error.getMessage());
        } catch (BusyException error) {
            // BusyException carries no message, so a fixed text is sent, also with 409.
            return response(Response.Status.CONFLICT, "text/plain; charset=utf-8", AppText.text("ui.the_tv_is_already_loading_a_channel_source_no"));
        } catch (InputException error) {
            // InputException returns its message with 400; this includes the Receiver defaults for
            // screens that are not open.
            return response(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8", error.getMessage());
        } catch (Exception error) {
            // Any other failure, such as a broken body read or a Receiver error, becomes 400.
            // Bouquet paths get a reload hint and all other paths get the playlist message.
            return response(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8", AppText.text(path.startsWith("/api/bouquets")
                    ? "ui.could_not_save_list_change_please_reload"
                    : "playlist.could_not_read_request_for_m3u_the_complete_playlist"));
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; closing the stream is left to the
     * caller's try-with-resources.
     */
    private String readAsset(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        return output.toString("UTF-8");
    }

    /**
     * Builds a fixed-length response and attaches the headers that every reply shares, whatever
     * its status.
     */
    private Response response(Response.Status status, String type, String body) {
        Response result = newFixedLengthResponse(status, type, body);
        // Fehlerantworten schließen die Verbindung.
        if (status.getRequestStatus() >= 400) result.addHeader("Connection", "close");
        result.addHeader("Cache-Control", "no-store");
        result.addHeader("X-Content-Type-Options", "nosniff");
        result.addHeader("Referrer-Policy", "no-referrer");
        result.addHeader("X-Frame-Options", "DENY");
        // Scripts and fetches are allowed only from this server, and styles only inline. Framing,
        // form posts and base changes are forbidden, so an inline script in the pages would be
        // blocked.
        result.addHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; script-src 'self'; connect-src 'self'; form-action 'none'; base-uri 'none'; frame-ancestors 'none'");
        return result;
    }

    /**
     * These exceptions let a Receiver choose the HTTP status: InputException gives 400, while
     * BusyException and ConflictException give 409.
     */
    static final class InputException extends Exception { InputException(String message) { super(message); } }
    static final class BusyException extends Exception {}
    static final class ConflictException extends Exception { ConflictException(String message) { super(message); } }
}
