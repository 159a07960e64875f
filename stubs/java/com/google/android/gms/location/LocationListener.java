/*
 * Stand-in for Google Play services location (see README): the client library needs the Google
 * Play services app, which no machine here has. Only what MSAnalytics calls.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the location updates that were requested through LocationServices.FusedLocationApi.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
