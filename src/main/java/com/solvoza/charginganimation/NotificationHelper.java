package com.solvoza.charginganimation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.y;

public class NotificationHelper extends ContextWrapper {

    public static y.b buildNotification(String title, String description) {
        Intent stopIntent = new Intent(MyApplication.appContext, NotificationActionReceiver.class);
        stopIntent.setAction("action_audio_stop");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(MyApplication.appContext,1212, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long[] pattern = {0};
        boolean shouldVibrate = MyApplication.prefs.getBoolean("isVibrateOnAlarm",false);
        if(shouldVibrate){
            pattern = new long[] {1000, 1000};
        }

        y.b builder = new y.b(MyApplication.appContext, "com.solvoza.charginganimation.notification")
                .a(title)
                .b(description)
                .a(R.drawable.icn_close, MyApplication.appContext.getString(R.string.txt_Stop), stopPendingIntent)
                .a(R.drawable.icn_alarm)
                .b(false)
                .c(1)
                .b(2)
                .a(pattern)
                .a(true);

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

    public static void cancel2(int notifId) {
        getManager().cancel(notifId);
    }

    private static NotificationManager notificationManager;

    public static NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) MyApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    protected NotificationHelper() {
        super(null);
    }
}
