/*
 * Stores each lock's settings under a prefix plus the lock's address, such as "name_AA:BB" or
 * "pwd_AA:BB". The string set "tracks" decides which addresses count as bound. Every write uses
 * apply, so the change is visible in memory at once and reaches disk in the background. Login data
 * lives under "user", "password", "session" and "save_password". The last two methods tell whether
 * an alert should be held back, by time of day and by the connected Wi-Fi.
 */
package com.mivevex.yfelock.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mivevex.yfelock.model.TrackR;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The bound locks, their settings and the logged-in user, kept in SharedPreferences "yfelock".
 * The sleep period ("sleep_start", "sleep_end": minutes of the day) and the safe Wi-Fi names
 * ("safe_wifi": a string set) are written by settings screens that are not in this program.
 */
public class PrefsManager {
    private static PrefsManager sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PrefsManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("yfelock", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsManager singleInstance(Context context) {
        // Compares application contexts, so any Activity or Service of the same app reuses one
        // instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new PrefsManager(context);
        return sInstance;
    }

    private Set<String> addresses() {
        // The returned set must not be changed in place, which is why the writers below copy it
        // first.
        return mPrefs.getStringSet("tracks", new HashSet<String>());
    }

    public List<TrackR> getTracks() {
        List<TrackR> tracks = new ArrayList<TrackR>();
        for (String address : addresses())
            tracks.add(getTrack(address));
        return tracks;
    }

    public TrackR getTrack(String address) {
        // An address outside the bound set gives null, even if per-lock keys remain.
        if (address == null || !addresses().contains(address))
            return null;
        // A missing name falls back to the address itself, and a missing type to 0.
        return new TrackR(address, mPrefs.getString("name_" + address, address), mPrefs.getInt("type_" + address, 0));
    }

    public void saveTrack(TrackR track) {
        Set<String> tracks = new HashSet<String>(addresses());
        tracks.add(track.getAddress());
        mPrefs.edit().putStringSet("tracks", tracks).putString("name_" + track.getAddress(), track.getTrackName())
                .putInt("type_" + track.getAddress(), track.getTrackType()).apply();
    }

    public void removeTrack(String address) {
        Set<String> tracks = new HashSet<String>(addresses());
        tracks.remove(address);
        SharedPreferences.Editor editor = mPrefs.edit().putStringSet("tracks", tracks);
        // Drops every key ending in "_" plus the address. Every per-lock prefix here ends in "_",
        // so all stored entries of that lock go together.
        for (String key : mPrefs.getAll().keySet()) {
            if (key.endsWith("_" + address))
                editor.remove(key);
        }
        editor.apply();
    }

    public String getDevicePassword(String address) {
        // Empty string when nothing is stored; the service sends this value in its login command.
        return mPrefs.getString("pwd_" + address, "");
    }

    public void setDevicePassword(String address, String password) {
        mPrefs.edit().putString("pwd_" + address, password).apply();
    }

    public String getPicFileName(String address) {
        return mPrefs.getString("pic_" + address, null);
    }

    public void setPicFileName(String address, String fileName) {
        mPrefs.edit().putString("pic_" + address, fileName).apply();
    }

    public boolean isDeclaredLost(String address) {
        return mPrefs.getBoolean("declared_lost_" + address, false);
    }

    public void setDeclaredLost(String address, boolean lost) {
        mPrefs.edit().putBoolean("declared_lost_" + address, lost).apply();
    }

    public boolean isClosedTrack(String address) {
        return mPrefs.getBoolean("closed_" + address, false);
    }

    public void setClosedTrack(String address, boolean closed) {
        mPrefs.edit().putBoolean("closed_" + address, closed).apply();
    }

    public long getLastLostTime(String address) {
        // -1 means no loss time has been recorded.
        return mPrefs.getLong("lost_time_" + address, -1);
    }

    public void setLastLostTime(String address, long time) {
        mPrefs.edit().putLong("lost_time_" + address, time).apply();
    }

    public Location getLastLostLocation(String address) {
        if (!mPrefs.contains("lost_lat_" + address))
            return null;
        Location location = new Location("prefs");
        // Coordinates are kept as strings from String.valueOf, because SharedPreferences has no
        // double type.
        location.setLatitude(Double.parseDouble(mPrefs.getString("lost_lat_" + address, "0")));
        location.setLongitude(Double.parseDouble(mPrefs.getString("lost_lng_" + address, "0")));
        return location;
    }

    public void setLastLostLocation(String address, Location location) {
        mPrefs.edit().putString("lost_lat_" + address, String.valueOf(location.getLatitude()))
                .putString("lost_lng_" + address, String.valueOf(location.getLongitude())).apply();
    }

    public long getLastTimeFoundByOthers(String address) {
        return mPrefs.getLong("found_time_" + address, -1);
    }

    public boolean getPhoneAlertCfg(String address) {
        return mPrefs.getBoolean("phone_alert_" + address, false);
    }

    public void savePhoneAlert(String address, boolean on) {
        mPrefs.edit().putBoolean("phone_alert_" + address, on).apply();
    }

    public int getDeviceDisconnAlertCfg(String address) {
        return mPrefs.getInt("disconn_alert_" + address, 0);
    }

    public int getDeviceAutoLockCfg(String address) {
        // Codes written by the service: 0 off, 1 on, 2 the lock has no auto-lock.
        return mPrefs.getInt("auto_lock_" + address, 0);
    }

    public void setDeviceAutoLockCfg(String address, int status) {
        mPrefs.edit().putInt("auto_lock_" + address, status).apply();
    }

    public void saveLoginUser(String user, String password, String session) {
        // The password is kept only while save_password is set; otherwise putString with null
        // removes it.
        mPrefs.edit().putString("user", user).putString("session", session)
                .putString("password", isSavePasswordChecked() ? password : null).apply();
    }

    public String getUserName() {
        return mPrefs.getString("user", null);
    }

    public String getUserPassword() {
        return mPrefs.getString("password", null);
    }

    public String getSessionId() {
        return mPrefs.getString("session", null);
    }

    public boolean validUserLog() {
        // logoutUser removes only the session, so after it this is false while the user name still
        // fills the form.
        return getUserName() != null && getSessionId() != null;
    }

    public void logoutUser() {
        mPrefs.edit().remove("session").apply();
    }

    public boolean isSavePasswordChecked() {
        return mPrefs.getBoolean("save_password", false);
    }

    public void setSavePasswordChecked(boolean checked) {
        SharedPreferences.Editor editor = mPrefs.edit().putBoolean("save_password", checked);
        if (!checked)
            editor.remove("password");
        editor.apply();
    }

    public boolean isCurrentInSleepTime() {
        int start = mPrefs.getInt("sleep_start", -1);
        int end = mPrefs.getInt("sleep_end", -1);
        // Either bound left unset (-1) means no sleep period.
        if (start < 0 || end < 0)
            return false;
        Calendar now = Calendar.getInstance();
        // Minute of the day from 0 to 1439; for example 22:30 gives 1350.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // A period within one day, such as 60 to 420, includes its start and excludes its end;
        // equal bounds give an empty period.
        if (start <= end)
            return minute >= start && minute < end;
        // A start after the end wraps midnight: with 1320 to 420, minutes 1350 and 30 are inside,
        // while 600 is not.
        return minute >= start || minute < end;
    }

    public boolean isCurrentInSafeArea() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info == null || info.getSSID() == null)
            return false;
        // getSSID reports the name wrapped in double quotes, so "HomeNet" in quotes becomes
        // HomeNet before the lookup.
        String ssid = info.getSSID().replace("\"", "");
        return mPrefs.getStringSet("safe_wifi", new HashSet<String>()).contains(ssid);
    }
}
