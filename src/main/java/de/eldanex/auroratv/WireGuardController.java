/*
 * Manages one WireGuard profile kept encrypted in "wireguard.enc" and brings its tunnel up or down
 * through GoBackend on a single worker thread. Volatile fields hold active, busy, saved, the
 * latest handshake time and a status message for display. Callers claim the busy flag with
 * begin(), then call connect or stop with the service. The worker clears busy when it finishes,
 * and startFailed clears it when the service could not start. Import and removal are refused while
 * a tunnel is up or a transition is pending, and poll refreshes the handshake time from peer
 * statistics.
 */
package de.eldanex.auroratv;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WireGuardController implements Tunnel {
    private final Context context;
    private final Vault vault;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private GoBackend backend;
    private volatile boolean active;
    private volatile boolean busy;
    private volatile boolean saved;
    private volatile long handshake;
    private volatile String message = AppText.text("vpn.wireguard_not_connected");

    static WireGuardController get(Context context) {
        // The application object must be the app's own application class, which owns the one
        // controller instance.
        return ((ZapFasterApplication) context.getApplicationContext()).wireGuard();
    }

    WireGuardController(Context context) {
        this.context = context;
        vault = new Vault(context);
        // Based only on whether the file exists. Its contents are checked when connect parses
        // them.
        saved = new File(context.getFilesDir(), "wireguard.enc").exists();
    }

    @Override public String getName() { return "ZapFaster IPTV"; }

    /**
     * Called by the backend. Any state other than UP clears the handshake time and sets the
     * disconnected message.
     */
    @Override public void onStateChange(State state) {
        active = state == State.UP;
        if (!active) {
            handshake = 0;
            message = AppText.text("vpn.wireguard_disconnected");
        }
    }

    synchronized void importConfig(String text) throws Exception {
        if (active || busy) throw new SetupServer.InputException(AppText.text("vpn.please_disconnect_wireguard_on_the_tv_first"));
        Config config;
        try {
            config = WireGuardProfile.parse(text, context.getPackageName());
        } catch (Exception notifyUser) {
            throw new SetupServer.InputException(WireGuardProfile.ERROR);
        }
        // Saves the config re-rendered from the validated result, not the raw input text.
        vault.write("wireguard.enc", config.toWgQuickString());
        saved = true;
        message = AppText.text("vpn.wireguard_profile_saved_connect_on_the_tv");
    }

    synchronized void remove() throws Exception {
        if (active || busy) throw new IllegalStateException();
        vault.remove("wireguard.enc");
        saved = false;
        message = AppText.text("vpn.wireguard_profile_removed");
    }

    boolean active() { return active; }
    boolean busy() { return busy; }
    boolean saved() { return saved; }
    String status() {
        // Inactive gives the message alone. Active appends either the no-handshake text or the
        // handshake time formatted in the app locale.
        return message + (active ? (handshake == 0 ? AppText.text("ui.no_handshake_confirmed_yet")
                : AppText.text("ui.last_handshake") + DateFormat.getTimeInstance(DateFormat.MEDIUM, AppText.locale()).format(new Date(handshake))) : "");
    }

    /**
     * A synchronized test-and-set. A true result obliges the caller to follow with connect, stop
     * or startFailed, otherwise busy stays true.
     */
    synchronized boolean begin() {
        if (busy) return false;
        busy = true;
        return true;
    }

    void connect(WireGuardService service) {
        worker.execute(() -> {
            try {
                Config config = WireGuardProfile.parse(vault.read("wireguard.enc"), context.getPackageName());
                // The backend is created lazily on the worker thread and reused for later state
                // changes.
                if (backend == null) backend = new GoBackend(context);
                backend.setState(this, State.UP, config);
                active = true;
                message = AppText.text("vpn.wireguard_tunnel_active");
                service.connected();
            } catch (Exception | LinkageError failed) {
                message = AppText.text("vpn.could_not_start_wireguard_check_profile_vpn_permission_and");
                active = false;
                service.stopSelf();
            } finally {
                // busy is cleared on success and on failure alike.
                busy = false;
            }
        });
    }

    void startFailed() {
        busy = false;
        message = AppText.text("ui.could_not_start_vpn_service");
    }

    void stop(WireGuardService service) {
        worker.execute(() -> {
            try {
                // With no backend created there is nothing to tear down, but the state is still
                // reset. If setState throws, active is left unchanged and finishStop is not
                // called.
                if (backend != null) backend.setState(this, State.DOWN, null);
                active = false;
                handshake = 0;
                message = AppText.text("vpn.wireguard_disconnected");
                service.finishStop();
            } catch (Exception failed) {
                message = AppText.text("ui.disconnect_failed_please_use_android_vpn_settings");
            } finally {
                busy = false;
            }
        });
    }

    void poll() {
        // Skipped while inactive or mid-transition. active is checked again inside because it may
        // change before the task runs.
        if (!active || busy) return;
        worker.execute(() -> {
            try {
                if (backend == null || !active) return;
                Statistics statistics = backend.getStatistics(this);
                long latest = 0;
                // Takes the newest handshake across all peers, or 0 when none is reported.
                for (Key key : statistics.peers()) {
                    Statistics.PeerStats peer = statistics.peer(key);
                    if (peer != null) latest = Math.max(latest, peer.latestHandshakeEpochMillis());
                }
                handshake = latest;
            } catch (Exception ignored) {
            }
        });
    }
}
