/*
 * Gives each Robolectric test a bound lock at a fixed address with a known password and a started
 * BluetoothLeService, and clears the registered locks after the test. Broadcasts and posted work
 * only run when the main looper is idled, so the helpers idle it after acting. They also read back
 * the latest toast, dialog or dialog message. Tests usually call connect or startLockScreen first,
 * then assert on the lock object's fields, on prefs or on the UI.
 */
package com.mivevex.yfelock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.content.Context;

import com.mivevex.yfelock.activity.LockMainActivity;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.service.BluetoothLeService;
import com.mivevex.yfelock.stub.AppHost;
import com.mivevex.yfelock.stub.StandInLock;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: the stand-in lock in range and bound, the real service handed to bindService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    protected static final String PASSWORD = "123456";
    protected Application app;
    protected StandInLock lock;
    protected BluetoothLeService service;

    @Before
    public void setUpLock() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // Each test starts from a fresh lock named Gate with PASSWORD; clearLocks removes it
        // afterwards so tests share no lock state.
        lock = StandInLock.put(ADDRESS, "Gate", PASSWORD);
        AppHost.bindLock(app, ADDRESS, "Gate", PASSWORD);
        service = AppHost.startLockService(app);
    }

    @After
    public void clearLocks() {
        StandInLock.clear();
    }

    protected PrefsManager prefs() {
        return PrefsManager.singleInstance(app);
    }

    protected void connect() {
        // startForceConnDevice only starts connecting (the service test sees status 4 right after
        // the call); idling the looper lets the connection finish before connect returns.
        service.startForceConnDevice(ADDRESS);
        idle();
    }

    /** Stores the sleep period as its input, from fromNow to toNow minutes around the time now. */
    protected void setSleepAroundNow(int fromNow, int toNow) {
        Calendar c = Calendar.getInstance();
        // Minutes since midnight. Adding 1440 before the modulo keeps negative offsets in range,
        // e.g. at 00:03 with fromNow -5: (3 - 5 + 1440) % 1440 = 1438, which is 23:58.
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Written straight into the yfelock preferences with commit, which writes synchronously,
        // so the values are stored before any screen reads them.
        app.getSharedPreferences("yfelock", Context.MODE_PRIVATE).edit()
                .putInt("sleep_start", (now + fromNow + 1440) % 1440)
                .putInt("sleep_end", (now + toNow + 1440) % 1440).commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (work from background threads), for at most 5 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep plus an idle cap the wait near 5 s. On timeout it returns
        // without failing, so callers must assert the condition themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected ActivityController<LockMainActivity> startLockScreen() {
        Intent intent = new Intent(app, LockMainActivity.class).putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, ADDRESS);
        // setup runs the activity through create, start and resume, and idle then runs whatever
        // those steps posted.
        ActivityController<LockMainActivity> controller = Robolectric.buildActivity(LockMainActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog lastDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return shadowOf(lastDialog()).getMessage().toString();
    }
}
