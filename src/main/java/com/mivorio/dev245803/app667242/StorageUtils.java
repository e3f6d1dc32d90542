/*
 * Both checks read Environment.getExternalStorageState once and compare it with the mounted
 * states: writable needs MEDIA_MOUNTED alone, while readable also accepts MEDIA_MOUNTED_READ_ONLY,
 * so a read-only card passes only the second.
 */
package com.mivorio.dev245803.app667242;

import android.os.Environment;

/** Storage checks for the download cache. */
public final class StorageUtils {

    /** True when external storage is mounted writable, so files can be downloaded or deleted. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when external storage is mounted, even read-only, so downloaded files can be read. */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
