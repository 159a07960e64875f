/*
 * Static helpers that send verbose, error and warning messages to the Android log under one fixed
 * tag.
 */
package com.zensadex.beaconstac.scanner.utils;

import android.util.Log;

public class MSLogger {
    private static final String TAG = "Beaconstac";

    public static void debug(String tag, String message) {
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }


    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }
}
