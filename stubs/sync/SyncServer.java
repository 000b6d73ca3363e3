// Stand-in for the member sync server at https://sync.example: the API under /api/members that
// MemberSync talks to (pairing, encrypted records, logout, billing), plus the member page's
// approving side (POST /mitglieder/approve), which wraps the account key for the TV the way
// MemberCrypto.pairingKey unwraps it. JDK only; accounts, devices and records live in memory.
// Without a store it can verify no purchase: records calls answer 402 unless test code has
// called markPaid() in-process. There is no route that makes an account paid.
//
// Run: java stubs/sync/SyncServer.java <port> <keystore.p12> <password> [bind address, default 127.0.0.1]
package sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SyncServer {
    static final String API = "/api/members", PRODUCT = "pro_annual", BASE_PLAN = "annual";
    static final long PAIRING_MS = 600000; static final int PAGE = 100;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();   // by username
    private static final Map<String, Pairing> PAIRINGS = new HashMap<>();   // by pairId
    private static final Map<String, Device> DEVICES = new HashMap<>();     // by bearer token

    private static final class Account { final String id = UUID.randomUUID().toString(), name; final byte[] key = random(32);
        boolean paid; long seq; final TreeMap<String, Rec> records = new TreeMap<>(); Account(String name) { this.name = name; } }
    private static final class Rec { String entityId, type, operationId; long revision, seq; boolean deleted; Object payload; }
    private static final class Device { final String id = UUID.randomUUID().toString(); final Account account; Device(Account account) { this.account = account; } }
    private static final class Pairing { final String id = UUID.randomUUID().toString(), code, pollSecret, token, x, y; final long expires = System.currentTimeMillis() + PAIRING_MS;
        Account account; Device device; Map<String, Object> bundle;
        Pairing(String code, String pollSecret, String token, String x, String y) { this.code = code; this.pollSecret = pollSecret; this.token = token; this.x = x; this.y = y; } }
    private static final class Reply extends Exception { final int status; final Object body;
        Reply(int status, String error) { super(error, null, false, false); this.status = status; body = obj("error", error); }
        Reply(int status, Object body) { super("reply", null, false, false); this.status = status; this.body = body; } }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "127.0.0.1");
        System.out.println("sync stand-in listening on " + (args.length > 3 ? args[3] : "127.0.0.1") + ":" + args[0]);
    }

    /** Starts the HTTPS server; tests may call this in-process and stop(0) the result. */
    public static HttpsServer start(int port, String keystore, String password, String bind) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls)); server.createContext("/", SyncServer::exchange); server.start();
        return server;
    }

    /** Test code only: stands in for a purchase the store has verified. No route reaches this. */
    public static synchronized void markPaid(String username) { account(username).paid = true; }

    private static void exchange(HttpExchange exchange) {
        int status = 200; Object body;
        try { byte[] raw = exchange.getRequestBody().readNBytes(65537); if (raw.length > 65536) throw new Reply(413, "too_large");
            synchronized (SyncServer.class) { body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"), raw.length == 0 ? null : parse(new String(raw, StandardCharsets.UTF_8))); } }
        catch (Reply reply) { status = reply.status; body = reply.body; }
        catch (Exception e) { status = 400; body = obj("error", "bad_request"); }
        try (OutputStream out = exchange.getResponseBody()) { byte[] data = json(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, data.length); out.write(data); }
        catch (Exception ignored) {} finally { exchange.close(); }
    }

    private static Object route(String method, String path, String query, String authorization, Object input) throws Exception {
        long now = System.currentTimeMillis(); PAIRINGS.values().removeIf(p -> p.expires < now);
        Map<String, Object> in = input instanceof Map ? cast(input) : new HashMap<>();
        switch (method + " " + path) {
            case "POST /mitglieder/approve": return approve(text(in, "code"), text(in, "account"));
            case "POST " + API + "/pair/start": return pairStart(in);
            case "POST " + API + "/pair/poll": return pairPoll(text(in, "pairId"), text(in, "pollSecret"));
            default: break;
        }
        Device device = DEVICES.get(authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "");
        if (!path.startsWith(API + "/")) throw new Reply(404, "not_found");
        if (device == null) throw new Reply(401, "unauthorized");
        Account account = device.account;
        switch (method + " " + path.substring(API.length())) {
            case "POST /logout": DEVICES.values().remove(device); return obj();
            case "GET /billing/config": return obj("stores", obj("android", obj("configured", true, "productId", PRODUCT, "basePlanId", BASE_PLAN)),
                    "androidAccountId", sha256(account.id));
            // A purchase token can only be checked with the store, which is absent here.
            case "POST /billing/verify": text(in, "platform"); text(in, "reference"); return obj("active", false);
            case "GET /records": if (!account.paid) throw new Reply(402, "subscription_required"); return records(account, query(query));
            case "POST /records": if (!account.paid) throw new Reply(402, "subscription_required"); return write(account, in);
            default: throw new Reply(404, "not_found");
        }
    }

    private static Object pairStart(Map<String, Object> in) throws Exception {
        Map<String, Object> key = cast(in.get("publicKey")); text(in, "installationId");
        if (!"EC".equals(key.get("kty")) || !"P-256".equals(key.get("crv"))) throw new Reply(400, "bad_key");
        String code; do { StringBuilder b = new StringBuilder(); for (int i = 0; i < 8; i++) b.append(i == 4 ? "-" : "").append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
            code = b.toString(); } while (pairing(code) != null);
        Pairing pairing = new Pairing(code, text(in, "pollSecret"), text(in, "deviceToken"), text(key, "x"), text(key, "y"));
        PAIRINGS.put(pairing.id, pairing); return obj("pairId", pairing.id, "code", code);
    }

    private static Object pairPoll(String pairId, String pollSecret) throws Exception {
        Pairing pairing = PAIRINGS.get(pairId); if (pairing == null) throw new Reply(410, "expired");
        if (!MessageDigest.isEqual(pairing.pollSecret.getBytes(StandardCharsets.UTF_8), pollSecret.getBytes(StandardCharsets.UTF_8))) throw new Reply(403, "forbidden");
        if (pairing.account == null) return obj("status", "pending");
        return obj("status", "approved", "accountId", pairing.account.id, "username", pairing.account.name, "deviceId", pairing.device.id, "bundle", pairing.bundle);
    }

    /**
     * The member page's part: the signed-in member (here named by "account") approves a code.
     * The account key is wrapped for the TV: ephemeral P-256 ECDH with the TV's key, HKDF-SHA256
     * (salt UTF-8 pairId, info "zf1|pairing"), AES-256-GCM with AAD "zf1|accountId|pairId|pairing".
     */
    private static Object approve(String code, String name) throws Exception {
        Pairing pairing = pairing(code); if (pairing == null) throw new Reply(404, "unknown_code");
        if (pairing.account != null) throw new Reply(409, "already_approved");
        if (name.isBlank()) throw new Reply(400, "bad_account");
        Account account = account(name);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair own = generator.generateKeyPair(); ECPublicKey ownPublic = (ECPublicKey) own.getPublic();
        ECPoint tv = new ECPoint(new BigInteger(1, bytes(pairing.x)), new BigInteger(1, bytes(pairing.y)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH"); agreement.init(own.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(tv, ownPublic.getParams())), true);
        byte[] wrapKey = hmac(hmac(pairing.id.getBytes(StandardCharsets.UTF_8), agreement.generateSecret()), "zf1|pairing\u0001".getBytes(StandardCharsets.UTF_8));
        byte[] nonce = random(12); Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(("zf1|" + account.id + "|" + pairing.id + "|pairing").getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(json(obj("key", b64(account.key))).getBytes(StandardCharsets.UTF_8));
        pairing.bundle = obj("publicKey", obj("kty", "EC", "crv", "P-256", "x", b64(coordinate(ownPublic.getW().getAffineX())), "y", b64(coordinate(ownPublic.getW().getAffineY()))),
                "wrappedKey", obj("nonce", b64(nonce), "ciphertext", b64(sealed)));
        pairing.account = account; pairing.device = new Device(account); DEVICES.put(pairing.token, pairing.device);
        return obj("accountId", account.id, "username", account.name, "deviceId", pairing.device.id);
    }

    /** Pages ordered by entityId; after = last entityId of the previous page, cursor = change sequence. */
    private static Object records(Account account, Map<String, String> query) throws Exception {
        long since = Long.parseLong(query.getOrDefault("cursor", "0"));
        String snapshot = query.getOrDefault("snapshot", ""), after = query.get("after");
        List<Object> page = new ArrayList<>(); String last = null; boolean more = false;
        for (Rec rec : (after == null ? account.records : account.records.tailMap(after, false)).values()) { if (rec.seq <= since) continue;
            if (page.size() == PAGE) { more = true; break; } page.add(row(rec)); last = rec.entityId; }
        Map<String, Object> out = obj("cursor", snapshot.isEmpty() ? String.valueOf(account.seq) : snapshot, "records", page, "more", more);
        if (more) out.put("nextAfter", last); return out;
    }

    /** Optimistic concurrency: baseRevision must equal the current revision ("0" creates). */
    private static Object write(Account account, Map<String, Object> in) throws Exception {
        String entity = text(in, "entityId"), operation = text(in, "operationId"); long base = Long.parseLong(text(in, "baseRevision"));
        if (entity.isEmpty() || !(in.get("payload") instanceof Map) || !(in.get("deleted") instanceof Boolean)) throw new Reply(400, "bad_record");
        Rec rec = account.records.get(entity);
        if (rec != null && operation.equals(rec.operationId)) return obj("revision", String.valueOf(rec.revision));
        if ((rec == null ? 0 : rec.revision) != base) { Map<String, Object> body = obj("error", "conflict"); if (rec != null) body.put("current", row(rec)); throw new Reply(409, body); }
        if (rec == null) { rec = new Rec(); rec.entityId = entity; account.records.put(entity, rec); }
        rec.type = text(in, "type"); rec.deleted = (Boolean) in.get("deleted"); rec.payload = in.get("payload"); rec.operationId = operation;
        rec.revision++; rec.seq = ++account.seq; return obj("revision", String.valueOf(rec.revision));
    }

    private static Map<String, Object> row(Rec rec) {
        return obj("entityId", rec.entityId, "type", rec.type, "revision", String.valueOf(rec.revision), "deleted", rec.deleted, "payload", rec.payload);
    }

    private static Account account(String name) { return ACCOUNTS.computeIfAbsent(name, Account::new); }

    /** Codes match without case or separators, as typed on the member page. */
    private static Pairing pairing(String code) {
        String wanted = code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        for (Pairing p : PAIRINGS.values()) if (p.code.replace("-", "").equals(wanted)) return p; return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>(); if (raw == null) return out;
        for (String part : raw.split("&")) { int eq = part.indexOf('='); if (eq > 0) out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8)); }
        return out;
    }

    // --- crypto helpers (same encodings as MemberCrypto) ---
    private static byte[] random(int size) { byte[] out = new byte[size]; RANDOM.nextBytes(out); return out; }
    private static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    private static byte[] bytes(String value) { return Base64.getUrlDecoder().decode(value.replace("=", "")); }
    private static byte[] coordinate(BigInteger value) { byte[] raw = value.toByteArray(), out = new byte[32]; int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n); return out; }
    private static byte[] hmac(byte[] key, byte[] data) throws Exception { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256")); return mac.doFinal(data); }
    private static String sha256(String value) throws Exception { StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 255)); return out.toString(); }

    // --- minimal JSON (objects as LinkedHashMap, arrays as ArrayList, integers as Long) ---
    private static Map<String, Object> obj(Object... pairs) { Map<String, Object> out = new LinkedHashMap<>(); for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]); return out; }
    @SuppressWarnings("unchecked") private static Map<String, Object> cast(Object value) throws Reply { if (value instanceof Map) return (Map<String, Object>) value; throw new Reply(400, "bad_request"); }
    private static String text(Map<String, Object> in, String key) throws Reply { Object value = in.get(key); if (value instanceof String) return (String) value; throw new Reply(400, "missing_" + key); }

    static Object parse(String text) { int[] at = {0}; Object value = value(text, at); space(text, at); if (at[0] != text.length()) throw new IllegalArgumentException("json"); return value; }
    private static void space(String s, int[] at) { while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++; }
    private static Object value(String s, int[] at) {
        space(s, at); char c = s.charAt(at[0]);
        if (c == '{') { at[0]++; Map<String, Object> map = new LinkedHashMap<>(); space(s, at); if (s.charAt(at[0]) == '}') { at[0]++; return map; }
            while (true) { space(s, at); String key = string(s, at); space(s, at); if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("json");
                map.put(key, value(s, at)); space(s, at); char d = s.charAt(at[0]++); if (d == '}') return map; if (d != ',') throw new IllegalArgumentException("json"); } }
        if (c == '[') { at[0]++; List<Object> list = new ArrayList<>(); space(s, at); if (s.charAt(at[0]) == ']') { at[0]++; return list; }
            while (true) { list.add(value(s, at)); space(s, at); char d = s.charAt(at[0]++); if (d == ']') return list; if (d != ',') throw new IllegalArgumentException("json"); } }
        if (c == '"') return string(s, at);
        for (String word : new String[]{"true", "false", "null"}) if (s.startsWith(word, at[0])) { at[0] += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
        int start = at[0]; while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String number = s.substring(start, at[0]); if (number.isEmpty()) throw new IllegalArgumentException("json");
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }
    private static String string(String s, int[] at) {
        if (s.charAt(at[0]++) != '"') throw new IllegalArgumentException("json"); StringBuilder out = new StringBuilder();
        while (true) { char c = s.charAt(at[0]++); if (c == '"') return out.toString(); if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(at[0]++);
            switch (e) { case 'b': out.append('\b'); break; case 'f': out.append('\f'); break; case 'n': out.append('\n'); break; case 'r': out.append('\r'); break; case 't': out.append('\t'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break; default: out.append(e); } }
    }
    static String json(Object value) { StringBuilder out = new StringBuilder(); write(out, value); return out.toString(); }
    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) { out.append('{'); boolean first = true; for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) { if (!first) out.append(','); first = false; quote(out, (String) e.getKey()); out.append(':'); write(out, e.getValue()); } out.append('}'); }
        else if (value instanceof List) { out.append('['); boolean first = true; for (Object item : (List<?>) value) { if (!first) out.append(','); first = false; write(out, item); } out.append(']'); }
        else if (value instanceof String) quote(out, (String) value);
        else out.append(value);
    }
    private static void quote(StringBuilder out, String text) {
        out.append('"'); for (char c : text.toCharArray()) { if (c == '"' || c == '\\') out.append('\\').append(c); else if (c < 0x20) out.append(String.format("\\u%04x", (int) c)); else out.append(c); } out.append('"');
    }
}
