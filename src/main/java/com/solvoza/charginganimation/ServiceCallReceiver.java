/*
 * Relays each received broadcast to ChargeAnimService with the same action and extras. It starts
 * the service in the foreground on API 26 and above, where background starts are restricted, and
 * as a plain service on lower versions.
 */
package com.solvoza.charginganimation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ServiceCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, ChargeAnimService.class);
        serviceIntent.setAction(intent.getAction());

        Bundle extras = intent.getExtras();
        if(extras != null) {
            serviceIntent.putExtras(extras);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

    }
}
