package com.mivevex.yfelock.stub;

import java.util.HashMap;
import java.util.Map;

// SKELETON of the stand-in lock (issue 3): the API below is fixed, its behaviour is to be written.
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
    private boolean mInRange = true;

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

    public boolean isInRange() {
        return mInRange;
    }

    /** Out of range drops a live connection; back in range it shows up in scans again. */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
    }
}
