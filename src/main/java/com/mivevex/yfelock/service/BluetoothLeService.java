/*
 * Keeps one Lock entry per address and takes each lock through connecting, service discovery,
 * turning on notifications of the answer characteristic, and a login command with the stored
 * device password. A lock counts as connected only once the login answer is ACK_OK. Screens bind
 * through LocalBinder, call the command methods and receive results as in-package broadcasts
 * carrying the address and one int value. Answers update the Lock fields and PrefsManager.
 * Disconnections record the loss time and place and may post a notification, and status changes
 * are broadcast as the number from getTrackStatus.
 */
package com.mivevex.yfelock.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.util.LocUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * The app's Bluetooth LE client for its locks. Lock status: 1 turned off, 2 declared lost, 3 disconnected,
 * 4 connecting, 6 connected (password accepted), 8 removed, 9 password refused.
 */
public class BluetoothLeService extends Service {
    // The lock's GATT service: commands are written to LOCK_COMMAND, answers come as notifications of LOCK_ANSWER.
    public static final UUID LOCK_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCK_COMMAND = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCK_ANSWER = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
     * the lock to notify LOCK_ANSWER.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Command frame: [cmd, ASCII fields joined by ','];
    // answer frame: [cmd, code, locked (1/0), battery %, FLAG_* bits].
    public static final int CMD_LOGIN = 1, CMD_STATUS = 2, CMD_LOCK = 3, CMD_RING = 4, CMD_PWD = 5,
            CMD_MOS_PWD = 6, CMD_AUTO_LOCK = 7, CMD_TURN_OFF = 8;
    /**
     * Bits of the answer's fifth byte; for example 10 (8+2) means the lock can be turned off and
     * has auto-lock, which is currently off.
     */
    public static final int FLAG_DISABLED = 1, FLAG_HAS_AUTO_LOCK = 2, FLAG_AUTO_LOCK = 4, FLAG_CAN_TURN_OFF = 8;
    // Answer codes, broadcast as ACTION_LOCK_CAUSE_ACK_CHG (but those of CMD_LOGIN and CMD_STATUS).
    public static final int ACK_OK = 0, ACK_FAIL = 1, ACK_PWD = 16, ACK_MOS_PWD = 17, ACK_AUTO_LOCK = 18,
            ACK_TURNED_OFF = 19, ACK_RING = 20, ACK_RING_STOP = 21, ACK_LOW_BATTERY = 33, ACK_UNLOCK_TIMEOUT = 35;

    /**
     * Prefix of most broadcast actions and of the value extra; ACTION_LOCK_CAUSE_ACK_CHG is sent
     * without it.
     */
    private static final String LE = "com.mivevex.bluetooth.le.";
    private static final String ACTION_STATUS = LE + "MSG_TRACK_CONN_STATUS_CHG";
    private static final String EXTRA_DATA = LE + "EXTRA_DATA";
    private static final String CHANNEL = "lock_alert";
    private static final int RSSI_PERIOD_MS = 3000;

    public enum EUserRescanEvent { EScan_User_Manual }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    /**
     * Runtime state of one lock; mGatt is non-null from connectGatt until the link drops or the
     * lock is unbound.
     */
    private class Lock {
        final String mAddress;
        BluetoothGatt mGatt;
        /**
         * mPwdRefused outlives the link, so status 9 stays until the next connect attempt; mLocked
         * reads as locked until an answer says otherwise.
         */
        boolean mPwdOk, mPwdRefused, mLocked = true, mTakePicture;
        int mBattery, mFlags, mRssi;
        String mNewPwd;
        /**
         * Reads RSSI and reschedules itself every RSSI_PERIOD_MS until it is removed from
         * mHandler; each value arrives in onReadRemoteRssi.
         */
        final Runnable mRssiTask = new Runnable() {
            @Override
            public void run() {
                mGatt.readRemoteRssi();
                mHandler.postDelayed(this, RSSI_PERIOD_MS);
            }
        };

