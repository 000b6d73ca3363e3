package de.eldanex.auroratv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while WireGuardController brings the tunnel up or down. The
 * activity claims the controller with begin() and starts this service with ACTION_CONNECT or
 * ACTION_STOP.
 */
public final class WireGuardService extends Service {
    static final String ACTION_CONNECT = "de.eldanex.auroratv.action.WIREGUARD_CONNECT";
    static final String ACTION_STOP = "de.eldanex.auroratv.action.WIREGUARD_STOP";
    private static final String CHANNEL = "wireguard";
    private static final int NOTIFICATION = 1;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean connect = intent != null && ACTION_CONNECT.equals(intent.getAction());
        Notification notification = notification(AppText.text(connect ? "vpn.starting_wireguard" : "vpn.disconnect_wireguard"));
        // The manifest declares systemExempted, which a VPN app holding the user's VPN consent
        // may use (Android 14+ also wants FOREGROUND_SERVICE_SYSTEM_EXEMPTED).
        if (Build.VERSION.SDK_INT >= 29) {
            ApiCompat.startForeground(this, NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION, notification);
        }
        WireGuardController controller = WireGuardController.get(this);
        if (connect) controller.connect(this); else controller.stop(this);
        // Not restarted by the system: a restart would come without the activity's begin().
        return START_NOT_STICKY;
    }

    /** Called on the controller's worker once the tunnel is up. */
    void connected() {
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(AppText.text("vpn.wireguard_tunnel_active")));
    }

    /** Called on the controller's worker once the tunnel is down. */
    void finishStop() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification notification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    ApiCompat.newNotificationChannel(CHANNEL, AppText.text("ui.vpn_privacy"), NotificationManager.IMPORTANCE_LOW));
            builder = ApiCompat.newNotificationBuilder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.app_icon).setContentTitle(text).setOngoing(true).build();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
