package com.zensadex.beaconstac;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;

import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.DB.MasterDBHelper;
import com.zensadex.beaconstac.core.ErrorCodes;
import com.zensadex.beaconstac.core.MSException;
import com.zensadex.beaconstac.interfaces.BeaconScannerCallbacks;
import com.zensadex.beaconstac.interfaces.BeaconstacNotification;
import com.zensadex.beaconstac.interfaces.MSErrorListener;
import com.zensadex.beaconstac.interfaces.MSSyncListener;
import com.zensadex.beaconstac.interfaces.SingleBeaconCallback;
import com.zensadex.beaconstac.models.MBeacon;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.scanner.PowerMode;
import com.zensadex.beaconstac.scanner.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSConstants;
import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.UrlConnectionBuilder;
import com.zensadex.beaconstac.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @class Beaconstac
 * Main class for the Beaconstac SDK
 */
public class Beaconstac {

    /**
     * Singleton object of {@link Beaconstac}
     */
    private static Beaconstac beaconstac;

    /**
     * Application's context
     */
    private static Context mContext;
    /**
     * Callbacks interface. An implementation of this interface needs to
     * receive the callbacks regarding a scan.
     */
    BeaconScannerCallbacks beaconScannerCallbacks = null;
    /**
     * {@link BeaconstacNotification} instance
     */
    BeaconstacNotification beaconstacNotification = null;
    /**
     * Power mode of the scanner that {@link MSBLEService} runs; HIGH is the scanner's own default.
     */
    PowerMode powerMode = PowerMode.HIGH;
    /**
     * Key (UUID:major:minor) of the beacon whose sightings go to {@link #singleBeaconCallback}.
     */
    String singleBeaconCallbackKey = null;
    SingleBeaconCallback singleBeaconCallback = null;
    /**
     * Additional values to be sent along with the webhooks.
     */
    private HashMap<String, String> additionalWebhookValues = new HashMap<>();
    int bias = 10;
    /**
     * Filter values are stored as strings: each setFilterValue overload converts its value with
     * String.valueOf, and setting a key again replaces its earlier value.
     */
    private HashMap<String, String> filters = new HashMap<>();
    /**
     * Intent to start the {@link MSBLEService}
     */
    private Intent mBLEServiceIntent;

