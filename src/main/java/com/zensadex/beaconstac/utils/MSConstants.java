/*
 * Holds the constants shared across the SDK: preference keys, API endpoint URLs, shared date
 * formatters, scan timing limits, RSSI thresholds, event names, error messages and request codes.
 * The endpoint URLs are chained and fixed once when the class loads: API_BASE_URL feeds the two
 * versioned prefixes, and each endpoint path is appended to one of those prefixes. The two
 * SimpleDateFormat objects are single static instances, so every caller uses the same formatter
 * objects.
 */
package com.zensadex.beaconstac.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MSConstants {

    public static final boolean IS_DEBUG = false;
    /**
     * Keys for values kept through MSSharedPreference; UrlConnectionBuilder reads ORGANIZATION_ID
     * and DEVELOPER_TOKEN under these keys when it builds URLs and headers.
     */
    public static final String
            ORGANIZATION_ID = "organization_id",
            DEVELOPER_TOKEN = "developer_token",
            BEACON_UUID = "filter_uuid",
            REGION_IDENTIFIER = "region_identifier",
            LAST_SESSION_KEY = "BSLastEventSessionId",
            LAST_EVENT_TIME_KEY = "BSLastEventTime",
            LAST_EVENT_LOCATION_LAT_KEY = "BSLastEventLatitude",
            LAST_EVENT_LOCATION_LONG_KEY = "BSLastEventLongitude",
            BEACON_AFFINITY_KEY = "msbeaconaffinity";

    public static final int ANALYTICS_SESSION_DURATION = 900;
    public static final int ANALYTICS_SESSION_DISTANCE = 1000;
    /**
     * The API server, chosen by the system property "beaconstac.api.base" (for example
     * http://127.0.0.1:8000/api/ for the stand-in in stubs/); it is read once, when this class loads.
     */
    public static final String API_BASE_URL = System.getProperty("beaconstac.api.base", "https://sdk-api.example/api/");
    public static final String API_VERSION_URL = API_BASE_URL + "1.0/";
    public static final String API_VERSION_URL_V2 = API_BASE_URL + "2.0/";
    public static final String API_EVENT_LOGGER_URL = API_VERSION_URL + "eventlogger/";
    public static final String API_RULE_URL = API_VERSION_URL_V2 + "rules/";
    public static final String API_BEACON_URL = API_VERSION_URL_V2 + "beacons/";
    public static final double EVENT_LOG_VERSION = 1.3;
    /**
     * No time zone is set on this formatter, so SimpleDateFormat formats and parses in the JVM
     * default zone.
     */
    public static final SimpleDateFormat iso8601Format = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The 'Z' is quoted, so it is literal text and no zone offset is read or written; the
     * formatter is therefore set to UTC.
     */
    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    static {
        // Static initializers run in textual order, so this block runs after apiDateFormat above
        // has been created.
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String BLE_SCAN_DURATION_ACTIVE_KEY = "scandurationactive";
    public static final int BLE_SCAN_DURATION_ACTIVE = 8000;
    public static final int BLE_SCAN_ACTIVE_FACTOR = 1;

    public static final String BLE_SCAN_DURATION_PASSIVE_KEY = "scandurationpassive";
    public static final int BLE_SCAN_DURATION_PASSIVE = 8000;
    public static final int BLE_SCAN_PASSIVE_FACTOR = 3;

    /**
     * These work out to a range of 20 to 30000, and both 8000 defaults fall inside it.
     */
    public static final int BLE_SCAN_DURATION_MIN = 10*2;
    public static final int BLE_SCAN_DURATION_MAX = 1000*30;

    public static final long RANGING_WAIT_DURATION = 1000 * 15;
    /**
     * The entry threshold of -75 is 15 above the exit threshold of -90.
     */
    public static final int RSSI_ENTRY_THRESHOLD = -75;
    public static final int RSSI_EXIT_THRESHOLD = -90;
    public static final int BEACON_CACHE_DURATION = 1000 * 10;
    public static final int MIN_BROADCAST_DELAY = 1000 * 1;

    public static final String EVENT_RANGED_BEACON = "RANGED_BEACON";
    public static final String EVENT_CAMPED_BEACON = "CAMPED_BEACON";
    public static final String EVENT_EXITED_BEACON = "EXITED_BEACON";

    public static final String EVENT_ENTERED_REGION = "ENTERED_REGION";
    public static final String EVENT_EXITED_REGION = "EXITED_REGION";


    public static final String
            ANALYTICS_FIRST_NAME = "analytics_first_name",
            ANALYTICS_LAST_NAME = "analytics_last_name",
            ANALYTICS_EMAIL = "analytics_email",
            SYNC_PLACES = "sync_places",
            FILTER_ACCOUNT_BEACONS_ON_RANGING = "filter_account_beacons",
            COLOUR_WHITE = "white";
    public static final int REQUEST_LOCATION_PERMISSION = 101;

    /**
     * IS_DATA_PRESENT is set to true once a full sync finishes, and the request error path reads
     * it to choose success over failure.
     */
    public static final String
            SHARED_PREFERENCE_KEY = "BeaconstacSDK",
            IS_DATA_PRESENT = "DataPresent";

    public static final String ERROR_BLE_NOT_SUPPORTED = "BLE not supported on your device",
            ERROR_BLUETOOTH_NOT_FOUND = "Bluetooth not found in your device",
            ERROR_LOCATION_SERVICES = "Location Services not enabled",
            ERROR_RULE_SYNC_FAILURE = "Rule could not be synced",
            ERROR_BEACON_SYNC_FAILURE = "Beacon could not be synced";

    /**
     * Inner class holding only request codes; UrlConnectionBuilder switches on them to handle
     * replies and uses them in setUrl to decide whether to append the organization query.
     */
    public class VolleyRequests {
        public static final int LIST_OF_BEACONS = 44;
        public static final int LIST_OF_RULES = 55;
        public static final int WEBHOOK_POST = 66;
        public static final int WEBHOOK_POST_PENDING = 67;
        public static final int ANALYTICS_POST = 77;
    }
}
