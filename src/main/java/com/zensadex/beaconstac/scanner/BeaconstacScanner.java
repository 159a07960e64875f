package com.zensadex.beaconstac.scanner;

import android.content.Context;

import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.utils.MSLogger;
import com.zensadex.beaconstac.scanner.utils.Preconditions;

import java.util.UUID;

/**
 * BeaconstacScanner class provides the APIs to set up and start the scanning in the SDK. The steps to start
 * the BLE scan : create an instance,set the filters and power, and then call the {@link #startScan(ScanCallbacks)}.
 * To stop the scan, call {@link #stopScan()}.
 */
public class BeaconstacScanner {

    /**
     * Each filter and option stays null until its setter is called; startScan passes the nulls to
     * the builder unchanged.
     */
    private FilterMode filterMode = null;
    private Context context;
    /**
     * Boxed so that null can mean no interval was set, unlike any real value, which is at least
     * 500.
     */
    private Long callbackInterval = null;
    private boolean scanning = false;
    private PowerMode powerMode = null;
    private String uuid = null;
    private String namespace = null;

    /**
     * Creates a BLE Scanner with default configurations.
     *
     * @param context Context of your app, normally current Activity.
     */
    public BeaconstacScanner(Context context) {
        if(context != null) {
            this.context = context;
            return;
        }
        throw new IllegalArgumentException("Context cannot be null");
    }

    /**
     * Sets the filter mode.
     *
     * @param filterMode filter for beacon scanning.
     * @return the scanner object for chaining methods
     */
    public BeaconstacScanner setFilterMode(FilterMode filterMode) {
        if (filterMode != null) {
            this.filterMode = filterMode;
            return this;
        }
        throw new IllegalArgumentException("FilterMode can't be null");
    }

    /**
     * Sets the power mode for scanning.
     *
     * @param powerMode Power mode for beacon scanning.
     * @return the scanner object for chaining methods
     */
    public BeaconstacScanner setPowerMode(PowerMode powerMode) {
        if (powerMode != null) {
            this.powerMode = powerMode;
            return this;
        }
        throw new IllegalArgumentException("PowerMode can't be null");
    }

    /**
     * Sets the uuid for iBeacon scanning filter.
     *
     * @param uuid Pass a valid iBeacon uuid to specifically scan for a iBeacon with that value.
     * @return the scanner object for chaining methods
     */
    public BeaconstacScanner setUuidFilter(String uuid) {
        if (uuid != null) {
            // validate the format before storing it
            UUID.fromString(uuid);
            this.uuid = uuid;
            return this;
        }
        throw new IllegalArgumentException("Uuid can't be null");
    }

    /**
     * Sets the namespace for Eddystone scanning filter.
     *
     * @param namespace Pass a valid Eddystone UID frame's namespace to specifically
     *                  scan for a Eddystone with that value.
     * @return the scanner object for chaining methods
     */
    public BeaconstacScanner setNamespaceFilter(String namespace) {
        // Only null and length are checked here; any string of 5 or more characters is accepted.
        if (namespace != null && namespace.length() >= 5) {
            this.namespace = namespace;
            return this;
        }
        throw new IllegalArgumentException("Invalid namespace");
    }

    /**
     * Sets the interval in milliseconds for periodic callbacks during a scan.
     *
     * @param callbackInterval Sets after how much time (in milliseconds) the scan callbacks
     *                         should be called. This value should at least be 500ms.
     * @return the scanner object for chaining methods
     */
    public BeaconstacScanner setCallbackInterval(long callbackInterval) {
        if(callbackInterval < 500) {
            throw new IllegalArgumentException("Callback interval should be at least 500 milliseconds");
        } else {
            this.callbackInterval = callbackInterval;
            return this;
        }
    }

    /**
     * This method starts the BLE scan.
     *
     * @param scanCallbacks listen for results or errors in callbacks.
     */
    public void startScan(ScanCallbacks scanCallbacks) {
        ScannerException exception;
        if (scanCallbacks == null) {
            throw new IllegalArgumentException("Callback instance can't be null");
        }

        // A failed precondition goes to onError instead of being thrown, and the scanning flag
        // stays false.
        exception = Preconditions.checkInitialPreconditions(context);
        if (exception != null) {
            scanCallbacks.onError(exception);
        } else {
            new ScanService.Builder(context)
                    .setFilter(filterMode)
                    .setPowerMode(powerMode)
                    .setCallbackInterval(callbackInterval)
                    .setCallbackInterface(scanCallbacks)
                    .setUuidFilter(uuid)
                    .setNamespaceFilter(namespace)
                    .build()
                    .startScan();
            // Set only after startScan returns, so an exception from the builder or service leaves
            // the flag false.
            scanning = true;
        }
    }

    /**
     * This function takes care of stopping the scanning (stopping the scanService).
     */
    public void stopScan() {
        // Runs whether or not this instance started a scan; the flag only tracks calls made
        // through this object.
        ScanService.stopScan(context);
        scanning = false;
    }

    /**
     * Returns whether the current instance is running a scan or not.
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Set the level of logging
     * @param logLevel pass logLevel of type {@link android.util.Log}'s log level.
     *                 For example, to debug, pass {@link android.util.Log} DEBUG level.
     */
    public static void setLogLevel(int logLevel) {
        // Static, so the level applies to every scanner instance.
        MSLogger.logLev = logLevel;
    }
}
