package de.eldanex.auroratv;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manual EPG mappings, channel.key() to Guide choice key, per profile in one Vault file:
 * {"profiles":{"<profileId>":{"<channelKey>":"<choiceKey>"}}}. Also makes the tokens EpgWeb uses.
 */
final class EpgMappings {
    private static final String FILE = "epg-mappings-v1.enc";
    private final Vault vault;

    EpgMappings(Vault vault) { this.vault = vault; }

    /** Lowercase SHA-256 hex, the same form as the channel ids in ChannelStore. */
    static String identity(String value) { return ChannelStore.seriesHash(value); }

    /** The profile's mappings, ready for Guide.setOverrides. */
    synchronized Map<String, String> load(String profile) throws IOException {
        try { return map(document().optJSONObject("profiles").optJSONObject(profile)); }
        catch (Exception error) { throw new IOException(AppText.text("epg.could_not_load_manual_epg_mappings"), error); }
    }

    /** A null choice removes the mapping, so the automatic match applies again. Returns the profile's new mappings. */
    synchronized Map<String, String> assign(String profile, String channelKey, String choiceKey) throws IOException {
        try {
            JSONObject document = document(), profiles = document.getJSONObject("profiles");
            JSONObject map = profiles.optJSONObject(profile);
            if (map == null) { map = new JSONObject(); profiles.put(profile, map); }
            if (choiceKey == null) map.remove(channelKey); else map.put(channelKey, choiceKey);
            if (map.length() == 0) profiles.remove(profile);
            vault.write(FILE, document.toString());
            return map(map);
        } catch (Exception error) { throw new IOException(AppText.text("epg.could_not_save_epg_mapping"), error); }
    }

    private JSONObject document() throws Exception {
        String text = vault.read(FILE);
        JSONObject document = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (document.optJSONObject("profiles") == null) document.put("profiles", new JSONObject());
        return document;
    }

    private static Map<String, String> map(JSONObject object) {
        Map<String, String> result = new HashMap<>();
        if (object != null) for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next(); result.put(key, object.optString(key));
        }
        return result;
    }
}
