/*
 * Tracks whether the default network carries a VPN transport and gates an action on it. A
 * default-network callback feeds update(), which stores two flags: whether the state is known and
 * whether a VPN is detected. The changed runnable fires only when that pair actually changes.
 * Callback work runs on the handler's thread. From API 26 the callback is registered with the
 * handler directly; below that, callbacks are posted to it and re-query the active network through
 * refresh(). allowed() combines the flags with the separately set requirement.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class VpnMonitor implements AutoCloseable {
    private final ConnectivityManager manager;
    private final Handler handler;
    private final Runnable changed;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            dispatch(() -> {
                // Below API 26, the callback's own data is ignored and the active network is
                // re-read. From API 26, a newly available network is marked unknown until
                // onCapabilitiesChanged delivers its transports.
                if (Build.VERSION.SDK_INT < 26) {
                    refresh();
                } else {
                    update(false, false);
                }
            });
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            dispatch(() -> {
                if (Build.VERSION.SDK_INT < 26) {
                    refresh();
                } else {
                    update(true, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
            });
        }

        @Override
        public void onLost(Network network) {
            dispatch(() -> {
                if (Build.VERSION.SDK_INT < 26) {
                    refresh();
                } else {
                    update(true, false);
                }
            });
        }

        @Override
        public void onUnavailable() {
            // No default network is available, so the state is known with no VPN.
            dispatch(() -> update(true, false));
        }
    };
    /**
     * These flags are volatile because allowed(), status() and close() may run on threads other
     * than the handler.
     */
    private volatile boolean known;
    private volatile boolean detected;
    private volatile boolean required;
    private volatile boolean closed;
    private boolean registered;

    VpnMonitor(Context context, Handler handler, Runnable changed) {
        manager = context.getSystemService(ConnectivityManager.class);
        this.handler = handler;
        this.changed = changed;
        // If registration throws, registered stays false. Both this catch and any later refresh()
        // then report the state as unknown.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                manager.registerDefaultNetworkCallback(callback, handler);
            } else {
                manager.registerDefaultNetworkCallback(callback);
            }
            registered = true;
            // Fills the state right away instead of waiting for the first callback.
            refresh();
        } catch (RuntimeException failure) {
            update(false, false);
        }
    }

    private void dispatch(Runnable action) {
        // Runs inline when already on the handler's looper and posts otherwise. closed is checked
        // when the action runs, so work queued before close() does nothing.
        if (Looper.myLooper() == handler.getLooper()) {
            if (!closed) action.run();
        } else {
            handler.post(() -> {
                if (!closed) action.run();
            });
        }
    }

    private void update(boolean knownValue, boolean detectedValue) {
        if (closed) return;
        // For example, (known=true, detected=false) followed by update(true,false) does not fire
        // changed, while update(true,true) does.
        boolean changedValue = known != knownValue || detected != detectedValue;
        known = knownValue;
        detected = detectedValue;
        if (changedValue) changed.run();
    }

    void refresh() {
        if (closed) return;
        if (!registered) {
            update(false, false);
            return;
        }
        try {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null
                    ? null
                    : manager.getNetworkCapabilities(active);
            update(true, capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        } catch (RuntimeException failure) {
            update(false, false);
        }
    }

    /**
     * Only stores the flag. It does not fire changed, so callers re-evaluate allowed() themselves.
     */
    void require(boolean requiredValue) {
        required = requiredValue;
    }

    boolean allowed() {
        // When not required, the result is always true. When required, the state must be both
        // known and VPN-detected, so an unknown state blocks.
        return !required || (known && detected);
    }

    boolean required() {
        return required;
    }

    /**
     * Returns one of three fixed strings: unknown, VPN detected, or no VPN detected.
     */
    String status() {
        if (!known) return "VPN-Status unbekannt";
        return detected ? "VPN erkannt" : "Kein VPN erkannt";
    }

    @Override
    public void close() {
        // closed is set before unregistering, so callbacks and posted actions still in flight stop
        // at their closed checks.
        closed = true;
        if (registered) {
            manager.unregisterNetworkCallback(callback);
            registered = false;
        }
    }
}
