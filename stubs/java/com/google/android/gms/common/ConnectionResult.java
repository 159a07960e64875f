/*
 * Stand-in for Google Play services location (see README): the client library needs the Google
 * Play services app, which no machine here has. Only what MSAnalytics calls.
 */
package com.google.android.gms.common;

/**
 * The outcome of a failed connection.
 */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
