/*
 * Turns raw diagnostic events into small maps holding only fixed keys and coarse values. `project`
 * maps an event name to a kind and reads key/value pairs. It keeps a few numeric fields as buckets
 * or ranges, plus allowlisted strings. `validProjected` checks a finished map against the same
 * allowlists, rejecting any unknown key or out-of-range value.
 */
package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class DiagnosticsProjector {
    /**
     * Lists every kind `project` can emit; `validProjected` rejects a map whose kind is not in it.
     */
    static final Set<String> KINDS = new HashSet<>(Arrays.asList("app_start", "first_frame",
            "playback_sample", "freeze_marker", "rebuffer", "load_error", "player_error",
            "reconnect", "buffer_timeout", "connection_open", "connection_close",
            "connection_close_failed", "connection_close_timeout"));
    /**
     * Exactly the labels `bucket` can return.
     */
    static final Set<String> BUCKETS = new HashSet<>(Arrays.asList("under_1s", "1_to_3s",
            "3_to_8s", "8_to_15s", "15_to_30s", "30_to_60s", "over_60s"));

    /** Allowlist-only projection; raw text, URLs, IPs, IDs and stream data are never copied. */
    static Map<String, Object> project(String event, Object... values) {
        final String kind;
        // An event name outside this chain returns null instead of a map.
        if (event.equals("app_start")) kind = "app_start";
        else if ("first_frame".equals(event)) kind = "first_frame";
        else if ("heartbeat".equals(event)) kind = "playback_sample";
        else if ("user_freeze_marker".equals(event)) kind = "freeze_marker";
        else if ("rebuffer_end".equals(event)) kind = "rebuffer";
        else if ("load_error".equals(event)) kind = "load_error";
        else if ("player_error".equals(event)) kind = "player_error";
        else if ("reconnect_scheduled".equals(event)) kind = "reconnect";
        else if ("buffering_timeout".equals(event)) kind = "buffer_timeout";
        else if ("connection_opened".equals(event)) kind = "connection_open";
        else if ("connection_closed".equals(event)) kind = "connection_close";
        else if ("connection_close_failed".equals(event)) kind = "connection_close_failed";
        else if ("connection_close_timeout".equals(event)) kind = "connection_close_timeout";
        else return null;
        // Insertion order keeps "kind" first, followed by fields in the order they were accepted.
        final Map<String, Object> projected = new LinkedHashMap<>();
        projected.put("kind", kind);
        // Values are read as key/value pairs; an odd trailing element is ignored, e.g.
        // ("duration_ms", 1200, "buffer_ms") reads only the first pair.
        for (int index = 0; index + 1 < values.length; index += 2) {
            final Object key = values[index], value = values[index + 1];
            if (!(key instanceof String)) continue;
            if (value instanceof Number) {
                // Negative numbers are dropped and fractions are truncated by longValue;
                // duration_ms and first_frame_ms share one output key, so the later pair wins.
                final long number = ((Number) value).longValue(); if (number < 0) continue;
                // HTTP statuses outside 400–599 are dropped, and dropped frames are banded, e.g. 7
                // becomes "5_to_24".
                if (key.equals("duration_ms") || key.equals("first_frame_ms")) projected.put("duration_bucket", bucket(number));
                else if (key.equals("buffer_ms")) projected.put("buffer_bucket", bucket(number));
                else if (key.equals("http_status") && number >= 400 && number <= 599) projected.put("http_status", number);
                else if (key.equals("frames_dropped")) projected.put("dropped_bucket",
                        number == 0 ? "none" : number < 5 ? "1_to_4" : number < 25 ? "5_to_24" : "25_or_more");
            } else if (key.equals("network") && Arrays.asList("wifi", "ethernet", "offline", "other").contains(value)) {
                // Only the four listed network names are copied; any other value is skipped.
                projected.put("network", value);
            } else if (key.equals("error_code") && value instanceof String) {
                // Only a category is stored, never the code itself: codes starting with
                // "ERROR_CODE_DECOD" count as decoder, and unrecognised codes as "other".
                final String code = (String) value;
                projected.put("error_category", code.equals("ERROR_CODE_IO_BAD_HTTP_STATUS") ? "http"
                        : code.equals("ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT") ? "timeout"
                        : code.equals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED") ? "network"
                        : code.startsWith("ERROR_CODE_DECOD") ? "decoder" : "other");
            }
        }
        return projected;
    }

    /**
     * Upper bounds are exclusive and in milliseconds, e.g. 2999 gives "1_to_3s" while 3000 gives
     * "3_to_8s".
     */
    static String bucket(long value) {
        return value < 1000 ? "under_1s" : value < 3000 ? "1_to_3s" : value < 8000 ? "3_to_8s"
                : value < 15000 ? "8_to_15s" : value < 30000 ? "15_to_30s"
                : value < 60000 ? "30_to_60s" : "over_60s";
    }

    /**
     * A map without a listed kind fails at once, an empty map included; each remaining entry must
     * use a known key with an allowed value, or the whole map fails.
     */
    static boolean validProjected(Map<String, Object> projected) {
        if (!KINDS.contains(projected.get("kind"))) return false;
        for (Map.Entry<String, Object> item : projected.entrySet()) {
            final String key = item.getKey(); final Object value = item.getValue();
            final boolean valid;
            switch (key) {
                case "kind": valid = true; break;
                case "network": valid = Arrays.asList("wifi", "ethernet", "offline", "other").contains(value); break;
                case "duration_bucket": case "buffer_bucket": valid = BUCKETS.contains(value); break;
                case "dropped_bucket": valid = Arrays.asList("none", "1_to_4", "5_to_24", "25_or_more").contains(value); break;
                // The status range is checked on intValue, matching the 400–599 window `project`
                // applies.
                case "http_status": valid = value instanceof Number
                        && ((Number) value).intValue() >= 400 && ((Number) value).intValue() <= 599; break;
                case "error_category": valid = Arrays.asList("http", "timeout", "network", "decoder", "other").contains(value); break;
                // Any key outside the allowlist rejects the map.
                default: valid = false;
            }
            if (!valid) return false;
        }
        return true;
    }
}
