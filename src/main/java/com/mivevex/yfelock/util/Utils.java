/*
 * Formats epoch milliseconds as a local-time string in the device's locale, and shows short or
 * long toasts from a string resource or plain text.
 */
package com.mivevex.yfelock.util;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    public static String convertTimeStampToLiteral(long timeStamp) {
        // A new formatter on every call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timeStamp));
    }

    public static void toastShow(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastShow(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastShowLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
