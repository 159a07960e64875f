package com.zensadex.beaconstac.core;

/***
 * ErrorCodes contains all error codes of initialization
 */
public class ErrorCodes
{
    /***
     * Error codes for SDK initialization
     */

    public static final int UNKNOWN_ERROR = -1;

    // Check for Bluetooth on the device
    public static final int BLUETOOTH_NOT_FOUND = 0;

    // Check for Bluetooth Low Energy Support on the device
    public static final int BLE_NOT_SUPPORTED = 1;

    // Check for Location Services on the device
    public static final int LOCATION_SERVICES_NOT_FOUND = 2;

    /**
     * Codes are grouped with gaps (11-13, 21, 41-43). Callers see these exact numbers, so
     * renumbering changes what they receive.
     */
    public static final int RULE_SYNC_FAILED_REACHABILITY_STATE = 11;

    public static final int JSON_RESPONSE_FAILURE = 12;

    public static final int JSON_EXCEPTION = 13;

    public static final int UUID_REGION_PARAMS_UNDEFINED = 21;

    public static final int DEVELOPER_TOKEN_NOT_SET = 41;

    public static final int ORGANIZATION_ID_NOT_SET = 42;

    public static final int INITIALIZATION_ERROR = 43;


}
