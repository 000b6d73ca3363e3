package de.eldanex.auroratv;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;

import org.json.JSONArray;

/**
 * HMAC of exactly the payload row ChannelStore encrypts ([id, name, group, logo, url, kind]),
 * so a fingerprint equals the one computed from an older row's decrypted payload.
 */
final class EntryFingerprint {
    /** doFinal resets the Mac, so the caller can reuse it. */
    byte[] digest(Channel channel, Mac mac) {
        String payload = new JSONArray().put(channel.id).put(channel.name).put(channel.group)
                .put(channel.logo).put(channel.url).put(channel.kind).toString();
        return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    }
}
