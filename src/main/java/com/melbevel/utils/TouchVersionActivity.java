/*
 * Keeps the screen awake while power is connected. A disconnect broadcast sets the system
 * screen-off timeout to 15000 ms and releases the shared wake lock. Any other action creates that
 * lock once and acquires it if it isn't already held. The static lock is what links the two
 * branches across separate receiver instances.
 */
package com.melbevel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class TouchVersionActivity extends BroadcastReceiver {

    // Kept across broadcasts so the lock taken on power connect can be released on disconnect
    private static PowerManager.WakeLock fullWakeLock;

    private void resolveIntent(Intent intent) {

        Log.d("NFC", "Mifare Classic!!!");

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // Every action other than disconnect takes the acquire branch, including connect. A
            // null action throws here and lands in the catch below.
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // 15000 ms is 15 seconds. Writing this system setting throws a SecurityException
                // when the app lacks the permission, and the catch below absorbs it.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
                if (fullWakeLock != null && fullWakeLock.isHeld()) {
                    fullWakeLock.release();
                }
            } else {
                if (fullWakeLock == null) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
                }
                // The isHeld checks keep acquire and release paired, so repeated connect
                // broadcasts don't stack references on the counted lock.
                if (!fullWakeLock.isHeld()) {
                    fullWakeLock.acquire();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {


    }
}
