/*
 * Stand-in for com.wireguard.android.backend.GoBackend of com.wireguard.android:tunnel 1.0.20260102.
 * The real backend runs the tunnel through the TV's VpnService and the native wg-go library, neither
 * of which exists on the host. This one keeps the backend's bookkeeping (one current tunnel and its
 * config, the VPN consent check, the onStateChange callbacks) but moves no packets; its statistics
 * list the config's peers with the time the tunnel came up as their latest handshake.
 * It must come ahead of the real library on the class path.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

public final class GoBackend {
    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;
    private long upSince;

    public GoBackend(Context context) {
        this.context = context;
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        if (tunnel != currentTunnel) return statistics;
        for (Peer peer : currentConfig.getPeers()) statistics.add(peer.getPublicKey(), 0, 0, upSince);
        return statistics;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.UP) {
            if (tunnel == currentTunnel && config == currentConfig) return state;
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            // As on the TV: without the user's VPN consent the tunnel cannot start.
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            // One tunnel at a time: a different current one goes down first.
            if (currentTunnel != null) down();
            currentTunnel = tunnel;
            currentConfig = config;
            upSince = System.currentTimeMillis();
            tunnel.onStateChange(Tunnel.State.UP);
        } else if (tunnel == currentTunnel) {
            down();
        }
        return getState(tunnel);
    }

    private void down() {
        Tunnel tunnel = currentTunnel;
        currentTunnel = null;
        currentConfig = null;
        upSince = 0;
        tunnel.onStateChange(Tunnel.State.DOWN);
    }
}
