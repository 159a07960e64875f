/*
 * Base for RSSI smoothers: onRange feeds readings, onOutOfRange resets, and calculateRSSI returns
 * the current estimate, which starts at BAD_SIG (-100).
 */
package com.zensadex.beaconstac.scanner.filters;

public abstract class SignalFilter {
    public static final int BAD_SIG = -100;
    int filteredRSSI = BAD_SIG;
    FilterMode filterMode = null;

    public abstract void onRange(int rssi);
    public abstract void onOutOfRange();
    public abstract int calculateRSSI();
}
