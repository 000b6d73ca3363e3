/*
 * Builds a resumable, persistent series index in SQLite on one background thread: it scans the
 * SERIES rows of the catalogue's search blocks, then writes per-series payloads, per-episode rows
 * and running per-series and per-group counts. Work is committed in small batches, and each batch
 * records its resume point in series_progress, so an interrupted build continues where it stopped.
 * A series_meta row with version 2 marks the index as finished, and later builds then return at
 * once. Listeners receive throttled snapshots of an immutable State, and close() stops the worker
 * and runs a final action on it.
 */
package de.eldanex.auroratv;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.InterruptedIOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

final class SeriesIndex {
    /**
     * Immutable progress snapshot; the volatile state field is replaced as a whole, so readers
     * never see a half-updated mix of counts and flags. error is empty unless a build failed, in
     * which case it holds the exception's simple class name.
     */
    static final class State {
        final int processed;
        final int total;
        final boolean initialized;
        final boolean complete;
        final String error;

        State(int processed, int total, boolean initialized, boolean complete, String error) {
            this.processed = processed;
            this.total = total;
            this.initialized = initialized;
            this.complete = complete;
            this.error = error;
        }
    }

    interface Subscription {
        void cancel();
    }

    private final ChannelStore store;
    private final SQLiteDatabase db;
    /**
     * Single thread, so build batches and the action queued by close() run strictly one after
     * another.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(TvMazeRepository.background("Aurora-series-builder"));
    /**
     * Copy-on-write lets publish iterate on the worker while UI code adds or removes listeners
     * concurrently.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final Object lock = new Object();
    private volatile State state;
    /**
     * Guarded by lock; stays set after the build finishes, which is how start() knows not to
     * launch another.
     */
    private Future<?> task;
    /**
     * Only touched from the worker thread, since publish is only called from build and from the
     * task's failure handler.
     */
    private long lastNotification;
    private volatile boolean closed;

    /**
     * The initial total is read from the store here, so state() reports a count before any build
     * has run.
     */
    SeriesIndex(ChannelStore store, SQLiteDatabase db) {
        this.store = store;
        this.db = db;
        state = new State(0, store.countKind("SERIES"), false, false, "");
    }

    State state() {
        return state;
    }

    /**
     * Subscribing also triggers the first build if none was ever started; cancelling only removes
     * the listener and leaves the build running.
     */
    Subscription observe(Runnable listener) {
        listeners.add(listener);
        start(false);
        return () -> listeners.remove(listener);
    }

    /**
     * Resubmits the build only when the earlier task has ended without reaching a complete state,
     * for example after a failure or a cancellation.
     */
    void retry() {
        start(true);
    }

