/*
 * Gives the audio cache two static checks: whether external storage is mounted for cached files,
 * and whether downloads may start. The second check always returns true.
 */
package com.melvilia.dupahit;

import android.os.Environment;

/**
 * Conditions for the audio cache. They take no Context, because the cache asks them before it has one.
 */
public class NetworkUtils {
    /**
     * A cached file counts as present only while external storage is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued and background downloads are allowed on any network.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
