/*
 * Saves the application context in a static field when the app starts, for code that has no
 * Context of its own; getAppContext returns null before onCreate runs.
 */
package com.mivevex.yfelock;

import android.app.Application;
import android.content.Context;

public class TrackRApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
