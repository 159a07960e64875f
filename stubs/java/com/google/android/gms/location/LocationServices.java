/*
 * Stand-in for Google Play services location (see README): the client library needs the Google
 * Play services app, which no machine here has. Only what MSAnalytics calls, done through the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The location API: the last known fix and location updates, from the GPS and network providers.
 */
public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    @SuppressLint("MissingPermission")
    public static class FusedLocationProviderApi {

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * @return the last known fix, GPS first, then network; null when there is none
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = locationManager(client);
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        return location;
                    }
                }
            }
            return null;
        }

        /**
         * Delivers each provider's updates, at the request's interval, to the listener on the main
         * looper.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            LocationManager locationManager = locationManager(client);
            // A fresh platform listener is made on every call and kept nowhere, so repeated calls
            // add registrations, unlike Play services, which replaces any earlier request made
            // with the same listener.
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // Updates come on the main looper, unlike Play services, which calls back on
                    // the calling thread's looper.
                    locationManager.requestLocationUpdates(provider, request.interval, 0f,
                            platformListener, Looper.getMainLooper());
                }
            }
        }
    }
}
