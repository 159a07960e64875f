/*
 * Gates Android log output on one shared static threshold, logLev, which each method compares
 * against a LogLevel constant before writing, so setting logLev once controls every call.
 */
package com.zensadex.beaconstac.scanner.utils;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class For Logging
 */
public class MSLogger {

    public static final String TAG = "Beaconstac";

    /**
     * Default 0 lets only error() write; 1 enables debug, log and warning, while internal needs 2.
     */
    public static int logLev = 0;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
        int ERROR_ONLY = 0;
        int DEBUG = 1;
        int ALL = 2;
    }

    public static void debug(String serviceName, String msg) {
        if (logLev >= LogLevel.DEBUG)
            Log.d(serviceName, msg);
    }

    public static void log(String msg) {
        if (logLev >= LogLevel.DEBUG)
            Log.v(TAG, msg);
    }

    public static void internal(String msg) {
        if (logLev >= LogLevel.ALL)
            Log.v(TAG, msg);
    }

    public static void error(String msg) {
        // This passes for any logLev of zero or more, so only a negative level silences errors.
        if (logLev >= LogLevel.ERROR_ONLY)
            Log.e(TAG, msg);
    }

    public static void warning(String msg) {
        if (logLev >= LogLevel.DEBUG)
            Log.w(TAG, msg);
    }
}
