/*
 * Stand-in for Google Play services location (see README): the client library needs the Google
 * Play services app, which no machine here has. Only what MSAnalytics calls.
 */
package com.google.android.gms.location;

/**
 * How often location updates are wanted.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;

    /**
     * @param millis the wanted time between updates; the LocationManager delivers at this rate
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /**
     * The platform delivers no faster than the interval, so this bound holds already.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * Every enabled provider is asked, whatever the priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
