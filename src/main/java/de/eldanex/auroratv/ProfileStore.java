/*
 * Keeps every playlist profile and the id of the active one in a single JSON document, written
 * through the vault under "profiles.enc" after each change. The constructor loads that document or
 * starts an empty one, and bootstrap can seed a "main" profile once from an older single config.
 * merge only builds a config draft from form input without storing it; pending parks such a draft
 * in its own file, and completed later commits a config together with its catalogue and channel
 * count. Every non-private method is synchronized on the instance, so find and save always run
 * under that lock.
 */
package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileStore {
    private final Vault vault;
    /**
     * Shape: {"active": profile id or "", "items": [{id, name, config, catalogue, count,
     * updated}]}; most methods edit it in place and then save.
     */
    private JSONObject data;
    /**
     * True once a stored document existed or bootstrap has run; bootstrap checks it so seeding
     * happens at most once.
     */
    private boolean initialized;

    ProfileStore(Vault vault) throws Exception {
        this.vault = vault;
        String existing = vault.read("profiles.enc");
        // An empty read is taken to mean nothing has been stored yet.
        initialized = !existing.isEmpty();
        data = initialized ? new JSONObject(existing) : new JSONObject().put("active", "").put("items", new JSONArray());
    }

    /**
     * Adds a profile only when the given config has a "mode", but saves in both cases, so the next
     * construction finds a stored document and never seeds again.
     */
    synchronized void bootstrap(JSONObject config, String catalog, int count) throws Exception {
        if (initialized) {
            return;
        }
        if (config.has("mode")) {
            // The toString round trip makes a deep copy, so adding profileId and name leaves the
            // caller's config untouched.
            JSONObject owned = new JSONObject(config.toString()).put("profileId", "main").put("name", AppText.text("playlist.my_playlist"));
            JSONObject profile = new JSONObject().put("id", "main").put("name", AppText.text("playlist.my_playlist")).put("config", owned).put("catalogue", catalog).put("count", count);
            data.getJSONArray("items").put(profile);
            data.put("active", "main");
        }
        save();
        initialized = true;
    }

    /**
     * Linear scan that returns the first profile whose id matches, or null; an entry without an id
     * only matches "".
     */
    private JSONObject find(String id) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject profile = items.getJSONObject(index);
            if (profile.optString("id").equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Returns a new config and stores nothing. An empty profileId means a new profile and gets a
     * random UUID; a non-empty id that no longer exists is an input error. Connection fields are
     * copied only when non-empty, so a blank password field keeps the stored password. epg and
     * buffer are copied whenever present, even when empty or false.
     */
    synchronized JSONObject merge(JSONObject owned) throws Exception {
        String profileId = owned.optString("profileId", "");
        JSONObject existing = profileId.isEmpty() ? null : find(profileId);
        if (!profileId.isEmpty() && existing == null) {
            throw new SetupServer.InputException(AppText.text("playlist.this_playlist_no_longer_exists_reload_the_list"));
        }
        JSONObject config = existing == null ? new JSONObject() : new JSONObject(existing.getJSONObject("config").toString());
        for (String key : Arrays.asList("mode", "url", "server", "username", "password", "memberSourceId")) {
            if (owned.has(key) && !owned.optString(key).isEmpty()) {
                config.put(key, owned.get(key));
            }
        }
        for (String key : Arrays.asList("epg", "buffer")) {
            if (owned.has(key)) {
                config.put(key, owned.get(key));
            }
        }
        EpgSources.merge(config, owned);
        // An absent name keeps the existing one; a present but blank name falls to the default
        // below.
        String name = owned.optString("name", existing == null ? AppText.text("playlist.my_playlist") : existing.optString("name")).trim();
        if (name.isEmpty()) {
            name = AppText.text("playlist.my_playlist");
        }
        // Longer names are cut, not rejected: a 100-character name keeps its first 80 characters.
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }
        return config.put("name", name).put("profileId", existing == null ? UUID.randomUUID().toString() : profileId);
    }

    /**
     * The draft goes to its own file and is not part of the profile list.
     */
    synchronized void pending(JSONObject config) throws Exception {
        vault.write("profile-draft.enc", config.toString());
    }

    /**
     * Creates the profile if its id is unknown (defaulting to "main"), makes it active and returns
     * its previous catalogue, or "" for a new one, so the caller can deal with the replaced data.
     */
    synchronized String completed(JSONObject config, String catalog, int count) throws Exception {
        JSONObject staged = data;
        // Edits go into a deep copy, so if save or anything else throws, restoring the staged
        // object undoes every change.
        data = new JSONObject(staged.toString());
        try {
            String profileId = config.optString("profileId", "main");
            JSONObject profile = find(profileId);
            String previousCatalog = profile == null ? "" : profile.optString("catalogue");
            if (profile == null) {
                profile = new JSONObject().put("id", profileId);
                data.getJSONArray("items").put(profile);
            }
            // The stored config always carries the profile's own id, whatever the caller passed
            // in.
            profile.put("name", config.optString("name", AppText.text("playlist.my_playlist"))).put("config", new JSONObject(config.toString()).put("profileId", profileId)).put("catalogue", catalog).put("count", count).put("updated", System.currentTimeMillis());
            data.put("active", profileId);
            save();
            return previousCatalog;
        } catch (Exception error) {
            data = staged;
            throw error;
        }
    }

    /**
     * Replaces the whole stored config with a copy of the edited one; the name falls back to the
     * current one. The same copy and restore pattern as completed keeps a failed save from leaving
     * half-applied changes.
     */
    synchronized void saveSettings(JSONObject edited) throws Exception {
        String profileId = edited.optString("profileId");
        JSONObject staged = data;
        data = new JSONObject(staged.toString());
        try {
            JSONObject profile = find(profileId);
            if (profile == null) {
                throw new SetupServer.InputException(AppText.text("playlist.playlist_not_found"));
            }
            profile.put("config", new JSONObject(edited.toString())).put("name", edited.optString("name", profile.optString("name")));
            save();
        } catch (Exception error) {
            data = staged;
            throw error;
        }
    }

    /**
     * Returns a copy, or an empty object when there is no active profile.
     */
    synchronized JSONObject activeConfig() throws Exception {
        return config(data.optString("active"));
    }

    synchronized String activeId() {
        return data.optString("active");
    }

    /**
     * Callers get a copy, so editing it never changes the stored profile.
     */
    synchronized JSONObject config(String profileId) throws Exception {
        JSONObject profile = find(profileId);
        return profile == null ? new JSONObject() : new JSONObject(profile.getJSONObject("config").toString());
    }

    synchronized String catalogue(String profileId) throws Exception {
        JSONObject profile = find(profileId);
        return profile == null ? "" : profile.optString("catalogue");
    }

    /**
     * Writes only when the count really changed, which avoids a vault write for every unchanged
     * refresh.
     */
    synchronized void cachedCount(String profileId, int count) throws Exception {
        JSONObject profile = find(profileId);
        if (profile != null && profile.optInt("count") != count) {
            profile.put("count", count);
            save();
        }
    }

    synchronized void activate(String profileId) throws Exception {
        if (find(profileId) == null) {
            throw new SetupServer.InputException(AppText.text("playlist.playlist_not_found"));
        }
        data.put("active", profileId);
        save();
    }

    /**
     * Unlike merge, which truncates, this rejects names that are empty after trimming or longer
     * than 80 characters. The name is set both on the profile and inside its config so the two
     * stay equal.
     */
    synchronized void rename(String profileId, String name) throws Exception {
        JSONObject profile = find(profileId);
        if (profile == null) {
            throw new SetupServer.InputException(AppText.text("playlist.playlist_not_found"));
        }
        String clean = name.trim();
        if (clean.isEmpty() || clean.length() > 80) {
            throw new SetupServer.InputException(AppText.text("ui.please_use_a_name_with_1_to_80_characters"));
        }
        profile.put("name", clean);
        profile.getJSONObject("config").put("name", clean);
        save();
    }

    /**
     * Rebuilds the list without every entry whose id matches, returning the catalogue of the last
     * one removed, or "" if none matched. When the active profile goes, the first remaining one
     * becomes active, or "" when the list is empty. It saves even when nothing was removed.
     */
    synchronized String delete(String profileId) throws Exception {
        JSONArray items = data.getJSONArray("items");
        JSONArray kept = new JSONArray();
        String removedCatalogue = "";
        for (int index = 0; index < items.length(); index++) {
            JSONObject profile = items.getJSONObject(index);
            if (profile.optString("id").equals(profileId)) {
                removedCatalogue = profile.optString("catalogue");
            } else {
                kept.put(profile);
            }
        }
        data.put("items", kept);
        if (data.optString("active").equals(profileId)) {
            data.put("active", kept.length() == 0 ? "" : kept.getJSONObject(0).getString("id"));
        }
        save();
        return removedCatalogue;
    }

    /**
     * Builds the listing as a JSON string with only these summary fields, so url, username and
     * password are left out; buffer defaults to "balanced" and epgAuto to true.
     */
    synchronized String metadata() throws Exception {
        JSONArray profiles = new JSONArray();
        JSONArray items = data.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject profile = items.getJSONObject(index);
            JSONObject config = profile.getJSONObject("config");
            profiles.put(new JSONObject().put("id", profile.getString("id")).put("name", profile.optString("name")).put("mode", config.optString("mode")).put("buffer", config.optString("buffer", "balanced")).put("epgPresets", EpgSources.selectedPresets(config)).put("epgCustomCount", EpgSources.customCount(config)).put("epgAuto", config.optBoolean("epgAuto", true)).put("count", profile.optInt("count")).put("active", profile.getString("id").equals(data.optString("active"))));
        }
        return new JSONObject().put("profiles", profiles).toString();
    }

    /**
     * Gives any profile without a memberSourceId a random one and saves once if at least one was
     * added. It returns full config copies.
     */
    synchronized JSONArray memberSources() throws Exception {
        JSONArray sources = new JSONArray();
        JSONArray items = data.getJSONArray("items");
        boolean changed = false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject config = items.getJSONObject(index).getJSONObject("config");
            if (config.optString("memberSourceId").isEmpty()) {
                config.put("memberSourceId", UUID.randomUUID().toString());
                changed = true;
            }
            sources.put(new JSONObject(config.toString()));
        }
        if (changed) {
            save();
        }
        return sources;
    }

    synchronized void memberBindSource(String profileId, String sourceId) throws Exception {
        // UUID.fromString throws on input it cannot parse; comparing its canonical form back to
        // the input also rejects forms it accepts but that are not canonical, case ignored.
        if (!UUID.fromString(sourceId).toString().equalsIgnoreCase(sourceId)) {
            throw new IllegalArgumentException(AppText.text("ui.invalid_source_id"));
        }
        JSONObject profile = find(profileId);
        if (profile == null) {
            throw new IllegalArgumentException(AppText.text("ui.source_missing"));
        }
        profile.getJSONObject("config").put("memberSourceId", sourceId);
        save();
    }

    /**
     * Builds form-like input from the payload and, when a profile already has the same
     * memberSourceId, targets that profile (first match) so the import updates it instead of
     * creating another. A missing "sourceId" makes getString throw. The result is merge's draft;
     * nothing is saved here.
     */
    synchronized JSONObject memberImport(JSONObject payload) throws Exception {
        JSONObject configuration = new JSONObject();
        for (String key : Arrays.asList("mode", "name", "url", "server", "username", "password")) {
            if (payload.has(key)) {
                configuration.put(key, payload.get(key));
            }
        }
        configuration.put("memberSourceId", payload.getString("sourceId"));
        JSONArray items = data.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject profile = items.getJSONObject(index);
            if (payload.getString("sourceId").equals(profile.getJSONObject("config").optString("memberSourceId"))) {
                configuration.put("profileId", profile.getString("id"));
                break;
            }
        }
        return merge(configuration);
    }

    /**
     * Writes the whole document each time; there are no partial updates.
     */
    private void save() throws Exception {
        vault.write("profiles.enc", data.toString());
    }
}
