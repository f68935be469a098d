package com.mivevex.yfelock.stub;

import static com.mivevex.yfelock.service.BluetoothLeService.*;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the padlock, a Bluetooth LE device these machines lack. Behind Robolectric's Bluetooth
 * shadows (LockShadows) it offers the lock's GATT service, shows up in scans while in range and not turned
 * off, checks the password it holds and answers each command frame (layout in BluetoothLeService) from its
 * state.
 */
public class StandInLock {
    private static final Map<String, StandInLock> sLocks = new HashMap<String, StandInLock>();

    public final String address;
    public String name;
    public String password;
    public String mosPassword = "";
    public int battery = 80;
    public boolean locked = true;
    public boolean disabled = false;
    public boolean autoLockSupported = true;
    public boolean autoLock = false;
    public boolean turnOffSupported = true;
    public boolean turnedOff = false;
    public boolean ringing = false;
    public int rssi = -70;
    /** False: the user does not pull the shackle after an unlock, so the lock times out and locks again. */
    public boolean openedInTime = true;
    private boolean mInRange = true;
    private BluetoothGatt mGatt;
    private boolean mLoggedIn;

    private StandInLock(String address, String name, String password) {
        this.address = address;
        this.name = name;
        this.password = password;
    }

    /** A new lock, in range, registered under its address (replacing any earlier one). */
    public static StandInLock put(String address, String name, String password) {
        StandInLock lock = new StandInLock(address, name, password);
        sLocks.put(address, lock);
        return lock;
    }

    public static StandInLock get(String address) {
        return sLocks.get(address);
    }

    public static void clear() {
        sLocks.clear();
    }

    static Collection<StandInLock> all() {
        return sLocks.values();
    }

    public boolean isInRange() {
        return mInRange;
    }

    /** Out of range drops a live connection; back in range it shows up in scans again. */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange)
            dropLink();
    }

    boolean advertises() {
        return mInRange && !turnedOff;
    }

    /** The phone asked for a connection (connectGatt): it is made, or fails, a moment later. */
    void link(final BluetoothGatt gatt) {
        mGatt = gatt;
        mLoggedIn = false;
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(LOCK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(LOCK_ANSWER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        answer.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(LOCK_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(answer);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(answer);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (advertises())
                gatt.connect();
            else
                shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    private void dropLink() {
        if (mGatt != null)
            Shadow.<ShadowBluetoothGatt>extract(mGatt).notifyDisconnection(address);
        mGatt = null;
    }

    /** A command frame written by the phone; the answer goes back as a notification once subscribed. */
    void answer(BluetoothGatt gatt, byte[] frame) {
        int cmd = frame[0];
        String[] fields = new String(frame, 1, frame.length - 1).split(",", -1);
        int code = cmd == CMD_LOGIN || mLoggedIn ? run(cmd, fields) : ACK_FAIL;
        BluetoothGattCharacteristic answer = gatt.getService(LOCK_SERVICE).getCharacteristic(LOCK_ANSWER);
        if (answer.getDescriptor(CCCD).getValue() == null)
            return;
        int flags = (disabled ? FLAG_DISABLED : 0) | (autoLockSupported ? FLAG_HAS_AUTO_LOCK : 0)
                | (autoLock ? FLAG_AUTO_LOCK : 0) | (turnOffSupported ? FLAG_CAN_TURN_OFF : 0);
        byte[] out = {(byte) cmd, (byte) code, (byte) (locked ? 1 : 0), (byte) battery, (byte) flags};
        answer.setValue(out);
        Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback().onCharacteristicChanged(gatt, answer, out);
        if (turnedOff)
            dropLink();
    }

    private int run(int cmd, String[] f) {
        boolean on = "1".equals(f[0]);
        switch (cmd) {
            case CMD_LOGIN:
                mLoggedIn = password.equals(f[0]);
                return mLoggedIn ? ACK_OK : ACK_FAIL;
            case CMD_STATUS:
                return ACK_OK;
            case CMD_LOCK:
                if (disabled)
                    return ACK_OK;
                if (!on && battery < 20)
                    return ACK_LOW_BATTERY;
                if (!on && !openedInTime)
                    return ACK_UNLOCK_TIMEOUT;
                locked = on;
                return ACK_OK;
            case CMD_RING:
                ringing = on;
                return on ? ACK_RING : ACK_RING_STOP;
            case CMD_PWD:
                if (!password.equals(f[0]))
                    return ACK_FAIL;
                password = f[1];
                return ACK_PWD;
            case CMD_MOS_PWD:
                if (f[0].length() != 6)
                    return ACK_FAIL;
                mosPassword = f[0];
                return ACK_MOS_PWD;
            case CMD_AUTO_LOCK:
                if (!autoLockSupported)
                    return ACK_FAIL;
                autoLock = on;
                return ACK_AUTO_LOCK;
            case CMD_TURN_OFF:
                if (!turnOffSupported)
                    return ACK_FAIL;
                turnedOff = true;
                return ACK_TURNED_OFF;
        }
        return ACK_FAIL;
    }
}