        Lock(String address) {
            mAddress = address;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by address; lock() is the only method that adds entries, and startUnbindTrackR the
     * only one that removes them.
     */
    private final HashMap<String, Lock> mLocks = new HashMap<String, Lock>();
    private PrefsManager mPrefs;
    private BluetoothAdapter mAdapter;

    private final Runnable mScanTask = new Runnable() {
        @Override
        public void run() {
            // getBluetoothLeScanner returns null while Bluetooth is off, and the scan is then
            // skipped.
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            if (scanner != null)
                scanner.startScan(mScanCallback);
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each scan result goes to startForceConnDevice, which ignores unbound addresses and
            // locks that already have a connection.
            startForceConnDevice(result.getDevice().getAddress());
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a connection that is no longer the lock's current one are ignored.
            Lock lock = linked(gatt);
            if (lock == null)
                return;
            // Any state other than connected, including a failed connect, is handled as a dropped
            // link.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                gatt.discoverServices();
            else
                dropped(lock);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Turning on notifications needs both the local flag and a CCCD write on the lock;
            // that write's completion leads to the login.
            BluetoothGattCharacteristic answer = gatt.getService(LOCK_SERVICE).getCharacteristic(LOCK_ANSWER);
            gatt.setCharacteristicNotification(answer, true);
            BluetoothGattDescriptor cccd = answer.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Login is sent only after the descriptor write finishes, because Android's GATT
            // client runs one operation at a time.
            write(gatt, CMD_LOGIN, mPrefs.getDevicePassword(gatt.getDevice().getAddress()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The written frame is the command byte followed by the ASCII fields, so for CMD_RING
            // frame[1] is '1' to ring and '0' to stop.
            byte[] frame = characteristic.getValue();
            if (frame[0] == CMD_RING)
                send(gatt.getDevice().getAddress(), LE + (frame[1] == '1' ? "ACTION_DEVICE_RING_COMMAND_WRITE_DONE"
                        : "ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE"), 0);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Lock lock = linked(gatt);
            if (lock != null)
                answered(lock, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Lock lock = linked(gatt);
            if (lock == null)
                return;
            lock.mRssi = rssi;
            send(lock.mAddress, LE + "ACTION_RSSI_READ", rssi);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = PrefsManager.singleInstance(this);
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    @Override
    public void onDestroy() {
        // Cancels scanning and every pending handler task, then closes each open connection.
        stopPairedTrackScan();
        mHandler.removeCallbacksAndMessages(null);
        for (Lock lock : mLocks.values()) {
            if (lock.mGatt != null)
                lock.mGatt.close();
        }
        super.onDestroy();
    }

    /**
     * Finds or creates the entry, so queries such as isTrackConnected add an entry even for an
     * unbound address.
     */
    private Lock lock(String address) {
        Lock lock = mLocks.get(address);
        if (lock == null) {
            lock = new Lock(address);
            mLocks.put(address, lock);
        }
        return lock;
    }

    // The lock whose current connection this is, or null for a closed or forgotten one.
    private Lock linked(BluetoothGatt gatt) {
        Lock lock = mLocks.get(gatt.getDevice().getAddress());
        // Identity check against mGatt: once dropped clears it or unbinding removes the entry,
        // late callbacks of the old object give null.
        return lock != null && lock.mGatt == gatt ? lock : null;
    }

    private void send(String address, String action, int value) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName())
                .putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", address).putExtra(EXTRA_DATA, value));
    }

    private void sendStatus(String address) {
        send(address, ACTION_STATUS, getTrackStatus(address));
    }

    private static boolean write(BluetoothGatt gatt, int cmd, String fields) {
        BluetoothGattCharacteristic command = gatt.getService(LOCK_SERVICE).getCharacteristic(LOCK_COMMAND);
        // The first char is the command number, so CMD_LOCK with "1" gives the byte 3 followed by
        // the character '1'.
        command.setValue((char) cmd + fields);
        return gatt.writeCharacteristic(command);
    }

    private boolean write(String address, int cmd, String fields) {
        Lock lock = lock(address);
        // Commands go out only on a logged-in link; otherwise nothing is written and the result is
        // false.
        return isTrackConnected(address) && write(lock.mGatt, cmd, fields);
    }

    private void answered(Lock lock, byte[] frame) {
        String address = lock.mAddress;
        // Frame layout is [cmd, code, locked, battery, flags]; for example {3, 0, 1, 80, 2} is a
        // lock answer with ACK_OK, locked, 80 % battery, and auto-lock present but off.
        int code = frame[1];
        lock.mLocked = frame[2] == 1;
        lock.mBattery = frame[3];
        lock.mFlags = frame[4];
        // Every answer refreshes the stored auto-lock code: flags 8 give 2, flags 6 give 1, and
        // flags 2 give 0.
        mPrefs.setDeviceAutoLockCfg(address, (lock.mFlags & FLAG_HAS_AUTO_LOCK) == 0 ? 2
                : (lock.mFlags & FLAG_AUTO_LOCK) != 0 ? 1 : 0);
        switch (frame[0]) {
            case CMD_LOGIN:
                lock.mPwdOk = code == ACK_OK;
                lock.mPwdRefused = !lock.mPwdOk;
                if (lock.mPwdOk) {
                    // A successful login clears the turned-off mark, so a later drop counts as a
                    // loss again.
                    mPrefs.setClosedTrack(address, false);
                    sendStatus(address);
                } else {
                    // The disconnect leads to dropped, which keeps mPwdRefused, so the status
                    // becomes 9 and no loss is recorded.
                    lock.mGatt.disconnect();
                }
                // Login and status answers end here and are not broadcast as
                // ACTION_LOCK_CAUSE_ACK_CHG.
                return;
            case CMD_STATUS:
                send(address, LE + "ACTION_BATTERY_LEVEL_READ", lock.mBattery);
                return;
            case CMD_PWD:
                // The new password is stored only when the lock confirms it with ACK_PWD, so the
                // next login uses it.
                if (code == ACK_PWD)
                    mPrefs.setDevicePassword(address, lock.mNewPwd);
                break;
            case CMD_TURN_OFF:
                // Marking the lock closed before its link drops stops dropped from recording a
                // loss or notifying; the turn-off time is stored as the last lost time.
                if (code == ACK_TURNED_OFF) {
                    mPrefs.setClosedTrack(address, true);
                    mPrefs.setLastLostTime(address, System.currentTimeMillis());
                }
                break;
        }
        send(address, "ACTION_LOCK_CAUSE_ACK_CHG", code);
    }

    private void dropped(Lock lock) {
        String address = lock.mAddress;
        // Read before clearing: only a link that had passed login counts as a loss.
        boolean wasConnected = lock.mPwdOk;
        // A null mGatt marks the lock as disconnected for getTrackStatus and for linked.
        lock.mGatt.close();
        lock.mGatt = null;
        lock.mPwdOk = false;
        mHandler.removeCallbacks(lock.mRssiTask);
        // A logged-in lock that was not turned off records when and where it was lost. The
        // notification further needs phone alerts on, the current time outside the sleep period
        // and no safe Wi-Fi.
        if (wasConnected && !mPrefs.isClosedTrack(address)) {
            mPrefs.setLastLostTime(address, System.currentTimeMillis());
            Location location = LocUtils.getPhoneLocation(this);
            if (location != null)
                mPrefs.setLastLostLocation(address, location);
            if (mPrefs.getPhoneAlertCfg(address) && !mPrefs.isCurrentInSleepTime() && !mPrefs.isCurrentInSafeArea())
                notifyLost(address);
        }
        sendStatus(address);
    }

    private void notifyLost(String address) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.lock_alert_channel),
                    NotificationManager.IMPORTANCE_HIGH));
        // The address hash serves as the notification id, so a new alert for the same lock
        // replaces the previous one.
        manager.notify(address.hashCode(), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.lock_default)
                .setContentTitle(getString(R.string.lock_lost_title, getTrackName(address)))
                .setContentText(getString(R.string.lock_lost_text)).build());
    }

