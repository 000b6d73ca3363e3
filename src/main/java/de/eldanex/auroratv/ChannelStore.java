/*
 * Stores an imported channel catalogue in an SQLite file whose row payloads are AES-GCM encrypted
 * with a per-file key kept in the vault, and serves filtered, searched and paged views of it. A
 * writer is filled by calling append once per channel and then finish, all inside one transaction,
 * and activate then records the file as the active catalogue. When a previous catalogue is named,
 * it is attached as reuseBase and each channel's keyed fingerprint is matched against it, so
 * unchanged rows and search blocks are copied as ciphertext instead of being encrypted again.
 * Readers open an existing file, add any missing columns, indexes and search blocks, and cache
 * group lists and per-kind counts. Results are PageList views over row positions that decrypt rows
 * on demand, and series queries go through a lazily created SeriesIndex that close hands the
 * shutdown to.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelStore implements AutoCloseable {
    /**
     * Matches runs of Unicode combining marks, which normalize strips after NFD decomposition so
     * accented letters compare as their base letters.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Shared by all instances: maps a database file path to the future of a close still in
     * progress, so a constructor or deleteNamed on the same file first waits up to 10 seconds for
     * it.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<Void>> CLOSING = new ConcurrentHashMap<>();
    private final Context context;
    private final Vault vault;
    /**
     * AES key decoded from the vault entry named after the file; a writer built from a previous
     * catalogue copies that catalogue's key, which keeps copied ciphertext decryptable.
     */
    private final SecretKey key;
    private final String fileName;
    /**
     * Decrypted group names per section (ALL, LIVE, MOVIE, SERIES), rebuilt by refreshMetadata
     * after opening or finishing.
     */
    private final Map<String, List<String>> groupCache = new HashMap<>();
    /**
     * Row count per value of the kind column, filled by refreshMetadata and read by countKind.
     */
    private final Map<String, Integer> kindCounts = new HashMap<>();
    private SQLiteDatabase db;
    /**
     * Number of rows; while writing it is also the position the next appended channel receives.
     */
    private int count;
    private SQLiteStatement insert;
    private SQLiteStatement insertGroup;
    /**
     * True while the writer's import transaction is open, so closeDatabase can end it, rolling it
     * back, if the import never reaches finish.
     */
    private boolean transaction;
    /**
     * True while the previous catalogue is attached as reuseBase; finish clears it after
     * detaching.
     */
    private boolean reuseAttached;
    /**
     * HMAC under a key derived from the catalogue key, used for new entry fingerprints and for
     * fingerprints of older rows computed from their decrypted payload.
     */
    private Mac fingerprints;
    private SQLiteStatement reuseInsert;
    /**
     * Row count of the attached previous catalogue, compared with count in canReuseOriginal.
     */
    private int previousCount;
    /**
     * Stays true only while every reused entry sits at the same position it had in the previous
     * catalogue.
     */
    private boolean sameOrder = true;
    /**
     * Import counters reported by importMetrics; bootstrapEntries counts previous rows decrypted
     * in oldPayload to compute a missing fingerprint.
     */
    int reusedEntries;
    int encryptedEntries;
    int bootstrapEntries;
    int reusedSearchBlocks;
    int encryptedSearchBlocks;
    /**
     * When true, reused entries that keep their old position are not written to import_refs;
     * materializeReferencePrefix later inserts the whole run below count at once. It starts true
     * only if every previous row has a stored fingerprint, because that bulk copy takes
     * fingerprints from those rows.
     */
    private boolean deferredReferences;
    /**
     * True until the first entry that is new or moved; while true no search items are built,
     * because the matching prefix of old blocks will be copied.
     */
    private boolean searchPrefix;
    /**
     * Number of leading search blocks copied whole from the previous catalogue in finishSearch.
     */
    private int prefixSearchBlocks;
    /**
     * Index of the 512-row page of the previous catalogue held in reuseRows and reusePositions; -1
     * means no page is loaded.
     */
    private int reusePage = -1;
    /**
     * For the loaded page, fingerprint to old row; with duplicate fingerprints in one page the
     * later row replaces the earlier one.
     */
    private final Map<String, Reuse> reuseRows = new HashMap<>();
    /**
     * For the loaded page, old position to fingerprint, used for the same-position check in
     * findReuse.
     */
    private final Map<Integer, String> reusePositions = new HashMap<>();
    private Cipher writerCipher;
    /**
     * Cipher for decrypting previous rows; created only when a previous catalogue is attached.
     */
    private Cipher readerCipher;
    private SQLiteStatement insertSearch;
    /**
     * Id of the search block being filled; blocks hold 256 items, so position p lives in block
     * p/256 at index p%256.
     */
    private int searchBlock;
    /**
     * Pending search items, each an array of position, normalized name, kind and group hash.
     */
    private JSONArray searchNames = new JSONArray();
    /**
     * OR of the mask bits of every kind in the pending block, stored beside it so search can skip
     * blocks of other kinds.
     */
    private int searchMask;
    /**
     * Access-ordered cache of the last four decrypted previous search blocks; removeEldestEntry
     * drops the least recently used once a fifth is added.
     */
    private final Map<Integer, JSONArray> oldSearch = new LinkedHashMap<Integer, JSONArray>(4, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, JSONArray> eldest) {
            return size() > 4;
        }
    };
    /**
     * Group hashes already given a categories row in this import, so each group's row is written
     * once, with the position of its first entry.
     */
    private final Set<String> insertedGroups = new HashSet<>();
    /**
     * Access-ordered cache from group name to its SHA-256 hex, bounded at 512 names, so repeated
     * groups are not hashed again.
     */
    private final Map<String, String> groupHashes = new LinkedHashMap<String, String>(512, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 512;
        }
    };
    private final MessageDigest writerDigest = MessageDigest.getInstance("SHA-256");
    private final SecureRandom writerRandom = new SecureRandom();
    private final EntryFingerprint entryFingerprint = new EntryFingerprint();
    /**
     * Created lazily by index() and used for all series queries; inheritSeries refuses to run once
     * it exists.
     */
    private volatile SeriesIndex seriesIndex;
    /**
     * Set once by close; afterwards index() throws instead of creating a SeriesIndex.
     */
    private volatile boolean closing;
    /**
     * Future completed when the database has been closed; null until close runs.
     */
    private CompletableFuture<Void> closed;
    /**
     * Elapsed nanoseconds per import phase, reported in milliseconds by importMetrics; finishNanos
     * is assigned rather than added to.
     */
    long fingerprintNanos;
    long appendNanos;
    long lookupNanos;
    long finishNanos;

    /**
     * Opens or creates the catalogue file. A writer creates the schema, opens the import
     * transaction and prepared statements, and returns before any index exists, since finish
     * builds them after the bulk insert. A reader brings an older file up to the current schema in
     * place. On any failure the connection is closed and, for a writer, the new file and its key
     * are deleted before the error is rethrown.
     */
    private ChannelStore(final Context context, final Vault vault, final String fileName, final boolean writer,
            final String previous) throws Exception { this.context = context; this.vault = vault; this.fileName = fileName;
        // The name must be catalog-, then hex digits and dashes, then .db, so it can never contain
        // a path separator.
        if (!fileName.matches("catalog-[a-f0-9-]+\\.db")) throw new IOException(AppText.text("ui.invalid_catalogue_name"));
        // A fresh writer gets 32 random bytes (AES-256), stored as Base64 without line breaks; a
        // writer updating a previous catalogue stores a copy of that catalogue's key so copied
        // payloads and search blocks still decrypt. Readers use the stored key as it is.
        String encoded = vault.read(fileName + ".key"); if (writer) { if (previous.isEmpty()) { final byte[] generated = new byte[32];
                writerRandom.nextBytes(generated); encoded = Base64.encodeToString(generated, Base64.NO_WRAP); } else encoded
                        = vault.read(previous + ".key"); vault.write(fileName + ".key", encoded); } key = new SecretKeySpec(Base64.decode(encoded,
                                        Base64.DEFAULT), "AES");
        // If another instance is still closing this same file, wait for it first; get throws a
        // TimeoutException after 10 seconds.
        File database = new File(context.getFilesDir(), fileName); CompletableFuture<Void> previousClose = CLOSING.get(database.getPath());
        if (previousClose != null) previousClose.get(10, TimeUnit.SECONDS); if (!writer && !database.exists()) throw new IOException("Katalog fehlt.");
        db = SQLiteDatabase.openOrCreateDatabase(database, null); try { db.enableWriteAheadLogging(); try (Cursor c = db.rawQuery("PRAGMA "
                    + "secure_delete=ON", null)) { c.moveToFirst(); } if (writer) { db.execSQL("PRAGMA "
                    + "cache_size=-32768"); writerCipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // payload holds the encrypted JSON row; payload_pos is the position named
                        // in the row's authentication label, which differs from pos once a row has
                        // been copied to a new position.
                        db.execSQL("CREATE TABLE entries(pos INTEGER PRIMARY KEY,group_hash TEXT NOT NULL,identity TEXT NOT NULL,kind "
                                + "TEXT NOT NULL,payload BLOB NOT NULL,payload_pos INTEGER,fingerprint TEXT)");
                                    db.execSQL("CREATE TABLE categories(hash TEXT PRIMARY KEY,first_pos INTEGER,payload BLOB NOT NULL)");
                                        db.execSQL("CREATE TABLE favorites(identity TEXT PRIMARY KEY)");
                                            db.execSQL("CREATE TABLE search_blocks(id INTEGER PRIMARY KEY,mask INTEGER,payload BLOB NOT NULL)");
                                                // With a previous catalogue, attach it as reuseBase,
                                                // record its size, and defer references only if no
                                                // previous row lacks a fingerprint.
                                                db.execSQL("CREATE TABLE search_matches(pos INTEGER PRIMARY KEY)"); if (!previous.isEmpty())
                                                { db.execSQL("ATTACH DATABASE ? AS reuseBase", new Object[] { new File(context.getFilesDir(),
                                                            previous).getPath() }); reuseAttached = true; previousCount = (int)DatabaseUtils.longForQuery(db,
                                                                    "SELECT COUNT(*) FROM reuseBase.entries", null); deferredReferences =
                                                                    DatabaseUtils.longForQuery(db, "SELECT EXISTS(SELECT 1 FROM reuseBase.entries WHERE "
                                                                            + "fingerprint IS NULL LIMIT 1)", null) == 0; searchPrefix = true; }
                                        // All writes share one transaction that finish commits.
                                        // The fingerprint key is the HMAC of a fixed label under
                                        // the catalogue key, which an update shares with its
                                        // previous catalogue, so old and new fingerprints are
                                        // comparable.
                                        db.beginTransaction(); transaction = true; insert = db.compileStatement("INSERT INTO entries(pos,group_hash,identity,kind,payload,payload_pos,fingerprint) "
                        + "VALUES(?,?,?,?,?,?,?)"); insertGroup = db.compileStatement("INSERT OR IGNORE INTO categories(hash,first_pos,payload) "
                            + "VALUES(?,?,?)"); insertSearch = db.compileStatement("INSERT INTO search_blocks(id,mask,payload) VALUES"
                                + "(?,?,?)"); fingerprints = Mac.getInstance("HmacSHA256"); fingerprints.init(new SecretKeySpec(key.getEncoded(),
                                "HmacSHA256")); fingerprints.init(new SecretKeySpec(fingerprints.doFinal("Aurora-import-fingerprint-v1"
                                    .getBytes(StandardCharsets.UTF_8)), "HmacSHA256")); if (reuseAttached) { db.execSQL("CREATE TABLE import_refs"
                                            + "(pos INTEGER PRIMARY KEY,old_pos INTEGER NOT NULL,fingerprint TEXT NOT NULL)"); reuseInsert
                                            = db.compileStatement("INSERT INTO import_refs VALUES(?,?,?)");
                                                readerCipher = Cipher.getInstance("AES/GCM/NoPadding"); } return; }
        // Reader path: detect which columns the entries table already has, so an older file can be
        // brought up to date.
        boolean kind = false; boolean payload = false; boolean fp = false;
        try (Cursor c = db.rawQuery("PRAGMA table_info(entries)", null)) { while (c.moveToNext()) { String column = c.getString(1);
        if ("kind".equals(column)) kind = true; if ("payload_pos".equals(column)) payload = true; if ("fingerprint".equals(column)) fp = true; } }
                // Columns added here stay NULL on existing rows: readers fall back with
                // COALESCE(payload_pos,pos), and a NULL fingerprint marks a row whose fingerprint
                // must be computed from its payload.
                if (!payload) db.execSQL("ALTER TABLE entries ADD COLUMN payload_pos INTEGER");
                    if (!fp) db.execSQL("ALTER TABLE entries ADD COLUMN fingerprint TEXT");
                        db.execSQL("CREATE INDEX IF NOT EXISTS by_fingerprint ON entries(fingerprint)");
        // searchIndex is true when the search_blocks table is missing and has to be built. If
        // neither kind nor search_blocks is missing, only the indexes are ensured and metadata
        // loaded.
        boolean searchIndex = DatabaseUtils.longForQuery(db,
                        "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='search_blocks'", null) == 0; if (kind
                            && !searchIndex) { db.execSQL("CREATE TABLE IF NOT EXISTS search_matches(pos INTEGER PRIMARY KEY)");
                                db.execSQL("CREATE INDEX IF NOT EXISTS by_group ON entries(group_hash,pos)");
                                    db.execSQL("CREATE INDEX IF NOT EXISTS by_identity ON entries(identity,pos)");
                                        db.execSQL("CREATE INDEX IF NOT EXISTS by_section ON entries(kind,group_hash,pos)");
                                            db.execSQL("CREATE INDEX IF NOT EXISTS by_kind_pos ON entries(kind,pos)");
                                                count = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM entries", null);
                                                    refreshMetadata(); return; }
        // The upgrade runs in one transaction that decrypts every row in position order, to fill
        // the kind column from the decoded Channel and/or to build search blocks.
        db.beginTransaction(); try { db.execSQL("PRAGMA cache_size=-32768");
        if (!kind) db.execSQL("ALTER TABLE entries ADD COLUMN kind TEXT NOT NULL DEFAULT 'LIVE'"); if (searchIndex) { db.execSQL("CREATE"
                + " TABLE search_blocks(id INTEGER PRIMARY KEY,mask INTEGER,payload BLOB NOT NULL)");
        writerCipher = Cipher.getInstance("AES/GCM/NoPadding");
                insertSearch = db.compileStatement("INSERT INTO search_blocks(id,mask,payload) VALUES(?,?,?)"); }
            // The update statement exists only when the kind column had to be added, in which case
            // every row starts with the default LIVE.
            try (Cursor c = db.rawQuery("SELECT pos,payload,COALESCE(payload_pos,pos) FROM entries ORDER BY pos", null);
                        SQLiteStatement update = kind ? null : db.compileStatement("UPDATE entries SET kind=? WHERE pos=?")) {
                                while (c.moveToNext()) { int position = c.getInt(0);
        // The label is entry: followed by payload_pos, or pos when payload_pos is NULL, which is
        // the position at which the payload was encrypted.
        JSONArray item = new JSONArray(decrypt(c.getBlob(1), "entry:" + c.getInt(2)));
        Channel channel = new Channel(item.getString(0), item.getString(1), item.getString(2), item.getString(3), item.getString(4),
                item.optString(5, "")); if (update != null) { update.bindString(1, channel.kind); update.bindLong(2, position);
                update.executeUpdateDelete(); } if (searchIndex) addSearch(channel, position); } } if (searchIndex) { flushSearch();
                        insertSearch.close(); insertSearch = null; } db.setTransactionSuccessful(); } finally { db.endTransaction();
        // Runs whether or not the upgrade committed: the cache goes back to 4 MiB (-4096 KiB) from
        // the 32 MiB used while writing, and the group-hash cache filled by addSearch is released.
        db.execSQL("PRAGMA cache_size=-4096"); groupHashes.clear(); }
        db.execSQL("CREATE TABLE IF NOT EXISTS search_matches(pos INTEGER PRIMARY KEY)");
        db.execSQL("CREATE INDEX IF NOT EXISTS by_group ON entries(group_hash,pos)");
                db.execSQL("CREATE INDEX IF NOT EXISTS by_identity ON entries(identity,pos)");
                    db.execSQL("CREATE INDEX IF NOT EXISTS by_section ON entries(kind,group_hash,pos)");
                        db.execSQL("CREATE INDEX IF NOT EXISTS by_kind_pos ON entries(kind,pos)");
                            count = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM entries", null); refreshMetadata(); }
            catch (final Exception error) { try { closeDatabase(); }
            catch (final Exception closeError) { error.addSuppressed(closeError); }
            // Only a writer deletes its file and key; a reader leaves the existing catalogue in
            // place.
            if (writer) { SQLiteDatabase.deleteDatabase(database); try { vault.remove(fileName + ".key"); }
            catch (final Exception deleteError) { error.addSuppressed(deleteError); } } throw error; } }

    private ChannelStore(final Context context, final Vault vault, final String fileName,
            final boolean writer) throws Exception { this(context, vault, fileName, writer,
            ""); }

    /**
     * Starts a new writer under a random UUID name with a freshly generated key.
     */
    static ChannelStore create(final Context context, final Vault vault) throws Exception { return new
        ChannelStore(context, vault, "catalog-" + UUID.randomUUID() + ".db", true); }

    /**
     * Falls back to a fresh catalogue when previous is empty or its file is absent. Otherwise it
     * first opens previous as a reader, which gives it the fingerprint, payload_pos and
     * search_blocks structures the reuse queries need, and waits for that close before the new
     * writer attaches it. The second close from try-with-resources returns at once.
     */
    static ChannelStore createForUpdate(final Context context, final Vault vault,
            final String previous) throws Exception { if (previous.isEmpty() || !new File(context
                .getFilesDir(), previous).exists()) return create(context, vault); try (ChannelStore active
                    = open(context, vault, previous)) { active.close(); active.awaitClosed(); } return new ChannelStore(context,
                        vault, "catalog-" +
                        UUID.randomUUID() + ".db", true, previous); }

    /**
     * Returns null when the vault holds no active catalogue name.
     */
    static ChannelStore openActive(final Context context, final Vault vault) throws Exception {
        final String name = vault.read("active-catalog.enc");
        return name.isEmpty() ? null : new ChannelStore(context, vault, name, false);
    }
    static ChannelStore open(final Context context, final Vault vault, final String name) throws Exception { return
        name.isEmpty() ? null : new
        ChannelStore(context, vault, name, false); }
    String name() { return fileName; }

    /**
     * Names that do not match the catalogue pattern are ignored without error. deleteDatabase
     * removes the file together with its journal and WAL companion files, and the key goes
     * afterwards.
     */
    static void deleteNamed(final Context context, final Vault vault, final String name) throws Exception { if
        (!name.matches("catalog-[a-f0-9-]+\\.db")) { return; }
                // Waits for an in-progress close of the same file, up to 10 seconds.
                CompletableFuture<Void> active = CLOSING.get(new File(context.getFilesDir(), name).getPath());
        if (active != null) active.get(10, TimeUnit.SECONDS);
            SQLiteDatabase.deleteDatabase(new File(context.getFilesDir(), name));
                vault.remove(name + ".key"); }

    static final class Series {
    final String id;
    final String title;
    final String original;
    final String logo;
    final String providerId;
    final int count;
    final SeriesIdentity identity;

    Series(final String id, final String title, final String original, final String logo,
            final String providerId, final int count) { this.id = id; this.title = title; this.original =
        original; this.logo = logo;
    this.providerId = providerId; this.count = count; identity = new SeriesIdentity(original); }
    }

    static final class SeriesSnapshot {
    final List<Series> rows;
    final SeriesIndex.State state;

    SeriesSnapshot(final List<Series> rows, final SeriesIndex.State state) { this.rows = rows; this.state
        = state; }
    }

    int size() { return count; }

    interface SeriesProgress {
        void update(final int processed, final int total);
    }

    /**
     * Appends one channel at position count. The group row, fingerprint and reuse match are
     * resolved first; a reused entry is only recorded as a reference, or left deferred, while a
     * new entry is encrypted and inserted. Interruption is rethrown as InterruptedIOException and
     * any other failure becomes a Playlist.SourceException.
     */
    void append(final Channel channel) throws IOException {
    // Free space is checked at counts 0, 1000, 2000 and so on, and the import stops below 32 MiB
    // (33554432 bytes).
    final long started = System.nanoTime(); try { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Import beendet."); if (count % 1000 == 0 && StorageSpace.allocatable(context,
                context.getFilesDir()) < 33554432L) throw new IOException(AppText.text("ui.low_device_storage"));
                                String hash = groupHashes.get(channel.group);
        if (hash == null) {
        hash = hash(channel.group);
        groupHashes.put(channel.group, hash);
        } if (insertedGroups.add(hash)) { boolean copied = false; if (reuseAttached) { db.execSQL(
                "INSERT OR IGNORE INTO categories SELECT hash,?,payload FROM reuseBase.categories WHERE hash=?",
                                new Object[] { count, hash });
                                    // With a previous catalogue, the group's encrypted name is
                                    // copied from it with this entry's position as first_pos; only
                                    // when the previous catalogue lacks the hash is the name
                                    // encrypted here under the label group: plus the hash.
                                    copied = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM categories WHERE hash=?",
                                            new String[] { hash }) > 0; } if (!copied) { insertGroup.bindString(1, hash);
                                                    insertGroup.bindLong(2, count);
        insertGroup.bindBlob(3, encrypt(channel.group, "group:" + hash));
                        // The fingerprint is computed by EntryFingerprint with the import HMAC and
                        // stored as hex; each phase adds its elapsed time to its own counter.
                        insertGroup.executeInsert(); } } final long fingerprintStarted = System.nanoTime(); final String fingerprint = hex(entryFingerprint.digest(channel, fingerprints));
    fingerprintNanos += System.nanoTime() - fingerprintStarted; final long lookupStarted =
        System.nanoTime();
            final Reuse reuse = reuseAttached ? findReuse(fingerprint, channel) : null;
    lookupNanos += System.nanoTime() - lookupStarted; if (reuse != null) {
    // Example: an entry found at old position 7 while count is 7 keeps sameOrder; one found at 9
    // while count is 7 clears it for the rest of the import.
    sameOrder = sameOrder && reuse.position == count;
        // A moved entry ends the run of in-place reuses, so the deferred references must be
        // written before this entry's own reference.
        if (reuse.position != count) materializeReferencePrefix(); if (!deferredReferences) {
        // import_refs maps the new position to the old row; finish copies that row's ciphertext
        // and payload_pos from reuseBase.
        reuseInsert.bindLong(1, count);
        reuseInsert.bindLong(2, reuse.position);
        reuseInsert.bindString(3, fingerprint);
            reuseInsert.executeInsert();
        }
        ++reusedEntries;
        // While the unchanged prefix continues no search item is built. Otherwise the old
        // normalized name is taken from the previous search block and combined with the new
        // position, kind and group hash.
        if (!searchPrefix || reuse.position != count) {
        startChangedSearchBlock();
        final JSONArray old = oldName(reuse.position);
        searchNames.put(new JSONArray().put(count).put(old.getString(1)).put(channel.kind)
                .put(hash)); searchMask
                        |= mask(channel.kind); if (searchNames.length() >= 256) flushSearch();
                        }
    }
    else {
        // A new entry also ends the unchanged prefix, both for references and for search blocks.
        materializeReferencePrefix(); startChangedSearchBlock();
            // Payload layout is id, name, group, logo, url, kind; readers map indexes 0 to 5 back
            // to Channel fields.
            final String payload = new JSONArray().put(channel.id).put(channel.name).put(channel.group)
                        .put(channel.logo).put(channel.url).put(channel.kind).toString();
        insert.bindLong(1, count);
        insert.bindString(2, hash);
        // identity is the SHA-256 hex of channel.key(); select, indexOf, findReuse and favourites
        // compare against the same hash.
        insert.bindString(3, hex(writerDigest.digest(channel.key().getBytes(StandardCharsets.UTF_8))
                )); insert.bindString(4, channel.kind);
                            // The ciphertext is bound to the label entry: plus count, and
                            // payload_pos records that count so the label can be rebuilt after the
                            // row is copied elsewhere.
                            insert.bindBlob(5, encrypt(payload, "entry:" + count)); insert.bindLong(6, count);
    insert.bindString(7, fingerprint);
        insert.executeInsert();
    ++encryptedEntries;
        addSearch(channel, count);
    }
        // Incremented only after every step succeeded, so a failed append does not advance the
        // position.
        ++count;
            } catch (final InterruptedIOException error) {
        throw error;
        } catch (final Exception error) {
        throw new Playlist.SourceException(AppText.text("ui.storage_could_not_save_the_channel_catalogue_check_free"));
        } finally {
        appendNanos += System.nanoTime() - started;
        }
    }

    /**
     * True only when the new import matches the previous catalogue exactly: the same nonzero size,
     * every entry reused at its old position, nothing encrypted and no previous row decrypted for
     * a fingerprint.
     */
    boolean
    canReuseOriginal() { return reuseAttached && count > 0 && count == previousCount && sameOrder
        && reusedEntries == count
                && encryptedEntries == 0 && bootstrapEntries == 0; }

    /**
     * Fingerprint of a decrypted previous payload string, using the same HMAC as new entries.
     */
    private String fingerprint(final String payload) { return hex(fingerprints.doFinal(payload
        .getBytes(StandardCharsets.UTF_8))); }

    /**
     * Decrypts a previous row with the shared readerCipher; pos must be the row's payload_pos.
     * Each call counts as a bootstrap entry, which rules out canReuseOriginal.
     */
    private String oldPayload(final byte[] value, final int pos) throws Exception { readerCipher
        .init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, value, 0, 12));
        readerCipher.updateAAD(("entry:" + pos).getBytes(StandardCharsets.UTF_8)); ++bootstrapEntries;
    return new String(readerCipher.doFinal(value, 12, value.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Looks for a previous row with the same fingerprint, cheapest check first: the row at this
     * same position, any row in the cached page, any fingerprinted row in the whole previous
     * catalogue, then up to 64 rows without a fingerprint that share the channel's identity, each
     * decrypted and fingerprinted. Returns null when none match.
     */
    private Reuse findReuse(final String fingerprint, final Channel channel) throws Exception {
    // Example: count 1300 gives page 2, covering previous positions 1024 to 1535; the page is
    // reloaded only when count enters a new page.
    final int page = count / 512;
    // Rows in the page without a stored fingerprint get one computed from their decrypted payload,
    // which counts toward bootstrapEntries.
    if (page != reusePage) { reuseRows.clear(); reusePositions.clear(); reusePage = page; try (Cursor map
        = db.rawQuery(
                        "SELECT pos," + "COALESCE(payload_pos,pos),fingerprint,CASE WHEN fingerprint IS NULL THEN payload ELSE"
                                    + " NULL END FROM reuseBase.entries WHERE pos>=? AND pos<?", new String[] {
                                                Integer.toString(page * 512), Integer.toString((page + 1) * 512), })) { while (map.moveToNext()) { String mapped = map.getString(
                                                        2); if (mapped == null) mapped = fingerprint(oldPayload(map.getBlob(3), map.getInt(1))); Reuse candidate = new
                                Reuse(map.getInt(0)); reuseRows.put(mapped, candidate); reusePositions.put(map.getInt(0), mapped); } } }
    if (fingerprint.equals(reusePositions.get(count))) return new Reuse(count); Reuse mapped
            = reuseRows.get(fingerprint); if (mapped != null) return mapped;
        // LIMIT 1 without ORDER BY, so which matching row is returned is not fixed.
        try (Cursor exact = db.rawQuery("SELECT pos FROM reuseBase.entries WHERE fingerprint=? LIMIT 1",
                    new String[] { fingerprint });
        ) { if (exact.moveToFirst()) return new Reuse(exact.getInt(0)); } try (Cursor c
                                = db.rawQuery("SELECT pos,payload,COALESCE(payload_pos,pos) FROM reuseBase.entries WHERE identity=? AND fingerprint IS NULL LIMIT 64", new String[] { hash(channel.key()) })) { while (c.moveToNext()) {
                                    // hash(channel.key()) equals the identity append stores, which
                                    // narrows the candidates before any decryption.
                                    if (fingerprint.equals(fingerprint(oldPayload(c.getBlob(1), c.getInt(2))
                                ))) return new Reuse(c.getInt(0)); } }
    return null; }

    /**
     * Writes a reference for every position below count mapping to itself, then stops deferring.
     * This holds because while deferring each reused entry kept its old position and no new entry
     * had appeared. Example: if entries 0 to 499 matched in place and entry 500 is new, rows 0 to
     * 499 of reuseBase become references here.
     */
    private void materializeReferencePrefix() { if (!deferredReferences) return;
        db.execSQL("INSERT INTO import_refs SELECT pos,pos,fingerprint FROM reuseBase.entries WHERE pos<?",
                new Object[] { count });
            deferredReferences = false; }

    /**
     * Runs at the first changed entry: blocks below count/256 will be copied whole in
     * finishSearch, and the part of the current block before count is refilled from the old block.
     * Example: count 600 gives block 2 and offset 88, so old items 0 to 87, positions 512 to 599,
     * are carried over.
     */
    private void startChangedSearchBlock() throws Exception { if (!searchPrefix) return; searchPrefix
        = false; searchBlock = prefixSearchBlocks = count / 256;
            final int offset = count % 256; if (offset > 0) { final JSONArray old = oldBlock(searchBlock);
                for (int index = 0; index < offset; ++index) { final JSONArray name = old.getJSONArray(index);
    searchNames.put(name);
        searchMask |= mask(name.getString(2));
    } }
}

/**
 * If no entry ever changed, the same split is made at the final count; then the retained blocks
 * are copied from reuseBase and the last partial block is flushed. Example: count 1000 keeps
 * blocks 0 to 2 and copies 232 items of old block 3.
 */
private void finishSearch() throws Exception {
    if (searchPrefix) { prefixSearchBlocks = searchBlock = count / 256;
    final int tail = count % 256;
        if (tail > 0) { final JSONArray old = oldBlock(searchBlock); for (int index = 0; index < tail;
                ++index) { final JSONArray name = old.getJSONArray(index);
                    searchNames.put(name); searchMask |= mask(name.getString(2)); } } } if (reuseAttached
        && prefixSearchBlocks
                > 0) { db.execSQL("INSERT INTO search_blocks SELECT id,mask,payload FROM reuseBase.search_blocks WHERE id<?", new Object[] {
                            prefixSearchBlocks }); reusedSearchBlocks += prefixSearchBlocks; } flushSearch(); }

/**
 * Returns a previous search block by id, decrypted with the label search: plus the id and cached;
 * a missing block is an IOException.
 */
private JSONArray oldBlock(final int block) throws Exception { final JSONArray cached
    = oldSearch.get(block); if (cached != null) return cached; try (Cursor c
            = db.rawQuery("SELECT payload FROM reuseBase.search_blocks WHERE id=?",
                    new String[] { Integer.toString(block) })) { if (!c.moveToFirst()) throw new IOException("Suchblock fehlt.");
                                final JSONArray parsed = new JSONArray(decrypt(c.getBlob(0), "search:" + block)); oldSearch.put(block,
                                            parsed);
    return parsed; } }
    /**
     * Relies on previous blocks being filled 256 at a time in position order. Example: position
     * 700 is block 2, index 188.
     */
    private JSONArray oldName(final int position) throws Exception {
        return oldBlock(position / 256)
                .getJSONArray(position % 256);
    }

    /**
     * Completes a writer: rejects an empty catalogue, finalizes search blocks, writes remaining
     * deferred references, copies referenced rows from reuseBase, builds indexes, commits,
     * detaches the previous catalogue and frees caches. A failure is wrapped in IOException and
     * leaves the transaction open for closeDatabase to roll back.
     */
    void finish() throws IOException { final long started = System.nanoTime(); if (count == 0) throw new IOException(
        "Leerer Katalog."); try { finishSearch(); if (reuseAttached) { materializeReferencePrefix();
    reuseInsert.close(); reuseInsert = null;
        // Copied rows keep the old ciphertext and its original payload_pos, because the
        // authentication label still names the position where it was encrypted; pos and
        // fingerprint come from import_refs.
        db.execSQL("INSERT INTO entries(pos,group_hash,identity,kind,payload,payload_pos,fingerprint) SELECT "
                            + "r.pos,p.group_hash,p.identity,p.kind,p.payload,COALESCE(p.payload_pos,p.pos),r.fingerprint FROM "
                            + "import_refs r JOIN reuseBase.entries p ON p.pos=r.old_pos"); db.execSQL("DROP TABLE import_refs"); } insert.close();
        insertGroup.close(); insertSearch.close(); insert = null; insertGroup = null; insertSearch
                = null;
            // Indexes are created after all rows exist rather than maintained during the bulk
            // insert.
            db.execSQL("CREATE INDEX by_group ON entries(group_hash,pos)"); db.execSQL("CREATE INDEX by_identity ON entries(identity,pos)");
    db.execSQL("CREATE INDEX by_section ON entries(kind,group_hash,pos)");
        db.execSQL("CREATE INDEX by_kind_pos ON entries(kind,pos)");
            db.execSQL("CREATE INDEX by_fingerprint ON entries(fingerprint)");
                db.setTransactionSuccessful();
                    // Detaching follows the commit; restoreWal then reopens the connection if
                    // write-ahead logging is found off.
                    db.endTransaction(); transaction = false; if (reuseAttached) { db.execSQL(
                            "DETACH DATABASE reuseBase"); reuseAttached = false; } restoreWal(); db.execSQL(
                                "PRAGMA cache_size=-4096");
                                    groupHashes.clear(); reuseRows.clear(); reusePositions.clear(); oldSearch.clear();
    insertedGroups.clear();
        refreshMetadata(); } catch (final Exception error) { throw
                new IOException(AppText.text("ui.could_not_finish_catalogue"), error); }
    finally { finishNanos = System.nanoTime() - started; } }

/**
 * Reports the import counters and timings; retained_search_prefix_blocks is count/256 while
 * nothing has changed, as finishSearch would compute it.
 */
JSONObject importMetrics() throws JSONException { return new JSONObject().put("entries", count)
            .put("reused_entries", reusedEntries).put("encrypted_entries", encryptedEntries)
    .put("legacy_fingerprints_read", bootstrapEntries)
            .put("reused_search_blocks", reusedSearchBlocks).put("encrypted_search_blocks",
                    encryptedSearchBlocks).put("deferred_reference_prefix",
                            deferredReferences).put("retained_search_prefix_blocks", searchPrefix
                            ? count / 256 : prefixSearchBlocks).put("fingerprint_ms",
                        fingerprintNanos / 1_000_000).put("append_ms", appendNanos / 1_000_000)
    .put("reuse_lookup_ms", lookupNanos / 1_000_000).put("finish_ms",
                                        finishNanos / 1_000_000); }

    /**
     * Queues one search item with the channel's accent-free lower-case name, and flushes as soon
     * as the block reaches 256 items.
     */
    private void addSearch(final Channel c, final int position) throws Exception {
        String hash = groupHashes.get(c.group); if (hash == null) { hash
            = hash(c.group); groupHashes.put(c.group, hash); }
        searchNames.put(new
                JSONArray().put(position).put(normalize(c.name)).put(c.kind).put(hash));
                    searchMask
                            |= mask(c.kind); if (searchNames.length() >= 256) flushSearch();
                    }

                /**
                 * Writes the pending block under searchBlock and starts the next one; an empty
                 * block writes nothing and keeps the id.
                 */
                private void flushSearch() throws Exception {
                    if (searchNames.length() == 0) return; final String payload
            = searchNames.toString();
                /*
                 * A block whose plaintext matches the previous catalogue's block is copied
                 * from there instead of being encrypted again.
                 */ boolean reused = false; if (reuseAttached) { try (Cursor same
                            = db.rawQuery("SELECT payload FROM reuseBase.search_blocks WHERE id=?",
                                    new String[] { Integer.toString(searchBlock) })) {
                    // The previous block with the same id is decrypted and compared as plaintext;
                    // when equal, its ciphertext and mask are copied and counted as reused.
                    reused = same.moveToFirst() && payload.equals(decrypt(same.getBlob(0),
                            "search:" + searchBlock)); if (reused) { db.execSQL(
                                        "INSERT INTO search_blocks SELECT id,mask,payload FROM reuseBase.search_blocks WHERE id=?",
                                        new Object[] { searchBlock }); ++reusedSearchBlocks; }
                } }
                // Otherwise the block is encrypted under the label search: plus its id and stored
                // with its kind mask.
                if (!reused) { insertSearch.bindLong(1, searchBlock);
                    insertSearch.bindLong(2, searchMask); insertSearch.bindBlob(3, encrypt(payload,
                                        "search:" + searchBlock)); insertSearch.executeInsert(); ++encryptedSearchBlocks;
                }
                ++searchBlock; searchNames = new JSONArray(); searchMask = 0; }

                /**
                 * Bits: LIVE 1, MOVIE 2, SERIES 4; any other value, including ALL, maps to 7, so
                 * it matches every block.
                 */
                private static int mask(final String kind) {
                    return "LIVE".equals(kind) ? 1 : "MOVIE".equals(kind) ? 2 : "SERIES".equals(
                            kind) ? 4
                                : 7;
                }

                /**
                 * Example: Café Müß becomes cafe muss, since NFD splits off the accents, MARKS
                 * removes them, then lower-casing and ß to ss follow.
                 */
                static String normalize(final String text) { return MARKS.matcher(Normalizer.normalize(text,
                                Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT)
                                        .replace("ß", "ss"); }

                /**
                 * Stores this file's name as the active catalogue that openActive reads.
                 */
                void activate() throws Exception { vault.write("active-catalog.enc", fileName); }

                /**
                 * Reloads per-kind counts and the group lists. ALL lists every category by the
                 * position of its first entry; a kind lists only groups with entries of that kind,
                 * ordered by their earliest such entry. A name that cannot be decrypted aborts
                 * with IllegalStateException.
                 */
                private void refreshMetadata() { kindCounts.clear(); groupCache.clear();
                    try (Cursor totals = db.rawQuery("SELECT kind,COUNT(*) FROM entries GROUP BY kind",
                                null)) { while (totals.moveToNext()) kindCounts.put(totals.getString(0), totals.getInt(1)); } for (final String
                    section : new String[] { "ALL", "LIVE", "MOVIE", "SERIES" }) { final List<String> values
                                    = new ArrayList<>(); final String sql = "ALL".equals(section) ? "SELECT hash,payload FROM categories ORDER BY first_pos" : "SELECT c.hash,c.payload FROM categories c JOIN entries e ON e.group_hash=c.hash WHERE e.kind=? GROUP BY c.hash ORDER BY MIN(e.pos)"; try (Cursor c
                                            = db.rawQuery(sql, "ALL".equals(section) ? null : new String[] { section })) { while (c.moveToNext()) { try { values.add(decrypt(c.getBlob(1), "group:" + c.getString(0))); }
                            catch (final Exception error) { throw new IllegalStateException(AppText.text("ui.cannot_read_catalogue"), error);
                        } } } groupCache.put(section, Collections.unmodifiableList(values)); } }

                List<String> groups()
        { return groups("ALL"); }

        /**
         * A kind with no cached list yields an empty list.
         */
        List<String> groups(final String mediaKind) { return groupCache.getOrDefault(mediaKind, Collections.emptyList());
                    }

        /**
         * ALL uses the total row count; other kinds come from the cached counts, 0 when absent.
         */
        int countKind(final String mediaKind) { return "ALL".equals(mediaKind) ? count
                : kindCounts.getOrDefault(mediaKind, 0); }

        List<Channel> select(final String group, final Set<String> favorites) {
                        return select("ALL", group, favorites);
                    }

                    /**
                     * Returns matching positions as a lazy PageList. Alle and Favoriten are
                     * special group names that skip the group filter, while any other group is
                     * matched by its hash. The condition starts with 1 so each filter can be
                     * appended with AND.
                     */
                    List<Channel> select(final String mediaKind, final String group, final Set<String> favorites) {
                        StringBuilder where = new StringBuilder("1"); final List<String> args = new ArrayList<>(); if (!"ALL".equals(mediaKind)) { where.append(" AND kind=?");
                                args.add(mediaKind); } if (!"Alle".equals(group) && !"Favoriten".equals(group)) {
                        where.append(" AND group_hash=?");
                            // Favourites hold channel keys; they are deduplicated and hashed to
                            // compare with identity. An empty favourites set runs no query and
                            // gives an empty list.
                            args.add(hash(group)); } final Positions matches = new Positions(); if ("Favoriten".equals(group)) { final
                                        List<String> hashes = new ArrayList<>(); for (final String favorite : new HashSet<>(favorites))
                    hashes.add(hash(favorite));
                        /* Favourites are queried in chunks of 400 identities; each chunk also binds the other filters. */
                        for (int start = 0; start < hashes.size(); start += 400) { final List<String> chunkArgs
                                        = new ArrayList<>(args); final int end
                            = Math.min(hashes.size(), start + 400); chunkArgs.addAll(hashes.subList(start, end));
                            collectPositions(matches, "SELECT pos FROM entries WHERE " + where + " AND identity IN ("
                                        + String.join(",", Collections.nCopies(end - start, "?")) + ") ORDER BY pos",
                        chunkArgs.toArray(new String[0])); }
                    // Chunks return positions in chunk order, so the combined array is sorted;
                    // search relies on that order for binarySearch.
                    final int[] sortedPositions = matches.array();
        Arrays.sort(sortedPositions); return new PageList(sortedPositions); }
        collectPositions(matches, "SELECT pos FROM entries WHERE " + where + " ORDER BY pos",
                    args.toArray(new String[0]));
                return new PageList(matches.array()); }

                /*
                 * Applies the user's custom live order and drops hidden identities. Only a
                 * PageList is rearranged; any other list is returned unchanged.
                 */
                List<Channel> arrangeLive(final List<Channel> candidates, final List<String> order,
                        final Set<String> hidden) {
                    // With no order and no hidden set, or a list that is not a PageList, the list
                    // is returned as is.
                    if ((order.isEmpty() && hidden.isEmpty()) || !(candidates instanceof PageList)) return candidates;
                    final int[] source = ((PageList) candidates).positions; final Map<Integer, String> identities
                            = liveIdentities(); final List<Integer> ordered = new ArrayList<>(); for (final int position
                            : source) { final String identity = identities.get(position);
                        // Positions without a live identity are never hidden.
                        if (identity == null || !hidden.contains(identity)) ordered.add(position); }
                        if (!order.isEmpty()) { final Map<String, Integer> ranks = new HashMap<>();
                    // The first occurrence of an identity in order sets its rank.
                    for (int index = 0; index < order.size(); ++index) ranks.putIfAbsent(order.get(index), index);
                    // List.sort is stable, so unranked positions (rank MAX_VALUE) go last in their
                    // previous order. Example: order b, a with positions 5 (a), 9 (c), 12 (b)
                    // gives 12, 5, 9.
                    ordered.sort(Comparator.comparingInt(position -> ranks.getOrDefault(identities.get(position),
                                                    Integer.MAX_VALUE)));
                                    }
                            return new PageList(ordered.stream().mapToInt(Integer::intValue).toArray());
                }

                /**
                 * Maps position to identity for every LIVE row; throws CancellationException when
                 * the thread is interrupted.
                 */
                private Map<Integer, String> liveIdentities() { final Map<Integer, String> mapped
                            = new HashMap<>();
                    try (Cursor rows = db.rawQuery("SELECT pos,identity FROM entries WHERE kind='LIVE'",
                    null)) { while (rows.moveToNext()) { if (Thread.currentThread().isInterrupted()) throw new CancellationException(); mapped.put(rows
                    .getInt(0), rows.getString(1)); } } return mapped; }

/**
 * Identities of the view's live rows in view order; rows of other kinds are skipped, and a view
 * that is not a PageList gives an empty list.
 */
List<String> liveIdentities(final List<Channel> currentView) { final Map<Integer, String> mapped = liveIdentities();
    final List<String> ordered = new ArrayList<>(); if (currentView instanceof PageList) {
    for (final int position:((PageList)currentView).positions) {
    final String identity=mapped.get(position); if(identity!=null) ordered.add(identity);}} return
        ordered;
}

/**
 * Builds a view from an identity order: repeated identities count once, each identity maps to its
 * lowest live position, and identities with no live row are dropped.
 */
List<Channel> customLive(final List<String> order) { final Map<Integer,String> mapped
            = liveIdentities();
    final Map<String,List<Integer>> byIdentity=new HashMap<>(); for(final Map.Entry<Integer,String> item:mapped.entrySet())
    byIdentity.computeIfAbsent(item.getValue(),ignored->new ArrayList<>()).add(item.getKey());
        final List<Integer> ordered=new ArrayList<>(); for(final String identity:new LinkedHashSet<>(order)) {
    final List<Integer> matches=byIdentity.get(identity); if(matches!=null){Collections.sort(matches);
        ordered.add(matches.get(0));}} return new PageList(ordered.stream().mapToInt
        (Integer::intValue).toArray());
}

/**
 * Keeps the view's positions whose identity is in members, only the first position per identity; a
 * view that is not a PageList gives an empty list.
 */
List<Channel> onlyLiveMembers(final List<Channel> currentView,
                                    final Set<String> members) { if (!(currentView instanceof PageList))
                    return Collections.emptyList();
    final Map<Integer, String> mapped = liveIdentities(); final Positions values = new Positions(); final Set<String> seen
            = new HashSet<>(); for (final int position : ((PageList)currentView).positions)
                        if (members.contains(mapped.get(position)) && seen.add(mapped.get(position))) values.add(position); return
        new PageList(values.array()); }

/**
 * Adds the first column of each row to target and stops with CancellationException on
 * interruption.
 */
private void collectPositions(final Positions target, final String sql,
 final String[] args) {
    try (Cursor c = db.rawQuery(sql, args)) { while (c.moveToNext()) { if (Thread.currentThread()
            .isInterrupted()) throw new CancellationException();
        target.add(c.getInt(0)); } }
}

/**
 * Scans decrypted search blocks instead of querying entries. An item matches when it passes the
 * favourites, kind and group filters and its normalized name contains every whitespace-separated
 * token of the normalized query, in any order. Example: the query Das Erste gives tokens das and
 * erste, which match the name das erste hd.
 */
List<Channel> search(final String mediaKind, final String group, final Set<String> favorites,
    final String query)
    throws Exception { final String normalized = normalize(query.trim());
        if (normalized.isEmpty()) return select(mediaKind, group, favorites);
        // Groups are compared by hash; Alle and Favoriten apply no group filter here.
        final String[] tokens = normalized.split("\\s+"); final String groupHash = "Alle".equals(group) || "Favoriten"
                .equals(group)
                        ? "" : hash(group);
        // For favourites the allowed positions come from select, which returns them sorted, so
        // binarySearch is valid.
        final int[] allowed = "Favoriten".equals(group) ? ((PageList)select(mediaKind, group, favorites)).positions : null;
        // The mask test skips blocks holding none of the requested kind; ALL maps to 7 and reads
        // every block.
        final Positions matches = new Positions(); try (Cursor c
                                = db.rawQuery("SELECT id,payload FROM search_blocks"
                                        + " WHERE (mask & ?) != 0 ORDER BY id", new String[] { Integer.toString(mask(mediaKind)) }))
            { while (c.moveToNext()) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(
        AppText.text("ui.search_ended"));
                                final JSONArray block = new JSONArray(decrypt(c.getBlob(1), "search:" + c.getInt(0)));
                                for (int index = 0; index < block.length(); ++index) { final JSONArray item = block.getJSONArray(index);
        final int position = item.getInt(0); if ((allowed == null
        || Arrays.binarySearch(allowed, position) >= 0) && ("ALL".equals(mediaKind) || mediaKind.equals(
                item.getString(2))) && (groupHash.isEmpty() || groupHash.equals(item.getString(3)))) { final String name
                    = item.getString(1); boolean all = true;
                        for (final String token : tokens) if (!name.contains(token)) { all = false; break; } if (all) matches.add(position);
        } } } }
        return new PageList(matches.array());
                            }

/**
 * Creates the SeriesIndex on first use; synchronized with close, so none is created once closing
 * has begun.
 */
private synchronized SeriesIndex index() {
        if (closing) { throw new IllegalStateException(AppText.text("ui.catalogue_is_closed"));
        } if (seriesIndex == null) { seriesIndex = new SeriesIndex(this, db);
        } return seriesIndex; }

        void ensureSeries() throws Exception
        {
            index().await(null);
        }

                        void ensureSeries(final SeriesProgress progress) throws Exception { index().await(progress); }

                                SeriesIndex.Subscription observeSeries(final
                                        Runnable listener) { return
            index().observe(listener); }

        void retrySeries()
        { index().retry(); }

        SeriesIndex.State seriesState()
        { return index().state(); }

        /**
         * Returns rows only once the index state reports initialized; otherwise it returns an
         * empty list together with that state.
         */
        SeriesSnapshot seriesSnapshot(final String group, final String query, final int offset,
            final int limit) throws Exception { final SeriesIndex value
                = index(); final SeriesIndex.Subscription subscription
                        = value.observe(() -> {
                        });
                            subscription.cancel(); final SeriesIndex.State state = value.state(); return new SeriesSnapshot(state.initialized
                    ? readSeries(group,
                    query, offset, limit) : Collections.emptyList(), state); }

                    /**
                     * Counts committed episode rows, or 0 while the series_episodes table does not
                     * exist.
                     */
                    int committedSeriesEpisodes() { if (DatabaseUtils.longForQuery(db,
                            "SELECT COUNT(*) FROM sqlite_master WHERE name='series_episodes'",
                                    null) == 0) return 0; return (int)DatabaseUtils.longForQuery(
                            db, "SELECT COUNT(*) FROM series_episodes", null);
                                }

                        /**
                         * Copies episode assignments from a previous catalogue for SERIES rows
                         * whose identity also appears there, then rebuilds the totals and group
                         * tables. It must run before any SeriesIndex exists. It returns 0 when
                         * previous is empty, is this file, is not a catalogue name, is missing, or
                         * has no series_episodes table.
                         */
                        int inheritSeries(final String previous) throws Exception { if (seriesIndex != null)
                                { throw new IllegalStateException(AppText.text("ui.series_must_be_merged_before_publishing"));
                } if (previous.isEmpty() || previous.equals(fileName) || !previous.matches(
                            "catalog-[a-f0-9-]+\\.db")) { return 0;
                        } final File file = new File(context.getFilesDir(), previous); if (!file.exists()) return 0;
                    // The outer finally detaches prior even on an early return and reopens with
                    // write-ahead logging if it was turned off.
                    db.execSQL("ATTACH DATABASE ? AS prior", new Object[] { file.getPath() });
                        try {
                            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM prior.sqlite_master WHERE type='table' AND name='series_episodes'",
                                    null) == 0) return 0; db.beginTransaction(); try { SeriesIndex.createTables(db);
                    // INSERT OR IGNORE keeps one assignment per new position when several previous
                    // rows share the identity.
                    db.execSQL("INSERT OR IGNORE INTO series_episodes(pos,series_id,season,episode,group_hash) SELECT n.pos,s.series_id,s.season,s.episode,n.group_hash FROM entries n JOIN prior.entries o ON o.identity=n.identity JOIN prior.series_episodes s ON s.pos=o.pos WHERE n.kind='SERIES'");
                        db.execSQL("INSERT INTO series_totals SELECT series_id,COUNT(*),MIN(pos) FROM series_episodes GROUP BY series_id");
                            db.execSQL("INSERT INTO series_groups SELECT series_id,group_hash,COUNT(*),MIN(pos) FROM series_episodes GROUP BY series_id,group_hash");
                                final int processed = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM series_episodes", null);
        db.execSQL("INSERT INTO series_progress VALUES(3,0,0,?,?)", new Object[] { processed, countKind(
                "SERIES")
        });
        // The marker row is written only when the copied row count equals the number of SERIES
        // rows.
        if (processed == countKind("SERIES")) db.execSQL("INSERT INTO series_meta VALUES(2)"); db.setTransactionSuccessful();
            return processed; } finally { db.endTransaction(); } } finally
                                    { db.execSQL("DETACH DATABASE prior"); restoreWal(); } }

                    /**
                     * Exposes decrypt under the catalogue key to other classes in the package.
                     */
                    String decryptIndex(final byte[] value, final String label) throws Exception { return
                            decrypt(value, label);
                                    }

                    static String seriesHash(final
                            String value) { return
            hash(value);
        }

        /**
         * Uses a new Cipher and SecureRandom per call instead of writerCipher, which a reader that
         * needed no upgrade never creates. The output layout matches encrypt: a 12-byte IV, then
         * the ciphertext with its 16-byte tag.
         */
        byte[] encryptIndex(final String plaintext, final String aad) throws Exception { final Cipher cipher
                    = Cipher.getInstance("AES/GCM/NoPadding"); final byte[] iv
                        = new byte[12]; new SecureRandom().nextBytes(iv); cipher.init(Cipher.ENCRYPT_MODE,
                            key, new GCMParameterSpec(128, iv));
                            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
    final byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        final
                        byte[] output = new byte[encrypted.length + 12]; System.arraycopy(iv, 0, output, 0, 12);
                            System.arraycopy(encrypted,
            0, output, 12, encrypted.length);
                return output;
                }

                List<Series> series(final String group, final String query, final int offset, final int limit)
                            throws Exception { return series(group, query, offset, limit, null);
                            }

                List<Series> series(final String group, final String query, final int offset, final int limit,
                                    final SeriesProgress progress) throws Exception { ensureSeries(progress);
                                return readSeries(group, query, offset, limit);
                }

                /**
                 * Reads one page of series, describing series without a stored series row from
                 * their first episode's entry.
                 */
                private List<Series> readSeries(final String group, final String query, final int offset, final int limit)
                                    throws Exception { if (limit <= 0) return Collections.emptyList(); final List<Series> values = new ArrayList<>(); final boolean
                                all = "Alle".equals(group); final String normalized = SeriesIdentity.normalize(query); final String sql = all
                                                            ? "SELECT t.series_id,s.payload,t.episode_count,"
                                                                        + "COALESCE(e.payload_pos,e.pos),e.payload FROM series_totals t LEFT JOIN series s ON s.id=t.series_id "
                                                                        + "JOIN entries e ON e.pos=t.first_pos "
                            + "ORDER BY t.first_pos" : "SELECT t.series_id,s.payload,t.episode_count,"
                                + "COALESCE(e.payload_pos,e.pos),e.payload FROM series_groups t LEFT JOIN series s ON s.id=t.series_id "
                                + "JOIN entries e ON e.pos=t.first_pos WHERE t.group_hash=? ORDER BY t.first_pos";
        // A specific group is matched through its hash in series_groups.
        final List<String> args = new ArrayList<>(); if (!all) args.add(hash(group));
            final String limited = normalized.isEmpty() ? sql + " LIMIT ? OFFSET ?" : sql;
        /*
         * Without a title filter SQLite pages the rows; with one, the offset is applied
         * to the matching titles below.
         */ if (normalized.isEmpty()) { args.add(Integer.toString(Math.max(0, limit))); args
            .add(Integer.toString(Math.max(0, offset)));
                } int skipped = 0; try (Cursor c
                        = db.rawQuery(limited, args.toArray(new String[0]))) { while (c.moveToNext()) { if (Thread
                .currentThread().isInterrupted()) throw new
                                    InterruptedIOException(); final String id = c.getString(0); JSONArray item; if (c.isNull(1)) {
                // The inferred item mirrors the stored layout of title, original, logo and id,
                // taking the logo and id from entry payload fields 3 and 0.
                final JSONArray channel = new JSONArray(decrypt(c.getBlob(4),
                        "entry:" + c.getInt(3)
                                                                        ));
                        final SeriesIdentity inferred
                                        = new SeriesIdentity(channel.getString(1)); item = new JSONArray().put(inferred.title).put(inferred.original)
                                .put(channel.getString(3)).put(channel.getString(0)); } else item = new JSONArray(decrypt(c.getBlob(1),
                                                                        "series:" + id));
        if (!normalized.isEmpty()) { if (!SeriesIdentity.normalize(item.getString(0)).contains(
        normalized))
                            continue; if (skipped++ < offset) continue; } values.add(new Series(id, item.getString(0),
                                        item.getString(1), item.getString(2), item.optString(3), c.getInt(2))); if (values.size()
                                        >= limit) break; } } return values; }

                List<Integer> seasons(final String seriesId) { final List<Integer> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                    "SELECT DISTINCT season FROM series_episodes WHERE series_id=? ORDER BY season", new String[] { seriesId
                        });
                            ) { while (c.moveToNext())
                                                values.add(c.getInt(0)); } return values; }

                /**
                 * Orders episodes by number with negative numbers last and ties broken by
                 * position. Example: episodes 2, -1, 1 come out as 1, 2, -1.
                 */
                List<Channel> episodes(final String seriesId, final int season) { final Positions values
                                    = new Positions();
                            collectPositions(values,
                    "SELECT pos FROM series_episodes WHERE series_id=? AND season=? "
                                        + "ORDER BY CASE WHEN episode<0 THEN 1 ELSE 0 END,episode,pos",
                                new String[] { seriesId, Integer.toString(season) }); return new PageList(values.array()); }

                                /**
                                 * Encrypts with AES-GCM under a fresh random 12-byte IV and binds
                                 * the label as AAD, so a payload decrypts only under the label it
                                 * was written with, such as entry: plus a position, group: plus a
                                 * hash or search: plus a block id.
                                 */
                                private byte[] encrypt(final String plaintext, final String aad) throws Exception { final byte[]
                    iv = new byte[12]; writerRandom.nextBytes(iv); writerCipher.init(Cipher.ENCRYPT_MODE,
                        key, new GCMParameterSpec(128, iv)); writerCipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        final byte[] encrypted = writerCipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // Output is the IV followed by ciphertext and 128-bit tag; decrypt reads it back in that
        // layout.
        final byte[] output
                                                    = new byte[encrypted.length + 12]; System.arraycopy(iv, 0, output, 0, 12); System.arraycopy(encrypted,
                                                                0, output,
            12, encrypted.length); return output; }

        /**
         * Uses a new Cipher per call; doFinal throws AEADBadTagException when key, label or bytes
         * do not match.
         */
        private String decrypt(final byte[] value, final String aad) throws Exception { final Cipher cipher
                                                        = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, value, 0, 12));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        final byte[] plaintext
                                                                = cipher.doFinal(value, 12, value.length - 12); return new String(plaintext,
                                                                            StandardCharsets.UTF_8);
        }

        /**
         * Lower-case hex SHA-256, 64 characters, used for group hashes and identities.
         */
        private static String hash(final String value) { try { return
                                                                            hex(MessageDigest.getInstance(
                                                                                    "SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (final Exception error) { throw new IllegalStateException(error); } }

        /**
         * Example: byte -91 masks to 165 and is written as a5.
         */
        private static String hex(final byte[] bytes) {
        final char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; ++index) { final int value
                = bytes[index] & 255; output[index * 2]
                                                                                    = Character.forDigit(value >>> 4, 16);
        output[index * 2 + 1] = Character.forDigit(value & 15, 16); } return new String(output);
        }

        /**
         * If write-ahead logging is off after an attach and detach, reopens the file, enables it
         * again and reapplies secure_delete.
         */
        private void restoreWal() { if
        (!db.isWriteAheadLoggingEnabled()) { db.close();
            db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), fileName), null);
                db.enableWriteAheadLogging(); try (Cursor c
                                                                                    = db.rawQuery("PRAGMA secure_delete=ON", null)) { c.moveToFirst(); } } }

        /**
         * Only the first call closes. Without a SeriesIndex the database closes now; otherwise
         * SeriesIndex.close receives closeDatabase and returns the future to wait on. The future
         * is published in CLOSING for this path, and remove(path, closed) drops it only if the
         * entry is still this instance's future.
         */
        @Override
        public synchronized void
