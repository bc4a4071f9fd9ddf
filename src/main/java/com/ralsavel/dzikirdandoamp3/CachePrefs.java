/*
 * Answers the cache's fixed settings: keeping files is on, auto-resume is off, and storage counts
 * as present only while external storage is mounted.
 */
package com.ralsavel.dzikirdandoamp3;

import android.os.Environment;

/** Cache settings. The app has no settings screen, so they are fixed. */
public class CachePrefs {

    /** Downloaded files are kept. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued downloads are not resumed by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean isStorageAvailable() {
        // Any other state, such as removed or read-only, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
