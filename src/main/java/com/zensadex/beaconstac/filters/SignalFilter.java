/*
 * Base class for RSSI smoothers: callers feed readings through onRange and read the result with
 * calculateRSSI; filteredRSSI starts at BAD_SIG.
 */
package com.zensadex.beaconstac.filters;

public abstract class SignalFilter {

    public static final int BAD_SIG = -100;

    int filteredRSSI = BAD_SIG;

    FilterMode filterMode = null;

    public abstract void onRange(int rssi);

    public abstract void onOutOfRange();

    public abstract int calculateRSSI();
}
