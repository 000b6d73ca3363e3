/*
 * Turns recorded events into JSON batches for upload, but only while consent is given. Batches are
 * kept in an in-memory queue, mirrored to a Vault file, and uploaded one at a time through a
 * Transport. Every queue and file operation runs on the single worker thread. Other threads touch
 * only the volatile flags and the lock-guarded generation. Each consent change or close increments
 * the generation, and tasks, in-flight sends and stored batches tagged with an older generation
 * are then abandoned or pruned. A timer feeds pump to the worker, and setEnabled reports its
 * result on the main looper.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded, persistent, consent-scoped diagnostics and usage uploader. */
final class DiagnosticsUploads implements AutoCloseable {
    /**
     * Consent notice version, stored under "notice" in prefs; consent is only restored as enabled
     * when the stored value equals it.
     */
    static final String NOTICE = "diagnostics-1";
    /**
     * One day in milliseconds; prune drops batches whose creation time is more than this before
     * now.
     */
    static final long TTL = 86_400_000L;
    /**
     * Byte budget per epoch day (now / 86_400_000) for uploaded bodies, charged before each send.
     */
    static final int DAILY = 256 * 1024;
    /**
     * A body whose UTF-8 size exceeds this is discarded unsent by pump.
     */
    static final int MAX_BATCH = 64 * 1024;
    /**
     * Cap on the serialized queue; record evicts the oldest batches past it, and restore rejects a
     * stored file above it.
     */
    static final int MAX_QUEUE = 512 * 1024;

    private static DiagnosticsUploads shared;

    /**
     * Guards generation together with the enabled and closed writes that accompany each change to
     * it.
     */
    private final Object lock = new Object();
    private final String notice;
    /**
     * Maps an event type and its fields to a flat map, or to null to drop the event; it runs on
     * the caller's thread.
     */
    private final BiFunction<String, Object[], Map<String, Object>> projector;
    /**
     * Rechecks every stored event against the schema on restore and again before each upload.
     */
    private final Predicate<Map<String, Object>> validator;
    private final SharedPreferences prefs;
    private final Vault vault;
    private final String file;
    private final Transport transport;
    private final LongSupplier clock;
    private final long build;
    /**
     * Single thread with a 128-slot queue; AbortPolicy throws once the queue is full, and submit
     * swallows that, so overflow drops tasks.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128), runnable -> {
                Thread thread = new Thread(runnable, "AuroraDiagnostics");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "AuroraDiagnosticsTimer");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Runs transport.cancel on its own thread so that a cancel never waits behind a blocking send
     * on the worker.
     */
    private final ExecutorService canceller = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AuroraDiagnosticsCancel");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Batches shaped {created, generation, attempts, next, body}, oldest first; only worker tasks
     * read or change it.
     */
    private final JSONArray queue = new JSONArray();
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile boolean enabled;
    private volatile boolean closed;
    private volatile String status = "ui.off";
    /**
     * Persisted under "generation"; tasks capture it and stop once it changes.
     */
    private long generation;

    /**
     * If the transport cannot be built it stays null, so available() and enabled both report false
     * for this instance.
     */
    static synchronized DiagnosticsUploads shared(Context context) {
        if (shared == null) {
            HttpsTransport transport = null;
            try {
                transport = new HttpsTransport("https://diagnostics.example/v1/diagnostics/batches");
            } catch (Exception ignored) {
            }
            shared = new DiagnosticsUploads(context, "diagnostics-consent", "diagnostics-upload.enc",
                    transport, System::currentTimeMillis, true);
        }
        return shared;
    }

    DiagnosticsUploads(Context context, String preferenceName, String fileName,
            Transport transport, LongSupplier clock, boolean pump) {
        this(context, preferenceName, fileName, transport, clock, pump, NOTICE,
                DiagnosticsProjector::project, DiagnosticsProjector::validProjected);
    }

