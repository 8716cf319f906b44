/*
 * Builds the alarm notification, and owns the notification channel and a cached
 * NotificationManager. All of this goes through static members that use MyApplication.appContext,
 * so that context must be set before any call. The builder and createChannel share one channel id.
 * On Android 8.0 and later, createChannel must run before a notification built here is posted, and
 * the channel's settings then govern sound, vibration and importance.
 */
package com.solvoza.charginganimation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper extends ContextWrapper {

    public static NotificationCompat.Builder buildNotification(String title, String description) {
        // The Stop action broadcasts this intent to NotificationActionReceiver. Request code 1212
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on each build.
        Intent stopIntent = new Intent(MyApplication.appContext, NotificationActionReceiver.class);
        stopIntent.setAction("action_audio_stop");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(MyApplication.appContext,1212, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A pattern gives a delay, then an on-time, in milliseconds. {0} vibrates for nothing,
        // while {1000, 1000} waits one second and then vibrates for one second.
        long[] pattern = {0};
        boolean shouldVibrate = MyApplication.prefs.getBoolean("isVibrateOnAlarm",false);
        if(shouldVibrate){
            pattern = new long[] {1000, 1000};
        }

        // Auto-cancel removes the notification when tapped, and the non-ongoing state lets the
        // user swipe it away. The caller still has to post the returned builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.appContext, "com.solvoza.charginganimation.notification")
                .setContentTitle(title)
                .setContentText(description)
                .addAction(R.drawable.icn_close, MyApplication.appContext.getString(R.string.txt_Stop), stopPendingIntent)
                .setSmallIcon(R.drawable.icn_alarm)
                .setOngoing(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(pattern)
                .setAutoCancel(true);

        return builder;
    }

    public static void createChannel() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create android 8.0 Notification Channel
            NotificationChannel notificationChannel = new NotificationChannel("com.solvoza.charginganimation.notification",
                    "CHARGING ANIM CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null,null);
            getManager().createNotificationChannel(notificationChannel);
        }
    }

    public static void cancel(int notifId) {
        getManager().cancel(notifId);
    }

    private static NotificationManager notificationManager;

    public static NotificationManager getManager() {
        // Fetched once and cached in the static field, so every caller shares one manager.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) MyApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    protected NotificationHelper() {
        // The null base leaves an instance with no context; every member shown here is static and
        // uses appContext instead.
        super(null);
    }
}
