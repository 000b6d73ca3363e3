/*
 * Keeps per-profile bouquet settings (sort mode, start list, categories, hidden channels, channel
 * orders, custom lists and dismissed recommendations) in one JSON document that is read through
 * the vault when the store is built. Every mutator edits the in-memory JSON under the object lock
 * and then calls persist, which bumps the top-level revision, snapshots the document as a string
 * and hands it to a single writer thread. While a write is running, newer snapshots replace the
 * pending one, so only the latest state is written. The atomic method groups mutations into one
 * save and rolls the document back when the action throws. Read and write errors raise a failure
 * flag that consumeFailure reports and clears, and awaitSaved compares the last written revision
 * against a requested one.
 */
package de.eldanex.auroratv;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Verschlüsselter Bouquet-State/-Revision. */
final class BouquetStore implements AutoCloseable {
  private final Vault vault;
  private final String fileName;
  /**
   * Root document: a "profiles" object keyed by profile name, plus the global "revision" and
   * "version" fields. It is guarded by the object lock, and atomic may replace it wholesale.
   */
  private JSONObject data;
  /**
   * One thread only, so writes never overlap and reach the vault in submission order.
   */
  private final ExecutorService writer =
      Executors.newSingleThreadExecutor(TvMazeRepository.background("Aurora-bouquets"));
  /**
   * Revision of the last snapshot written successfully. It is volatile because the writer thread
   * sets it and awaitSaved reads it without the lock.
   */
  private volatile long savedRevision;
  private final AtomicBoolean failure = new AtomicBoolean();
  /**
   * Nesting depth of atomic calls. While it is above zero, persist only sets batchDirty.
   */
  private int batchDepth;
  private boolean batchDirty;
  private boolean closed;
  /**
   * True while a drain task is queued or running. pending holds the newest unsaved snapshot, or
   * null when nothing is waiting.
   */
  private boolean saving;
  private String pending;

