package com.zensadex.beaconstac.scanner;

import android.content.Context;

import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.utils.Preconditions;

/**
 * Class that encapsulates the ScanService and exposes an API on top of it
 */
public class BeaconstacScanner {

    private Context context;
    /**
     * Null means "not set". Both values are passed to the ScanService builder as they are.
     */
    private FilterMode filterMode = null;
    private Long callbackInterval = null;
    private boolean scanning = false;

    public BeaconstacScanner(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context;
    }

    /**
     * Sets the filter mode for this instance of Beaconstac Scanner
     * @param filterMode The mode that should be used for RSSI calculations
     * @return The Beaconstac Scanner instance that can be used further for method chaining
     */
    public BeaconstacScanner setFilterMode(FilterMode filterMode) {
        if (filterMode == null) {
            throw new IllegalArgumentException("FilterMode can't be null");
        }
        this.filterMode = filterMode;
        return this;
    }

    /**
     * Sets the callback interval in milliseconds
     * @param callbackInterval The interval or periodicity between successive invocations of the callback
     * @return The Beaconstac Scanner instance that can be used further for method chaining
     */
    public BeaconstacScanner setCallbackInterval(long callbackInterval) {
        // Intervals under 500 ms are rejected. The field is a boxed Long so that "unset" can stay
        // null.
        if (callbackInterval < 500) {
            throw new IllegalArgumentException("Callback interval should be at least 500 milliseconds");
        }
        this.callbackInterval = callbackInterval;
        return this;
    }

    /**
     * Start scanning for BLE devices
     * @param scanCallbacks The callback object for receiving the scan results
     */
    public void startScan(ScanCallbacks scanCallbacks) {
        if (scanCallbacks == null) {
            throw new IllegalArgumentException("Callback instance can't be null");
        }

        // A failed precondition is reported through the callback's onError.
        ScannerException exception = Preconditions.checkInitialPreconditions(context);
        if (exception != null) {
            scanCallbacks.onError(exception);
            return;
        }

        new ScanService.Builder(context)
                .setFilter(filterMode)
                .setCallbackInterval(callbackInterval)
                .setCallbackInterface(scanCallbacks)
                .build().startScan();
        // This flag changes only through startScan and stopScan on this instance.
        scanning = true;
    }

    /**
     * Stop scanning for beacons
     */
    public void stopScan() {
        // Stopping goes through a static call keyed by the context, so it does not need the
        // builder instance.
        ScanService.stopScan(context);
        scanning = false;
    }

    /**
     * Returns the status of the scan - if it is ON or OFF
     * @return scan status
     */
    public boolean isScanning() {
        return scanning;
    }

}
