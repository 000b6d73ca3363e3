/*
 * Loads provider metadata for movies and series on one background thread and keeps each answer as
 * a versioned JSON file in the vault. A cached result is delivered first. A network refresh
 * follows only when that copy is at least a day old and the repository is online, and the fresh
 * result is written back and delivered again. Every result reaches the listener on the main thread
 * through emit, and close() or a subscription's cancel suppresses anything still queued. Series
 * matching narrows the provider's series index to candidates and accepts one only when its episode
 * list contains a stream id taken from the local episodes.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderRepository implements AutoCloseable {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); cached entries younger than this are not
     * fetched again.
     */
    static final long DAY = 86_400_000L;
    private final Vault vault;
    private final String profile;
    private final JSONObject suppliedConfig;
    private final Transport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs tasks one at a time in submission order, and it does not keep the
     * process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Aurora-provider-metadata");
        thread.setDaemon(true);
        return thread;
    });
    private final RequestScope requests = new RequestScope();
    private ProviderSource source;
    private JSONObject index;
    /**
     * When true, fetch fails at once and any cached copy is treated as fresh whatever its age.
     */
    private volatile boolean offline;
    private volatile boolean closed;
    /**
     * Counters for network calls and cache hits; being atomic, they can be read from other
     * threads.
     */
    final AtomicLong networkRequests = new AtomicLong();
    final AtomicLong cacheHits = new AtomicLong();

    interface Transport {
        String get(String endpoint) throws Exception;
    }

    interface Listener {
        void result(ProviderMetadata.Info info, String message);
    }

    interface Subscription {
        void cancel();
    }

    interface Work {
        void run(AtomicBoolean cancelled) throws Exception;
    }

    ProviderRepository(Vault vault, String profile, JSONObject config, Transport transport) {
        this.vault = vault;
        this.profile = profile;
        this.suppliedConfig = config;
        this.transport = transport;
    }

    ProviderRepository(Context context, Vault vault, String profile) {
        // Passes no explicit config, so source() loads the profile's stored config on first use.
        // Each request body is fetched through Playlist and returned as text.
        this(vault, profile, null, endpoint -> Playlist.text(Playlist.fetchProvider(endpoint, 24 * 1024 * 1024)));
    }
    ProviderSource sourceForImagesAndEpisodes() throws Exception { return source(); }

    /** Test-only switch that forces offline mode. */
    void offlineForTest() { offline = true; }

    private ProviderSource source() throws Exception {
        // Built once and then reused, from the supplied config or else from the profile store. A
        // config without usable credentials throws here, which fails the task that asked for it.
        if (source == null) source = ProviderSource.from(suppliedConfig == null ? new ProfileStore(vault).config(profile) : suppliedConfig, profile);
        return source;
    }
    private String filename(String role) throws Exception {
        // The name joins the source scope, which changes with profile and credentials, with a hash
        // of the role, so different logins never share cache files.
        return "provider-" + source().scope + "-" + ChannelStore.seriesHash(role) + ".enc";
    }
    private JSONObject read(String role) throws Exception {
        JSONObject stored;
        String text;
        // A missing or unreadable file, empty text, malformed JSON or any version other than 1 all
        // count as no cache and return null.
        try { text = vault.read(filename(role)); } catch (Exception e) { return null; }
        if (text.isEmpty()) return null;
        try { stored = new JSONObject(text); if (stored.optInt("version") != 1) return null; } catch (Exception e) { return null; }
        return stored;
    }
    private void write(String role, JSONObject data) throws Exception {
        // Once the repository is closed or the thread interrupted, nothing is stored; the
        // exception ends up in the task's catch, which stays silent when interrupted.
        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        // The envelope holds version 1, the fetch time in milliseconds and the payload under data,
        // which decode and the freshness checks read back.
        vault.write(filename(role), new JSONObject().put("version", 1).put("fetched", System.currentTimeMillis()).put("data", data).toString());
    }
    private String fetch(String action, String id) throws Exception {
        if (offline) throw new IOException("Offline");
        networkRequests.incrementAndGet();
        return transport.get(source().endpoint(action, id));
    }
    private void emit(AtomicBoolean cancelled, Listener listener, ProviderMetadata.Info info, String message) {
        // Never run provider/UI callbacks from the metadata worker.  close() may race a
        // callback that was accepted before cancellation; rechecking on the main thread
        // drops results that arrive after close or cancellation.
        main.post(() -> {
            if (!closed && !cancelled.get()) listener.result(info, message);
        });
    }
    private Subscription submit(Work work, Listener listener) {
        // Each task gets its own cancel flag and child request scope, so cancelling one
        // subscription leaves other tasks untouched.
        AtomicBoolean cancelled = new AtomicBoolean();
        RequestScope taskRequests = requests.child();
        Future<?> task;
        // Any exception escaping the work becomes a generic no-information message, unless the
        // thread was interrupted by cancel or close, in which case nothing is emitted.
        try { task = worker.submit(() -> taskRequests.run(() -> {
            try { work.run(cancelled); }
            // A lifecycle interruption is not a provider verdict.
            catch (Exception e) { if (!Thread.currentThread().isInterrupted()) emit(cancelled, listener, null, AppText.text("ui.no_provider_information_available_local_content_remains_usable")); }
        })); }
        catch (RejectedExecutionException closed) {
            // The worker was already shut down by close(); the task's scope is released and a
            // subscription that does nothing is returned.
            taskRequests.close();
            return () -> { };
        }
        return () -> {
            // Sets the flag that the work checks between steps and that emit checks on the main
            // thread. It then closes this task's requests and interrupts the worker if the task is
            // running.
            cancelled.set(true);
            taskRequests.close();
            task.cancel(true);
        };
    }

    Subscription series(ChannelStore store, ChannelStore.Series series, Listener listener) {
        return submit(cancelled -> {
            String sampleStream = "";
            // Takes the stream id of the first episode of the first season that yields one; that
            // id keys the cache and must appear in the matched provider series. With no such id,
            // nothing is fetched.
            for (int season : store.seasons(series.id)) {
                List<Channel> episodes = store.episodes(series.id, season);
                if (!episodes.isEmpty()) { sampleStream = source().streamId(episodes.get(0)); if (!sampleStream.isEmpty()) break; }
            }
            if (sampleStream.isEmpty()) { emit(cancelled, listener, null, AppText.text("ui.no_reliable_provider_match_local_episodes_remain_usable")); return; }

            String role = "series-stream:" + sampleStream;
            JSONObject cached = read(role);
            // A cached series is used only if it still lists the sample stream, so an entry that
            // no longer fits the local episodes is ignored.
            ProviderMetadata.Info cachedInfo = decode(cached); if (cachedInfo != null && !cachedInfo.episodes.containsKey(sampleStream)) cachedInfo = null;
            // Example: a copy fetched 30 hours ago is 108,000,000 ms old, more than DAY, so after
            // the cached result is shown the provider is asked again; at 10 hours the task stops
            // here.
            if (cachedInfo != null) { cacheHits.incrementAndGet(); emit(cancelled, listener, cachedInfo, AppText.text("provider.info_cached")); if (offline || System.currentTimeMillis() - cached.optLong("fetched") < DAY) return; }
            if (cancelled.get()) return;
            try {
                JSONArray indexItems = seriesIndex();
                List<JSONObject> candidates = ProviderMetadata.candidates(indexItems, series.identity);
                // More than eight candidates would cost that many detail requests, so such a match
                // is rejected as ambiguous before any is fetched.
                if (candidates.size() > 8) throw new IOException("Mehrdeutige Zuordnung");
                ProviderMetadata.Info best = null;
                for (JSONObject candidate : candidates) {
                    if (cancelled.get()) return;
                    String id = ProviderMetadata.value(candidate, "series_id");
                    JSONObject detail = new JSONObject(fetch("get_series_info", id));
                    ProviderMetadata.Info info = new ProviderMetadata.Info(id, detail);
                    if (info.episodes.containsKey(sampleStream)) {
                        // Stream containment is the uniqueness proof; a second match makes the assignment ambiguous.
                        if (best != null) throw new IOException("Mehrdeutige Zuordnung");
                        best = info;
                    }
                }
                // No candidate contains the sample stream; the catch below turns this into a
                // not-found message.
                if (best == null) throw new IOException(AppText.text("ui.no_reliable_match"));
                write(role, new JSONObject().put("id", best.id).put("detail", best.raw)); emit(cancelled, listener, best, AppText.text("provider.info_saved"));
            } catch (Exception e) {
                // On failure, a cached result, if there is one, is emitted again with an
                // unreachable message; otherwise only a not-found message is sent, without info.
                if (!Thread.currentThread().isInterrupted()) emit(cancelled, listener, cachedInfo, AppText.text(cachedInfo == null ? "ui.no_reliable_provider_information_found_local_episodes_remain_usable" : "ui.provider_currently_unreachable_saved_information"));
            }
        }, listener);
    }
    private JSONArray seriesIndex() throws Exception {
        // The in-memory index holds the same envelope as the file (fetched plus data.items) and is
        // read from the vault only while it is still null.
        if (index == null) index = read("series-index");
        if (index != null && (offline || System.currentTimeMillis() - index.optLong("fetched") < DAY)) return index.getJSONObject("data").getJSONArray("items");
        // A fresh index is written to the vault and mirrored in memory. If fetching fails, a stale
        // index is still returned, and the error propagates only when there is no index at all.
        try { JSONArray array = new JSONArray(fetch("get_series", "")); JSONObject data = new JSONObject().put("items", array); write("series-index", data); index = new JSONObject().put("fetched", System.currentTimeMillis()).put("data", data); return array; }
        catch (Exception e) { if (index != null) return index.getJSONObject("data").getJSONArray("items"); throw e; }
    }
    Subscription movie(Channel movie, Listener listener) {
        return submit(cancelled -> {
            String stream = source().streamId(movie);
            // The movie URL does not carry this provider's layout and credentials, so no request
            // is made.
            if (stream.isEmpty()) { emit(cancelled, listener, null, AppText.text("playlist.no_provider_api_for_this_movie_playlist_remains_usable")); return; }
            String role = "movie:" + stream;
            JSONObject cached = read(role); ProviderMetadata.Info cachedInfo = decode(cached);
            if (cachedInfo != null) { cacheHits.incrementAndGet(); emit(cancelled, listener, cachedInfo, AppText.text("provider.info_cached")); if (offline || System.currentTimeMillis() - cached.optLong("fetched") < DAY) return; }
            try {
                JSONObject data = new JSONObject(fetch("get_vod_info", stream));
                JSONObject info = data.optJSONObject("info");
                // A missing or empty info object counts as no metadata and goes to the catch.
                if (info == null || info.length() == 0) throw new IOException();
                // If the response names its own stream_id, it must equal the requested one;
                // otherwise the answer is rejected instead of being cached under the wrong key.
                JSONObject movieData = data.optJSONObject("movie_data"); if (movieData != null && movieData.has("stream_id") && !stream.equals(ProviderMetadata.value(movieData, "stream_id"))) throw new IOException();
                ProviderMetadata.Info result = new ProviderMetadata.Info(stream, data); write(role, new JSONObject().put("id", stream).put("detail", data)); emit(cancelled, listener, result, AppText.text("provider.info_saved"));
            } catch (Exception e) { if (!Thread.currentThread().isInterrupted()) emit(cancelled, listener, cachedInfo, AppText.text(cachedInfo == null ? "ui.no_provider_information_available_movie_remains_playable" : "ui.provider_currently_unreachable_saved_information")); }
        }, listener);
    }
    private ProviderMetadata.Info decode(JSONObject cached) {
        // Returns null for a null or malformed envelope, which callers treat as a cache miss.
        try { JSONObject data = cached.getJSONObject("data"); return new ProviderMetadata.Info(data.getString("id"), data.getJSONObject("detail")); }
        catch (Exception e) { return null; }
    }
    @Override public void close() {
        // The flag is set first so write and emit stop accepting work. Then requests are closed,
        // the worker is interrupted and shut down, and results already posted to the main thread
        // are removed.
        closed = true;
        requests.close();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
