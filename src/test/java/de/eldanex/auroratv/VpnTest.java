/*
 * Drives the app's WireGuard feature end to end: each test starts MainActivity through TvTest,
 * opens the VPN screen or pairing, and plays the phone's part by posting wg-quick profiles to the
 * TV's setup server with that server's bearer token. Buttons are found in the dialog's view tree
 * by their app texts. Robolectric does not start services on its own, so runService builds
 * WireGuardService from the intent the app queued. The status and notice texts are read from the
 * layout around the connect button, and await keeps the main looper turning until tunnel changes
 * land.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public class VpnTest extends TvTest {
    private MainActivity activity;
    private Dialog screen;
    /**
     * Shared by the helpers within one test; http writes each response body into reply[0], so it
     * holds only the latest reply.
     */
    private final String[] reply = new String[1];

    /** A wg-quick profile with fresh keys; ListenPort is a setting the app does not keep. */
    private static String profile(String allowed) {
        // Each call makes two new key pairs, one for the interface's private key and one for the
        // peer's public key, so no two profiles are alike; the allowed argument becomes the
        // AllowedIPs line verbatim.
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\nAddress = 10.8.0.2/32\nDNS = 10.8.0.1\nListenPort = 51820\n\n"
                + "[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64() + "\nAllowedIPs = " + allowed + "\nEndpoint = 127.0.0.1:51820\n";
    }

    /** The phone's /vpn page sending a profile to the TV. */
    private int send(String allowed) throws Exception {
        // Returns the HTTP status and leaves the body in reply; the profile goes as the JSON
        // string field config, so JSONObject escapes its newlines.
        return http("POST", "/api/vpn/import", activity.server.token, new JSONObject().put("config", profile(allowed)).toString(), reply);
    }

    /** Starts the app with its VPN screen open and the setup server running. */
    private void vpnScreen() {
        activity = startMain();
        // openVpn must run before getLatestDialog so the VPN dialog is the one captured; pairing
        // comes before any send in each test here.
        activity.openVpn();
        screen = ShadowDialog.getLatestDialog();
        activity.pairing("vpn", "vpn.set_up_wireguard_using_your_phone_scan_the_qr");
    }

    private LinearLayout layout() {
        // The status and notice views are found relative to the connect button's parent, so that
        // button must be on screen or getParent throws a NullPointerException.
        return (LinearLayout) button(screen.getWindow().getDecorView(), AppText.text("vpn.connect_wireguard")).getParent();
    }

    /**
     * Assumes the status text is the layout's first child and the notice its second.
     */
    private String status() { return ((TextView) layout().getChildAt(0)).getText().toString(); }

    private String notice() { return ((TextView) layout().getChildAt(1)).getText().toString(); }

    private static Button button(View view, String label) {
        // Searches depth first through views, so the first match in layout order wins; null when
        // no button has the label.
        for (Button button : views(view, Button.class)) if (button.getText().toString().equals(label)) return button;
        return null;
    }

    private void click(String key) {
        button(screen.getWindow().getDecorView(), AppText.text(key)).performClick();
        // The condition already holds, so await skips its loop but still idles the main looper
        // once, letting work the click posted run before the screen is read.
        await(() -> true);
    }

    /** Runs the service the button started, as the TV system would. */
    private void runService() {
        // getNextStartedService takes the oldest queued start, so each call handles one start in
        // order; startCommand then delivers it with flags 0 and start id 1.
        final Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(WireGuardService.class, intent).create().startCommand(0, 1);
    }

    @Test public void aProfileFromThePhoneIsStoredForThisAppOnlyAndABadOneIsRefused() throws Exception {
        activity = startMain();
        activity.pairing("vpn", "vpn.set_up_wireguard_using_your_phone_scan_the_qr");
        // This send comes before openVpn, so the import is refused while the VPN screen is closed.
        assertEquals(400, send("0.0.0.0/0"));
        assertEquals(AppText.text("vpn.please_open_wireguard_import_on_the_tv"), reply[0]);
        activity.openVpn();
        // Without a full-tunnel route the profile is not valid.
        assertEquals(400, send("10.0.0.0/24"));
        assertEquals(WireGuardProfile.ERROR, reply[0]);
        // A refused profile leaves no encrypted file behind.
        assertFalse(new File(activity.getFilesDir(), "wireguard.enc").exists());
        assertEquals(200, send("0.0.0.0/0, ::/0"));
        assertEquals(AppText.text("vpn.wireguard_profile_saved_start_the_connection_on_the_tv"), reply[0]);
        // The saved profile is read back through Vault and parsed again to check that it is
        // limited to this package and has no ListenPort.
        final Config stored = Config.parse(new ByteArrayInputStream(new Vault(activity).read("wireguard.enc").getBytes(StandardCharsets.UTF_8)));
        assertEquals(Set.of(activity.getPackageName()), stored.getInterface().getIncludedApplications());
        assertFalse(stored.getInterface().getListenPort().isPresent());
        assertEquals(200, http("GET", "/api/vpn", activity.server.token, null, reply));
        final JSONObject info = new JSONObject(reply[0]);
        assertTrue(info.getBoolean("saved") && !info.getBoolean("active"));
        assertEquals(AppText.text("vpn.wireguard_profile_saved_connect_on_the_tv"), info.getString("status"));
    }

    @Test public void connectShowsTheHandshakeAndAProfileInUseIsNeitherReplacedNorRemoved() throws Exception {
        // The user approved the app's VPN before.
        ShadowVpnService.setPrepareResult(null);
        vpnScreen();
        final WireGuardController controller = WireGuardController.get(activity);
        click("vpn.connect_wireguard");
        // Connecting with no saved profile only shows a notice.
        assertEquals(AppText.text("vpn.please_import_a_wireguard_profile_using_your_phone_first"), notice());
        assertEquals(200, send("0.0.0.0/0"));
        click("vpn.connect_wireguard");
        runService();
        await(controller::active);
        await(() -> status().contains(AppText.text("ui.last_handshake")));
        assertTrue(status(), status().startsWith(AppText.text("vpn.wireguard_tunnel_active")));
        // While the tunnel is up a new import is refused and removal is blocked, so the saved
        // profile stays.
        assertEquals(400, send("0.0.0.0/0"));
        assertEquals(AppText.text("vpn.please_disconnect_wireguard_on_the_tv_first"), reply[0]);
        click("vpn.remove_wireguard_profile");
        assertEquals(AppText.text("vpn.please_disconnect_wireguard_first"), notice());
        assertTrue(controller.saved());
        click("vpn.disconnect_wireguard");
        runService();
        // Disconnecting also goes through the service, which must run before the state changes.
        await(() -> !controller.active() && !controller.busy());
        await(() -> status().equals(AppText.text("vpn.wireguard_disconnected")));
        click("vpn.remove_wireguard_profile");
        assertFalse(controller.saved());
        assertFalse(new File(activity.getFilesDir(), "wireguard.enc").exists());
        await(() -> status().equals(AppText.text("vpn.wireguard_profile_removed")));
    }

    @Test public void withTheRequirementOnAChannelPlaysOnlyWhileTheTunnelIsUp() throws Exception {
        provider("");
        Files.write(media.resolve("news.ts"), wav(1));
        final Channel news = new Channel("1", "Aurora News", "News", "", provider("/news.ts"), "live");
        vpnScreen();
        final WireGuardController controller = WireGuardController.get(activity);
        ((Button) layout().getChildAt(layout().getChildCount() - 1)).performClick();
        // With the layout's last button clicked just above, playback is refused with a toast while
        // no tunnel is up.
        activity.play(news);
        assertFalse(activity.player.showing());
        assertEquals(AppText.text("player.playback_blocked_please_connect_your_vpn_app_first"), ShadowToast.getTextOfLatestToast());
        assertEquals(200, send("0.0.0.0/0"));
        // Connect asks for the VPN consent; the TV's dialog answers it with OK.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        click("vpn.connect_wireguard");
        // The consent intent comes from the activity's started activities; prepare is then reset
        // so consent counts as given when the OK result arrives.
        final Intent consent = shadowOf(activity).getNextStartedActivity();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        runService();
        await(controller::active);
        activity.play(news);
        await(() -> activity.player.player != null && activity.player.player.getPlaybackState() >= Player.STATE_READY);
        click("vpn.disconnect_wireguard");
        runService();
        // Losing the tunnel stops playback and releases the player, leaving player null.
        await(() -> AppText.text("player.playback_stopped_no_vpn_detected_for_zapfaster_iptv").equals(activity.player.status()));
        assertNull(activity.player.player);
        // Without close, TvTest's cleanup would keep idling for up to ten seconds on a showing
        // player whose status is not playback ended.
        activity.player.close();
    }
}
