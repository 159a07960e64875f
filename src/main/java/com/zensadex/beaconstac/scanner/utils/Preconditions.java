/*
 * Checks in a fixed order whether the device can scan, and returns the first failure as a
 * ScannerException, or null when every check passes. The initial check covers OS version,
 * Bluetooth support and BLE support. The scanning check runs it first, then adds Bluetooth
 * enabled, location services and location permission; the last two apply only from Android 6.0 on.
 */
package com.zensadex.beaconstac.scanner.utils;

import android.content.Context;
import android.os.Build;

import com.zensadex.beaconstac.scanner.ScannerException;
import com.zensadex.beaconstac.scanner.core.ErrorCodes;

public class Preconditions {
    public static ScannerException checkInitialPreconditions(Context context) {
        ScannerException exception = null;
        // Order matters: only the first failing condition is reported, so an old OS hides any
        // Bluetooth problem behind it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            exception = new ScannerException(Constants.EXCEPTION_ANDROID_VERSION_NOT_SUPPORTED, ErrorCodes.ANDROID_VERSION_NOT_SUPPORTED);
        } else if (!BTUtils.isBluetoothSupported()) {
            exception = new ScannerException(Constants.EXCEPTION_BLUETOOTH_NOT_SUPPORTED, ErrorCodes.BLUETOOTH_NOT_SUPPORTED);
        } else if (!BTUtils.isBleSupported(context)) {
            exception = new ScannerException(Constants.EXCEPTION_BLE_NOT_SUPPORTED, ErrorCodes.BLE_NOT_SUPPORTED);
        }
        return exception;
    }

    public static ScannerException checkScanningPreconditions(Context context) {
        ScannerException exception = Preconditions.checkInitialPreconditions(context);
        // Later checks run only when the initial ones passed, so a device without BLE never
        // reaches the enabled or location tests.
        if (exception == null) {
            if (!BTUtils.isBluetoothEnabled()) {
                exception = new ScannerException(Constants.EXCEPTION_BLUETOOTH_DISABLED, ErrorCodes.BLUETOOTH_DISABLED);
            } else if (needLocation() && !Util.isLocationEnabled(context)) {
                exception = new ScannerException(Constants.EXCEPTION_LOCATION_DISABLED, ErrorCodes.LOCATION_DISABLED);
            } else if (needLocation() && !Util.hasLocationPermission(context)) {
                exception = new ScannerException(Constants.EXCEPTION_LOCATION_PERMISSION_DENIED, ErrorCodes.LOCATION_PERMISSION_DENIED);
            }
        }
        return exception;
    }

    /**
     * Package-private so Util shares the same API level cutoff for permission checks.
     */
    static boolean needLocation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
