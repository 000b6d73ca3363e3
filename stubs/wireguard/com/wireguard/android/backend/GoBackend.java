/*
 * Stand-in for com.wireguard.android.backend.GoBackend of com.wireguard.android:tunnel 1.0.20260102.
 * The real backend runs the tunnel through the TV's VpnService and the native wg-go library, neither
 * of which exists on the host. This one keeps the backend's bookkeeping (one current tunnel and its
 * config, the VPN consent check, the onStateChange callbacks) but moves no packets; its statistics
 * list the config's peers with the time the tunnel came up as their latest handshake. While the
 * tunnel is up, the app's default network is a VPN network, as the TV's VpnService makes it: the
 * active network of Robolectric's ConnectivityManager has TRANSPORT_VPN and the registered
 * default-network callbacks are told; when it goes down, the network before it is the default again.
 * It must come ahead of the real library on the class path.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class GoBackend {
    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;
    private long upSince;
    /** The default network's info before the tunnel came up. */
    private NetworkInfo underlying;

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
            vpnNetwork(true);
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
        vpnNetwork(false);
        tunnel.onStateChange(Tunnel.State.DOWN);
    }

    /**
     * Makes the VPN the default network, or the one before it again. setNetworkCapabilities tells
     * the default-network callbacks on their handlers: onAvailable and onCapabilitiesChanged for the
     * new default, onLost for the VPN that went away.
     */
    private void vpnNetwork(boolean up) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager networks = Shadow.extract(manager);
        Network vpn;
        NetworkCapabilities capabilities;
        if (up) {
            underlying = manager.getActiveNetworkInfo();
            networks.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            vpn = manager.getActiveNetwork();
            capabilities = ShadowNetworkCapabilities.newInstance();
            ((ShadowNetworkCapabilities) Shadow.extract(capabilities)).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            networks.setNetworkCapabilities(vpn, capabilities);
        } else {
            vpn = manager.getActiveNetwork();
            capabilities = manager.getNetworkCapabilities(vpn);
            networks.setActiveNetworkInfo(underlying);
            networks.setNetworkCapabilities(vpn, capabilities);
            Network before = manager.getActiveNetwork();
            if (before != null) networks.setNetworkCapabilities(before, manager.getNetworkCapabilities(before));
        }
    }
}
