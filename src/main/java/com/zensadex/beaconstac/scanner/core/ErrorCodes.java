/*
 * Integer error codes for scanner failures, used with the matching messages when a
 * ScannerException is built.
 */
package com.zensadex.beaconstac.scanner.core;

public class ErrorCodes {
    public static final int UNKNOWN_ERROR = -1;
    /**
     * The base is 10 * 256 = 2560 and each later code adds one, so BLUETOOTH_NOT_SUPPORTED is 2561
     * and ANDROID_VERSION_NOT_SUPPORTED is 2565.
     */
    public static final int BLE_NOT_SUPPORTED = 10 * 256;
    public static final int BLUETOOTH_NOT_SUPPORTED = BLE_NOT_SUPPORTED + 1;
    public static final int LOCATION_DISABLED = BLUETOOTH_NOT_SUPPORTED + 1;
    public static final int LOCATION_PERMISSION_DENIED = LOCATION_DISABLED + 1;
    public static final int BLUETOOTH_DISABLED = LOCATION_PERMISSION_DENIED + 1;
    public static final int ANDROID_VERSION_NOT_SUPPORTED = BLUETOOTH_DISABLED + 1;
}
