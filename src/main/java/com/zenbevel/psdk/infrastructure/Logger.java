package com.zenbevel.psdk.infrastructure;

import android.util.Log;

/**
 * Writes the Platform SDK's messages to the Android log.
 */
public class Logger {
    private static final String LOG_TAG = "PlatformSDK";

    public static void write(String message) {
        Log.i(LOG_TAG, message);
    }

    public static void write(String message, Throwable error) {
        Log.e(LOG_TAG, message, error);
    }
}
