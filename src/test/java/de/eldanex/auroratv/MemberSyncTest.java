/*
 * Tests member sync between the TV app and a local HTTPS sync server. It covers pairing by code,
 * disconnecting, pairing again after an unreadable account file, refusal without a subscription,
 * exchange of favourites and playback positions, and conflict handling. The TV is driven through
 * its menu dialogs by translated button text. A second device is played by the inner Device class,
 * which pairs through the same server API and reads and writes encrypted records with
 * MemberCrypto. Each test uses a fresh random account name, so the records of other tests never
 * mix in.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import sync.SyncServer;

public class MemberSyncTest extends TvTest {
    private HttpsServer server;
    private MainActivity activity;
    private final String account = "member-" + UUID.randomUUID();

    @Before public void startSyncServer() throws Exception {
        server = SyncServer.start(443, "target/sync.p12", "changeit", "127.0.0.1");
    }

    @After public void stopSyncServer() {
        server.stop(0);
    }

    /** A call to https://sync.example, as the member page or another device makes it; fails unless 2xx. */
    private static JSONObject https(String path, JSONObject body, String token) throws Exception {
        final HttpsURLConnection connection = (HttpsURLConnection) new URL("https://sync.example" + path).openConnection();
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(MemberCrypto.UTF8)); }
        }
        final int code = connection.getResponseCode();
        // Responses of 400 and above are read from the error stream so their body appears in the
        // failure message; any code of 300 or more fails the assertion.
        try (java.io.InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            final String text = new String(input.readAllBytes(), MemberCrypto.UTF8);
            assertTrue(path + " " + code + " " + text, code < 300);
            return new JSONObject(text);
        }
    }

    /**
     * Collects the text of every visible TextView in the dialog, one per line, so tests can match
     * patterns across the whole dialog.
     */
    private static String shown(Dialog dialog) {
        final StringBuilder text = new StringBuilder();
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class))
            if (view.getVisibility() == View.VISIBLE) text.append(view.getText()).append('\n');
        return text.toString();
    }

    private static void click(Dialog dialog, String key) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class))
            if (button.getText().toString().equals(AppText.text(key))) { button.performClick(); await(() -> true); return; }
        throw new AssertionError(key);
    }

    /** Opens "My ZapFaster" from the TV's menu. */
    private Dialog mine() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(AppText.text("ui.my_zapfaster")));
        await(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Accepts the most recent confirmation prompt through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    /** Links the TV as the user does: Connect device, the code approved on the member page. */
    private void paired() throws Exception {
        if (activity == null) activity = startMain();
        final Dialog dialog = mine();
        click(dialog, "ui.connect_device");
        // The pairing code appears as two groups of four uppercase letters or digits joined by a
        // hyphen at the end of a line, for example "AB12-CD34\n"; (?s) lets the dot span the other
        // lines.
        await(() -> shown(dialog).matches("(?s).*\\b[A-Z0-9]{4}-[A-Z0-9]{4}\n.*"));
        final String code = shown(dialog).replaceAll("(?s).*\\b([A-Z0-9]{4}-[A-Z0-9]{4})\n.*", "$1");
        // The code is approved for this test's account as a member would approve it on the web
        // page, without a device token.
        https("/mitglieder/approve", new JSONObject().put("code", code).put("account", account), null);
        await(() -> shown(dialog).contains(AppText.text("ui.connected_to") + account));
        dialog.dismiss();
    }

    /** The sample playlist imported, the account paid, sync enabled and its first sync done. */
    private void synced() throws Exception {
        activity = startMain();
        // The sample playlist is imported first, so the account has a source to publish once sync
        // starts.
        activity.receive(new JSONObject().put("mode", "xtream").put("server", provider("")).put("username", "demo")
                .put("password", "secret").put("name", "Provider").toString());
        await(() -> !activity.importing);
        paired();
        // The account is marked paid before sync is enabled, so the first sync is not refused.
        SyncServer.markPaid(account);
        click(mine(), "sync.enable_sync");
        confirm();
        // The first sync counts as done once the status starts with the last-synced text.
        await(() -> activity.sync.status().startsWith(AppText.text("sync.last_synced")));
    }

    private Channel channel(String kind, String name) {
        for (Channel channel : activity.store.select(kind, "Alle", Collections.emptySet())) if (channel.name.equals(name)) return channel;
        throw new AssertionError(name);
    }

    /**
     * A second device of the account. One Robolectric app holds only one device's files, so the other
     * device is played through the stand-in's API with the app's own MemberCrypto, as a second install
     * would: paired on the member page, it unwraps the account key and reads and writes sealed records.
     */
    private final class Device {
        final String token, accountId;
        final byte[] key;

        /**
         * Pairs like a real install. It creates a key pair and a random 32-byte poll secret, sends
         * the public key with the pairing start, has the returned code approved for the account
         * and polls for the bundle.
         */
        Device() throws Exception {
            final KeyPair pair = MemberCrypto.pair();
            final ECPublicKey own = (ECPublicKey) pair.getPublic();
            final String secret = MemberCrypto.b64(MemberCrypto.random(32));
            // Record calls authenticate with the hash of the secret plus ":device", while the
            // secret itself is sent only in the pairing calls.
            token = MemberCrypto.hash(secret + ":device");
            final JSONObject started = https("/api/members/pair/start", new JSONObject().put("installationId", UUID.randomUUID().toString())
                    .put("pollSecret", secret).put("deviceToken", token).put("name", "Phone").put("platform", "android").put("publicKey", new JSONObject()
                            .put("kty", "EC").put("crv", "P-256").put("x", MemberCrypto.b64(MemberCrypto.coordinate(own.getW().getAffineX())))
                            .put("y", MemberCrypto.b64(MemberCrypto.coordinate(own.getW().getAffineY())))), null);
            final String pairId = started.getString("pairId");
            https("/mitglieder/approve", new JSONObject().put("code", started.getString("code")).put("account", account), null);
            final JSONObject approved = https("/api/members/pair/poll", new JSONObject().put("pairId", pairId).put("pollSecret", secret), null);
            accountId = approved.getString("accountId");
            final JSONObject peer = approved.getJSONObject("bundle").getJSONObject("publicKey"), wrapped = approved.getJSONObject("bundle").getJSONObject("wrappedKey");
            // The key that opens the wrapped account key comes from this device's private key, the
            // peer's x and y, and the pair id.
            final byte[] exchange = MemberCrypto.pairingKey(MemberCrypto.b64(pair.getPrivate().getEncoded()), peer.getString("x"), peer.getString("y"), pairId);
            // The opened plaintext is JSON whose key field holds the account key; the associated
            // data string binds it to this account and this pairing.
            key = MemberCrypto.bytes(new JSONObject(new String(MemberCrypto.open(exchange, MemberCrypto.bytes(wrapped.getString("nonce")),
                    MemberCrypto.bytes(wrapped.getString("ciphertext")), "zf1|" + accountId + "|" + pairId + "|pairing"), MemberCrypto.UTF8)).getString("key"));
        }

        /** The account's records by entity id, each with its opened value (one page holds them all here). */
        Map<String, JSONObject> records() throws Exception {
            final Map<String, JSONObject> result = new HashMap<>();
            final JSONArray rows = https("/api/members/records?cursor=0", null, token).getJSONArray("records");
            for (int index = 0; index < rows.length(); index++) {
                final JSONObject row = rows.getJSONObject(index), payload = row.getJSONObject("payload");
                // Each payload is opened with the account key under associated data built from
                // account, entity id and type, and the result is stored back on the row as "value"
                // beside its revision and deleted fields.
                row.put("value", new JSONObject(new String(MemberCrypto.open(key, MemberCrypto.bytes(payload.getString("nonce")), MemberCrypto.bytes(payload.getString("ciphertext")),
                        MemberCrypto.aad(accountId, row.getString("entityId"), row.getString("type"))), MemberCrypto.UTF8)));
                result.put(row.getString("entityId"), row);
            }
            return result;
        }

        /** The playlist source the TV published to the account. */
        String source() throws Exception {
            // Returns the sourceId of the first source record found; with a single source in the
            // account, that is the TV's playlist.
            for (JSONObject row : records().values()) if (row.getString("type").equals("source")) return row.getJSONObject("value").getString("sourceId");
            throw new AssertionError("no source");
        }

        String entity(String type, String source, Channel channel) throws Exception {
            // Entity ids are derived from the account key, the record type, the source and a
            // content key built from kind and URL, so the phone and the TV compute the same id for
            // the same channel.
            return MemberCrypto.entity(key, type, source, MemberCrypto.content(channel.kind, channel.url));
        }

        /** The record value the app writes for a channel. */
        JSONObject value(String source, Channel channel) throws Exception {
            // Kind is lower-cased with the root locale, so the value does not change with the
            // device language.
            return new JSONObject().put("schema", 1).put("sourceId", source).put("contentKey", MemberCrypto.content(channel.kind, channel.url))
                    .put("name", channel.name).put("kind", channel.kind.toLowerCase(Locale.ROOT)).put("guideId", channel.id).put("group", channel.group);
        }

        void write(String entity, String type, String base, JSONObject value) throws Exception {
            // Every write uses a fresh random 12-byte nonce; nonce and ciphertext travel
            // base64-encoded in a version 1 payload.
            final byte[] nonce = MemberCrypto.random(12);
            // baseRevision names the revision this write replaces, "0" for a new record; the
            // conflict test writes on a revision the TV has not yet seen.
            https("/api/members/records", new JSONObject().put("entityId", entity).put("type", type).put("baseRevision", base)
                    .put("operationId", UUID.randomUUID().toString()).put("deleted", false).put("payload", new JSONObject().put("v", 1)
                            .put("nonce", MemberCrypto.b64(nonce)).put("ciphertext", MemberCrypto.b64(MemberCrypto.seal(key, nonce,
                                    value.toString().getBytes(MemberCrypto.UTF8), MemberCrypto.aad(accountId, entity, type))))), token);
        }
    }

    @Test public void pairingOnTheMemberPageConnectsTheTvAndDisconnectUnlinksIt() throws Exception {
        paired();
        // Pairing connects the device but leaves sync off until it is enabled.
        assertTrue(activity.sync.connected());
        assertFalse(activity.sync.enabled());
        final Dialog dialog = mine();
        assertTrue(shown(dialog).contains(AppText.text("sync.sync_now")));
        click(dialog, "ui.disconnect_this_device");
        confirm();
        await(() -> AppText.text("ui.device_disconnected_locally_if_offline_also_revoke_it_in").equals(activity.sync.status()));
        assertFalse(activity.sync.connected());
    }

    @Test public void unreadableAccountDetailsStillLetTheTvPairAgain() throws Exception {
        // Garbage in the stored account file must not prevent a new pairing.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "member-sync-v1.enc").toPath(),
                "damaged".getBytes(MemberCrypto.UTF8));
        paired();
        assertTrue(activity.sync.connected());
    }

    @Test public void withoutASubscriptionSyncIsRefusedAndGooglePlayIsUnavailableHere() throws Exception {
        paired();
        click(mine(), "sync.enable_sync");
        confirm();
        // The enabling sync and the timed one name the missing subscription with their own texts.
        final List<String> refused = Arrays.asList(AppText.text("sync.device_sync_requires_an_active_android_pro_annual_subscription"),
                AppText.text("billing.an_android_pro_annual_subscription_is_required_subscribe_or"));
        // Waits until the status shows either refusal text.
        await(() -> refused.contains(activity.sync.status()));
        click(mine(), "ui.subscribe_to_android_pro_annually");
        final String unavailable = AppText.text("billing.the_android_annual_subscription_is_currently_unavailable_in_google");
        // Subscribing in this environment only shows the billing-unavailable toast.
        await(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
        // Clears earlier toasts so the next check sees only what the restore action shows.
        ShadowToast.reset();
        click(mine(), "billing.restore_google_play_purchases");
        // On the reused client the library follows "unavailable" with its service-disconnected callback.
        final List<String> store = Arrays.asList(unavailable, AppText.text("ui.disconnected_from_google_play_please_try_again"));
        await(() -> ShadowToast.shownToastCount() > 0 && store.contains(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void favouritesAndPositionsReachTheOtherDeviceAndBack() throws Exception {
        synced();
        final Device phone = new Device();
        // The active profile id is the one the sync hooks below are given.
        final String source = phone.source(), profile = activity.profiles.activeId();
        final Channel news = channel("LIVE", "Aurora News"), valley = channel("MOVIE", "Quiet Valley");
        activity.toggleFavorite(news);
        // The player's hooks: playback starts, then reports its position.
        activity.sync.started(profile, valley, 0, true);
        activity.sync.progress(profile, valley, 42000, 90000, false, true);
        // The phone computes the ids of the TV's two records from the same source, so it can find
        // them among its own records.
        final String favorite = phone.entity("favorite", source, news), progress = phone.entity("progress", source, valley);
        // Polls the phone's records until both exist and the position is 42000 ms; checked
        // exceptions are rethrown as assertion errors because the lambda cannot throw them.
        await(() -> {
            try {
                final Map<String, JSONObject> records = phone.records();
                return records.containsKey(favorite) && records.containsKey(progress)
                        && records.get(progress).getJSONObject("value").getLong("positionMs") == 42000;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        assertTrue(phone.records().get(favorite).getJSONObject("value").getBoolean("favorite"));
        final Channel kids = channel("LIVE", "Kids Corner"), train = channel("MOVIE", "Night Train");
        // New records on the phone start from base revision "0".
        phone.write(phone.entity("favorite", source, kids), "favorite", "0", phone.value(source, kids).put("favorite", true));
        // The duration is 107 minutes, that is 6,420,000 ms, with the position at 61000 ms and the
        // film not completed.
        phone.write(phone.entity("progress", source, train), "progress", "0", phone.value(source, train).put("positionMs", 61000).put("durationMs", 107 * 60000)
                .put("completed", false).put("cycleId", "c").put("sessionId", "s").put("sessionSeq", 1));
        click(mine(), "sync.sync_now");
        // After a manual sync, the favourite the phone added and the one the TV set itself are
        // both present.
        await(() -> activity.favorites.contains(kids.key()) && activity.favorites.contains(news.key()));
        // Resuming the film returns the phone's 61000 ms position.
        assertEquals(61000, activity.sync.resume(profile, train));
    }

    /** Review conflicts: picks the local version for the one open conflict, this channel's. */
    private void useLocal(Channel channel) {
        click(mine(), "ui.review_conflicts");
        await(() -> {
            final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
            return list != null && list.getCount() == 1 && channel.name.equals(list.getItemAtPosition(0).toString());
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> true);
        confirm();
    }

    @Test public void aConcurrentChangeBecomesAConflictThatTheLocalVersionSettles() throws Exception {
        synced();
        // As while the app is in the background: no timed sync runs between the two devices' writes.
        activity.sync.visible(false);
        final Device phone = new Device();
        final String source = phone.source();
        final Channel news = channel("LIVE", "Aurora News");
        final String entity = phone.entity("favorite", source, news);
        activity.toggleFavorite(news);
        await(() -> {
            // Waits until the TV's favourite has reached the server, where it is revision 1, as
            // the phone's write below assumes.
            try { return phone.records().containsKey(entity); } catch (Exception error) { throw new AssertionError(error); }
        });
        // The phone overwrites it on base revision 1, which makes the server's copy revision 2.
        phone.write(entity, "favorite", "1", phone.value(source, news).put("favorite", true));
        // The TV takes the favourite back on revision 1, which the phone has replaced: 409.
        activity.toggleFavorite(news);
        await(() -> activity.sync.status().equals(AppText.text("ui.concurrent_change_review_the_conflict_under_my_zapfaster")));
        // While sync is paused the local version is refused and the conflict stays.
        click(mine(), "sync.pause_sync");
        useLocal(news);
        await(() -> activity.sync.status().equals(AppText.text("sync.please_enable_sync_first")));
        click(mine(), "sync.enable_sync");
        confirm();
        useLocal(news);
        await(() -> {
            try {
                final JSONObject row = phone.records().get(entity);
                // Revision 3 marked deleted shows that the TV's local removal replaced the phone's
                // revision 2.
                return row.getString("revision").equals("3") && row.getBoolean("deleted");
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        // The deleted record still carries a value, and its favorite flag is false.
        assertFalse(phone.records().get(entity).getJSONObject("value").getBoolean("favorite"));
    }
}
