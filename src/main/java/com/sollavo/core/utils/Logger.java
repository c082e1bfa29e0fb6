/*
 * Each method passes its message unchanged to the android.util.Log call of the same level, all
 * under one tag.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log calls, over android.util.Log with the tag "Sollavo".
 */
public final class Logger {

    /**
     * All levels share this tag, so filtering the log by it shows every message from these calls.
     */
    private static final String TAG = "Sollavo";

    private Logger() {
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }
}