    /**
     * Private default constructor
     */
    private Beaconstac() throws MSException {
        /**
         * Check for location permission
         */
        if (!((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            /**
             * Throw an exception
             */
            throw new SecurityException("Requires location permission");
        }

        /**
         * Checking if the device supports BLE or not.
         */
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            /**
             * Throw a {@link MSException} with the message that the device doesn't
             * supports BLE
             */
            throw new MSException("Bluetooth low energy not supported");
        }
    }

    /**
     * @param context
     * @param msErrorListener   {@link MSErrorListener} instance used to receive the errors corresponding
     *                          to the SDK's usage
     * @return {@link Beaconstac} instance
     * @throws MSException
     * @method initialize
     * @description Method used to set the developer token
     */
    @RequiresPermission(allOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public static Beaconstac initialize(Context context, String developerToken, final MSErrorListener msErrorListener) throws MSException {
        // Passing organization id 0 skips storing organization_id, so getOrgId keeps any
        // previously stored id, or -1. An MSException is logged and null is returned. A
        // SecurityException is rethrown as MSException.
        try {
            return initialize(context, developerToken, 0l, msErrorListener);
        } catch (MSException exception) {
            MSLogger.error(exception.getErrorMessage());
        } catch (SecurityException ex) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        // Reached only after an MSException was logged. Callers must handle a null instance.
        return null;
    }

    /**
     * @param context
     * @param msSyncListener {@link MSSyncListener} instance used to receive sync success/update related
     *                       events
     * @return {@link Beaconstac} instance
     * @throws MSException
     * @method initialize
     * @description Method used to set the developer token
     */
    @RequiresPermission(allOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public static Beaconstac initialize(Context context, String developerToken, MSSyncListener msSyncListener) throws MSException {
        try {
            // Same delegation as the error-listener overload: id 0 leaves the stored organization
            // untouched.
            return initialize(context, developerToken, 0l, msSyncListener);
        } catch (MSException exception) {
            MSLogger.error(exception.getErrorMessage());
        } catch (SecurityException ex) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        return null;
    }

    /**
     * Both sync outcomes start scanning, so scanning begins even when a sync fails. Failures are
     * also passed to msErrorListener, which must not be null.
     */
    public static Beaconstac initialize(Context context, String developerToken, Long organizationID, final MSErrorListener msErrorListener) throws MSException {
        // Must be assigned before the constructor runs, because the constructor reads mContext for
        // its permission and BLE checks.
        mContext = context;
        MSSharedPreference.put(mContext, "developer_token", developerToken);
        // Unboxes the Long, so a null id throws NullPointerException. A value of 0 means "keep the
        // stored organization".
        if (organizationID != 0) {
            MSSharedPreference.put(mContext, "organization_id", organizationID.longValue());
        }
        // This one listener is shared by the beacon and rule syncs, so startScanningBeacons may
        // run twice, once per sync result.
        final MSSyncListener msSyncListener = new MSSyncListener() {
            @Override
            public void onSuccess() {
                /**
                 * Start beacon scanning
                 */
                Beaconstac.getInstance().startScanningBeacons(new MSErrorListener() {
                    // Errors from starting the scan are discarded on this path.
                    @Override
                    public void onError(MSException exception) {

                    }
                });
            }

            @Override
            public void onFailure(MSException exception) {
                /**
                 * Start beacon scanning
                 */
                Beaconstac.getInstance().startScanningBeacons(new MSErrorListener() {
                    @Override
                    public void onError(MSException exception) {

                    }
                });
                // Runs after scanning was requested, so the caller sees the sync error while
                // scanning continues.
                msErrorListener.onError(exception);
            }
        };
        try {
            // The instance is built only once, so the permission and BLE checks run only on the
            // first successful call. Later calls still overwrite the token and organization id and
            // sync again.
            if (beaconstac == null) {
                beaconstac = new Beaconstac();
            }
            /**
             * Sync the rules and beacons
             */
            beaconstac.syncBeacons(msSyncListener);
            // Both requests run independently, and their callbacks may arrive in either order.
            beaconstac.syncRules(msSyncListener);

            // Post pending webhooks
            Util.postPendingWebhooks(context);

            return beaconstac;
        } catch (MSException exception) {
            // An MSException from the constructor (BLE unsupported) is logged and leads to a null
            // return.
            MSLogger.error(exception.getErrorMessage());
        } catch (SecurityException ex) {
            MSLogger.error("Requires location permission");
            // A SecurityException from the missing location permission check surfaces to callers
            // as MSException.
            throw new MSException("Requires location permission");
        }
        return null;
    }

    @RequiresPermission(allOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public static Beaconstac initialize(Context context, String developerToken, Long organizationID, MSSyncListener msSyncListener) throws MSException {
        // Same flow as the error-listener overload, but the caller's sync listener receives both
        // results directly and scanning is not started here.
        mContext = context;
        MSSharedPreference.put(mContext, "developer_token", developerToken);
        if (organizationID != 0) {
            MSSharedPreference.put(mContext, "organization_id", organizationID.longValue());
        }
        try {
            if (beaconstac == null) {
                beaconstac = new Beaconstac();
            }
            /**
             * Sync the rules and beacons
             */
            beaconstac.syncBeacons(msSyncListener);
            beaconstac.syncRules(msSyncListener);

            // Post pending webhooks
            Util.postPendingWebhooks(context);

            return beaconstac;
        } catch (MSException exception) {
            MSLogger.error(exception.getErrorMessage());
        } catch (SecurityException ex) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        return null;
    }

    /**
     * @param msSyncListener {@link MSSyncListener} instance used to receive sync success/update related
     *                       events
     * @method syncBeacons
     * @description Method used to sync the beacons to be scanned
     */
    private void syncBeacons(MSSyncListener msSyncListener) {
        /**
         * Store the beacons data on device
         */
        String url = MSConstants.API_BEACON_URL;
        // The application context is passed so the request does not hold on to a caller's
        // Activity.
        new UrlConnectionBuilder(mContext.getApplicationContext(), msSyncListener, "Beacon could not be synced")
                .setRequestCode(MSConstants.VolleyRequests.LIST_OF_BEACONS)
                .setUrl(url)
                .request();
    }


    /**
     * @param msSyncListener {@link MSSyncListener} instance used to receive sync success/update related
     *                       events
     * @method syncRules
     * @description Method to sync the {@link com.zensadex.beaconstac.models.MSRule} objects
     */
    private void syncRules(MSSyncListener msSyncListener) {
        /**
         * Store the Rules data on device
         */
        String url = MSConstants.API_RULE_URL;
        // The rule sync shares the listener with the beacon sync.
        new UrlConnectionBuilder(mContext.getApplicationContext(), msSyncListener, "Rule could not be synced")
                .setRequestCode(MSConstants.VolleyRequests.LIST_OF_RULES)
                .setUrl(url)
                .request();
    }

    /**
     * @return {@link Beaconstac} instance
     * @method getInstance
     * @description Used to get the instance of {@link Beaconstac}
     */
    public static Beaconstac getInstance() {
        // Null until an initialize call has constructed the instance. The wrapped sync listener
        // and MSAnalytics both dereference it.
        return beaconstac;
    }

    /**
     * @return Intent for the {@link MSBLEService}
     * @method getServiceIntent
     * @description Used to start and stop the {@link MSBLEService}. The intent is created once and reused.
     */
    private Intent getServiceIntent() {
        // Created lazily once, so start and stop use the same Intent for MSBLEService.
        if (mBLEServiceIntent == null) {
            mBLEServiceIntent = new Intent(mContext.getApplicationContext(), MSBLEService.class);
        }
        return mBLEServiceIntent;
    }

    /**
     * @param errorListener {@link MSErrorListener} instance used to receive the errors corresponding
     *                      to the SDK's usage
     * @method startScanningBeacons
     * @description Method used to start scanning for nearby beacons by starting the {@link MSBLEService}
     */
    public synchronized void startScanningBeacons(MSErrorListener errorListener) {
        // Checking if the device supports BLE or not.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // startService is issued from a new single-thread executor, off the caller's thread.
            // Each call creates its own executor, which ends once its task has run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            mContext.startService(getServiceIntent());
                        }
                    });
            executor.shutdown();
        } else {
            /**
             * Create a {@link MSException} instance corresponding to
             * the error code for BLE not being supported
             */
            MSException bleNotSupportedException =
                    new MSException("BLE not supported on your device",
                            ErrorCodes.BLE_NOT_SUPPORTED);
            /**
             * Callback to inform the developer about the BLE no not
             * being supported on the device
             */
            if (errorListener != null)
                errorListener.onError(bleNotSupportedException);
        }
    }

