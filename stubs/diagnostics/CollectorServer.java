// Stand-in for the diagnostics collector at https://diagnostics.example: POST /v1/diagnostics/batches,
// where DiagnosticsUploads sends its batches (playback diagnostics, notice "diagnostics-1") and
// UsageStatistics its usage statistics (notice "usage-1"). It checks each batch against the format the
// app sends, stores each batch_id once (a repeat is acknowledged, not stored again), appends every
// stored batch as one JSON line to the file given at start, and keeps them in memory for tests.
// Answers: 200 stored or already stored; 400 malformed, 413 too large, 415 not JSON, 404/405 other
// routes (the app drops a batch for good on those 4xx and retries only 5xx, 408 and 429). JDK only.
//
// Run: java stubs/diagnostics/CollectorServer.java 443 target/sync.p12 changeit 127.0.0.2 target/diagnostics.ndjson
//      (<port> <keystore.p12> <password> [bind address, default 127.0.0.1] [batch file, default none])
package diagnostics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CollectorServer {
    static final String PATH = "/v1/diagnostics/batches";
    static final Set<String> KEYS = Set.of("schema_version", "batch_id", "notice_version", "app_build", "platform", "os_api", "events");
    // The kinds and values DiagnosticsProjector emits, and the sections UsageStatistics allows.
    static final Set<String> KINDS = Set.of("app_start", "first_frame", "playback_sample", "freeze_marker", "rebuffer", "load_error", "player_error",
            "reconnect", "buffer_timeout", "connection_open", "connection_close", "connection_close_failed", "connection_close_timeout");
    static final List<String> BUCKETS = List.of("under_1s", "1_to_3s", "3_to_8s", "8_to_15s", "15_to_30s", "30_to_60s", "over_60s");
    static final Map<String, List<String>> VALUES = Map.of("network", List.of("wifi", "ethernet", "offline", "other"),
            "duration_bucket", BUCKETS, "buffer_bucket", BUCKETS, "dropped_bucket", List.of("none", "1_to_4", "5_to_24", "25_or_more"),
            "error_category", List.of("http", "timeout", "network", "decoder", "other"));
    static final List<String> SECTIONS = List.of("live", "movies", "series", "favorites");
    private static final Set<String> IDS = new HashSet<>();
    private static final List<String> BATCHES = new ArrayList<>();
    private static Path file;

    public static void main(String[] args) throws Exception {
        String bind = args.length > 3 ? args[3] : "127.0.0.1";
        start(Integer.parseInt(args[0]), args[1], args[2], bind, args.length > 4 ? args[4] : null);
        System.out.println("diagnostics collector stand-in listening on " + bind + ":" + args[0]);
    }

    /** Starts the HTTPS server; a batch file already there counts as stored. Tests may stop(0) the result. */
    public static HttpsServer start(int port, String keystore, String password, String bind, String batches) throws Exception {
        synchronized (CollectorServer.class) {
            file = batches == null ? null : Path.of(batches);
            if (file != null && Files.exists(file)) for (String line : Files.readAllLines(file)) if (!line.isBlank()) {
                IDS.add(batchId(cast(parse(line)))); BATCHES.add(line); }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls)); server.createContext("/", CollectorServer::exchange); server.start();
        return server;
    }

    /** The stored batches, oldest first, each one line of JSON as received. */
    public static synchronized List<String> batches() { return new ArrayList<>(BATCHES); }

    private static void exchange(HttpExchange exchange) {
        int status; String reply;
        try { byte[] raw = exchange.getRequestBody().readNBytes(65537);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!PATH.equals(exchange.getRequestURI().getPath()) || exchange.getRequestURI().getRawQuery() != null) { status = 404; reply = "not_found"; }
            else if (!"POST".equals(exchange.getRequestMethod())) { status = 405; reply = "method_not_allowed"; }
            else if (type == null || !type.split(";")[0].trim().equalsIgnoreCase("application/json")) { status = 415; reply = "unsupported_media_type"; }
            else if (raw.length > 65536) { status = 413; reply = "too_large"; }
            else { String body = new String(raw, StandardCharsets.UTF_8), id;
                try { id = batchId(cast(parse(body))); } catch (RuntimeException e) { id = null; }
                // Every string a valid batch holds is a fixed word or a UUID, so whitespace is only layout.
                if (id == null) { status = 400; reply = "malformed_batch"; }
                else { status = 200; reply = store(id, body.replaceAll("[ \t\r\n]", "")) ? "stored" : "duplicate"; } }
        } catch (Exception e) { status = 500; reply = "not_stored"; }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] data = ("{\"status\":\"" + reply + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, data.length); out.write(data); }
        catch (Exception ignored) {} finally { exchange.close(); }
    }

    /** Appends a new batch to the file, then to memory; false for a batch_id already stored. */
    private static synchronized boolean store(String id, String line) throws Exception {
        if (IDS.contains(id)) return false;
        if (file != null) Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        IDS.add(id); BATCHES.add(line); return true;
    }

    /** The batch_id of a batch in DiagnosticsUploads' format, or an exception when anything differs. */
    static String batchId(Map<String, Object> batch) {
        String notice = String.valueOf(batch.get("notice_version")), id = String.valueOf(batch.get("batch_id"));
        boolean usage = notice.equals("usage-1");
        if (!batch.keySet().equals(KEYS) || !Long.valueOf(1).equals(batch.get("schema_version")) || !usage && !notice.equals("diagnostics-1")
                || !number(batch.get("app_build"), 1, 1_000_000) || !"android_tv".equals(batch.get("platform")) || !number(batch.get("os_api"), 26, 100)
                || !id.equals(UUID.fromString(id).toString()) || !(batch.get("events") instanceof List)) throw new IllegalArgumentException("batch");
        List<?> events = (List<?>) batch.get("events");
        if (events.isEmpty() || events.size() > 50) throw new IllegalArgumentException("events");
        for (Object item : events) if (!(usage ? usage(cast(item)) : diagnostic(cast(item)))) throw new IllegalArgumentException("event");
        return id;
    }

    /** {"kind":"installation"|"usage_start"} or {"kind":"section_open","section":<section>}. */
    private static boolean usage(Map<String, Object> event) {
        Object kind = event.get("kind");
        if ("installation".equals(kind) || "usage_start".equals(kind)) return event.size() == 1;
        return "section_open".equals(kind) && event.size() == 2 && SECTIONS.contains(event.get("section"));
    }

    /** A known kind plus only the projector's fields with their allowed values. */
    private static boolean diagnostic(Map<String, Object> event) {
        if (!KINDS.contains(event.get("kind"))) return false;
        for (Map.Entry<String, Object> field : event.entrySet()) {
            String key = field.getKey(); Object value = field.getValue();
            if (!key.equals("kind") && !(key.equals("http_status") ? number(value, 400, 599) : VALUES.getOrDefault(key, List.of()).contains(value))) return false;
        }
        return true;
    }

    private static boolean number(Object value, long min, long max) { return value instanceof Long && (Long) value >= min && (Long) value <= max; }

    @SuppressWarnings("unchecked") private static Map<String, Object> cast(Object value) {
        if (value instanceof Map) return (Map<String, Object>) value; throw new IllegalArgumentException("object"); }

    // --- minimal JSON reader (objects as LinkedHashMap, arrays as ArrayList, integers as Long) ---
    static Object parse(String text) { int[] at = {0}; Object value = value(text, at); space(text, at); if (at[0] != text.length()) throw new IllegalArgumentException("json"); return value; }
    private static void space(String s, int[] at) { while (at[0] < s.length() && " \t\r\n".indexOf(s.charAt(at[0])) >= 0) at[0]++; }
    private static Object value(String s, int[] at) {
        space(s, at); char c = s.charAt(at[0]);
        if (c == '{') { at[0]++; Map<String, Object> map = new LinkedHashMap<>(); space(s, at); if (s.charAt(at[0]) == '}') { at[0]++; return map; }
            while (true) { space(s, at); String key = string(s, at); space(s, at); if (s.charAt(at[0]++) != ':' || map.containsKey(key)) throw new IllegalArgumentException("json");
                map.put(key, value(s, at)); space(s, at); char d = s.charAt(at[0]++); if (d == '}') return map; if (d != ',') throw new IllegalArgumentException("json"); } }
        if (c == '[') { at[0]++; List<Object> list = new ArrayList<>(); space(s, at); if (s.charAt(at[0]) == ']') { at[0]++; return list; }
            while (true) { list.add(value(s, at)); space(s, at); char d = s.charAt(at[0]++); if (d == ']') return list; if (d != ',') throw new IllegalArgumentException("json"); } }
        if (c == '"') return string(s, at);
        for (String word : new String[]{"true", "false", "null"}) if (s.startsWith(word, at[0])) { at[0] += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
        int start = at[0]; while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String number = s.substring(start, at[0]);
        if (number.matches("-?(0|[1-9]\\d{0,17})")) return Long.valueOf(number);
        if (number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) return Double.valueOf(number);
        throw new IllegalArgumentException("json");
    }
    private static String string(String s, int[] at) {
        if (s.charAt(at[0]++) != '"') throw new IllegalArgumentException("json"); StringBuilder out = new StringBuilder();
        while (true) { char c = s.charAt(at[0]++); if (c == '"') return out.toString(); if (c < 0x20) throw new IllegalArgumentException("json");
            if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(at[0]++); int i = "\"\\/bfnrt".indexOf(e);
            if (i >= 0) out.append("\"\\/\b\f\n\r\t".charAt(i));
            else if (e == 'u') { out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; }
            else throw new IllegalArgumentException("json"); }
    }
}
