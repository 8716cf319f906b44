/*
 * Forwards every broadcast it receives to AlarmAudioService, copying the action and all extras so
 * the service can tell which notification action fired. On API 26 and above it uses
 * startForegroundService, which obliges the service to call startForeground shortly after it
 * starts.
 */
package com.solvoza.charginganimation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class NotificationActionReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // The Intent to be used to start the Service
        Intent serviceIntent = new Intent(context, AlarmAudioService.class);
        serviceIntent.setAction(intent.getAction());

        Bundle extras = intent.getExtras();
        if(extras != null) {
            serviceIntent.putExtras(extras);
        }

        // Start the Service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            // backwards compatibility
            context.startService(serviceIntent);
        }

    }
}