  BouquetStore(Vault vault) { this(vault, "bouquets-v1.enc"); }
  BouquetStore(Vault vault, String fileName) {
    this.vault = vault;
    this.fileName = fileName;
    try {
      String text = vault.read(fileName);
      // Empty vault text starts a fresh document, and a missing "profiles" object is added so
      // state() can always dereference it.
      data = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      if (data.optJSONObject("profiles") == null) data.put("profiles", new JSONObject());
      // Starting from the loaded revision lets awaitSaved succeed for it without any write.
      savedRevision = data.optLong("revision");
    } catch (Exception ignored) {
      // Any read or parse error leaves an empty document and flags failure. The next persist
      // writes from this empty state.
      data = new JSONObject();
      try { data.put("profiles", new JSONObject()); } catch (JSONException e) { throw new IllegalStateException(e); }
      failure.set(true);
    }
  }
  /**
   * With create false, a missing profile yields a detached empty object: reads get defaults, and
   * nothing written into it reaches data. Mutators pass true so their changes land in the
   * document.
   */
  private JSONObject state(String profile, boolean create) {
    JSONObject profiles = data.optJSONObject("profiles");
    JSONObject value = profiles.optJSONObject(profile);
    if (value == null && create) {
      value = new JSONObject();
      try { profiles.put(profile, value); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    return value == null ? new JSONObject() : value;
  }

  synchronized String mode(String profile) { return state(profile, false).optString("mode", "provider"); }
  /**
   * An explicit non-empty assignment wins. Otherwise the category is detected from the display
   * label, so custom lists are classified by their name rather than their id.
   */
  synchronized String category(String profile, String key) {
    JSONObject map = state(profile, false).optJSONObject("categories");
    String value = map == null ? "" : map.optString(key);
    return value.isEmpty() ? BouquetCategory.detect(label(profile, key)) : value;
  }
  /**
   * Duplicates are dropped, keeping the first occurrence, and "provider" mode keeps the input
   * order. The PRIMARY collator ignores case and accents. List.sort is stable, so ties keep their
   * input order.
   */
  synchronized List<String> ordered(String profile, List<String> keys) {
    List<String> source = new ArrayList<>(new LinkedHashSet<>(keys));
    String mode = mode(profile);
    Collator collator = Collator.getInstance();
    collator.setStrength(Collator.PRIMARY);
    if (mode.equals("alpha")) source.sort((a, b) -> collator.compare(label(profile, a), label(profile, b)));
    else if (mode.equals("category")) source.sort((a, b) -> {
      String ca = category(profile, a);
      String cb = category(profile, b);
      int c = Integer.compare(BouquetCategory.rank(ca), BouquetCategory.rank(cb));
      if (c == 0) c = collator.compare(ca, cb);
      return c == 0 ? collator.compare(label(profile, a), label(profile, b)) : c;
    });
    else if (mode.equals("manual")) {
      // Each key ranks by its first position in the stored order. Keys missing from it get
      // MAX_VALUE and trail in input order, e.g. order [b,a] with keys [a,c,b] gives [b,a,c].
      JSONArray order = state(profile, false).optJSONArray("order");
      Map<String, Integer> ranks = new HashMap<>();
      if (order != null) for (int i = 0; i < order.length(); i++) ranks.putIfAbsent(order.optString(i), i);
      source.sort(Comparator.comparingInt(key -> ranks.getOrDefault(key, Integer.MAX_VALUE)));
    }
    return source;
  }
  /**
   * In fixed mode the stored "start" is used, otherwise "last" (default "Alle"). Any value other
   * than "Alle", "Favoriten" or an available key falls back to "Alle", including an empty start.
   */
  synchronized String start(String profile, List<String> available) {
    JSONObject bouquet = state(profile, false);
    String value = "fixed".equals(bouquet.optString("startMode"))
        ? bouquet.optString("start") : bouquet.optString("last", "Alle");
    return value.equals("Alle") || value.equals("Favoriten") || available.contains(value)
        ? value : "Alle";
  }
  synchronized String startMode(String profile) { return state(profile, false).optString("startMode", "last"); }
  /**
   * True only when the map has no entry for the key.
   */
  synchronized boolean automaticCategory(String profile, String key) {
    JSONObject map = state(profile, false).optJSONObject("categories");
    return map == null || !map.has(key);
  }
  synchronized String startLabel(String profile) {
    JSONObject bouquet = state(profile, false); return bouquet.optString("startMode").equals("fixed") ?
        label(profile, bouquet.optString("start", "Alle")) : AppText.text("ui.last_used_list");
  }
  /**
   * Returns early when nothing changed, so merely reopening the same list bumps no revision and
   * triggers no write.
   */
  synchronized void remember(String profile, String key) {
    JSONObject bouquet = state(profile, true); if (bouquet.optString("last", "Alle").equals(key)) return;
    put(bouquet, "last", key); persist();
  }
  /**
   * The key is stored as "start" even when the last-used mode is chosen.
   */
  synchronized void setStart(String profile, boolean last, String key) {
    JSONObject bouquet = state(profile, true); put(bouquet, "startMode", last ? "last" : "fixed");
    put(bouquet, "start", key); persist();
  }
  synchronized void setMode(String profile, String mode) {
    if (!Arrays.asList("provider", "alpha", "category", "manual").contains(mode)) throw new IllegalArgumentException();
    put(state(profile, true), "mode", mode); persist();
  }
  /**
   * Moves the key within the currently shown order, clamped to [0, size-1]. The long arithmetic
   * keeps extreme deltas from overflowing, e.g. index 1 with delta -5 in four keys gives target 0.
   * The whole order is saved and the mode switched to manual so the result sticks.
   */
  synchronized void move(String profile, List<String> available, String key, int delta) {
    List<String> current = ordered(profile, available); int index = current.indexOf(key); if (index < 0) return;
    int target = (int) Math.max(0, Math.min(current.size() - 1, (long) index + delta));
    current.remove(index); current.add(target, key);
    JSONObject bouquet = state(profile, true); put(bouquet, "order", new JSONArray(current));
    put(bouquet, "mode", "manual"); persist();
  }
  synchronized void moveBefore(String profile, List<String> available, String key, String target) {
    List<String> current = ordered(profile, available); if (key.equals(target) || !current.contains(key) || !current.contains(target)) return;
    // The target index is looked up after removal, so the key lands directly before the target:
    // moving c before a in [a,b,c] gives [b]→[a,b], index 0, then [c,a,b].
    current.remove(key); current.add(current.indexOf(target), key);
    JSONObject bouquet = state(profile, true); put(bouquet, "order", new JSONArray(current));
    put(bouquet, "mode", "manual"); persist();
  }
  synchronized void assign(String profile, String key, String category) {
    // Null clears the assignment, returning the key to automatic detection. Blank names and names
    // longer than 64 characters (counted before trimming) are rejected.
    if (category != null && (category.trim().isEmpty() || category.length() > 64)) throw new IllegalArgumentException();
    JSONObject bouquet = state(profile, true); JSONObject map = bouquet.optJSONObject("categories");
    if (map == null) { map = new JSONObject(); put(bouquet, "categories", map); }
    if (category == null) map.remove(key); else put(map, key, category.trim()); persist();
  }
  synchronized List<String> categories(String profile) {
    // Presets come first in their own order, followed by distinct assigned names in map order. The
    // LinkedHashSet drops repeats.
    LinkedHashSet<String> result = new LinkedHashSet<>(BouquetCategory.PRESETS);
    JSONObject map = state(profile, false).optJSONObject("categories");
    if (map != null) { JSONArray names = map.names(); if (names != null) for (int i = 0; i < names.length(); i++) { String value = map.optString(names.optString(i)); if (!value.isEmpty()) result.add(value); } }
    return new ArrayList<>(result);
  }
  /**
   * Returns the document-wide counter, the same for every profile argument.
   */
  synchronized long revision(String profile) { return data.optLong("revision"); }
  synchronized Set<String> hidden(String profile) {
    Set<String> result = new HashSet<>(); JSONArray array = state(profile, false).optJSONArray("hidden");
    if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i)); return result;
  }
  synchronized List<String> channelOrder(String profile, String key) {
    List<String> result = new ArrayList<>(); JSONObject map = state(profile, false).optJSONObject("channelOrders");
    JSONArray array = map == null ? null : map.optJSONArray(key);
    if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i)); return result;
  }
  /**
   * The hidden array is rebuilt from a HashSet, so its stored order follows set iteration order.
   */
  synchronized void hide(String profile, String channel, boolean value) {
    Set<String> hidden = hidden(profile);
    if (value) hidden.add(channel); else hidden.remove(channel);
    put(state(profile, true), "hidden", new JSONArray(hidden)); persist();
  }
  synchronized void moveChannel(String profile, String bouquet, List<String> current, String channel, String target, int delta) {
    // Channels are deduplicated, and the moved channel is removed before the destination is
    // computed.
    List<String> list = new ArrayList<>(new LinkedHashSet<>(current)); int index = list.indexOf(channel);
    if (index < 0) return; list.remove(index);
    // Delta moves clamp to [0, size] of the shortened list, so a channel can reach the end: a in
    // [a,b,c] with delta 5 gives [b,c] and destination 2, so [b,c,a]. With a target, the channel
    // goes right before it.
    int destination = target == null ? (int) Math.max(0, Math.min(list.size(), (long) index + delta)) : list.indexOf(target);
    // A missing target, or a target equal to the channel, returns without saving.
    if (destination < 0 || channel.equals(target)) return;
    list.add(destination, channel);
    JSONObject state = state(profile, true); JSONObject orders = state.optJSONObject("channelOrders");
    if (orders == null) { orders = new JSONObject(); put(state, "channelOrders", orders); }
    put(orders, bouquet, new JSONArray(list)); persist();
  }
  /**
   * Dropping the saved order makes the bouquet fall back to the caller's channel order. The method
   * persists even when there was nothing to remove.
   */
  synchronized void resetChannels(String profile, String bouquet) {
    JSONObject orders = state(profile, false).optJSONObject("channelOrders"); if (orders != null) orders.remove(bouquet); persist();
  }

  /**
   * Linear search of the profile's custom lists by id. Returns null for provider keys.
   */
  private JSONObject own(String profile, String key) {
    JSONArray lists = state(profile, false).optJSONArray("custom");
    if (lists != null) for (int i = 0; i < lists.length(); i++) { JSONObject list = lists.optJSONObject(i);
      if (list != null && list.optString("id").equals(key)) return list; }
    return null;
  }
  synchronized boolean isCustom(String profile, String key) { return own(profile, key) != null; }
  synchronized String label(String profile, String key) {
    JSONObject list = own(profile, key); return list == null ? key : list.optString("name", key);
  }
  /**
   * Provider keys come first, followed by custom ids in stored order.
   */
  synchronized List<String> available(String profile, List<String> provider) {
    List<String> result = new ArrayList<>(provider);
    JSONArray lists = state(profile, false).optJSONArray("custom");
    if (lists != null) for (int i = 0; i < lists.length(); i++) {
      JSONObject list = lists.optJSONObject(i); if (list != null) result.add(list.optString("id"));
    }
    return result;
  }
  synchronized List<String> customKeys(String profile) { return available(profile, Collections.emptyList()); }
  /**
   * Compares the trimmed name without case against custom list names only, and returns "" when
   * none matches.
   */
  synchronized String findCustom(String profile, String name) {
    for (String key : customKeys(profile))
      if (label(profile, key).equalsIgnoreCase(name.trim())) return key;
    return "";
  }
  synchronized String startValue(String profile) { return state(profile, false).optString("start", "Alle"); }
  synchronized List<String> members(String profile, String key) {
    JSONObject list = own(profile, key); JSONArray array = list == null ? null : list.optJSONArray("members");
    List<String> result = new ArrayList<>();
    if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
    return result;
  }
  synchronized boolean assigned(String profile, String channel) {
    for (String key : customKeys(profile)) if (members(profile, key).contains(channel)) return true;
    return false;
  }
  synchronized Set<String> dismissed(String profile) {
    Set<String> result = new HashSet<>(); JSONArray array = state(profile, false).optJSONArray("dismissed");
    if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i)); return result;
  }
  /**
   * Trims, requires 1–64 characters, and rejects control characters. The (?s) flag lets .* span
   * line breaks, so a control character after a newline is still found.
   */
  static String validName(String value) {
    String name = value.trim();
    if (name.isEmpty() || name.length() > 64 || name.matches("(?s).*[\\p{Cntrl}].*"))
      throw new IllegalArgumentException("Listenname muss 1–64 Zeichen haben.");
    return name;
  }
  synchronized String createCustom(String profile, String name) {
    String clean = validName(name); if (!findCustom(profile, clean).isEmpty())
      throw new IllegalArgumentException(AppText.text("ui.a_custom_list_with_this_name_already_exists"));
    if (customKeys(profile).size() >= 128) throw new IllegalArgumentException(AppText.text("ui.a_maximum_of_128_custom_lists_is_supported"));
    JSONObject state = state(profile, true); JSONArray lists = state.optJSONArray("custom");
    if (lists == null) { lists = new JSONArray(); put(state, "custom", lists); }
    String id = "@bouquet:" + UUID.randomUUID(); JSONObject list = new JSONObject();
    put(list, "id", id); put(list, "name", clean); put(list, "members", new JSONArray());
    lists.put(list); persist(); return id;
  }
  synchronized void renameCustom(String profile, String id, String name) {
    String clean = validName(name); String other = findCustom(profile, clean);
    // Renaming a list to its own name, or a case variant of it, passes because the match is the
    // same id.
    if (!other.isEmpty() && !other.equals(id)) throw new IllegalArgumentException("Listenname bereits vorhanden.");
    JSONObject list = own(profile, id); if (list == null) throw new IllegalArgumentException("Eigene Liste fehlt.");
    put(list, "name", clean); persist();
  }
  synchronized void addMember(String profile, String id, String channel) {
    JSONObject list = own(profile, id); if (list == null) throw new IllegalArgumentException("Eigene Liste fehlt.");
    // An existing member returns without saving, and new members are appended at the end.
    List<String> members = members(profile, id); if (members.contains(channel)) return; members.add(channel);
    put(list, "members", new JSONArray(members)); persist();
  }
  synchronized void removeMember(String profile, String id, String channel, boolean dismissFromRecommendations) {
    JSONObject list = own(profile, id); if (list == null) throw new IllegalArgumentException("Eigene Liste fehlt.");
    List<String> members = members(profile, id); members.remove(channel);
    put(list, "members", new JSONArray(members));
    // Removal also drops the channel from this list's saved channel order. It optionally records
    // it as dismissed, so callers that recommend channels skip it.
    JSONObject bouquet = state(profile, false); JSONObject orders = bouquet.optJSONObject("channelOrders");
    if (orders != null) { List<String> order = channelOrder(profile, id); order.remove(channel); put(orders, id, new JSONArray(order)); }
    if (dismissFromRecommendations) { Set<String> dismissed = dismissed(profile); dismissed.add(channel); put(state(profile, true), "dismissed", new JSONArray(dismissed)); }
    persist();
  }
  /**
   * Rebuilds the custom array without the id, removes the list's category and channel-order
   * entries, and resets "start" and "last" to "Alle" when they pointed at it.
   */
  synchronized void deleteCustom(String profile, String id) {
    if (!isCustom(profile, id)) throw new IllegalArgumentException(AppText.text("ui.only_custom_lists_can_be_removed"));
    JSONArray original = state(profile, false).optJSONArray("custom"); JSONArray filtered = new JSONArray();
    for (int i = 0; i < original.length(); i++) { JSONObject list = original.optJSONObject(i);
      if (list != null && !list.optString("id").equals(id)) filtered.put(list); }
    JSONObject state = state(profile, true); put(state, "custom", filtered);
    for (String key : Arrays.asList("categories", "channelOrders")) {
      JSONObject map = state.optJSONObject(key); if (map != null) map.remove(id);
    }
    if (id.equals(state.optString("start"))) put(state, "start", "Alle");
    if (id.equals(state.optString("last"))) put(state, "last", "Alle"); persist();
  }
  synchronized void atomic(Runnable action) {
    JSONObject before;
    // A deep copy made through the string form serves as the rollback snapshot.
    try { before = new JSONObject(data.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    // Nested calls only deepen the batch, and persist inside them just marks the batch dirty.
    boolean oldDirty = batchDirty; batchDepth++;
    try { action.run(); }
    catch (RuntimeException error) { data = before; batchDirty = oldDirty; throw error; }
    finally { batchDepth--; if (batchDepth == 0 && batchDirty) { batchDirty = false; persist(); } }
  }
  synchronized void dismiss(String profile, String channel) {
    Set<String> dismissed = dismissed(profile); dismissed.add(channel);
    put(state(profile, true), "dismissed", new JSONArray(dismissed)); persist();
  }
  synchronized void resetDismissed(String profile) { put(state(profile, true), "dismissed", new JSONArray()); persist(); }
  synchronized void removeProfile(String profile) { data.optJSONObject("profiles").remove(profile); persist(); }
  /**
   * Wraps the checked JSONException so callers need no try block.
   */
  private void put(JSONObject object, String key, Object value) {
    try { object.put(key, value); } catch (JSONException e) { throw new IllegalStateException(e); }
  }
  private synchronized void persist() {
    // Inside atomic, the save is deferred to the outermost exit.
    if (batchDepth > 0) { batchDirty = true; return; }
    // After close no snapshot is queued, and the failure flag reports the lost change.
    if (closed) { failure.set(true); return; }
    // The revision is bumped before the snapshot, so each saved string carries its own revision
    // number.
    put(data, "revision", data.optLong("revision") + 1);
    put(data, "version", 1);
    pending = data.toString();
    // A running drain task will pick up the replaced pending snapshot, so only one task exists at
    // a time.
    if (saving) return;
    saving = true;
    writer.execute(() -> {
      while (true) {
        String value;
        // The snapshot is taken under the lock, but the vault write happens outside it, so
        // mutators never wait on I/O. Clearing saving under the same lock ensures a racing persist
        // either starts a new task or leaves pending for this loop.
        synchronized (BouquetStore.this) {
          value = pending;
          pending = null;
          if (value == null) {
            saving = false;
            return;
          }
        }
        try {
          vault.write(fileName, value);
          // The saved revision is read back from the written string itself.
          savedRevision = new JSONObject(value).optLong("revision");
        } catch (Exception ignored) {
          // A failed write only flags failure, and the loop continues with any newer snapshot.
          failure.set(true);
        }
      }
    });
  }
  boolean consumeFailure() { return failure.getAndSet(false); }
  /**
   * The single-thread executor runs tasks in order, so the empty task finishes only after earlier
   * drain tasks, or times out after five seconds.
   */
  void flushForTest() throws Exception { writer.submit(() -> {}).get(5, TimeUnit.SECONDS); }
  void awaitSaved(long revision) throws Exception {
    flushForTest();
    // A failed or missing write leaves savedRevision below the requested revision and raises
    // IOException.
    if (savedRevision < revision) throw new IOException(AppText.text("ui.could_not_save_bouquet_settings"));
  }
  /**
   * Later persist calls only flag failure, while shutdown still lets queued writes finish.
   */
  @Override public synchronized void close() { closed = true; writer.shutdown(); }
}
