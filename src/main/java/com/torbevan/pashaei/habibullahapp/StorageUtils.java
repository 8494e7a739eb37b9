package com.torbevan.pashaei.habibullahapp;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be used.
 */
public class StorageUtils {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
