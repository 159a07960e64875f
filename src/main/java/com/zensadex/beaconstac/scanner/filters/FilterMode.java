/*
 * Names the three smoothing strategies a SignalFilter records in its filterMode field.
 */
package com.zensadex.beaconstac.scanner.filters;

public enum FilterMode {
    ARMA,
    GAUSSIAN,
    RUNNING_AVERAGE
}
