/*
 * Static pass-through helpers that create a notification builder or channel, start a foreground
 * service, or put a service in the foreground. Each forwards its arguments unchanged to one
 * platform call and returns that call's result; noop does nothing.
 */
package de.eldanex.auroratv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ApiCompat {
  public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static ComponentName startForegroundService(
      MainActivity activity,
      Intent intent) {
    return activity.startForegroundService(intent);
  }

  public static void noop() {}

  public static void startForeground(
      WireGuardService service,
      int notificationId,
      Notification notification,
      int foregroundServiceType) {
    // The type argument goes straight to the three-argument startForeground overload.
    service.startForeground(notificationId, notification, foregroundServiceType);
  }
}
