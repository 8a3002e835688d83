/*
 * Reports whether external storage is mounted with read and write access, using the state string
 * that Environment gives.
 */
package com.welvelix.common;

import android.os.Environment;

public class StorageUtils {

    /** External storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