    /**
     * Consent counts as on only when a transport exists, the stored flag is true and the stored
     * notice matches. restore is queued before anything else, so it runs before any record task or
     * pump, which first runs 30 s after construction and then 60 s after each run.
     */
    DiagnosticsUploads(Context context, String preferenceName, String fileName,
            Transport transport, LongSupplier clock, boolean pump, String notice,
            BiFunction<String, Object[], Map<String, Object>> projector,
            Predicate<Map<String, Object>> validator) {
        this.notice = notice;
        this.projector = projector;
        this.validator = validator;
        prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        vault = new Vault(context);
        file = fileName;
        this.transport = transport;
        this.clock = clock;
        long version = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases fall back to the int
            // versionCode, and any failure leaves 0.
            version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
        }
        build = version;
        generation = prefs.getLong("generation", 0);
        enabled = transport != null && prefs.getBoolean("enabled", false)
                && notice.equals(prefs.getString("notice", ""));
        status = enabled ? "ui.on_nothing_sent_yet" : "ui.off";
        submit(this::restore);
        if (pump) {
            timer.scheduleWithFixedDelay(() -> submit(this::pump), 30, 60, TimeUnit.SECONDS);
        }
    }

    boolean needsInitialConsent() {
        // True when uploads are possible and either the stored notice differs from this one or no
        // decision time has been saved yet.
        return available() && (!notice.equals(prefs.getString("notice", ""))
                || !prefs.contains("decided_ms"));
    }

    boolean available() {
        return transport != null;
    }

    boolean enabled() {
        return enabled;
    }

    String status() {
        return AppText.text(status);
    }

    private boolean valid(long expected) {
        synchronized (lock) {
            return !closed && enabled && generation == expected;
        }
    }

    /** Runs the task on the worker; dropped silently when the worker rejects it. */
    private void submit(Runnable task) {
        // execute, unlike submit, lets the rejection surface as an exception here instead of a
        // cancelled Future.
        try {
            worker.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Makes the choice effective before any returned completion can be observed. */
    void setEnabled(boolean value, Consumer<Boolean> done) {
        // Increments generation and disables recording under the lock at once, so record, pump and
        // in-flight sends see themselves as stale. The worker task then waits for the cancel,
        // wipes the queue and file, and commits the choice. It turns enabled back on only if the
        // commit succeeded and no newer call has arrived.
        long next;
        synchronized (lock) {
            next = ++generation;
            enabled = false;
        }
        // Everything still queued is superseded by this change, so it is dropped to make room: a
        // full backlog must not reject the change.
        worker.getQueue().clear();
        // With no transport there is no send to interrupt.
        Future<?> cancelled = transport == null ? null : canceller.submit(transport::cancel);
        submit(() -> {
            boolean ok;
            try {
                // Waits up to 12 s so any in-flight send is torn down before the stored batches
                // are erased; a timeout or failure lands in the catch and reports false.
                if (cancelled != null) cancelled.get(12, TimeUnit.SECONDS);
                clear();
                vault.remove(file);
                // Success is only reported when the consent state was durably written.
                ok = prefs.edit().putBoolean("enabled", value && transport != null)
                        .putString("notice", notice).putLong("generation", next)
                        .putLong("decided_ms", clock.getAsLong()).commit();
                synchronized (lock) {
                    // A newer setEnabled may have run since; only the latest generation may
                    // re-enable.
                    if (generation == next) enabled = ok && value && transport != null;
                }
                status = enabled ? "ui.on_new_technical_events_will_be_sent" : "ui.off";
            } catch (Exception e) {
                ok = false;
                status = "ui.stopped_could_not_save_setting";
            }
            final boolean success = ok;
            // The callback is dropped if superseded, so a caller only ever sees the outcome of the
            // most recent choice.
            main.post(() -> {
                synchronized (lock) {
                    if (generation != next) return;
                }
                done.accept(success);
            });
        });
    }

    /** Projects and queues a fixed-schema event only while consent is current. */
    void record(String type, Object... fields) {
        // The consent check and projection happen on the caller's thread; the task re-validates
        // the captured generation because consent may change before it runs.
        final long expected;
        synchronized (lock) {
            if (!enabled || closed) return;
            expected = generation;
        }
        Map<String, Object> value = projector.apply(type, fields);
        if (value == null) return;
        submit(() -> {
            if (!valid(expected)) return;
            try {
                long now = clock.getAsLong();
                prune(now);
                // Installation handling applies only under the "usage-1" notice and to events
                // whose kind is "installation".
                boolean installation = "usage-1".equals(notice)
                        && "installation".equals(value.get("kind"));
                // One successful delivery is enough for an installation record.
                if (installation && prefs.getBoolean("installation_reported", false)) return;
                String installationId = null;
                if (installation) {
                    installationId = prefs.getString("installation_batch_id", null);
                    if (installationId == null) {
                        installationId = UUID.randomUUID().toString();
                        // The batch ID is persisted so a repeated installation record reuses it.
                        if (!prefs.edit().putString("installation_batch_id", installationId)
                                .commit()) return;
                    }
                    // If a batch with this ID is already queued, the new record is dropped rather
                    // than duplicated.
                    for (int index = 0; index < queue.length(); index++) {
                        if (installationId.equals(queue.getJSONObject(index).getJSONObject("body")
                                .getString("batch_id"))) return;
                    }
                }
                // Appends to the newest batch unless that is an installation batch, already holds
                // 50 events, or has been attempted; starting a new batch keeps retried bodies
                // unchanged.
                JSONObject batch = queue.length() == 0 ? null : queue.getJSONObject(queue.length() - 1);
                // Installation records always get a batch of their own.
                if (installation || batch == null || isInstallation(batch.getJSONObject("body"))
                        || batch.getJSONObject("body").getJSONArray("events").length() >= 50
                        || batch.optInt("attempts") > 0) {
                    batch = new JSONObject().put("created", now).put("generation", expected)
                            .put("attempts", 0).put("next", now).put("body", new JSONObject()
                                    .put("schema_version", 1)
                                    .put("batch_id", installation ? installationId
                                            : UUID.randomUUID().toString())
                                    .put("notice_version", notice).put("app_build", build)
                                    .put("platform", "android_tv")
                                    .put("os_api", Build.VERSION.SDK_INT)
                                    .put("events", new JSONArray()));
                    queue.put(batch);
                }
                batch.getJSONObject("body").getJSONArray("events").put(new JSONObject(value));
                // Re-serializes the whole queue on each pass and removes from the head. If the new
                // batch alone exceeds the cap, it is evicted too.
                while (queue.length() > 0 && queue.toString().getBytes(StandardCharsets.UTF_8)
                        .length > MAX_QUEUE) {
                    queue.remove(0);
                }
                // A failed earlier commit returns before this point, so nothing is queued without
                // its persisted installation ID.
                persist();
            } catch (Exception e) {
                status = "privacy.on_could_not_cache_diagnostics";
            }
        });
    }

    private boolean isInstallation(JSONObject body) throws Exception {
        // An installation batch holds exactly one event, and that event's kind is "installation".
        return "usage-1".equals(notice) && body.getJSONArray("events").length() == 1
                && "installation".equals(body.getJSONArray("events").getJSONObject(0)
                        .optString("kind"));
    }

    private void clear() {
        while (queue.length() > 0) queue.remove(0);
    }

    private void prune(long now) throws Exception {
        // Walks backwards so that removals don't shift indexes still to be visited. It drops
        // batches created in the future, older than TTL, or from another generation; for example,
        // created 1000 and now 86_401_001 gives 86_400_001 > TTL, so that batch is removed.
        for (int index = queue.length() - 1; index >= 0; index--) {
            JSONObject item = queue.getJSONObject(index);
            if (now < item.getLong("created") || now - item.getLong("created") > TTL
                    || item.optLong("generation") != generation) queue.remove(index);
        }
    }

    private static Set<String> jsonKeys(JSONObject object) {
        Set<String> result = new HashSet<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) result.add(keys.next());
        return result;
    }

    private boolean validBody(JSONObject body) throws Exception {
        // Requires exactly these seven keys, schema 1, the current notice, build 1..1,000,000 and
        // API 26..100.
        if (!jsonKeys(body).equals(new HashSet<>(Arrays.asList("schema_version", "batch_id",
                "notice_version", "app_build", "platform", "os_api", "events")))
                || body.getInt("schema_version") != 1 || !notice.equals(body.getString("notice_version"))
                || !body.getString("platform").equals("android_tv")
                || body.getLong("app_build") < 1 || body.getLong("app_build") > 1_000_000
                || body.getInt("os_api") < 26 || body.getInt("os_api") > 100) return false;
        // A malformed ID throws instead of returning false, so the caller's catch handles it.
        UUID.fromString(body.getString("batch_id"));
        JSONArray events = body.getJSONArray("events");
        // An empty batch or one with more than 50 events is rejected, matching the 50-event split
        // in record.
        if (events.length() < 1 || events.length() > 50) return false;
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            Map<String, Object> map = new HashMap<>();
            for (String key : jsonKeys(event)) map.put(key, event.get(key));
            if (!validator.test(map)) return false;
        }
        return true;
    }

    /**
     * With consent off, the stored file is deleted unread. Otherwise invalid batches are skipped
     * one by one, while an oversize or unparsable file or a thrown check discards the whole queue
     * and file.
     */
    private void restore() {
        try {
            if (!enabled) {
                vault.remove(file);
                return;
            }
            String text = vault.read(file);
            if (text.isEmpty()) return;
            JSONArray persisted = new JSONArray(text);
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_QUEUE) throw new IOException();
            for (int index = 0; index < persisted.length(); index++) {
                JSONObject item = persisted.getJSONObject(index);
                if (validBody(item.getJSONObject("body"))) queue.put(item);
            }
            prune(clock.getAsLong());
            persist();
        } catch (Exception e) {
            clear();
            try {
                vault.remove(file);
            } catch (Exception ignored) {
            }
        }
    }

    private void persist() throws Exception {
        // An empty queue removes the file rather than writing an empty array.
        if (queue.length() == 0) vault.remove(file);
        else vault.write(file, queue.toString());
    }

    /**
     * Handles at most the head batch per call; if the head isn't due yet, later batches wait too.
     * Invalid or oversize heads are dropped unsent.
     */
    private void pump() {
        final long expected;
        synchronized (lock) {
            if (!enabled || closed || transport == null) return;
            expected = generation;
        }
        try {
            long now = clock.getAsLong();
            prune(now);
            if (queue.length() == 0) {
                persist();
                return;
            }
            JSONObject item = queue.getJSONObject(0);
            if (item.getLong("next") > now) return;
            JSONObject body = item.getJSONObject("body");
            if (!validBody(body)) {
                queue.remove(0);
                persist();
                return;
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BATCH) {
                queue.remove(0);
                persist();
                return;
            }
            // For example, now = 172_800_000 gives day 2; a new day resets used to 0.
            long day = now / 86_400_000L;
            long used = prefs.getLong("upload_day", -1) == day
                    ? prefs.getLong("sent_bytes", 0) : 0;
            // The batch stays queued, so the next tick tries again, and it can go once the day
            // changes.
            if (used + bytes.length > DAILY) {
                status = "ui.on_daily_limit_reached";
                return;
            }
            // The budget is committed before sending, so a failed or cancelled send still counts
            // against the day.
            if (!valid(expected) || !prefs.edit().putLong("upload_day", day)
                    .putLong("sent_bytes", used + bytes.length).commit()) return;
            int response;
            try {
                // An IOException, including an abort through the supplier, maps to -1, which falls
                // in neither the success nor the permanent range and is retried.
                response = valid(expected) ? transport.send(bytes, () -> valid(expected)) : -1;
            } catch (IOException e) {
                response = -1;
            }
            // If consent changed during the send, nothing is written back; the setEnabled task
            // owns the queue from then on.
            if (!valid(expected)) return;
            int attempts = item.getInt("attempts");
            boolean success = response >= 200 && response < 300;
            // 3xx and 4xx responses are final, except 408 and 429.
            boolean permanent = response >= 300 && response < 500
                    && response != 408 && response != 429;
            if (success || permanent || attempts + 1 >= 3) {
                // installation_reported must be committed before removal; if that fails, the batch
                // stays and is resent later under the same batch_id.
                if (success && isInstallation(body) && !prefs.edit()
                        .putBoolean("installation_reported", true).commit()) return;
                queue.remove(0);
                status = success ? "ui.on_technical_report_sent"
                        : "ui.on_report_discarded_no_retry";
            } else {
                // The first failure waits 60 s and the second 120 s, each plus 0–30 s of jitter;
                // the third failed attempt discards the batch.
                long delay = 60_000L << Math.min(2, attempts);
                item.put("attempts", attempts + 1).put("next", now + delay
                        + ThreadLocalRandom.current().nextInt(30_001));
                status = "ui.on_transfer_will_be_retried_later";
            }
            persist();
        } catch (Exception e) {
            status = "ui.on_transfer_currently_unavailable";
        }
    }

    /**
     * Queues an empty task and waits for it, so every task queued earlier has finished by the time
     * this returns.
     */
    void flushForTest() throws Exception {
        worker.submit(() -> {
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads the length on the worker, so the count includes everything queued before the call.
     */
    int queuedForTest() throws Exception {
        return worker.submit(queue::length).get(10, TimeUnit.SECONDS);
    }

    void uploadNowForTest() throws Exception {
        worker.submit(this::pump).get(20, TimeUnit.SECONDS);
    }

    /**
     * Closing is permanent: it makes valid() false, stops new pump scheduling and interrupts any
     * send. Tasks already queued still drain, but record and pump tasks return early.
     */
    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            enabled = false;
            generation++;
        }
        timer.shutdownNow();
        if (transport != null) {
            try {
                canceller.execute(transport::cancel);
            } catch (RejectedExecutionException ignored) {
            }
        }
        worker.shutdown();
        canceller.shutdown();
    }

    interface Transport {
        /**
         * Returns the HTTP status; the supplier is polled to abort early, and cancel may be called
         * from another thread during send.
         */
        int send(byte[] json, BooleanSupplier currentAndConnected) throws IOException;

        void cancel();
    }

    static final class HttpsTransport implements Transport {
        private final URL endpoint;
        private volatile HttpURLConnection active;

        /**
         * Accepts only https with a host, no user info, query or fragment, and exactly this path;
         * anything else throws, and shared() swallows the error.
         */
        HttpsTransport(String value) throws Exception {
            endpoint = new URL(value);
            if (!endpoint.getProtocol().equals("https")
                    || endpoint.getHost().isEmpty() || endpoint.getUserInfo() != null
                    || endpoint.getQuery() != null || endpoint.getRef() != null
                    || !endpoint.getPath().equals("/v1/diagnostics/batches")) {
                throw new IllegalArgumentException("Ungültiges Diagnoseziel");
            }
        }

        /**
         * Checks the supplier before connecting, before opening the stream and before writing; an
         * abort throws InterruptedIOException, which the caller's IOException handler treats as
         * -1.
         */
        @Override
        public int send(byte[] json, BooleanSupplier connected) throws IOException {
            if (!connected.getAsBoolean()) throw new InterruptedIOException();
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            // Published so that cancel, running on another thread, can disconnect this connection.
            active = connection;
            try {
                // With redirects not followed, a 3xx arrives as a status code, which pump treats
                // as final.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "AuroraDiagnostics/1");
                // Streams exactly json.length bytes as a fixed-length body.
                connection.setFixedLengthStreamingMode(json.length);
                if (!connected.getAsBoolean()) throw new InterruptedIOException();
                try (OutputStream output = connection.getOutputStream()) {
                    if (!connected.getAsBoolean()) throw new InterruptedIOException();
                    output.write(json);
                }
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
                // Clears the field only if no newer connection has replaced it.
                if (active == connection) active = null;
            }
        }

        @Override
        public void cancel() {
            HttpURLConnection value = active;
            if (value != null) value.disconnect();
        }
    }
}
