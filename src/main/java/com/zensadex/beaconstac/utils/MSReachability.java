/*
 * Asks ConnectivityManager for the active network and treats it as absent unless it reports being
 * connected. So getNetworkInfo reports "NONE" both for no network and for one still connecting.
 */
package com.zensadex.beaconstac.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the kind of network the device is on.
 */
public class MSReachability {

    /**
     * @return the active network's type, for example "WIFI" or "MOBILE", or "NONE" when the device
     * is not connected
     */
    public static String getNetworkInfo(Context context) {
        NetworkInfo networkInfo = connectedNetwork(context);
        // getTypeName gives the platform's name for the network type as is, with no mapping here.
        return networkInfo == null ? "NONE" : networkInfo.getTypeName();
    }

    /**
     * @return the active network when it is connected, else null
     */
    static NetworkInfo connectedNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager service is handled like having no active network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo : null;
    }
}
