package com.mivevex.yfelock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.service.BluetoothLeService;

import org.robolectric.Robolectric;

/**
 * Stand-in for the host's part (Android): Robolectric creates no bound service by itself, so this
 * creates the app's real BluetoothLeService and hands it to every bindService, as Android would.
 * It also records a lock as bound, the way the app's pairing (not in this program) leaves it.
 */
public final class AppHost {
    private AppHost() {
    }

    public static BluetoothLeService startLockService(Application app) {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(intent));
        return service;
    }

    public static void bindLock(Application app, String address, String name, String password) {
        PrefsManager prefs = PrefsManager.singleInstance(app);
        prefs.saveTrack(new TrackR(address, name, 1));
        prefs.setDevicePassword(address, password);
    }
}
