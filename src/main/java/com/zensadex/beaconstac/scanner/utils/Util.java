/*
 * Static helpers for array search, asset text and location access. Permission and service checks
 * guard both location methods. getLocation returns the fix that forceLocationUpdate's single
 * asynchronous update caches in a static field, falling back to the system's last known GPS or
 * network fix when none is cached.
 */
package com.zensadex.beaconstac.scanner.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util {
    /**
     * Holds a copy of the latest fix from forceLocationUpdate; it is null until one arrives and
     * shared by all callers.
     */
    private static Location sLocation;

    /**
     * Returns -1 when num is absent. Comparing an Integer with an int unboxes each element, so a
     * null element throws NullPointerException.
     */
    public static int firstIndexOf(Integer[] array, int num) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == num) {
                index = i;
                break;
            }
        }

        return index;
    }


    /**
     * Lines are trimmed and joined with no separator, so line breaks disappear; on an IOException
     * the text read so far, possibly empty, is returned.
     */
    public static String readFromAssetsAsString(Context ctx, String filePath) {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = ctx.getAssets().open(filePath);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str.trim());
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf.toString();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;
        try {
            // GPS is tried first, and the network provider only if GPS is off or the query throws;
            // any exception counts as disabled.
            locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        if (!locationEnabled) {
            try {
                locationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) { }
        }
        return locationEnabled;
    }

    public static boolean hasLocationPermission(Context context) {
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (!Preconditions.needLocation()) {
            return true;
        }
        // Both coarse and fine location permissions must be granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void forceLocationUpdate(Context context) {
        // Returns quietly when location is off or not permitted, so no cached fix is produced.
        if (!isLocationEnabled(context) || !hasLocationPermission(context)) {
            return;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final String provider = locationManager.getBestProvider(criteria, true);
        // No enabled provider meets the criteria, so nothing is requested.
        if (provider == null) return;

        // The fix arrives later through the listener; with a null looper the callback runs on the
        // calling thread's looper.
        locationManager.requestSingleUpdate(criteria, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null)
                    sLocation = new Location(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                MSLogger.log("forceLocationUpdate - Provider changed " + i);
            }

            @Override
            public void onProviderEnabled(String s) {
                MSLogger.log("forceLocationUpdate - Provider enabled " + s);
            }

            @Override
            public void onProviderDisabled(String s) {
                MSLogger.log("forceLocationUpdate - Provider disabled " + s);
            }
        }, null);
    }

    public static Location getLocation(Context context) {
        if (!hasLocationPermission(context) || !isLocationEnabled(context)) {
            MSLogger.error("Location permission denied");
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;

        // A cached fix is returned however old it is; nothing here clears it.
        if (sLocation != null) {
            return sLocation;
        }

        // Falls back to the last known GPS fix, then the network fix; either may be null, so the
        // result can be null.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
