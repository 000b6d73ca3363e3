/*
 * Keeps per-profile playback positions for up to MAX entries in an insertion-ordered map, loaded
 * once from the vault file "watch-history.enc" when constructed. Each change copies the entries
 * and serialises them to JSON on a single-thread executor, so saves run in order and off the
 * caller's thread. Load or write errors set a flag that consumeFailure reports once. One
 * process-wide instance is shared through shared(), guarded by the class lock.
 */
package de.eldanex.auroratv;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchHistory implements AutoCloseable {
    static final int MAX = 50;
    private final Vault vault;
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor();
    private final AtomicBoolean failure =
            new AtomicBoolean();
    private static WatchHistory shared;

    static WatchHistory shared(Context context) {
        synchronized (WatchHistory.class) {
            if (shared == null) {
                shared = new WatchHistory(new Vault(context.getApplicationContext()));
            }
            return shared;
        }
    }

    /**
     * A stored snapshot of a channel's identity fields plus position, duration and last-update
     * time in milliseconds.
     */
    static final class Entry {
        final String profile;
        final String id;
        final String name;
        final String group;
        final String kind;
        final long position;
        final long duration;
        final long updated;

        Entry(String profile, Channel channel, long position, long duration, long updated) {
            this.profile = profile;
            this.id = channel.id;
            this.name = channel.name;
            this.group = channel.group;
            this.kind = channel.kind;
            this.position = position;
            this.duration = duration;
            this.updated = updated;
        }

        Channel identity() {
            return new Channel(id, name, group, "", "", kind);
        }

        /**
         * The key is the profile and the channel key joined by a newline, the same form that find
         * and remove build.
         */
        String key() {
            return profile + "\n" + identity().key();
        }
    }

    /**
     * Iteration order runs from oldest to newest write, because save removes an entry before
     * putting it back, which moves it to the end.
     */
    private final LinkedHashMap<String, Entry> values = new LinkedHashMap<>();

    WatchHistory(Vault vault) {
        this.vault = vault;
        try {
            String text = vault.read("watch-history.enc");
            if (!text.isEmpty()) {
                JSONArray array = new JSONArray(text);
                // Only the last MAX array elements are loaded. For example, with 60 stored
                // elements the loop starts at index 10.
                for (int index = Math.max(0, array.length() - MAX); index < array.length(); index++) {
                    JSONObject object = array.getJSONObject(index);
                    // name, kind, profile and position are required. A missing one throws, stops
                    // the load with entries read so far kept, and sets the failure flag.
                    Channel channel = new Channel(object.optString("id"), object.getString("name"),
                            object.optString("group"), "", "", object.getString("kind"));
                    Entry entry = new Entry(object.getString("profile"), channel,
                            object.getLong("position"), object.optLong("duration"), object.optLong("updated"));
                    values.put(entry.key(), entry);
                }
            }
        } catch (Exception ignored) {
            failure.set(true);
        }
    }

    synchronized Entry find(String profile, Channel channel) {
        return values.get(profile + "\n" + channel.key());
    }

    synchronized List<Entry> entries(String profile) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : values.values()) {
            if (entry.profile.equals(profile)) {
                result.add(entry);
            }
        }
        // Newest update first.
        result.sort((first, second) -> Long.compare(second.updated, first.updated));
        return result;
    }

    synchronized void save(String profile, Channel channel, long position, long duration) {
        // Live channels and positions under one second are never recorded.
        if ("LIVE".equals(channel.kind) || position < 1_000L) {
            return;
        }
        Entry entry = new Entry(profile, channel, position, Math.max(0, duration), System.currentTimeMillis());
        values.remove(entry.key());
        // A finished item is dropped and not re-added. For example, position 3000 with duration
        // 3000 is removed, while duration 0 is never treated as finished.
        if (!finished(position, duration)) {
            values.put(entry.key(), entry);
        }
        // Drop the oldest entries beyond the limit.
        while (values.size() > MAX) {
            // The first key in iteration order is the oldest entry, so trimming keeps the MAX most
            // recently saved entries.
            values.remove(values.keySet().iterator().next());
        }
        persist();
    }

    synchronized void remove(String profile, Channel channel) {
        if (values.remove(profile + "\n" + channel.key()) != null) {
            persist();
        }
    }

    synchronized void removeProfile(String profile) {
        values.values().removeIf(entry -> entry.profile.equals(profile));
        persist();
    }

    private void persist() {
        // After close() nothing is written, and later changes remain in memory only. Both methods
        // lock the instance, so execute cannot hit a shut-down executor.
        if (writer.isShutdown()) return;
        // The copy is taken under the lock, so the writer thread never iterates the live map.
        // Entry fields are final.
        List<Entry> snapshot = new ArrayList<>(values.values());
        writer.execute(() -> {
            try {
                JSONArray array = new JSONArray();
                for (Entry entry : snapshot) {
                    array.put(new JSONObject()
                            .put("profile", entry.profile)
                            .put("id", entry.id)
                            .put("name", entry.name)
                            .put("group", entry.group)
                            .put("kind", entry.kind)
                            .put("position", entry.position)
                            .put("duration", entry.duration)
                            .put("updated", entry.updated));
                }
                vault.write("watch-history.enc", array.toString());
            } catch (Exception ignored) {
                failure.set(true);
            }
        });
    }

    boolean consumeFailure() {
        return failure.getAndSet(false);
    }

    /**
     * The single thread runs tasks in order, so this empty task completes only after every earlier
     * write. It waits up to 5 seconds, then throws TimeoutException.
     */
    void flushForTest() throws Exception {
        writer.submit(() -> {
        }).get(5, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void close() {
        // shutdown lets writes already queued finish but does not wait for them.
        writer.shutdown();
    }

    static boolean finished(long position, long duration) {
        return duration > 0 && position >= duration;
    }
}
