/*
 * Robolectric tests of the PrefsManager rules for sleep time and safe Wi-Fi. inSleep sets a period
 * at offsets from now through the test base and asks whether now falls inside it. The safe-area
 * test switches the shadow Wi-Fi's SSID in and out of the stored safe set.
 */
package com.mivevex.yfelock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

public class PrefsRulesTest extends AppTestBase {
    private boolean inSleep(int fromNow, int toNow) {
        setSleepAroundNow(fromNow, toNow);
        return prefs().isCurrentInSleepTime();
    }

    @Test
    public void sleepPeriodInsideOutsideAndAcrossMidnight() {
        assertFalse(prefs().isCurrentInSleepTime());
        assertTrue(inSleep(-5, 5));
        assertFalse(inSleep(5, 60));
        // start after end: the period crosses midnight
        assertTrue(inSleep(720, 719));
        // Start after end again, but now lies in the gap between end and start, so it is outside.
        assertFalse(inSleep(2, -2));
    }

    @Test
    public void safeAreaMatchesTheCurrentWifiName() {
        SharedPreferences prefs = app.getSharedPreferences("yfelock", Context.MODE_PRIVATE);
        prefs.edit().putStringSet("safe_wifi", Collections.singleton("Home")).commit();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertFalse(prefs().isCurrentInSafeArea());
        shadowOf(info).setSSID("Home");
        assertTrue(prefs().isCurrentInSafeArea());
    }
}