    public String getTrackName(String address) {
        TrackR track = mPrefs.getTrack(address);
        return track == null ? null : track.getTrackName();
    }

    /**
     * Checked in order: unbound 8, live link 6 when logged in or 4 otherwise, refused password 9,
     * turned off 1, declared lost 2, otherwise 3. So a bound lock with no link that is declared
     * lost and neither refused nor closed gives 2.
     */
    public int getTrackStatus(String address) {
        if (mPrefs.getTrack(address) == null)
            return 8;
        Lock lock = lock(address);
        if (lock.mGatt != null)
            return lock.mPwdOk ? 6 : 4;
        if (lock.mPwdRefused)
            return 9;
        if (mPrefs.isClosedTrack(address))
            return 1;
        return mPrefs.isDeclaredLost(address) ? 2 : 3;
    }

    public TrackR.eLockStatus getLockstatus(String address) {
        return lock(address).mLocked ? TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED : TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
    }

    public boolean isLockDisable(String address) { return (lock(address).mFlags & FLAG_DISABLED) != 0; }

    public boolean canTurnoff(String address) { return (lock(address).mFlags & FLAG_CAN_TURN_OFF) != 0; }

    /**
     * The last values the lock reported; 0 before any answer or RSSI read.
     */
    public int getBatteryLevel(String address) { return lock(address).mBattery; }

