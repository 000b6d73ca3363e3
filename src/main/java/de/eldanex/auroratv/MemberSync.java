/*
 * Keeps an account's favorites, playback progress and playlist sources in step with a remote
 * members API, encrypting each record's value before it leaves the device. All mutable sync state
 * lives in one JSON document in the vault; it is loaded, changed and written back on a single
 * worker thread, and persist() rebuilds read-only snapshots that other threads can read without
 * locks. Public calls hand work to that thread through task(), while tick() runs every five
 * seconds to poll a pending pairing or to sync at most every 30 seconds. A sync pulls and decrypts
 * server pages, then sends the local outbox; a 409 answer turns an entry into a conflict that
 * show()'s dialog lets the user settle. Pairing shows a short code and QR, then unwraps the
 * account key once another device approves it.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one worker thread and a billing helper; close() must be called to stop both.
 */
final class MemberSync implements AutoCloseable {
    /**
     * Base for every request; api() appends paths such as /records directly.
     */
    private static final String ROOT = "https://sync.example/api/members";
    /**
     * Vault file holding the whole persisted state as a single JSON string.
     */
    private static final String FILE = "member-sync-v1.enc";
    private final Activity activity;
    private final Vault vault;
    private final ProfileStore profiles;
    private final Consumer<JSONObject> importSource;
    private final Runnable changed;
    /**
     * Used to run toasts, the changed callback and dialog refreshes on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The only thread that touches state, auth, pending, deferred, conflicts, activeSessions and
     * lastSync; constructor loading, tick() and task() all run here, so these fields carry no
     * locks.
     */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();
    private final String endpoint;
    /**
     * pending is the outbox keyed by entity id, each entry {request, value}; deferred holds a
     * newer change for an entity that is already in flight or in conflict; conflicts keeps the
     * rejected local change per entity.
     */
    private JSONObject state = new JSONObject(), auth = new JSONObject(), pending = new JSONObject();
    private JSONObject deferred = new JSONObject(), conflicts = new JSONObject();
    /**
     * Per-entity playback session {sessionId, cycleId, seq, last, blocked}; held in memory only,
     * since persist() never writes it.
     */
    private final Map<String, JSONObject> activeSessions = new HashMap<>();
    /**
     * rows holds confirmed server records with their decrypted value; both maps are replaced as
     * whole unmodifiable copies, so readers on other threads always see one complete snapshot.
     */
    private volatile Map<String, JSONObject> rows = Collections.emptyMap(), effectiveRows = Collections.emptyMap();
    /**
     * accountKey is null until a 32-byte key is restored; connected() depends on that alone.
     */
    private volatile byte[] accountKey; private volatile String accountId = "", accountName = "";
    private volatile boolean enabled, closed, visible = true; private volatile String message = AppText.text("ui.not_connected_yet"), pairingCode = "";
    /**
     * pairingCode and pairingExpiresAt mirror state.pairing, refreshed in persist(), so the UI
     * thread can read them.
     */
    private volatile long pairingExpiresAt;
    /**
     * Run on the main thread once sync has been switched on and the first sync has finished.
     */
    private volatile Runnable initialUpload = () -> {};
    /**
     * Time of the last scheduled sync start, used by tick() for its 30-second throttle.
     */
    private long lastSync;

    MemberSync(Activity activity, Vault vault, ProfileStore profiles, Consumer<JSONObject> importSource, Runnable changed) {
        this(activity, vault, profiles, importSource, changed, ROOT);
    }

