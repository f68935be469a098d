/*
 * Keeps one shared cache of bitmaps, keyed by the path of a file in the app's files directory.
 * getIconBitmap decodes a file only on a cache miss, and saveIconBitmap writes the bitmap as PNG
 * and then caches that same object. The accessor and both methods are synchronized, so the map is
 * only touched under a lock.
 */
package com.mivevex.yfelock.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivevex.yfelock.TrackRApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * The lock pictures, stored as PNG files in the app's files and kept in memory once read.
 */
public class CsstSHImageData {
    private static CsstSHImageData sInstance;
    private final HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();

    /**
     * Creates the single instance on first use; synchronizing on the class stops two threads from
     * each building one.
     */
    public static synchronized CsstSHImageData shareInstance() {
        if (sInstance == null)
            sInstance = new CsstSHImageData();
        return sInstance;
    }

    private File iconFile(String name) {
        return new File(TrackRApplication.getAppContext().getFilesDir(), name);
    }

    public synchronized Bitmap getIconBitmap(String name) {
        File file = iconFile(name);
        Bitmap bitmap = mIcons.get(file.getPath());
        // A missing file, or one that fails to decode, returns null and caches nothing, so the
        // next call tries again.
        if (bitmap == null && file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null)
                mIcons.put(file.getPath(), bitmap);
        }
        return bitmap;
    }

    public synchronized boolean saveIconBitmap(String name, Bitmap bitmap) {
        File file = iconFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                return false;
        } catch (IOException e) {
            TrackLog.e("CsstSHImageData", "save " + name + " failed: " + e);
            return false;
        }
        // Reached only when compress succeeded and the stream closed without an IOException; any
        // failure returns false and leaves the cache as it was.
        mIcons.put(file.getPath(), bitmap);
        return true;
    }
}
