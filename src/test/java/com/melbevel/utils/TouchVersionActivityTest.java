package com.melbevel.utils;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.melbevel.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchVersionActivityTest {

    @Test
    public void powerConnectedHoldsTheScreenOnAndDisconnectedLetsItGoOffAfter15s() throws Exception {
        ScreenConf app = (ScreenConf) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        App.idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        App.idle();
        assertFalse(lock.isHeld());
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }
}
