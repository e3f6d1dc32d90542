package com.mivorio.dev245803.app667242;

import android.os.Environment;

/** Storage checks for the download cache. */
public final class StorageUtils {

    /** True when external storage is mounted writable, so files can be downloaded or deleted. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
