/*
 * Runs TMDB lookups on a single worker thread with a 16-slot queue and posts each result to the
 * main looper. `get` checks a 24-hour cache, then a per-path 15-minute pause after a failure, then
 * the network, and serves stale cached data when the network fails or is paused. `submit` wraps
 * each lookup with a cancel flag and a RequestScope, and the returned Subscription cancels it.
 * `show` resolves an id by external id and then by search before it loads details. `close`
 * suppresses all further callbacks.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches and caches TMDB responses on a single background worker. */
final class TmdbRepository implements AutoCloseable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16),
            TvMazeRepository.background("Aurora-TMDB"));
    /**
     * A plain map is enough because `get` runs only inside work submitted to the single worker
     * thread.
     */
    private final Map<String, Long> retryAfter = new HashMap<>();
    // Scopes of running requests, closed when a request is cancelled or the repository closes.
    private final Set<RequestScope> requests = ConcurrentHashMap.newKeySet();
    private final Transport transport;
    private final Cache cache;
    /**
     * Written on the caller's thread and read on the worker and main threads.
     */
    private volatile boolean closed;
    interface Work<T> { T run() throws Exception; }
    interface Listener<T> { void result(T value, String error); }
    interface Cache {
        JSONObject read(String scope) throws Exception;
        void write(String scope, JSONObject wrapper) throws Exception;
    }
    interface Transport { String get(String scope) throws Exception; }

    /** Thrown when TMDB access is not configured. */
    static final class NotConfigured extends IOException { }


    TmdbRepository(Context context, Vault vault) {
        // The token is read from the vault each time the client asks for it, and responses are
        // cached through the same vault.
        this(new TmdbClient(() -> vault.read("tmdb-read-token.enc")), new DiskCache(context, vault));
    }

    TmdbRepository(Transport transport, Cache cache) {
        this.transport = transport;
        this.cache = cache;
    }

    private JSONObject get(String scope) throws Exception {
        JSONObject stale = null;
        try {
            stale = cache.read(scope);
        } catch (Exception ignored) {
            // an unreadable cache entry falls through to the network
        }
        long now = System.currentTimeMillis();
        JSONObject cached = stale == null ? null : stale.optJSONObject("data");
        // cached data is fresh for 24 hours
        if (cached != null && now - stale.optLong("fetched") < 86_400_000L) return cached;

        // After a failure a path is paused for 15 minutes. During the pause, cached data of any
        // age is returned, and without it the call fails immediately.
        if (retryAfter.getOrDefault(scope, 0L) > now) {
            if (cached != null) return cached;
            throw new IOException("TMDB retry paused");
        }
        try {
            JSONObject fresh = new JSONObject(transport.get(scope));
            // The stored timestamp is taken before the request, so freshness counts from the
            // request's start. A failed cache write still returns the fresh response.
            try {
                cache.write(scope, new JSONObject().put("data", fresh).put("fetched", now));
            } catch (Exception ignored) {
            }
            retryAfter.remove(scope);
            return fresh;
        } catch (NotConfigured missingToken) {
            // A missing token sets no pause, so the next call tries again once a token exists.
            throw missingToken;

        } catch (Exception error) {
            // Example: a failure at time T blocks network attempts for this path until T + 900,000
            // ms.
            retryAfter.put(scope, now + 900_000L);
            if (cached != null) return cached;
            throw error;
        }
    }

    private <T> TvMazeRepository.Subscription submit(Work<T> work, Listener<T> listener) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // Tracked in `requests` so that close can cancel it even if the subscription is never
        // used.
        RequestScope scope = new RequestScope(); // closing the scope cancels the running request
        requests.add(scope);
        final Future<?> job;
        try {
            job = worker.submit(() -> scope.run(() -> {
            try {
                // Work that was cancelled or closed while queued never starts.
                if (cancelled.get() || closed) return;
                T result = work.run();
                emit(cancelled, listener, result, "TMDB");
            } catch (NotConfigured missingToken) {
                String error = AppText.text("ui.tvmaze_translation_currently_unavailable");
                emit(cancelled, listener, null, error);
            } catch (Exception error) {
                // An interrupt from job.cancel(true) or shutdownNow ends the task without any
                // callback.
                if (Thread.currentThread().isInterrupted()) return;
                String failure = AppText.text("ui.tmdb_unavailable_tvmaze_remains_available");
                emit(cancelled, listener, null, failure);
            } finally {
                requests.remove(scope);
            }
            }));
        } catch (RejectedExecutionException saturated) {
            // Fires when one task is running and 16 are queued. The busy message is still posted
            // to the listener, and the returned subscription can only set the flag.
            requests.remove(scope);
            scope.close();
            String error = AppText.text("ui.tmdb_busy_tvmaze_remains_available");
            emit(cancelled, listener, null, error);
            return () -> cancelled.set(true);
        }
        // The interrupt stops a running request, and purge removes the cancelled future so its
        // queue slot is free at once.
        return () -> { cancelled.set(true); scope.close(); requests.remove(scope); job.cancel(true); worker.purge(); };
    }

    private <T> void emit(AtomicBoolean cancelled, Listener<T> listener, T value, String error) {
        // The flags are checked again on the main thread, so a cancel or close before delivery
        // drops the callback.
        main.post(() -> { if (!closed && !cancelled.get()) listener.result(value, error); });
    }

    TvMazeRepository.Subscription show(TvMaze.Show show, String language, Listener<Tmdb.Show> listener) {
        return submit(() -> {
            int id = 0;
            // A TVDB id is preferred, then an IMDb id. Without either, only the name search below
            // is used.
            String external = show.tvdb.isEmpty() ? show.imdb : show.tvdb;
            if (!external.isEmpty()) {
                String source = show.tvdb.isEmpty() ? "imdb_id" : "tvdb_id";
                JSONArray matches = get("/find/" + external + "?external_source=" + source
                        + "&language=" + language).optJSONArray("tv_results");
                // An external id lookup counts only when it yields exactly one show.
                if (matches != null && matches.length() == 1) id = matches.getJSONObject(0).optInt("id", 0);
            }
            if (id <= 0) {
                String query = URLEncoder.encode(show.name, StandardCharsets.UTF_8.name());
                String years = show.year > 0 ? "&first_air_date_year=" + show.year : "";
                JSONObject found = get("/search/tv?query=" + query + years + "&language=en-US");
                id = Tmdb.uniqueSearch(found, show);
            }
            // When no id is found, the listener receives a null show.
            if (id <= 0) return null;
            JSONObject details = get("/tv/" + id + "?language=" + language);
            // The English details are fetched only for a non-English request whose overview or
            // name is empty.
            JSONObject english = !language.equalsIgnoreCase("en-US") && (
                    Tmdb.value(details, "overview").isEmpty() || Tmdb.value(details, "name").isEmpty())
                    ? get("/tv/" + id + "?language=en-US") : null;

            return new Tmdb.Show(details, english, language);
        }, listener);
    }

    TvMazeRepository.Subscription season(int id, int number, String language, Listener<Tmdb.Season> listener) {
        return submit(() -> {
            String base = "/tv/" + id + "/season/" + number + "?language=";
            JSONObject details = get(base + language);
            // English is needed when the season overview, or any episode's name or overview, is
            // empty.
            boolean fallback = Tmdb.value(details, "overview").isEmpty();
            JSONArray episodes = details.optJSONArray("episodes");
            for (int index = 0; episodes != null && index < episodes.length(); index++) {
                JSONObject episode = episodes.optJSONObject(index);
                if (Tmdb.value(episode, "overview").isEmpty() || Tmdb.value(episode, "name").isEmpty())
                    fallback = true;
            }
            JSONObject english = fallback && !language.equalsIgnoreCase("en-US") ? get(base + "en-US") : null;

            return new Tmdb.Season(details, english);
        }, listener);
    }

    @Override
    public void close() {
        // Set first, so queued work and posted results are dropped before the scopes close and the
        // worker is interrupted.
        closed = true;
        for (RequestScope request : requests) request.close(); // cancels the running request
        requests.clear();
        worker.shutdownNow();
    }

    private static final class DiskCache implements Cache {
        final Context context;
        final Vault vault;

        DiskCache(Context context, Vault vault) {
            this.context = context;
            this.vault = vault;
        }

        // File name derived from a hash of the request path.
        String name(String scope) {
            return "tmdb-cache-" + TvMazeRepository.hash(scope) + ".enc";
        }

        @Override
        public JSONObject read(String scope) throws Exception {
            String text = vault.read(name(scope));
            return text.isEmpty() ? null : new JSONObject(text);
        }

        @Override
        public void write(String scope, JSONObject wrapper) throws Exception {
            vault.write(name(scope), wrapper.toString());
            File[] files = context.getFilesDir().listFiles((directory, name) ->
                    name.startsWith("tmdb-cache-") && name.endsWith(".enc"));
            if (files == null) return;
            // Sorted oldest first, so the file just written is removed last.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            // remove the oldest files until the cache is within 32 MiB and 128 entries
            long bytes = 0;
            for (File file : files) bytes += file.length();
            int entries = files.length;
            for (File file : files) {
                // Deletion stops once both limits hold. Example: 130 entries under 32 MiB lose the
                // two oldest.
                if (bytes <= 32L * 1024 * 1024 && entries <= 128) break;
                bytes -= file.length();
                entries--;
                vault.remove(file.getName());
            }
        }
    }
}