    private Future<?> start(boolean restart) {
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException(AppText.text("ui.catalogue_is_closed"));
            }
            // With restart false, an existing task, whether running, done or failed, is returned
            // as is, so repeated calls share one build.
            if (task == null || restart && task.isDone() && !state.complete) {
                task = worker.submit(() -> {
                    try {
                        build();
                        return null;
                    } catch (Exception error) {
                        // Keeps the last progress counts but forces a notification so observers
                        // see the failure at once; rethrowing makes Future.get report it too.
                        publish(new State(state.processed, state.total, state.initialized, false,
                                error.getClass().getSimpleName()), true);
                        throw error;
                    }
                });
            }
            return task;
        }
    }

    /**
     * Blocks the caller until the shared build ends and throws the build's own exception instead
     * of the ExecutionException wrapper.
     */
    void await(ChannelStore.SeriesProgress progressListener) throws Exception {
        Object progressLock = new Object();
        // progressLock makes sure the caller's callback is never entered by the worker and the
        // calling thread at the same time.
        Runnable progress = () -> {
            synchronized (progressLock) {
                State current = state;
                if (progressListener != null) {
                    progressListener.update(current.processed, current.total);
                }
            }
        };
        if (progressListener != null) {
            listeners.add(progress);
        }
        try {
            Future<?> future = start(false);
            // Reports the current counts immediately, since a build that is already complete
            // publishes nothing further.
            progress.run();
            future.get();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            // A cause that is not an Exception (an Error, for instance) is replaced with a generic
            // IOException so the declared throws clause still holds.
            throw new java.io.IOException("Serienindex fehlgeschlagen.");
        } finally {
            listeners.remove(progress);
        }
    }

    private void publish(State next, boolean force) {
        state = next;
        long now = System.nanoTime();
        // Without force, listeners hear at most once per 300 ms (300,000,000 ns), but state is
        // always updated first, so polling through state() still sees every step.
        if (!force && now - lastNotification < 300_000_000L) {
            return;
        }
        lastNotification = now;
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
                // A failing listener must not stop index construction.
            }
        }
    }

    /**
     * close() cancels the task with interruption, so either flag stops the build at its next
     * checkpoint.
     */
    private void check() throws InterruptedIOException {
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Serienaufbau pausiert.");
        }
    }

    private boolean table(String name) {
        return DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{name}) > 0;
    }

    /**
     * All statements use IF NOT EXISTS, so calling this on an existing database leaves data in
     * place.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS series_meta(version INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series(id TEXT PRIMARY KEY,payload BLOB NOT NULL)");
        // pos is the catalogue position and the primary key, which is what lets a repeated insert
        // for an indexed episode be ignored.
        db.execSQL("CREATE TABLE IF NOT EXISTS series_episodes(pos INTEGER PRIMARY KEY,series_id TEXT NOT NULL,season INTEGER,episode INTEGER,group_hash TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS series_order ON series_episodes(series_id,season,episode,pos)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_totals(series_id TEXT PRIMARY KEY,episode_count INTEGER NOT NULL,first_pos INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_groups(series_id TEXT NOT NULL,group_hash TEXT NOT NULL,episode_count INTEGER NOT NULL,first_pos INTEGER NOT NULL,PRIMARY KEY(series_id,group_hash))");
        db.execSQL("CREATE INDEX IF NOT EXISTS series_total_order ON series_totals(first_pos)");
        db.execSQL("CREATE INDEX IF NOT EXISTS series_group_order ON series_groups(group_hash,first_pos)");
        // At most one row per version; the build uses version 3 and keeps block_id, row_offset and
        // processed at the next unprocessed row.
        db.execSQL("CREATE TABLE IF NOT EXISTS series_progress(version INTEGER PRIMARY KEY,block_id INTEGER NOT NULL,row_offset INTEGER NOT NULL,processed INTEGER NOT NULL,total INTEGER NOT NULL)");
    }

    private void build() throws Exception {
        check();
        int total = store.countKind("SERIES");
        // Table existence is checked before createTables runs, so on a fresh database both flags
        // are false and the build starts from scratch.
        boolean hasAggregates = table("series") && table("series_episodes")
                && table("series_totals") && table("series_groups");
        boolean complete = hasAggregates && table("series_meta")
                && DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM series_meta WHERE version=2", null) > 0;
        if (complete) {
            publish(new State(total, total, true, true, ""), true);
            return;
        }

        int resumeBlock = 0;
        int resumeOffset = 0;
        int processed = 0;
        // Progress is trusted only when the aggregate tables exist as well, otherwise the build
        // wipes and starts over.
        boolean started = hasAggregates && table("series_progress")
                && DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM series_progress WHERE version=3", null) > 0;

        db.beginTransaction();
        try {
            createTables(db);
            if (started) {
                try (Cursor progress = db.rawQuery(
                        "SELECT block_id,row_offset,processed,total FROM series_progress WHERE version=3", null)) {
                    progress.moveToFirst();
                    resumeBlock = progress.getInt(0);
                    resumeOffset = progress.getInt(1);
                    processed = progress.getInt(2);
                    // A total that differs from the one stored at the start means the catalogue
                    // changed, so the resumed counts would be meaningless.
                    if (progress.getInt(3) != total) {
                        throw new java.io.IOException(AppText.text("ui.catalogue_changed_while_building_series"));
                    }
                }
            } else {
                db.execSQL("DELETE FROM series");
                db.execSQL("DELETE FROM series_episodes");
                db.execSQL("DELETE FROM series_totals");
                db.execSQL("DELETE FROM series_groups");
                db.execSQL("DELETE FROM series_meta");
                db.execSQL("DELETE FROM series_progress");
                // Resets the cursor to block 0, offset 0, with nothing processed, and records the
                // total that later resumes are checked against.
                db.execSQL("INSERT INTO series_progress VALUES(3,0,0,0,?)", new Object[]{total});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        publish(new State(processed, total, true, false, ""), true);

        // Series already written, so a resumed build does not fetch and encrypt their payload
        // again.
        Set<String> seenSeries = new java.util.HashSet<>();
        try (Cursor seen = db.rawQuery("SELECT id FROM series", null)) {
            while (seen.moveToNext()) {
                seenSeries.add(seen.getString(0));
            }
        }
        // Caches identity key to hash so each key is hashed only once per build.
        java.util.Map<String, String> hashes = new java.util.HashMap<>();
        // The very first batch is 32 rows instead of 256, so a first commit and a forced
        // notification come soon after a fresh start.
        boolean firstBlock = processed == 0;
        boolean published = processed > 0;
        try (SQLiteStatement insertSeries = db.compileStatement(
                     "INSERT OR IGNORE INTO series(id,payload) VALUES(?,?)");
             SQLiteStatement insertEpisode = db.compileStatement(
                     "INSERT OR IGNORE INTO series_episodes(pos,series_id,season,episode,group_hash) VALUES(?,?,?,?,?)")) {
            while (processed < total) {
                check();
                int blockId;
                JSONArray block;
                // Finds the lowest block at or after resumeBlock whose mask has bit 4 set and
                // which still holds an unindexed SERIES entry; block b covers positions b*256 to
                // b*256+255, so block 3 covers 768 to 1023.
                try (Cursor source = db.rawQuery(
                        "SELECT b.id,b.payload FROM search_blocks b WHERE b.id>=? AND (b.mask & 4)!=0 "
                                + "AND EXISTS(SELECT 1 FROM entries e WHERE e.pos>=b.id*256 "
                                + "AND e.pos<(b.id+1)*256 AND e.kind='SERIES' "
                                + "AND NOT EXISTS(SELECT 1 FROM series_episodes se WHERE se.pos=e.pos)) "
                                + "ORDER BY b.id LIMIT 1",
                        new String[]{Integer.toString(resumeBlock)})) {
                    if (!source.moveToFirst()) {
                        // No block with unindexed SERIES rows is left.
                        break;
                    }
                    blockId = source.getInt(0);
                    String decoded = store.decryptIndex(source.getBlob(1), "search:" + blockId);
                    block = new JSONArray(decoded);
                }
                // The stored offset belongs to the stored block only; if that block had nothing
                // left and a later one is chosen, reading starts at its first row.
                if (blockId != resumeBlock) {
                    resumeOffset = 0;
                }

                // Rows already present in series_episodes are skipped without counting, because
                // the stored processed value already includes them.
                Set<Integer> indexedPositions = new java.util.HashSet<>();
                resumeBlock = blockId + 1;
                try (Cursor indexed = db.rawQuery(
                        "SELECT pos FROM series_episodes WHERE pos>=? AND pos<?",
                        new String[]{Integer.toString(blockId * 256),
                                Integer.toString(resumeBlock * 256)})) {
                    while (indexed.moveToNext()) {
                        indexedPositions.add(indexed.getInt(0));
                    }
                }

                // Each pass commits one batch in its own transaction, together with its resume
                // point.
                while (resumeOffset < block.length()) {
                    check();
                    int limit = Math.min(block.length(), resumeOffset + (firstBlock ? 32 : 256));
                    java.util.Map<String, Delta> totalDeltas = new java.util.HashMap<>();
                    java.util.Map<String, Delta> groupDeltas = new java.util.HashMap<>();

                    db.beginTransaction();
                    try {
                        while (resumeOffset < limit) {
                            check();
                            JSONArray row = block.getJSONArray(resumeOffset);
                            // Rows are read as [position, identity text, kind, group hash]; rows
                            // of other kinds only advance the offset.
                            if ("SERIES".equals(row.getString(2))) {
                                int position = row.getInt(0);
                                if (!indexedPositions.contains(position)) {
                                    String group = row.getString(3);
                                    SeriesIdentity identity = new SeriesIdentity(row.getString(1));
                                    String key = identity.key();
                                    String id = hashes.get(key);
                                    if (id == null) {
                                        id = ChannelStore.seriesHash(key);
                                        hashes.put(key, id);
                                    }
                                    // The series payload is built from the first episode met for a
                                    // new series; it holds the title, original title and entry
                                    // fields 3 and 0, and it is encrypted under a context bound to
                                    // the series hash.
                                    if (seenSeries.add(id)) {
                                        JSONArray entry;
                                        try (Cursor entryRow = db.rawQuery(
                                                "SELECT payload,COALESCE(payload_pos,pos) FROM entries WHERE pos=?",
                                                new String[]{Integer.toString(position)})) {
                                            if (!entryRow.moveToFirst()) {
                                                throw new java.io.IOException("Serienfolge fehlt.");
                                            }
                                            // The decryption context uses payload_pos when set and
                                            // otherwise the row's own position.
                                            String decoded = store.decryptIndex(
                                                    entryRow.getBlob(0), "entry:" + entryRow.getInt(1));
                                            entry = new JSONArray(decoded);
                                        }
                                        SeriesIdentity entryIdentity = new SeriesIdentity(entry.getString(1));
                                        insertSeries.bindString(1, id);
                                        insertSeries.bindBlob(2, store.encryptIndex(new JSONArray()
                                                .put(entryIdentity.title)
                                                .put(entryIdentity.original)
                                                .put(entry.getString(3))
                                                .put(entry.getString(0))
                                                .toString(), "series:" + id));
                                        insertSeries.executeInsert();
                                    }
                                    insertEpisode.bindLong(1, position);
                                    insertEpisode.bindString(2, id);
                                    insertEpisode.bindLong(3, identity.season);
                                    insertEpisode.bindLong(4, identity.episode);
                                    insertEpisode.bindString(5, group);
                                    // executeInsert returns -1 when the row was ignored; only real
                                    // inserts feed the deltas, so the counters are not raised
                                    // twice for one position.
                                    if (insertEpisode.executeInsert() != -1) {
                                        totalDeltas.computeIfAbsent(id,
                                                seriesId -> new Delta(seriesId, "", position)).add(position);
                                        // The group key joins the series hash and group with a
                                        // slash, and idFor takes the part before the first slash
                                        // back out.
                                        groupDeltas.computeIfAbsent(id + "/" + group,
                                                groupKey -> new Delta(idFor(groupKey), group, position))
                                                .add(position);
                                    }
                                    processed++;
                                }
                            }
                            resumeOffset++;
                        }
                        // Insert-or-ignore then update merges the batch into stored totals; for a
                        // stored count of 5 with first_pos 100, a batch adding positions 300 and
                        // 310 gives count 7 with first_pos still 100.
                        for (Delta delta : totalDeltas.values()) {
                            db.execSQL("INSERT OR IGNORE INTO series_totals VALUES(?,0,?)",
                                    new Object[]{delta.id, delta.first});
                            db.execSQL("UPDATE series_totals SET episode_count=episode_count+?,first_pos=MIN(first_pos,?) WHERE series_id=?",
                                    new Object[]{delta.count, delta.first, delta.id});
                        }
                        for (Delta delta : groupDeltas.values()) {
                            db.execSQL("INSERT OR IGNORE INTO series_groups VALUES(?,?,0,?)",
                                    new Object[]{delta.id, delta.group, delta.first});
                            db.execSQL("UPDATE series_groups SET episode_count=episode_count+?,first_pos=MIN(first_pos,?) WHERE series_id=? AND group_hash=?",
                                    new Object[]{delta.count, delta.first, delta.id, delta.group});
                        }
                        // A finished block moves the saved cursor to blockId + 1 at offset 0;
                        // otherwise the same block is saved with the offset of the next unread
                        // row.
                        int nextBlock = resumeOffset == block.length() ? resumeBlock : blockId;
                        int nextOffset = resumeOffset == block.length() ? 0 : resumeOffset;
                        db.execSQL("UPDATE series_progress SET block_id=?,row_offset=?,processed=? WHERE version=3",
                                new Object[]{nextBlock, nextOffset, processed});
                        // Checked just before commit, so a close during the batch rolls back its
                        // inserts and its progress update together.
                        check();
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    // The first batch that processes anything is forced out to listeners; later
                    // ones go through the throttle.
                    boolean shouldPublish = !published && processed > 0;
                    publish(new State(processed, total, true, false, ""), shouldPublish);
                    published = published || processed > 0;
                    firstBlock = false;
                    // Yield briefly between batches.
                    Thread.sleep(2L);
                }
                // The next block always starts at its first row.
                resumeOffset = 0;
            }
        }

        check();
        // The search loop can stop early when no block qualifies; a count below total then fails
        // the build instead of marking it complete.
        if (processed != total) {
            throw new java.io.IOException(AppText.text("ui.series_search_index_is_incomplete"));
        }
        db.beginTransaction();
        try {
            // Marking version 2 is what makes later builds return early as complete.
            db.execSQL("DELETE FROM series_meta");
            db.execSQL("INSERT INTO series_meta VALUES(2)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        publish(new State(processed, total, true, true, ""), true);
    }

    /**
     * Returns everything before the first slash, for example "abc/g1" gives "abc".
     */
    private static String idFor(String key) {
        return key.substring(0, key.indexOf('/'));
    }

    /**
     * Collects one batch's additions for a series or series/group: count starts at zero, and first
     * holds the lowest position seen.
     */
    private static final class Delta {
        final String id;
        final String group;
        int count;
        int first;

        Delta(String id, String group, int first) {
            this.id = id;
            this.group = group;
            this.first = first;
        }

        void add(int position) {
            count++;
            first = Math.min(first, position);
        }
    }

    /**
     * Marks the index closed, so start() throws from then on, drops all listeners and interrupts
     * any running build. The after action is queued on the worker, so it runs only once the build
     * task has ended, and the returned future completes when that action finishes or fails.
     */
    CompletableFuture<Void> close(Runnable after) {
        synchronized (lock) {
            closed = true;
            listeners.clear();
            if (task != null) {
                task.cancel(true);
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            worker.execute(() -> {
                try {
                    after.run();
                    done.complete(null);
                } catch (Throwable error) {
                    done.completeExceptionally(error);
                }
            });
            // Queued work still runs after shutdown, so the after action is not lost; no new tasks
            // are accepted.
            worker.shutdown();
            return done;
        }
    }
}
