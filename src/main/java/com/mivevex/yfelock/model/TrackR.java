/*
 * Immutable record of one lock: its Bluetooth address, display name and numeric type, plus the
 * locked or unlocked state enum that the service reports.
 */
package com.mivevex.yfelock.model;

import com.mivevex.yfelock.R;

/**
 * One bound lock.
 */
public class TrackR {
    public enum eLockStatus {
        E_LOCKER_STATUS_LOCKED,
        E_LOCKER_STATUS_UNLOCKED
    }

    private final String mAddress;
    private final String mTrackName;
    private final int mTrackType;

    public TrackR(String address, String trackName, int trackType) {
        mAddress = address;
        mTrackName = trackName;
        mTrackType = trackType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public int getTrackType() {
        return mTrackType;
    }

    /**
     * Returns the same drawable for every lock, whatever its type.
     */
    public int getDefaultTrackDrawID() {
        return R.drawable.lock_default;
    }
}
