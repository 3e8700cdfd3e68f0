package com.melbevel.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers the geofence notification (id 2) posted by BackgroundService: "Sim" sends the location's
 * scenes to its central, and both answers dismiss the notification.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BackgroundService.YES_ANSWER.equals(intent.getAction())) {
            ScreenConf screenConf = (ScreenConf) context.getApplicationContext();
            screenConf.setContext(context.getApplicationContext());
            screenConf.sendToMelbeVelSocketCentral(intent.getStringExtra(BackgroundService.EXTRA_COMMAND), intent.getIntExtra(BackgroundService.EXTRA_CENTRAL, 0), true);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
    }
}