    public int getRssiLevel(String address) { return lock(address).mRssi; }

    public boolean isTrackConnected(String address) {
        Lock lock = lock(address);
        return lock.mGatt != null && lock.mPwdOk;
    }

    public boolean isTrackConnecting(String address) {
        Lock lock = lock(address);
        return lock.mGatt != null && !lock.mPwdOk;
    }

    public boolean isPasswordCorrect(String address) { return lock(address).mPwdOk; }

    /**
     * A running task is always cancelled first, so calls never stack two loops; starting needs a
     * logged-in link and returns false otherwise.
     */
    public boolean startReadRssiRepeat(boolean start, String address) {
        Lock lock = lock(address);
        mHandler.removeCallbacks(lock.mRssiTask);
        if (!start)
            return true;
        if (!isTrackConnected(address))
            return false;
        mHandler.post(lock.mRssiTask);
        return true;
    }

    public void startForceConnDevice(String address) {
        Lock lock = lock(address);
        // At most one connection per lock, and only for bound addresses.
        if (lock.mGatt != null || mPrefs.getTrack(address) == null)
            return;
        // A new attempt clears the refused mark, so the status shows connecting again.
        lock.mPwdRefused = false;
        // With autoConnect false the stack makes a direct connection attempt; the GATT callbacks
        // carry on the setup.
        lock.mGatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        sendStatus(address);
    }

    public void sendRescanMessage(EUserRescanEvent event, int delay) {
        // Replaces any pending scan start, so after repeated requests scanning starts only once
        // the last delay has passed.
        mHandler.removeCallbacks(mScanTask);
        mHandler.postDelayed(mScanTask, delay);
    }

    public void stopPairedTrackScan() {
        mHandler.removeCallbacks(mScanTask);
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(mScanCallback);
    }

    public void startDeclareLost(boolean declare, String address, Context context) {
        mPrefs.setDeclaredLost(address, declare);
        sendStatus(address);
    }

    public boolean startUnbindTrackR(String address) {
        if (mPrefs.getTrack(address) == null)
            return false;
        // Removing the entry first makes linked return null for this connection's later callbacks,
        // so dropped does not run for it.
        Lock lock = mLocks.remove(address);
        if (lock != null && lock.mGatt != null) {
            mHandler.removeCallbacks(lock.mRssiTask);
            lock.mGatt.disconnect();
            lock.mGatt.close();
        }
        // removeTrack deletes the per-lock keys, so the status broadcast that follows is 8.
        mPrefs.removeTrack(address);
        sendStatus(address);
        return true;
    }

    public void setTakePictureMode(String address, boolean on) { lock(address).mTakePicture = on; }

    public void startReadBattery(String address) { write(address, CMD_STATUS, ""); }

    public void startCfgLockUnlock(String address, TrackR.eLockStatus status) {
        write(address, CMD_LOCK, status == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED ? "1" : "0");
    }

    public boolean ringTrackR(String address, boolean ring) { return write(address, CMD_RING, ring ? "1" : "0"); }

    public boolean startCfgAutoLockMode(String address, boolean on) {
        // Refused without a write when the last answer showed no auto-lock, and before any answer,
        // because the flags start at 0.
        return (lock(address).mFlags & FLAG_HAS_AUTO_LOCK) != 0 && write(address, CMD_AUTO_LOCK, on ? "1" : "0");
    }

    public void startTurnOffTrackR(String address) { write(address, CMD_TURN_OFF, ""); }

    public void startCfgChgPwd(String address, String oldPwd, String newPwd) {
        // Kept until the answer arrives; answered stores it as the device password only on
        // ACK_PWD.
        lock(address).mNewPwd = newPwd;
        // Old and new are joined by a comma, so 1234 and 5678 give the fields 1234,5678.
        write(address, CMD_PWD, oldPwd + "," + newPwd);
    }

    public void startCfgChgMosPwd(String address, String newPwd) { write(address, CMD_MOS_PWD, newPwd); }
}
