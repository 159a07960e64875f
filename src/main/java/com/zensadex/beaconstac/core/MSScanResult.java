/*
 * Wraps one Bluetooth LE scan hit as its device, signal strength and raw advertisement bytes,
 * giving one shape for results from either scan API.
 */
package com.zensadex.beaconstac.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;

/**
 * @exclude
 */
public class MSScanResult {
    private int rssi;
    private BluetoothDevice device;
    public byte[] getScanRecord() {
        return scanRecord;
    }

    private byte[] scanRecord;

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public MSScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Built only on API 21 and later, where ScanResult exists. It unwraps the ScanRecord to raw
     * bytes so these results match those from the three-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MSScanResult(ScanResult scanResult) {
        this.device = scanResult.getDevice();
        this.rssi = scanResult.getRssi();
        this.scanRecord = scanResult.getScanRecord().getBytes();
    }
}
