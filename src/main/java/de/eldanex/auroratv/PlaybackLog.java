package de.eldanex.auroratv;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;

/**
 * Keeps the last 500 player and stream gate events in memory as NDJSON lines and hands each one
 * to the diagnostics uploader, which applies consent and its allowlist. Safe on any thread.
 */
final class PlaybackLog {
    private static final int LIMIT = 500;
    private static PlaybackLog shared;

    private final DiagnosticsUploads uploads;
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    /** One instance per process, shared by the player and the setup server's log endpoint. */
    static synchronized PlaybackLog shared(Context context) {
        if (shared == null) shared = new PlaybackLog(context);
        return shared;
    }

    private PlaybackLog(Context context) {
        uploads = DiagnosticsUploads.shared(context.getApplicationContext());
    }

    /** Logs an event with key/value pairs; non-string keys and a trailing key are skipped. */
    void event(String type, Object... fields) {
        JSONObject line = new JSONObject();
        try {
            line.put("time_ms", System.currentTimeMillis()).put("event", type);
            for (int index = 0; index + 1 < fields.length; index += 2) {
                if (fields[index] instanceof String) line.put((String) fields[index], fields[index + 1]);
            }
        } catch (JSONException ignored) {
            // A non-finite number ends the pairs; the line keeps what came before it.
        }
        synchronized (lines) {
            if (lines.size() >= LIMIT) lines.removeFirst();
            lines.addLast(line.toString());
        }
        uploads.record(type, fields);
    }

    /** The kept lines, oldest first, one JSON object per line (for GET /api/logs). */
    String ndjson() {
        StringBuilder text = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) text.append(line).append('\n');
        }
        return text.toString();
    }
}
