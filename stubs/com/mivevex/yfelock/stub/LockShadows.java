/*
 * Links a GATT connection to the StandInLock at its address when the callback is set, then answers
 * each successful write from that lock.
 */
package com.mivevex.yfelock.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Stand-in for the radio between the phone and its locks (Robolectric shadows, registered in
 * robolectric.properties): connections, written commands and RSSI reads go to the StandInLock at the
 * address, and scans find the locks that advertise.
 */
public class LockShadows {
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt mGatt;

        private StandInLock lock() {
            return StandInLock.get(mGatt.getDevice().getAddress());
        }

        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            if (lock() != null)
                lock().link(mGatt);
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            if (written)
                lock().answer(mGatt, characteristic.getValue());
            return written;
        }

        @Implementation
        @Override
        protected boolean readRemoteRssi() {
            setRssi(lock().rssi);
            return super.readRemoteRssi();
        }
    }

    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            for (StandInLock lock : StandInLock.all()) {
                if (lock.advertises())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address), null, lock.rssi, 0));
            }
        }
    }
}