    /**
     * @param errorListener {@link MSErrorListener} instance used to receive the errors corresponding
     *                      to the SDK's usage
     * @method stopScanningBeacons
     * @description Used to stop the scanning process
     */
    public synchronized void stopScanningBeacons(MSErrorListener errorListener) {
        /**
         * Checking if the device supports BLE or not.
         */
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            mContext.stopService(getServiceIntent());
        else {
            /**
             * Create a {@link MSException} instance corresponding to
             * the error code for BLE not being supported
             */
            MSException bleNotSupportedException =
                    new MSException("BLE not supported on your device",
                            ErrorCodes.BLE_NOT_SUPPORTED);
            /**
             * Callback to inform the developer about the BLE no not
             * being supported on the device
             */
            if (errorListener != null)
                errorListener.onError(bleNotSupportedException);
        }
    }

    /**
     * Returns 8000 when no "scandurationactive" value has been stored.
     */
    int getActiveScanDuration() {
        return MSSharedPreference.getInt(mContext, MSConstants.BLE_SCAN_DURATION_ACTIVE_KEY, MSConstants.BLE_SCAN_DURATION_ACTIVE);
    }

    /**
     * Returns 8000 when no "scandurationpassive" value has been stored.
     */
    int getPassiveScanDuration() {
        return MSSharedPreference.getInt(mContext, MSConstants.BLE_SCAN_DURATION_PASSIVE_KEY, MSConstants.BLE_SCAN_DURATION_PASSIVE);
    }