close() {
                                                                                            if (closing) { return; } closing = true; if
                (seriesIndex == null) { closeDatabase();
                closed = CompletableFuture.completedFuture(null); } else closed
        = seriesIndex.close(this::closeDatabase);
            final String path = new File(context.getFilesDir(), fileName).getPath(); CLOSING.put(path,
            closed); closed.whenComplete((result, error) -> CLOSING.remove(path,
                                                                                                    closed)); }

        /**
         * Returns at once if close was never called; otherwise waits up to 10 seconds.
         */
        void awaitClosed() throws Exception { final CompletableFuture<Void> current = closed; if
        (current != null) { current.get(10, TimeUnit.SECONDS); } }

        /**
         * Closes, waits for the close, then deletes the file and its key; any failure becomes
         * IllegalStateException.
         */
        void discard() { close(); try { awaitClosed(); SQLiteDatabase.deleteDatabase(new File(context
                .getFilesDir(),
                                                                                                            fileName));
            vault.remove(fileName + ".key"); } catch (final Exception error) { throw new IllegalStateException(
                AppText.text("ui.could_not_clean_up_catalogue"), error);
                        } }

                    /**
                     * Closes the prepared statements, ends an open import transaction without
                     * marking it successful so its writes are rolled back, then closes the
                     * connection; does nothing when already closed.
                     */
                    private void closeDatabase() {
                                                                                                                if (!db.isOpen()) { return; } if (insert != null)
                        insert.close(); if (insertGroup != null) insertGroup.close(); if (insertSearch
                        != null) insertSearch.close(); if (reuseInsert !=
        null) reuseInsert.close(); if (transaction) { db.endTransaction(); transaction = false; }
            db.close();
        }

    /**
     * Read-only list over row positions that decrypts rows on demand and keeps one page of 128
     * channels; get is synchronized because it replaces that page.
     */
    private final class PageList extends AbstractList<Channel> {
    private final int[] positions; private final boolean sorted;
        /**
         * pageStart -1 with an empty page means nothing is loaded, so the first get always loads.
         */
        private int pageStart = -1; private List<Channel> page = Collections.emptyList();

                                    /**
                                     * sorted records whether positions ascend, which lets indexOf
                                     * use binary search.
                                     */
                                    PageList(final int[] positions) { this.positions = positions;
            boolean value = true; for (int index = 1; index < positions.length;
        ++index) if (positions[index] < positions[index - 1]) { value = false; break; } sorted = value;
    }

    @Override
    public int size() { return positions.length; }

    /**
     * Loads the aligned run of 128 positions containing index. Example: index 300 loads indexes
     * 256 to 383, or fewer at the end of the list. A position with no row raises
     * IllegalStateException.
     */
    @Override
    public synchronized Channel get(final int index) { if (index
            < 0 || index >= positions.length)
                                        throw new IndexOutOfBoundsException(); if (index < pageStart || index >= pageStart
        + page.size()) { final int start = index / 128 * 128; final int end
                                        = Math.min(positions.length, start + 128);
                    final String[] args = new String[end - start]; for (int value = start;
            value < end; ++value) args[value - start] = Integer.toString(positions[value]); final Map<Integer,
                                                                        Channel> loaded = new HashMap<>();
                final String placeholders = String
                        .join(",", Collections.nCopies(args.length, "?"));
                    // An IN query returns rows in no fixed order, so they are collected by
                    // position and then laid out in list order.
                    try (Cursor c
                                            = db.rawQuery("SELECT pos,payload,COALESCE(payload_pos,pos) FROM entries WHERE "
                                                + "pos IN (" + placeholders + ")",
                            args)) { while (c.moveToNext()) {
        try { final int loadedPosition = c.getInt(0);
                                                                    final JSONArray item = new JSONArray(decrypt(c.getBlob(1), "entry:" + c.getInt(2)));
                loaded.put(loadedPosition,
            new Channel(item.getString(0), item.getString(1), item.getString(2), item.getString(3),
                                                                            item.getString(4), item.optString(5, "")));
             }
            catch (final Exception error) { throw new IllegalStateException(AppText.text("ui.cannot_read_catalogue"), error); } } } final List<Channel> loadedPage
                                        = new ArrayList<>();
        for (int value = start; value < end; ++value) { final Channel channel
                        = loaded.get(positions[value]);
                if (channel == null) throw new IllegalStateException(AppText.text("ui.catalogue_was_closed_or_changed"));
        loadedPage.add(channel); } page = loadedPage; pageStart = start; } return page.get(index - pageStart); }

    /**
     * Finds the channel by identity: candidate rows are tried in ascending position, and the list
     * index of the first one present is returned, or -1. Unsorted lists are scanned linearly.
     */
    @Override
    public int indexOf(final Object needle) {
    if (!(needle instanceof Channel)) return -1;
        try (Cursor c = db.rawQuery("SELECT pos FROM entries WHERE identity=? ORDER BY pos",
                    new String[] { hash(((Channel)needle).key()) })) {
                        candidate: while (c.moveToNext()) { final int position = c.getInt(0); if (!sorted) {
                        for (int index = 0; index < positions.length; ++index) if (positions[index] == position) return index;
                                    continue candidate; } final int found = Arrays.binarySearch(positions, position);
        if (found >= 0) return found;
        }
        }
        return -1; }
    }

    /**
     * Holds the previous-catalogue position of a matched entry.
     */
    private static final class Reuse { final int
    position;

      Reuse(final
                                    int position) { this.position = position; }

    }

    /**
     * Growable int buffer that starts at 256 slots and doubles when full; array returns a trimmed
     * copy.
     */
    private static final class Positions { private int[] values = new int[256];

        private int size;

    void add(final int position) { if (size == values.length) values = Arrays.copyOf(values, values.length * 2);
        values[size++] = position; }

    int[] array() { return Arrays.copyOf(values, size); }

    }
}
