package com.zensadex.beaconstac.scanner;

import android.content.Context;

import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.utils.Preconditions;

import java.util.UUID;

/**
 * This is a wrapper class to expose the scan API
 */
public class BeaconstacScanner {

    private Context context;
    /**
     * Unset options stay null and are passed to the scan service builder as null.
     */
    private FilterMode filterMode = null;
    private Long callbackInterval = null;
    private boolean scanning = false;
    private PowerMode powerMode = null;
    private String uuid = null;
    private String namespace = null;

    public BeaconstacScanner(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");
        this.context = context;
    }

    /**
     * Sets the filter mode passed to the scan service
     * @param filterMode FilterMode enum
     * @return this scanner
     */
    public BeaconstacScanner setFilterMode(FilterMode filterMode) {
        if(filterMode == null)
            throw new IllegalArgumentException("FilterMode can't be null");
        this.filterMode = filterMode;
        return this;
    }

    /**
     * Enum for setting low power mode/normal mode
     * @param powerMode PowerMode enum
     * @return this scanner
     */
    public BeaconstacScanner setPowerMode(PowerMode powerMode) {
        if(powerMode == null)
            throw new IllegalArgumentException("PowerMode can't be null");
        this.powerMode = powerMode;
        return this;
    }

    public BeaconstacScanner setUuidFilter(String uuid) {
        if(uuid == null)
            throw new IllegalArgumentException("Uuid can't be null");

        /*Validate UUID. If invalid, throw IllegalArgumentException*/
        UUID.fromString(uuid);
        this.uuid = uuid;
        return this;
    }

    public BeaconstacScanner setNamespaceFilter(String namespace) {
        // Null or any namespace shorter than 5 characters is rejected; no other format check is
        // made here.
        if(namespace == null || namespace.length() < 5)
            throw new IllegalArgumentException("Invalid namespace");
        this.namespace = namespace;
        return this;
    }

    /**
     * Sets the interval in which scan reports will be got.
     * @param callbackInterval in milliseconds. Minimum 500 millis
     * @return this scanner
     */
    public BeaconstacScanner setCallbackInterval(long callbackInterval) {
        // The value 500 itself is accepted; anything smaller throws before the field changes.
        if(callbackInterval < 500) {
            throw new IllegalArgumentException("Callback interval should be at least 500 milliseconds");
        }
        this.callbackInterval = callbackInterval;
        return this;
    }

    /**
     * Starts beacon scanning
     */
    public void startScan(ScanCallbacks scanCallbacks) {
        if(scanCallbacks == null) {
            throw new IllegalArgumentException("Callback instance can't be null");
        }

        /*Check scan preconditions; report failures through the callback*/
        ScannerException exception = Preconditions.checkInitialPreconditions(context);
        // Failed preconditions go to onError instead of being thrown, and the scanning flag is
        // left unchanged.
        if(exception != null) {
            scanCallbacks.onError(exception);
            return;
        }
        new ScanService.Builder(context)
                .setFilter(filterMode)
                .setPowerMode(powerMode)
                .setCallbackInterval(callbackInterval)
                .setCallbackInterface(scanCallbacks)
                .setUuidFilter(uuid)
                .setNamespaceFilter(namespace)
                .build()
                .startScan();
        // Set only after the service's startScan returns without throwing.
        scanning = true;
    }

    public void stopScan() {
        ScanService.stopScan(context);
        // Cleared on every call, even if no scan was started.
        scanning = false;
    }

    public boolean isScanning() {
        // Reflects only this wrapper's own start and stop calls.
        return scanning;
    }
}
