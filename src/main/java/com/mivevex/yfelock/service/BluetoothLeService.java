package com.mivevex.yfelock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mivevex.yfelock.model.TrackR;

// SKELETON: signatures only, to be written (issue 3)
public class BluetoothLeService extends Service {
    public enum EUserRescanEvent { EScan_User_Manual }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    public String getTrackName(String address) { return null; }
    public int getTrackStatus(String address) { return 3; }
    public TrackR.eLockStatus getLockstatus(String address) { return TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED; }
    public boolean isLockDisable(String address) { return false; }
    public int getBatteryLevel(String address) { return 0; }
    public int getRssiLevel(String address) { return 0; }
    public boolean startReadRssiRepeat(boolean start, String address) { return false; }
    public boolean isTrackConnected(String address) { return false; }
    public boolean isTrackConnecting(String address) { return false; }
    public boolean isPasswordCorrect(String address) { return false; }
    public void startReadBattery(String address) { }
    public void startForceConnDevice(String address) { }
    public void startCfgLockUnlock(String address, TrackR.eLockStatus status) { }
    public void sendRescanMessage(EUserRescanEvent event, int delay) { }
    public void stopPairedTrackScan() { }
    public boolean ringTrackR(String address, boolean ring) { return false; }
    public void setTakePictureMode(String address, boolean on) { }
    public void startDeclareLost(boolean declare, String address, Context context) { }
    public boolean startUnbindTrackR(String address) { return false; }
    public void startTurnOffTrackR(String address) { }
    public boolean canTurnoff(String address) { return false; }
    public boolean startCfgAutoLockMode(String address, boolean on) { return false; }
    public void startCfgChgPwd(String address, String oldPwd, String newPwd) { }
    public void startCfgChgMosPwd(String address, String newPwd) { }
}