    long getOrgId() {
        // Returns -1 when no organization id was stored; initialize with id 0 never stores one.
        return MSSharedPreference.getLong(mContext, "organization_id", -1);
    }

    /**
     * Keys are shared across all overloads, so setting "k" as an int and then as a String keeps
     * only the String.
     */
    public void setFilterValue(String key, String value) {
        filters.put(key, value);
    }

    public void setFilterValue(String key, int value) {
        filters.put(key, String.valueOf(value));
    }

    public void setFilterValue(String key, boolean value) {
        filters.put(key, String.valueOf(value));
    }

    public void setFilterValue(String key, float value) {
        filters.put(key, String.valueOf(value));
    }

    public void setFilterValue(String key, long value) {
        filters.put(key, String.valueOf(value));
    }

    /**
     * Developers can use this method to receive the callbacks regarding a scan.
     *
     * @param beaconScannerCallbacks BeaconScannerCallbacks
     */
    public void setBeaconScannerCallbacks(BeaconScannerCallbacks beaconScannerCallbacks) {
        this.beaconScannerCallbacks = beaconScannerCallbacks;
    }

    /**
     * Developers can use this method to receive every sighting of one beacon.
     *
     * @param beaconKey            key of the beacon, UUID:major:minor
     * @param singleBeaconCallback SingleBeaconCallback
     */
    public void setSingleBeaconCallback(String beaconKey, SingleBeaconCallback singleBeaconCallback) {
        this.singleBeaconCallbackKey = beaconKey;
        this.singleBeaconCallback = singleBeaconCallback;
    }

    /**
     * Developers can use this method to override the notification implementation of the SDK. Give the
     * implementation of the provided interface to this method.
     *
     * @param beaconstacNotification BeaconstacNotification
     */
    public void overrideBeaconstacNotification(BeaconstacNotification beaconstacNotification) {
        this.beaconstacNotification = beaconstacNotification;
    }

    /**
     * Null when the key was never set.
     */
    String getFilterValue(String key) {
        return filters.get(key);
    }

    /**
     * This method is used to add data to the webhook which is triggered by the matching rule.
     *
     * @param key String
     * @param value  String
     */
    public void addValuesToWebhook(String key, String value) {
        // A repeated key replaces the earlier value.
        this.additionalWebhookValues.put(key, value);
    }

    /**
     * This method is used to add data to the webhook which is triggered by the matching rule.
     *
     * @param hashMap HashMap
     */
    public void addValuesToWebhook(HashMap<String, String> hashMap) {
        // Entries in hashMap overwrite existing keys. A null map throws NullPointerException.
        this.additionalWebhookValues.putAll(hashMap);
    }

    /**
     * This method is used to fetch the set additional values for webhook.
     *
     * @return additionalWebhookValues HashMap>String,String<
     */
    public HashMap<String, String> getAdditionalWebhookValues() {
        // Returns the live map, so changes made by the caller affect later webhooks.
        return this.additionalWebhookValues;
    }


    /**
     * This method is used to fetch a list of all the stored beacons of the organization.
     *
     * @return ArrayList Beacons
     */
    public ArrayList<MBeacon> getAllBeacons() {
        // Looks up beacons for the stored organization id, or -1 when none is stored, and wraps
        // each MSBeacon in an MBeacon.
        ArrayList<MSBeacon> beacons = BeaconsDB.getInstance(mContext).getBeacons(getOrgId());
        ArrayList<MBeacon> retBeacons = new ArrayList<MBeacon>();
        for (MSBeacon beacon : beacons) {
            retBeacons.add(new MBeacon(beacon));
        }
        return retBeacons;
    }

    /**
     * Clears every shared preference, including the developer token and organization id, so
     * getOrgId returns -1 afterwards until initialize stores one again.
     */
    void resetCachedData() {
        // removes shared preferences
        MSSharedPreference.clearAllKeys(mContext);
        MasterDBHelper.getInstance(mContext).deleteAllTables();
    }

    private String addOrgIdToURL(Long id) {
        return id != -1 ? "?organization=" + id : "?organization=ALL";
    }

}
