/*
 * Drives BluetoothLeService directly against the lock object and checks the numeric status it
 * reports, the status and acknowledgement broadcasts it sends, and what it stores in prefs.
 * lastSent scans the recorded broadcasts newest first for one carrying this test's address. The
 * tests cover the status sequence through connect, turn-off, rescan, loss and unbind; a refused
 * password; commands while disconnected; a password change kept only on the lock's answer; and
 * what a disconnect records and notifies.
 */
package com.mivevex.yfelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.service.BluetoothLeService;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class BluetoothLeServiceTest extends AppTestBase {
    private static final String STATUS = "com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG";
    private static final String ACK = "ACTION_LOCK_CAUSE_ACK_CHG";

    /**
     * Returns the EXTRA_DATA int of the newest broadcast with this action and address, or -1 when
     * none was sent or the extra is missing; e.g. after connect() the newest status broadcast
     * holds 6.
     */
    private int lastSent(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction()) && ADDRESS.equals(sent.get(i).getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS")))
                return sent.get(i).getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", -1);
        }
        return -1;
    }

    @Test
    public void statusFollowsTheLock() {
        // Statuses are compared as bare numbers: 3 before connecting, 4 straight after the call,
        // and 6 once the looper has run.
        assertEquals(3, service.getTrackStatus(ADDRESS));
        service.startForceConnDevice(ADDRESS);
        assertEquals(4, service.getTrackStatus(ADDRESS));
        idle();
        assertEquals(6, lastSent(STATUS));
        service.startTurnOffTrackR(ADDRESS);
        idle();
        assertEquals(1, service.getTrackStatus(ADDRESS));
        lock.turnedOff = false;
        // Clearing turnedOff lets the manual rescan find the lock, and idleFor moves the looper
        // clock past the 1000 ms delay passed in.
        service.sendRescanMessage(BluetoothLeService.EUserRescanEvent.EScan_User_Manual, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(6, service.getTrackStatus(ADDRESS));
        assertFalse(prefs().isClosedTrack(ADDRESS));
        // Out of range, declaring the lock lost gives status 2, and a successful unbind gives 8.
        lock.setInRange(false);
        service.startDeclareLost(true, ADDRESS, app);
        assertEquals(2, service.getTrackStatus(ADDRESS));
        assertTrue(service.startUnbindTrackR(ADDRESS));
        assertEquals(8, service.getTrackStatus(ADDRESS));
    }

    @Test
    public void refusedPassword() {
        lock.password = "654321";
        connect();
        // A wrong password still produces a status broadcast (9), but the service reports neither
        // the password nor the connection as good.
        assertEquals(9, lastSent(STATUS));
        assertFalse(service.isPasswordCorrect(ADDRESS));
        assertFalse(service.isTrackConnected(ADDRESS));
    }

    @Test
    public void commandWhileNotConnectedIsNotSent() {
        // Nothing reaches a disconnected lock: ring returns false, the unlock leaves the lock
        // locked, and no ACK broadcast appears (-1).
        assertFalse(service.ringTrackR(ADDRESS, true));
        service.startCfgLockUnlock(ADDRESS, TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED);
        idle();
        assertTrue(lock.locked);
        assertEquals(-1, lastSent(ACK));
    }

    @Test
    public void newPasswordStoredOnlyOnTheLocksAnswer() {
        connect();
        // A wrong old password makes the lock answer with ACK 1 and prefs keep PASSWORD. With the
        // right one the answer is 16, and only then is the new password stored.
        service.startCfgChgPwd(ADDRESS, "111111", "654321");
        idle();
        assertEquals(1, lastSent(ACK));
        assertEquals(PASSWORD, prefs().getDevicePassword(ADDRESS));
        service.startCfgChgPwd(ADDRESS, PASSWORD, "654321");
        idle();
        assertEquals(16, lastSent(ACK));
        assertEquals("654321", prefs().getDevicePassword(ADDRESS));
    }

    @Test
    public void disconnectKeepsTimeAndPlaceAndAlerts() {
        // Granted permission and a GPS fix at 48.5, 2.25 let the service record where the
        // disconnect happened.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        prefs().savePhoneAlert(ADDRESS, true);
        connect();
        lock.setInRange(false);
        idle();
        assertEquals(3, lastSent(STATUS));
        assertNotEquals(-1, prefs().getLastLostTime(ADDRESS));
        assertEquals(48.5, prefs().getLastLostLocation(ADDRESS).getLatitude(), 1e-9);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With phone alert on, a single disconnect posts exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