    MemberSync(Activity activity, Vault vault, ProfileStore profiles, Consumer<JSONObject> importSource, Runnable changed, String endpoint) {
        // Only ROOT is accepted; any other endpoint throws before the worker thread is started.
        if (!ROOT.equals(endpoint)) throw new IllegalArgumentException("Test endpoint unavailable");
        this.endpoint = endpoint; this.activity = activity;
        // The first callback gets a purchase reference, has the server verify it on the worker and
        // toasts the result; the second only toasts the message for a text key.
        this.billing = new ProBilling(activity, reference -> task(() -> {
            boolean active = api("/billing/verify", new JSONObject()
                    .put("platform", "android").put("reference", reference), true).optBoolean("active");
            String shown = message = AppText.text(active ? "sync.android_pro_annual_subscription_confirmed_you_can_enable_sync"
                    : "billing.no_active_android_pro_annual_subscription_local_data_is");
            main.post(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
        }), key -> { String shown = message = AppText.text(key);
            main.post(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show()); });
        this.vault = vault; this.profiles = profiles; this.importSource = importSource; this.changed = changed;
        // Submitted first to the single worker, so every task queued later sees the loaded state.
        work.execute(() -> { try { String raw=vault.read(FILE); if(!raw.isEmpty()) state=new JSONObject(raw);
            // The installationId is created once and kept across restarts by the persist() below.
            if(state.optString("installationId").isEmpty()) state.put("installationId", UUID.randomUUID().toString());
            auth=state.optJSONObject("auth"); if(auth==null) auth=new JSONObject(); pending=object(state,"outbox");
            deferred=object(state,"deferred"); conflicts=object(state,"conflicts");
            // Records are keyed by entityId; if two share an id, the later one in the array wins.
            Map<String,JSONObject> map=new HashMap<>(); JSONArray array=state.optJSONArray("records");
            if(array!=null) for(int i=0;i<array.length();i++){JSONObject row=array.getJSONObject(i);map.put(row.getString("entityId"),row);} rows=Collections.unmodifiableMap(map);
            // On any load failure sync stays off and the status asks for a reconnect, which needs an
            // installationId.
            enabled=state.optBoolean("enabled"); restoreAuth(); persist(); } catch(Exception e){ message=AppText.text("ui.could_not_open_account_details_please_reconnect"); enabled=false;
            try { if(state.optString("installationId").isEmpty()) state.put("installationId", UUID.randomUUID().toString()); } catch(Exception ignored){} } });
        work.scheduleWithFixedDelay(this::tick, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Replaces the action run after the first sync that follows enabling.
     */
    void initialUpload(Runnable action) { initialUpload = action; }

    /**
     * A missing or non-object value yields a fresh object that is not attached to parent;
     * persist() writes it back later.
     */
    private static JSONObject object(JSONObject parent, String key) {
        JSONObject result = parent.optJSONObject(key); return result != null ? result : new JSONObject();
    }

    /**
     * The key must decode to exactly 32 bytes; otherwise the account is cleared and sync is turned
     * off. message changes only on success.
     */
    private void restoreAuth() {
        accountId = auth.optString("accountId"); accountName = auth.optString("username");
        try { accountKey = MemberCrypto.bytes(auth.getString("key")); if (accountKey.length!=32) throw new Exception();
            message = AppText.text("ui.connected_to") + accountName; }
        catch (Exception e) { accountKey=null; accountId=""; enabled=false; }
    }

    /**
     * Writes state first, then derives the pairing mirror and effectiveRows. Each outbox entry not
     * in conflict overlays its row: a copy of the request, revision set to baseRevision, value
     * taken from deferred if present. Example: row at revision 5, pending edit A and deferred edit
     * B give a view at revision 5 showing B.
     */
    private void persist() throws Exception {
        state.put("auth", auth).put("enabled", enabled).put("outbox", pending).put("deferred", deferred).put("conflicts", conflicts);
        JSONArray array=new JSONArray(); for (JSONObject row : rows.values()) array.put(row); state.put("records", array);
        vault.write(FILE, state.toString()); JSONObject pairing=state.optJSONObject("pairing");
        pairingCode = pairing==null ? "" : pairing.optString("code"); pairingExpiresAt = pairing==null ? 0 : pairing.optLong("expires");
        Map<String,JSONObject> effective=new HashMap<>(rows); Iterator<String> keys=pending.keys();
        while(keys.hasNext()){ String id=keys.next(); if(conflicts.has(id)) continue; JSONObject item=pending.getJSONObject(id);
            JSONObject request=item.getJSONObject("request"); JSONObject postponed=deferred.optJSONObject(id);
            JSONObject view=new JSONObject(request.toString()).put("revision", request.getString("baseRevision"))
                    .put("value", postponed==null?item.getJSONObject("value"):postponed.getJSONObject("value"));
            if(postponed!=null) view.put("deleted", postponed.optBoolean("deleted")); effective.put(id, view); }
        effectiveRows = Collections.unmodifiableMap(effective);
    }

    /**
     * Sends POST when body is non-null and GET otherwise. Requests over 65,536 bytes and responses
     * over 6,000,000 bytes fail with member_limit. Redirects are not followed, so a 3xx comes back
     * as ApiFailure; every response body must be JSON.
     */
    private JSONObject api(String path, JSONObject body, boolean authenticated) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL(endpoint+path).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("Origin", "https://sync.example"); c.setRequestProperty("Accept", "application/json");
        if(authenticated) c.setRequestProperty("Authorization","Bearer "+auth.getString("token"));
        try { if(body!=null){ byte[] data=body.toString().getBytes(MemberCrypto.UTF8); if(data.length>65536) throw new IOException("member_limit");
                c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json");
                c.setFixedLengthStreamingMode(data.length); try(OutputStream out=c.getOutputStream()){out.write(data);} }
            // For 4xx and 5xx the error stream still holds the server's JSON body.
            int status=c.getResponseCode(); InputStream raw=status>=400?c.getErrorStream():c.getInputStream();
            if(raw==null) throw new IOException("member_unavailable");
            ByteArrayOutputStream out=new ByteArrayOutputStream(); try(InputStream in=raw){ byte[] buffer=new byte[8192]; int count;
                // Checked before writing, so the buffer never grows past the limit.
                while((count=in.read(buffer))!=-1){ if(out.size()+count>6000000) throw new IOException("member_limit"); out.write(buffer,0,count);} }
            JSONObject json=new JSONObject(out.toString("UTF-8")); if(status<200||status>=300) throw new ApiFailure(status,json); return json;
        } finally { c.disconnect(); }
    }

    /**
     * Lets task and worker bodies throw checked exceptions.
     */
    private interface Checked { void run() throws Exception; }
    /**
     * Carries the HTTP status and parsed body so callers can react to 401, 402, 409, 410 and 429.
     */
    private static final class ApiFailure extends IOException { final int status; final JSONObject response;
        ApiFailure(int status, JSONObject response) { super("member_api"); this.status=status; this.response=response; } }
    /**
     * Ignored once closed. Success leaves message untouched; 401 switches sync off and persists;
     * 402, 429 and other API errors map to their own texts; any other exception leaves the generic
     * offline text.
     */
    private void task(Checked work) { if(closed) return; this.work.execute(() -> { String status = "sync.offline_or_sync_not_confirmed_pending_changes_remain_stored"; try{work.run();return;} catch(ApiFailure e){ if(e.status==401){enabled=false;message=AppText.text("ui.device_connection_expired_or_revoked_please_reconnect");try{persist();}catch(Exception ignored){}return;}
                status=e.status==402?"sync.device_sync_requires_an_active_android_pro_annual_subscription":e.status==429?"sync.sync_paused_briefly_too_many_requests":"sync.sync_not_confirmed_local_data_is_preserved";
            } catch(Exception e){} message=AppText.text(status); }); }

    /**
     * Does nothing while closed or hidden; a pending pairing is polled in place of syncing.
     */
    private void tick() {
        if(closed||!visible) return; String status="sync.offline_changes_will_be_retried_during_the_next_sync";
        try { if(state.has("pairing")) { poll(); return; }
            // lastSync is set before sync(), so a failed sync also waits the full 30 seconds; with
            // five-second ticks a sync starts roughly every 30 to 35 seconds.
            if(enabled&&accountKey!=null&&System.currentTimeMillis()-lastSync>=30000L){lastSync=System.currentTimeMillis();sync();}
            return;
        } catch(ApiFailure e){ if(e.status==401){enabled=false;message=AppText.text("ui.connection_revoked_or_expired_please_reconnect");try{persist();}catch(Exception ignored){}return;}
            status = e.status==402 ? "billing.an_android_pro_annual_subscription_is_required_subscribe_or" : "sync.sync_temporarily_unavailable_local_data_is_preserved";
        } catch(Exception e){} message=AppText.text(status);
    }

    /**
     * Becoming visible syncs at once, without waiting for or resetting the 30-second throttle.
     */
    void visible(boolean value) { visible=value; if(value&&enabled) task(this::sync); }
    /**
     * True once linked, whether or not sync is enabled.
     */
    boolean connected() { return accountKey != null; }
    boolean enabled() { return enabled; }
    String status() { return message; }

    /**
     * Uses a fresh random 12-byte nonce per call and passes accountId, entity and type to
     * MemberCrypto.seal as associated data; the result is {v:1, nonce, ciphertext} with base64
     * fields.
     */
    private JSONObject sealed(JSONObject value, String entity, String type) throws Exception {
        byte[] nonce=MemberCrypto.random(12);
        return new JSONObject().put("v",1).put("nonce",MemberCrypto.b64(nonce)).put("ciphertext",MemberCrypto.b64(
                MemberCrypto.seal(accountKey,nonce,value.toString().getBytes(MemberCrypto.UTF8),
                        MemberCrypto.aad(accountId,entity,type))));
    }

    /**
     * Rejects any payload version other than 1 and rebuilds the same associated data from the
     * record's own entityId and type.
     */
    private JSONObject plain(JSONObject record) throws Exception {
        JSONObject payload=record.getJSONObject("payload"); if(payload.getInt("v")!=1) throw new IOException("member_schema");
        return new JSONObject(new String(MemberCrypto.open(accountKey,MemberCrypto.bytes(payload.getString("nonce")),
                MemberCrypto.bytes(payload.getString("ciphertext")),MemberCrypto.aad(accountId,record.getString("entityId"),record.getString("type"))),MemberCrypto.UTF8));
    }

    /**
     * Keeps the stored row unless the incoming revision is equal or higher; a missing stored
     * revision counts as 0. Example: stored "7", incoming "6" is ignored, incoming "7" replaces
     * it.
     */
    private void putRow(JSONObject record) throws Exception {
        Map<String,JSONObject> map=new HashMap<>(rows); JSONObject old=map.get(record.getString("entityId"));
        if(old==null || Long.parseLong(old.optString("revision","0"))<=Long.parseLong(record.getString("revision"))) map.put(record.getString("entityId"), record);
        rows=Collections.unmodifiableMap(map);
    }

    /**
     * Always lists from cursor 0. The 22nd page is still merged into rows in memory, but the loop
     * then throws before persist().
     */
    private void pull() throws Exception {
        String after = ""; String cursor = ""; int pages = 0;
        // Later requests send the previous page's nextAfter together with its cursor as the
        // snapshot value.
        do { JSONObject response = api("/records?cursor=0" + (after.isEmpty() ? "" : "&after=" + URLEncoder.encode(after, "UTF-8") + "&snapshot=" + cursor), null, true);
            cursor = response.getString("cursor"); JSONArray array = response.getJSONArray("records");
            for (int i=0; i<array.length(); i++) { JSONObject record=array.getJSONObject(i); JSONObject value=plain(record);
                // A value that fails to decrypt aborts the pull; values whose schema is not 1 are
                // skipped.
                if(value.optInt("schema") == 1) { record.put("value", value); String entity=record.getString("entityId"); JSONObject local=activeSessions.get(entity);
                    // Compared before putRow, so old is the previous row: remote progress from
                    // another session with a new revision blocks the local session, and
                    // progressNow() stops sending for it.
                    if(local!=null && record.optString("type").equals("progress") && !value.optString("sessionId").equals(local.optString("sessionId"))) { JSONObject old=rows.get(entity); if(old!=null && !old.optString("revision").equals(record.optString("revision"))) local.put("blocked", true); }
                    putRow(record); } }
            after = response.optBoolean("more") ? response.getString("nextAfter") : ""; if(++pages > 21) throw new IOException("member_limit");
        } while(!after.isEmpty()); persist(); main.post(changed);
    }

    /**
     * Does nothing unless enabled and linked. While the entity is pending or in conflict, the
     * change goes to deferred and replaces any earlier deferred change. Otherwise a request is
     * built against the confirmed revision, or "0", with a new operationId and an encrypted
     * payload; the plain value is kept for the local view.
     */
    private void queue(String entity, String type, JSONObject value, boolean deleted) throws Exception {
        if(!enabled||accountKey==null) return; JSONObject current=rows.get(entity); JSONObject change=new JSONObject()
                .put("type",type).put("value",value).put("deleted",deleted);
        if(pending.has(entity)||conflicts.has(entity)) deferred.put(entity,change);
        else { JSONObject request=new JSONObject().put("entityId",entity).put("type",type)
                    .put("baseRevision",current==null?"0":current.getString("revision")).put("operationId",UUID.randomUUID().toString())
                    .put("deleted",deleted).put("payload",sealed(value,entity,type)); pending.put(entity,new JSONObject().put("request",request).put("value",value)); }
        persist();
    }

    /**
     * Walks a copy of the keys. A deferred change requeued after success joins pending but is sent
     * on a later flush, since its entity has already been passed.
     */
    private void flush() throws Exception {
        List<String> entities=new ArrayList<>(); pending.keys().forEachRemaining(entities::add);
        for(String entity:entities){ JSONObject item=pending.getJSONObject(entity);
            JSONObject request=item.getJSONObject("request"); try {
                // The confirmed row is the sent request plus the server's revision and the plain
                // value, and it is persisted before the deferred change is requeued.
                JSONObject result=api("/records",request,true); JSONObject row=new JSONObject(request.toString())
                        .put("revision",result.getString("revision")).put("value",item.getJSONObject("value"));
                putRow(row); pending.remove(entity); JSONObject change=deferred.optJSONObject(entity); deferred.remove(entity); persist();
                if(change!=null) queue(entity,change.getString("type"),change.getJSONObject("value"),change.optBoolean("deleted"));
            } catch(ApiFailure e){ if(e.status!=409)throw e; JSONObject current=e.response.optJSONObject("current");
                // The server's current record is decrypted and stored, so the conflict dialog's
                // cloud choice matches it.
                if(current!=null){current.put("value",plain(current));putRow(current);}
                // The conflict keeps the newest local intent: the deferred change if one exists,
                // otherwise the rejected change.
                conflicts.put(entity,deferred.has(entity)?deferred.getJSONObject(entity):new JSONObject().put("type",request.getString("type")).put("value",item.getJSONObject("value")).put("deleted",request.getBoolean("deleted")));
                // Blocking the active session stops playback from sending over the conflict.
                pending.remove(entity);deferred.remove(entity);JSONObject active=activeSessions.get(entity);if(active!=null)active.put("blocked",true);
                persist(); message=AppText.text("ui.concurrent_change_review_the_conflict_under_my_zapfaster"); }
        }
    }

    /**
     * Pull runs before flush; while linked but not enabled, sync only pulls. The status shows the
     * time of a clean sync or the number of open conflicts.
     */
    private void sync() throws Exception { if(accountKey==null) return; pull(); if(enabled) flush();
        message = conflicts.length()==0 ? AppText.text("sync.last_synced") + DateFormat.getTimeInstance(DateFormat.SHORT,AppText.locale()).format(new Date()) : AppText.count("count.conflicts", conflicts.length()); }

    private String sourceId(String profileId) throws Exception { return profiles.config(profileId).optString("memberSourceId"); }
    /**
     * Returns "" when the profile has no memberSourceId or the device is not linked; every caller
     * treats "" as a skip. Otherwise MemberCrypto.entity derives the id from the key, type, source
     * id and the channel's content key.
     */
    private String entity(String profileId, Channel channel, String type) throws Exception { String source=sourceId(profileId); return source.isEmpty()||accountKey==null?"":MemberCrypto.entity(accountKey,type,source,MemberCrypto.content(channel.kind,channel.url)); }

    /**
     * -1 means nothing to resume (disabled, unknown, deleted or an error); 0 means start over
     * (completed or out of range). Example: position 120000 with duration 100000 gives 0; with
     * duration 0 it gives 120000. The cap of 31,536,000,000 ms is 365 days.
     */
    long resume(String profileId, Channel channel) { if(!enabled) return -1; try { String entity=entity(profileId,channel,"progress"); JSONObject row=effectiveRows.get(entity); if(row==null||row.optBoolean("deleted")) return -1;
            JSONObject value=row.getJSONObject("value"); if(value.optBoolean("completed")) return 0; long position=value.optLong("positionMs",-1), duration=value.optLong("durationMs");
            return position>=0&&position<=31536000000L&&(duration<=0||position<duration)?position:0;
    } catch(Exception ignored) { return -1; } }

    /**
     * Only the owning player of non-LIVE content opens a session. The existing cycleId is kept
     * when resuming from a position above 0, otherwise a new cycle starts. Clearing the conflict
     * and deferred change lets this session's reports go out.
     */
    void started(String profileId, Channel channel, long position, boolean owner) { if(!enabled||"LIVE".equals(channel.kind)) return;
        task(() -> { String entity=entity(profileId,channel,"progress"); if(entity.isEmpty()||!owner) return; JSONObject existing=rows.get(entity); JSONObject value=existing==null?new JSONObject():existing.optJSONObject("value");
            String cycle=position>0&&value!=null&&!value.optString("cycleId").isEmpty()?value.optString("cycleId"):UUID.randomUUID().toString();
            activeSessions.put(entity,new JSONObject().put("sessionId",UUID.randomUUID().toString()).put("cycleId",cycle).put("seq",0).put("last",0)); conflicts.remove(entity); deferred.remove(entity);
            progressNow(profileId,channel,position,0,false,true); }); }

    /**
     * Queues a report; throttling and session checks happen in progressNow().
     */
    void progress(String profileId, Channel channel, long position, long duration, boolean completed, boolean force) { if(!enabled||"LIVE".equals(channel.kind)) return; task(() -> progressNow(profileId,channel,position,duration,completed,force)); }

    /**
     * Needs an open, unblocked session and a position from 0 to 365 days. Without force or
     * completed, reports less than 30 s apart are dropped: last at 0 s, a report at 20 s is
     * dropped, one at 31 s is sent. last starts at 0, so the first report always passes.
     */
    private void progressNow(String profileId, Channel channel, long position, long duration, boolean completed, boolean force) throws Exception {
        String entity=entity(profileId,channel,"progress"); JSONObject session=activeSessions.get(entity);
        if(entity.isEmpty()||session==null||session.optBoolean("blocked")||position<0||position>31536000000L) return;
        long now=System.currentTimeMillis(); if(!force&&!completed&&now-session.optLong("last")<30000) return;
        // seq counts reports that got past the checks above and is sent as sessionSeq.
        session.put("last",now).put("seq",session.optLong("seq")+1);
        queue(entity, "progress", new JSONObject().put("schema",1).put("sourceId",sourceId(profileId)).put("contentKey",MemberCrypto.content(channel.kind,channel.url))
                .put("name",channel.name).put("kind",channel.kind.toLowerCase(Locale.ROOT)).put("guideId",channel.id).put("group",channel.group)
                .put("positionMs",position).put("durationMs",Math.max(0,Math.min(duration,31536000000L))).put("completed",completed)
                .put("cycleId",session.getString("cycleId")).put("sessionId",session.getString("sessionId")).put("sessionSeq",session.getLong("seq")), false);
        // Sends at once rather than waiting for the next sync.
        flush(); }

    /**
     * Unfavoriting queues a change marked deleted with favorite false. changed is posted before
     * and after flush(), so the UI reflects the queued state and then the confirmed one.
     */
    void favorite(String profileId, Channel channel, boolean favorite) { if(!enabled) return; task(() -> { String entity=entity(profileId,channel,"favorite"); if(entity.isEmpty()) return;
            queue(entity,"favorite",new JSONObject().put("schema",1).put("sourceId",sourceId(profileId)).put("contentKey",MemberCrypto.content(channel.kind,channel.url))
                    .put("name",channel.name).put("kind",channel.kind.toLowerCase(Locale.ROOT)).put("guideId",channel.id).put("group",channel.group).put("favorite",favorite),!favorite);
            main.post(changed); flush(); main.post(changed); }); }

    /**
     * Uploads existing local progress of at least one second, but only when the entity is unknown
     * everywhere: no row, no outbox entry, no conflict and no session.
     */
    void seedProgress(String profileId, Channel channel, long position, long duration) { if(!enabled||"LIVE".equals(channel.kind)||position<1000) return;
        task(() -> { String entity=entity(profileId,channel,"progress"); if(entity.isEmpty()||rows.containsKey(entity)||pending.has(entity)||conflicts.has(entity)||activeSessions.containsKey(entity)) return;
            activeSessions.put(entity,new JSONObject().put("sessionId",UUID.randomUUID().toString()).put("cycleId",UUID.randomUUID().toString()).put("seq",0).put("last",0));
            progressNow(profileId,channel,position,duration,false,true); }); }

    /**
     * Same guard as seedProgress; it only ever adds a favorite and never overwrites a known
     * entity.
     */
    void seedFavorite(String profileId, Channel channel) {
        if(!enabled) return; task(() -> { String entity=entity(profileId,channel,"favorite");
            if(entity.isEmpty()||rows.containsKey(entity)||pending.has(entity)||conflicts.has(entity)) return;
            queue(entity,"favorite",new JSONObject().put("schema",1).put("sourceId",sourceId(profileId)).put("contentKey",MemberCrypto.content(channel.kind,channel.url)).put("name",channel.name).put("kind",channel.kind.toLowerCase(Locale.ROOT))
                    .put("guideId",channel.id).put("group",channel.group).put("favorite",true),false); main.post(changed); flush(); }); }

    /**
     * Keys are "guideId|name", or "name|group" when there is no guide id, e.g. name "News" in
     * group "Main" gives "News|Main". Removed or deleted entries map to false rather than being
     * left out. Any failure returns what was collected so far.
     */
    Map<String,Boolean> favorites(String profileId) { Map<String,Boolean> result=new HashMap<>();
        try { String source=sourceId(profileId); if(source.isEmpty()) return result;
            for(JSONObject row:effectiveRows.values()) { if(!"favorite".equals(row.optString("type"))) continue; JSONObject value=row.optJSONObject("value");
                if(value==null||!source.equals(value.optString("sourceId"))) continue; String name=value.optString("name"), guide=value.optString("guideId");
                if(name.length()>500||guide.length()>500) continue; result.put(guide.isEmpty() ? name + "|" + value.optString("group") : guide + "|" + name, !row.optBoolean("deleted")&&value.optBoolean("favorite")); } }
        catch(Exception ignored) {} return result; }

    /**
     * Two sources match when these strings are equal: xtream uses mode, server without trailing
     * slashes and username, e.g. server "host/" and "host" match; other modes use mode and url.
     */
    private static String sourceIdentity(JSONObject source) {
        String mode=source.optString("mode"); return mode+"\n"+(mode.equals("xtream")?source.optString("server").replaceAll("/+$","")+"\n"+source.optString("username"):source.optString("url"));
    }

    /**
     * Each local source is matched to a non-deleted source row with the same identity, and the
     * profile is bound to that row's id. A matched source is re-uploaded only when identityChanged
     * is true; an unmatched one needs memberSourceId from memberSources().
     */
    private void publishSources(boolean identityChanged) throws Exception { JSONArray sources=profiles.memberSources();
        for(int i=0;i<sources.length();i++){ JSONObject source=sources.getJSONObject(i); JSONObject existing=null; for(JSONObject row:rows.values()) if(row.optString("type").equals("source") && !row.optBoolean("deleted")) { JSONObject candidate=row.optJSONObject("value"); if(candidate!=null && sourceIdentity(source).equals(sourceIdentity(candidate))) { existing=candidate; break; } }
            if(existing!=null) { String id=existing.getString("sourceId"); profiles.memberBindSource(source.getString("profileId"),id); source.put("memberSourceId",id); if(!identityChanged) continue; }
            JSONObject value=new JSONObject().put("schema",1).put("sourceId",source.getString("memberSourceId"));
            for(String field:Arrays.asList("name","mode")) if(source.has(field)) value.put(field,source.get(field));
            // Only these fields are copied into the encrypted value, chosen by mode.
            for(String field:(source.optString("mode").equals("xtream")?Arrays.asList("server","username","password"):Arrays.asList("url"))) if(source.has(field)) value.put(field,source.get(field));
            queue("source:"+value.getString("sourceId"),"source",value,false); }
        flush(); }

    /**
     * Refuses when already linked and reuses an unexpired code. Otherwise it makes a P-256 key
     * pair, a random 32-byte poll secret and a device token hashed from it. These are persisted
     * with a 10-minute expiry, so polling continues after a restart.
     */
    private void startPair() throws Exception { if(accountKey!=null) throw new IOException("Already linked");
        if(!pairingCode.isEmpty()&&pairingExpiresAt>System.currentTimeMillis()){message="Code: "+pairingCode;return;}
        KeyPair pair=MemberCrypto.pair(); ECPublicKey public_=(ECPublicKey)pair.getPublic(); String secret=MemberCrypto.b64(MemberCrypto.random(32)), token=MemberCrypto.hash(secret+":device");
        // Public key in JWK form with base64 affine coordinates.
        JSONObject key=new JSONObject().put("kty","EC").put("crv","P-256").put("x",MemberCrypto.b64(MemberCrypto.coordinate(public_.getW().getAffineX()))).put("y",MemberCrypto.b64(MemberCrypto.coordinate(public_.getW().getAffineY())));
        JSONObject response=api("/pair/start", new JSONObject().put("installationId",state.getString("installationId")).put("pollSecret",secret)
                .put("deviceToken",token).put("name",Build.MANUFACTURER+" "+Build.MODEL).put("platform","android").put("mac","").put("publicKey",key), false);
        state.put("pairing",new JSONObject().put("pairId",response.getString("pairId")).put("code",response.getString("code")).put("pollSecret",secret)
                .put("token",token).put("privateKey",MemberCrypto.b64(pair.getPrivate().getEncoded())).put("expires",System.currentTimeMillis()+600000)); persist();
        message = "Code: " + response.getString("code");
    }

    /**
     * An expired pairing is dropped locally; a 410 from the server drops it too, while other
     * errors keep it for the next tick.
     */
    private void poll() throws Exception { JSONObject pairing=state.getJSONObject("pairing"); if(pairing.optLong("expires")<System.currentTimeMillis()) { state.remove("pairing"); persist(); message=AppText.text("ui.device_code_expired_please_generate_a_new_one"); return; }
        JSONObject response; try { response=api("/pair/poll", new JSONObject().put("pairId",pairing.getString("pairId")).put("pollSecret",pairing.getString("pollSecret")), false); }
        catch(ApiFailure e) { if(e.status==410) { state.remove("pairing"); persist(); } throw e; }
        // Any status other than "approved" means waiting, so nothing changes until approval.
        if(!response.optString("status").equals("approved")) return; JSONObject bundle=response.getJSONObject("bundle"),public_=bundle.getJSONObject("publicKey"),wrap=bundle.getJSONObject("wrappedKey");
        // The wrapping key comes from the stored private key, the approver's public key and
        // pairId, and the unwrap binds accountId and pairId as associated data.
        byte[] exchange=MemberCrypto.pairingKey(pairing.getString("privateKey"),public_.getString("x"),public_.getString("y"),pairing.getString("pairId"));
        JSONObject accountKeyBundle=new JSONObject(new String(MemberCrypto.open(exchange,MemberCrypto.bytes(wrap.getString("nonce")),
                MemberCrypto.bytes(wrap.getString("ciphertext")),"zf1|"+response.getString("accountId")+"|"+pairing.getString("pairId")+"|pairing"),MemberCrypto.UTF8));
        auth=new JSONObject().put("accountId",response.getString("accountId")).put("username",response.getString("username"))
                .put("deviceId",response.getString("deviceId")).put("token",pairing.getString("token")).put("key",accountKeyBundle.getString("key"));
        // Sync stays off after linking; the user has to enable it explicitly.
        state.remove("pairing");enabled=false;restoreAuth();persist();main.post(()->Toast.makeText(activity,AppText.text("sync.device_connected_enable_sync_under_my_zapfaster"),Toast.LENGTH_LONG).show()); }

    /**
     * Logout is attempted only when linked. The finally block clears all account data and sessions
     * and persists, even if the request fails.
     */
    private void unlink() throws Exception { try { if(accountKey!=null) api("/logout", new JSONObject(), true); }
        finally { auth=new JSONObject();pending=new JSONObject();deferred=new JSONObject();conflicts=new JSONObject();rows=Collections.emptyMap();effectiveRows=Collections.emptyMap();activeSessions.clear();accountKey=null;accountId="";accountName="";enabled=false;state.remove("pairing");
            persist();message=AppText.text("ui.device_disconnected_locally_if_offline_also_revoke_it_in"); } }

    /**
     * Builds the dialog on the UI thread. Buttons for a linked device are added only if it is
     * linked when the dialog opens; status, code and QR are refreshed every second.
     */
    void show() {
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); int pad=(int)(20*activity.getResources().getDisplayMetrics().density); root.setPadding(pad,pad,pad,pad);
        TextView info=new TextView(activity); info.setTextColor(0xffF6F2EF); info.setTextSize(18); info.setText(AppText.paragraphs(status(),
                AppText.text("sync.zapfaster_app_mitglieder_mac_addresses_are_optional_device_names"))); root.addView(info);
        ScrollView scroll=new ScrollView(activity); scroll.addView(root); AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(AppText.text("ui.my_zapfaster")).setView(scroll)
                .setNegativeButton(AppText.text("common.close"),null).create();
        TextView code=new TextView(activity); code.setTextColor(0xffF6F2EF); code.setTextSize(26); code.setTypeface(Typeface.MONOSPACE); code.setVisibility(View.GONE); root.addView(code);
        ImageView qr=new ImageView(activity); qr.setVisibility(View.GONE); qr.setContentDescription(AppText.text("ui.qr_code_to_connect_this_device")); qr.setBackgroundColor(0xffFFFFFF);
        // 220 dp, capped at screen width minus padding and at least 1 pixel.
        int qrSize=Math.max(1, Math.min((int)(220*activity.getResources().getDisplayMetrics().density), activity.getResources().getDisplayMetrics().widthPixels-pad*2));
        LinearLayout.LayoutParams qrLayout=new LinearLayout.LayoutParams(qrSize,qrSize); qrLayout.gravity=Gravity.CENTER_HORIZONTAL;
        root.addView(qr,qrLayout); TextView link=new TextView(activity); link.setTextColor(0xffF6F2EF); link.setTextSize(16);
        link.setText(AppText.text("ui.scan_with_your_phone_the_device_code_is_filled")); link.setVisibility(View.GONE); root.addView(link);
        Button connect=addButton(root, AppText.text(connected() ? "sync.sync_now" : "ui.connect_device"), () -> task(() -> { if(connected()) sync(); else startPair(); }));
        // The code is shown only while unlinked and before expiry; the QR is rebuilt only when
        // that value changes.
        Runnable poll=new Runnable(){ private String shown="", shownMessage=""; public void run(){ if(closed||!dialog.isShowing()) return; String value=!connected()&&pairingExpiresAt>System.currentTimeMillis()?pairingCode:"";
            if(!status().equals(shownMessage)) { shownMessage=status(); info.setText(AppText.paragraphs(shownMessage, AppText.text("ui.zapfaster_app_mitglieder_mac_addresses_are_optional_device_names_42da28"))); }
            connect.setText(AppText.text(connected() ? "sync.sync_now" : "ui.connect_device"));
            if(!value.equals(shown)) { shown=value; qr.setImageDrawable(null); code.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE); link.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE); qr.setVisibility(View.GONE);
                code.setText(value); if(!value.isEmpty()) try { BitMatrix matrix=MemberPairingLink.matrix(value,qrSize); Bitmap bitmap=Bitmap.createBitmap(matrix.getWidth(),matrix.getHeight(),Bitmap.Config.ARGB_8888);
                    // Each module becomes an opaque black or white pixel, stored row by row.
                    int[] pixels=new int[matrix.getWidth()*matrix.getHeight()]; for(int y=0;y<matrix.getHeight();y++) for(int x=0;x<matrix.getWidth();x++) pixels[y*matrix.getWidth()+x]=matrix.get(x,y)?0xff000000:0xffffffff;
                    bitmap.setPixels(pixels,0,matrix.getWidth(),0,0,matrix.getWidth(),matrix.getHeight()); qr.setImageBitmap(bitmap); qr.setVisibility(View.VISIBLE); } catch(Exception ignored) { link.setText(AppText.text("ui.qr_code_unavailable_open_zapfaster_app_mitglieder_and_enter")); } }
            // Reposts itself until the dialog closes; the dismiss listener removes any pending
            // post.
            MemberSync.this.main.postDelayed(this,1000); } };
        dialog.setOnDismissListener(ignored -> this.main.removeCallbacks(poll));
        addButton(root, AppText.text("ui.manage_delete_account"), () -> {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sync.example/mitglieder/#konto-loeschen"))); }
            catch (ActivityNotFoundException ignored) { info.setText(AppText.text("ui.open_on_your_phone_or_pc_zapfaster_app_mitglieder")); }
        });
        if(connected()){ addButton(root, AppText.text("ui.subscribe_to_android_pro_annually"), () -> openBilling(false));
            addButton(root, AppText.text("billing.restore_google_play_purchases"), () -> openBilling(true));
            // Pausing persists on the worker. Enabling runs in order: enable and persist, pull so
            // existing sources can be matched, publish unmatched sources, sync, then the initial
            // upload on the main thread.
            addButton(root, AppText.text(enabled?"sync.pause_sync":"sync.enable_sync"), () -> { if(enabled){task(()->{enabled=false;persist();message=AppText.text("sync.sync_paused");});dialog.dismiss();return;}
                new AlertDialog.Builder(activity).setTitle(AppText.text("sync.enable_encrypted_sync")).setMessage(AppText.text("playlist.your_playlist_credentials_favourites_and_playback_positions_are_encrypted")).setNegativeButton(AppText.text("common.cancel"),null)
                    .setPositiveButton(AppText.text("ui.enable"),(click,id)->{task(()->{enabled=true;persist();pull();publishSources(false);sync();main.post(initialUpload);});dialog.dismiss();}).show(); });
            // Pulls first, then offers only schema-1 sources whose mode is m3u or xtream.
            addButton(root, AppText.text("ui.import_source_from_my_account"), () -> task(() -> { pull(); List<JSONObject> sources=new ArrayList<>();
                for(JSONObject row:rows.values()) if(row.optString("type").equals("source")&&!row.optBoolean("deleted")){ JSONObject value=row.getJSONObject("value"); if(value.optInt("schema")==1&&Arrays.asList("m3u","xtream").contains(value.optString("mode"))) sources.add(value);}
                String[] names=new String[sources.size()]; for(int i=0;i<names.length;i++) names[i]=sources.get(i).optString("name",AppText.text("ui.my_source"));
                main.post(() -> { if(names.length==0){info.setText(AppText.text("ui.no_source_in_your_account_yet_add_one_in"));return;}
                    new AlertDialog.Builder(activity).setTitle(AppText.text("ui.import_selected_source")).setItems(names,(click,which)->{try{JSONObject source=profiles.memberImport(sources.get(which));importSource.accept(source);dialog.dismiss();}catch(Exception e){info.setText(AppText.text("ui.could_not_import_source"));}}).setNegativeButton(AppText.text("common.cancel"),null).show(); });
            }));
            // identityChanged true re-uploads even sources already in the account, so edited
            // credentials reach it.
            addButton(root, AppText.text("ui.share_local_sources_encrypted"), () -> task(() -> { if(!enabled){message=AppText.text("sync.please_enable_sync_first");return;} pull(); publishSources(true); message=AppText.text("ui.sources_shared_encrypted"); main.post(()->info.setText(message)); }));
            // The conflict list is built on the worker; the dialogs open on the main thread.
            addButton(root, AppText.text("ui.review_conflicts"), () -> task(() -> { List<String> ids=new ArrayList<>(); conflicts.keys().forEachRemaining(ids::add);
                String[] names=new String[ids.size()]; for(int i=0;i<names.length;i++) names[i]=conflicts.getJSONObject(ids.get(i)).getJSONObject("value").optString("name",AppText.text("ui.entry"));
                main.post(() -> { if(names.length==0){info.setText(AppText.text("ui.no_open_conflicts"));return;}
                    // Keep cloud drops the local change. Use local requeues it against the
                    // confirmed revision stored by the 409 handling, then sends it; while sync is
                    // paused it is refused and the conflict stays.
                    new AlertDialog.Builder(activity).setTitle(AppText.text("ui.concurrent_changes")).setItems(names,(click,which)->{String id=ids.get(which);new AlertDialog.Builder(activity).setTitle(names[which]).setMessage(AppText.text("player.which_version_should_be_used_from_now_on_current")).setNegativeButton(AppText.text("ui.keep_cloud_version"),(x,y)->task(()->{conflicts.remove(id);deferred.remove(id);persist();message=AppText.text("ui.cloud_version_kept");})).setPositiveButton(AppText.text("ui.use_local_version"),(x,y)->task(()->{if(!enabled){message=AppText.text("sync.please_enable_sync_first");return;}JSONObject conflict=conflicts.getJSONObject(id);conflicts.remove(id);deferred.remove(id);queue(id,conflict.getString("type"),conflict.getJSONObject("value"),conflict.optBoolean("deleted"));flush();})).show();})
                        .setNegativeButton(AppText.text("common.close"),null).show(); });
            }));
            // Unlink runs on the worker after confirmation; the dialog closes at once.
            addButton(root, AppText.text("ui.disconnect_this_device"), () -> new AlertDialog.Builder(activity).setTitle(AppText.text("ui.disconnect_device")).setMessage(AppText.text("playlist.saved_local_playlists_are_preserved_pending_sync_changes_on")).setNegativeButton(AppText.text("common.cancel"),null)
                .setPositiveButton(AppText.text("ui.disconnect"),(click,id)->{task(this::unlink);dialog.dismiss();}).show());
        }
        dialog.show(); connect.requestFocus(); poll.run();
    }

    /**
     * Fetches the store config, then opens billing on the main thread with the product, base plan
     * and account id.
     */
    private final ProBilling billing; private void openBilling(boolean restore) {
        task(() -> { JSONObject config=api("/billing/config",null,true), android=config.getJSONObject("stores").getJSONObject("android");
            if(!android.optBoolean("configured")) { message=AppText.text("billing.the_android_pro_annual_subscription_is_not_available_for"); main.post(()->Toast.makeText(activity,message,Toast.LENGTH_LONG).show()); return; }
            String product=android.getString("productId"), offer=android.getString("basePlanId"), accountId=config.getString("androidAccountId");
            main.post(() -> billing.open(product, offer, accountId, restore)); }); }

    /**
     * Adds a button that runs action on click and returns it so its label can change.
     */
    private Button addButton(LinearLayout root, String label, Runnable action) { Button button=new Button(activity); button.setText(label); button.setOnClickListener(v->action.run()); root.addView(button); return button; }
    /**
     * shutdown lets queued tasks finish, while the closed flag stops task() and tick() from
     * starting new work.
     */
    @Override public void close() { closed=true; visible=false; billing.close(); work.shutdown(); }
}
