/*
 * Names the kinds of RSSI filter a SignalFilter can be tagged with.
 */
package com.zensadex.beaconstac.filters;

public enum FilterMode {
    ARMA,
    GAUSSIAN,
    RUNNING_AVERAGE
}
