/*
 * Checks the user's session with the app server on a background thread and turns two of its
 * one-line answers into app-local broadcasts. checkKeepAliveWithSrv gathers the user name, session
 * id and version code; postToSrv sends them form-encoded and reads the first reply line; broadcast
 * hands each intent to the main looper. Any other answer produces no broadcast, and any exception
 * is only logged.
 */
package com.mivevex.yfelock.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.prefs.PrefsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

//Keeps the user's session alive with the app server; its answers go out as broadcasts
public class KeepAliveWithSrv {
    private static final String LOG_TAG = "KeepAliveWithSrv";
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public KeepAliveWithSrv(Context context) {
        mContext = context;
    }

    public void checkKeepAliveWithSrv() {
        // The request runs off the main thread, where Android refuses network I/O.
        new Thread() {
            @Override
            public void run() {
                try {
                    PrefsManager prefs = PrefsManager.singleInstance(mContext);
                    int version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    String answer = postToSrv(mContext, "/keepalive", "user", prefs.getUserName(),
                            "session", prefs.getSessionId(), "version", String.valueOf(version));
                    // Putting the constant first means a null answer, from an empty reply body,
                    // simply matches neither case.
                    if ("LOGGED_IN_ELSEWHERE".equals(answer))
                        broadcast("ACTION_NEED_LOGOUT_WITH_OLD");
                    else if ("TOO_OLD".equals(answer))
                        broadcast("ACTION_NEED_UPDATE_APP");
                } catch (Exception e) {
                    TrackLog.w(LOG_TAG, "no answer from the app server: " + e);
                }
            }
        }.start();
    }

    private void broadcast(String action) {
        // setPackage limits delivery to receivers inside this app.
        final Intent intent = new Intent(action).setPackage(mContext.getPackageName());
        // The broadcast is sent from the main looper rather than from the worker thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    //POSTs the name/value pairs form-encoded to the app server and returns its one-line answer
    public static String postToSrv(Context context, String path, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        // params holds name/value pairs in order, and only the values are URL-encoded, e.g.
        // ("user", "a b") gives user=a+b; an odd count would index past the end.
        for (int i = 0; i < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.app_server_url) + path).openConnection();
        // setDoOutput turns the request into a POST, and the body must be written before
        // getInputStream sends the request and reads the reply.
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            // Only the first line of the reply is returned, or null if the body is empty.
            return reader.readLine();
        }
    }
}
