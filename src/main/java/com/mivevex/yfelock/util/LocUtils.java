/*
 * Picks a location for a lock and opens it in a map app: first the lock's stored last-lost
 * location, then the phone's last known fix from any enabled provider, and failing both a toast.
 */
package com.mivevex.yfelock.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.prefs.PrefsManager;

public class LocUtils {
    /**
     * Opens a map at the lock's last lost location, else at the phone's last known location.
     */
    public static void viewLocation(Context context, String address) {
        Location location = PrefsManager.singleInstance(context).getLastLostLocation(address);
        if (location == null)
            location = getPhoneLocation(context);
        if (location == null) {
            Utils.toastShow(context, R.string.no_location_data);
            return;
        }
        String latLng = location.getLatitude() + "," + location.getLongitude();
        // The geo URI both centers the map and pins the same point, e.g.
        // geo:48.5,2.25?q=48.5,2.25.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng)));
    }

    public static Location getPhoneLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Providers are tried in the order getProviders returns them. The first non-null
            // cached fix wins, with no check of its age or accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null)
                    return location;
            }
        } catch (SecurityException e) {
            TrackLog.w("LocUtils", "no location permission");
        }
        return null;
    }
}
