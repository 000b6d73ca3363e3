package de.eldanex.auroratv;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Member sync crypto: AES-256-GCM records under the 32-byte account key, keyed entity ids, and
 * the P-256 ECDH + HKDF-SHA256 exchange that unwraps the account key during pairing.
 */
final class MemberCrypto {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private MemberCrypto() {}

    static byte[] random(int size) { byte[] out = new byte[size]; RANDOM.nextBytes(out); return out; }

    /** base64url without padding (also the JWK coordinate encoding). */
    static String b64(byte[] value) { return Base64.encodeToString(value, FLAGS); }

    /** Decodes base64url, with or without padding. */
    static byte[] bytes(String value) { return Base64.decode(value, Base64.URL_SAFE); }

    /** Ciphertext followed by the 128-bit tag; the nonce travels separately. */
    static byte[] seal(byte[] key, byte[] nonce, byte[] plain, String aad) throws Exception {
        return gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain);
    }

    /** Throws on a wrong key, nonce, AAD or tag. */
    static byte[] open(byte[] key, byte[] nonce, byte[] sealed, String aad) throws Exception {
        return gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed);
    }

    private static Cipher gcm(int mode, byte[] key, byte[] nonce, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(UTF8)); return cipher;
    }

    /** Binds a record's ciphertext to its account, entity and type. */
    static String aad(String accountId, String entityId, String type) { return "zf1|" + accountId + "|" + entityId + "|" + type; }

    /** Same id for a channel on every device: SHA-256 hex of kind and URL. */
    static String content(String kind, String url) { return hash(kind + "\n" + url); }

    /** Server-visible record id: HMAC-SHA256 under a key derived from the account key. */
    static String entity(byte[] accountKey, String type, String sourceId, String contentKey) throws Exception {
        return type + ":" + b64(hmac(hkdf(accountKey, new byte[0], "zf1|entity"), (type + "|" + sourceId + "|" + contentKey).getBytes(UTF8)));
    }

    /** Lowercase SHA-256 hex of the UTF-8 text. */
    static String hash(String value) {
        try { StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF8))) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1")); return generator.generateKeyPair();
    }

    /** Unsigned big-endian, exactly 32 bytes. */
    static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray(), out = new byte[32]; int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length); return out;
    }

    /**
     * ECDH of this TV's PKCS#8 private key with the approving side's P-256 point, then
     * HKDF-SHA256 with salt = UTF-8 pairId and info "zf1|pairing", 32 bytes.
     */
    static byte[] pairingKey(String privateKey, String x, String y, String pairId) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        ECPrivateKey own = (ECPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(bytes(privateKey)));
        ECPoint point = new ECPoint(new BigInteger(1, bytes(x)), new BigInteger(1, bytes(y)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH"); agreement.init(own);
        agreement.doPhase(factory.generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
        return hkdf(agreement.generateSecret(), pairId.getBytes(UTF8), "zf1|pairing");
    }

    /** RFC 5869 with one output block (32 bytes). */
    private static byte[] hkdf(byte[] secret, byte[] salt, String info) throws Exception {
        byte[] label = info.getBytes(UTF8), block = new byte[label.length + 1];
        System.arraycopy(label, 0, block, 0, label.length); block[label.length] = 1;
        return hmac(hmac(salt.length == 0 ? new byte[32] : salt, secret), block);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256")); return mac.doFinal(data);
    }
}
