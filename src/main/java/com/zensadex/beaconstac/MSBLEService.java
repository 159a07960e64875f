/*
 * Keeps track of nearby registered BLE beacons and turns their sightings into events. It picks the
 * beacon the device is "camped on" by signal strength, and from changes in that choice it produces
 * region enter and exit, beacon camp and exit, rule runs, analytics events and app callbacks.
 * onStartCommand registers a Bluetooth state receiver and calls init, which builds the scan
 * callbacks and starts a once-per-second maintenance loop. It then loads the account beacons and
 * starts the scanner. Each scan result is converted by getBeaconFromScanResult, then passed
 * through goActive and then buildEventMap, which runs under the campingInProgress lock. The
 * maintenance loop drops beacons not seen recently and goes passive when nothing has been ranged,
 * which fires a region exit.
 */
package com.zensadex.beaconstac;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.DB.MasterDBHelper;
import com.zensadex.beaconstac.DB.RuleBeaconCorrelation;
import com.zensadex.beaconstac.DB.RulePlaceCorrelation;
import com.zensadex.beaconstac.models.MBeacon;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.models.MSRule;
import com.zensadex.beaconstac.scanner.Beacon;
import com.zensadex.beaconstac.scanner.BeaconstacScanner;
import com.zensadex.beaconstac.scanner.ScanCallbacks;
import com.zensadex.beaconstac.scanner.ScannerException;
import com.zensadex.beaconstac.utils.BeaconstacValues;
import com.zensadex.beaconstac.utils.MSConstants;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Service that powers the SDK. This service would be monitoring all the beacons near by and
 * use this information to trigger the callbacks and execution of the Rules.
 */

public class MSBLEService extends Service {
    private static final String TAG = MSBLEService.class.getSimpleName();

    private MSBLEService mInstance;
    /**
     * Created by assignRuleProcessor only while rule processing is enabled; every use below first
     * checks isRuleProcessingEnabled.
     */
    private MSRuleProcessor ruleProcessor;
    /**
     * Created on first need by getAnalytics or assignRuleProcessor, and only while analytics is
     * enabled.
     */
    private MSAnalytics analytics;

    /**
     * Lock held by buildEventMap for its whole pass, so one camp decision over rangedBeacons runs
     * as a single step per thread.
     */
    private final Object campingInProgress = new Object();

    /**
     * The ranged beacon currently chosen as closest, or null when not camped; exitBeacon always
     * sets it back to null.
     */
    private MSBeacon campedOnBeacon = null;

    /**
     * Most recent beacon camped on; it is only ever assigned, never cleared, and region exit
     * events prefer it over lastRangedBeacon.
     */
    private MSBeacon lastCampedOnBeacon;
    /**
     * Last known beacon reported through onBeaconProximity; region exit falls back to it when
     * nothing was ever camped on.
     */
    private MSBeacon lastRangedBeacon;
    /**
     * Set by clearStaleBeacons when a stale removal happens while only one beacon is ranged; used
     * as "onBeacon" in region exit analytics.
     */
    private MSBeacon lastExitedBeacon;
    /**
     * Key of campedOnBeacon; null before the first camp, "" after an exit.
     */
    private String campedOnBeaconKey;

    private Context mContext;
    private final IBinder mBinder = new MSBLEServiceBinder();
    /**
     * Stays null until the first goActive or Bluetooth-off event; init uses null to detect the
     * first call.
     */
    private ScanMode scanMode;

    /**
     * Passive means no account beacon was ranged within RANGING_WAIT_DURATION; Active means one
     * was, and the switch from non-Active to Active is what fires region entry.
     */
    private enum ScanMode {
        Passive(0),
        Active(1);
        private int value;

        private ScanMode(int value) {
            this.value = value;
        }
    }

    /**
     * Set true in init when the adapter is enabled; the maintenance loop does nothing while it is
     * false.
     */
    private boolean bluetoothStateOn = false;
    private BeaconstacScanner beaconstacScanner;
    private ScanCallbacks mScanCallBacks;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * These are the beacons that are being ranged. Beacons not seen for 10 seconds are removed.
     */
    private HashMap<String, MSBeacon> rangedBeacons;

    /**
     * These are beacons that have to be monitored. These are stored in the {@link BeaconsDB} database.
     */
    private HashMap<String, MSBeacon> accountBeacons = new HashMap<>();

    /**
     * Beacon key to the time, in milliseconds, at which it was last seen with a valid RSSI;
     * written by getBeaconFromScanResult and read by clearStaleBeacons.
     */
    private HashMap<String, Long> mMSBeaconTimeMap;

    /* Region identifier such as Airport */
    private String mRegionIdentifier;
    /**
     * Time of the last goActive call; checkAndGoPassive compares the current time against it.
     */
    private long lastRanged;
    /**
     * Timestamp written by the RANGED_BEACON branch of logEventsAndSendBeaconstacBroadcast.
     */
    long sentLastRangedBroadcast = 0;

    /**
     * Each field is created only if still null, so repeat calls keep ranged state; the scan
     * callback object, however, is rebuilt on every call.
     */
    public synchronized void init() {

        // Only the proximity and batch-scan callbacks act; region, error, found and lost callbacks
        // are ignored.
        mScanCallBacks = new ScanCallbacks() {
            @Override
            public void onRegionEntry() {
            }

            @Override
            public void onRegionExit() {
            }

            @Override
            public void onBeaconProximity(Beacon result) {
                // Unknown or non-matching frames come back as null and are ignored.
                MSBeacon beacon = getBeaconFromScanResult(result);
                if (beacon != null) {
                    lastRangedBeacon = beacon;
                    // goActive runs before buildEventMap so that region entry is logged and place
                    // rules fire before any camp decision in the same pass.
                    goActive(beacon.getId());
                    buildEventMap();
                }
            }

            @Override
            public void onError(ScannerException e) {
            }

            @Override
            public void onBeaconFound(Beacon beacon) {
            }

            @Override
            public void onBeaconLost(Beacon beacon) {
            }

            @Override
            public void onScan(ArrayList<Beacon> beacons) {

                // Keeps only the sightings that map to account beacons.
                ArrayList<MSBeacon> bs = new ArrayList<>();
                for (Beacon result : beacons) {
                    MSBeacon b = getBeaconFromScanResult(result);
                    if (b != null) {
                        bs.add(b);
                    }
                }

                if (bs.size() > 0) {
                    // Only the first known beacon's id feeds region-entry rules; buildEventMap
                    // still considers every ranged beacon.
                    goActive(bs.get(0).getId());
                    buildEventMap();
                }

            }
        };

        if (rangedBeacons == null) {
            rangedBeacons = new HashMap<String, MSBeacon>();
        }

        if(mMSBeaconTimeMap == null)
        {
            mMSBeaconTimeMap = new HashMap<String,Long>();
        }

        if (mRegionIdentifier == null) {
            // Read once from preferences, defaulting to ""; it is attached to beacon and
            // region-entry analytics.
            mRegionIdentifier = MSSharedPreference.getString(this, "region_identifier", "");
        }

        // scanMode is null only before any goActive or Bluetooth-off event, so this normally
        // creates the rule processor and analytics once.
        if (scanMode == null) {
            assignRuleProcessor();
        }

        if (lastRanged == 0) {
            // Seeds the timer so that checkAndGoPassive measures from start-up rather than from
            // zero.
            lastRanged = System.currentTimeMillis();
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // With no Bluetooth adapter, init returns before the maintenance loop is started.
        if (mBluetoothAdapter == null) {
            return;
        }

        if (mBluetoothAdapter.isEnabled()) {
            bluetoothStateOn = true;
        }

        // This runs the maintenance pass at once; it then repeats every second until destroy.
        mainHandler.removeCallbacks(main);
        // removeCallbacks first, so a repeated init restarts the loop instead of running two
        // copies of it.
        main.run();
    }

    /**
     * Follows the adapter state: stop scanning while turning off, fire a region exit and go
     * passive once off, and start scanning once on; error and other states are ignored.
     */
    private final BroadcastReceiver bleStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        onExitRegion();
                        // Passive makes the next sighting pass through goActive's region-entry
                        // path again.
                        scanMode = ScanMode.Passive;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        startScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Every sighting refreshes lastRanged; region entry happens only on the change to Active, e.g.
     * from null at start-up or from Passive after a timeout.
     */
    private void goActive(int beaconID) {
        lastRanged = System.currentTimeMillis();
        if (scanMode != ScanMode.Active) {
            scanMode = ScanMode.Active;
            // A new region session starts with no camp, so buildEventMap picks a fresh closest
            // beacon.
            campedOnBeacon = null;

            if (rangedBeacons.size() > 0) {
                // The entry event uses the database row for this numeric id, not the ranged
                // object.
                MSBeacon beacon = BeaconsDB.getInstance(mContext).getBeaconByID(beaconID);

                logEventsAndSendBeaconstacBroadcast("ENTERED_REGION", beacon);

                /* Check for place entry rules */
                if (isRuleProcessingEnabled()) {
                    checkAndTriggerRulesByPlaces(MasterDBHelper.PLACES_ENTER, beaconID);
                }
            }
        }
    }

    /*
   * This function is used to get rules correlated with beacon and run the rules .
   * We get rules correlated with Places and Beacon Id and run them
   *
   * */
    private void checkAndTriggerRulesByPlaces(int eventType, int beaconID) {
        if (!isRuleProcessingEnabled()) {
            return;
        }
        // Fetches rules tied to the beacon's place for the given enter or exit event type and
        // hands them to the rule processor.
        ArrayList<MSRule> ruleResults = RulePlaceCorrelation.getInstance
                (getApplicationContext()).getPlacesRuleByBeaconID(beaconID, eventType);
        ruleProcessor.processRule(ruleResults);
    }

    private void checkAndGoPassive() {
        // Only an Active service can go passive, so region exit fires once per session until the
        // next goActive.
        if (System.currentTimeMillis() - lastRanged > MSConstants.RANGING_WAIT_DURATION
                && scanMode == ScanMode.Active) {
            scanMode = ScanMode.Passive;
            onExitRegion();
        }
    }

    /**
     * Steps in order: exit the camped beacon, reset all ranged beacons, record the exit-region
     * fact, then run place-exit rules and log EXITED_REGION. The last step uses the last camped
     * beacon, or else the last ranged beacon, or is skipped if neither exists.
     */
    private void onExitRegion() {

        if (campedOnBeacon != null && campedOnBeacon.getBeaconKey().length() > 0) {
            exitBeacon(campedOnBeacon, null);
            campedOnBeacon = null;
        }

        campOnBeacon("");
        MSSharedPreference.setFactDict(this, "lastEvent", MSRuleProcessor.MSEventType.MSEventTypeExitRegion.value);

        // lastCampedOnBeacon is never cleared, so once any camp has happened it wins over
        // lastRangedBeacon.
        if (lastCampedOnBeacon != null) {
            checkAndTriggerRulesByPlaces(MasterDBHelper.PLACES_EXIT, lastCampedOnBeacon.getId());

            logEventsAndSendBeaconstacBroadcast("EXITED_REGION", lastCampedOnBeacon);

        } else if (lastRangedBeacon != null) {
            checkAndTriggerRulesByPlaces(MasterDBHelper.PLACES_EXIT, lastRangedBeacon.getId());

            logEventsAndSendBeaconstacBroadcast("EXITED_REGION", lastRangedBeacon);

        }
    }

    private boolean isRuleProcessingEnabled() {
        // Read from BeaconstacValues on each call, so a change to the flag applies from the next
        // event.
        return BeaconstacValues.ruleProcessingEnabled;
    }

    private boolean isAnalyticsEnabled() {
        return BeaconstacValues.analyticsEnabled;
    }

    /**
     * Returns null while analytics is off; every caller null-checks the result.
     */
    private MSAnalytics getAnalytics() {
        if (!isAnalyticsEnabled()) {
            return null;
        }

        if (analytics == null) {
            analytics = new MSAnalytics(this);
        }

        return analytics;
    }

    /**
     * Accepts only iBeacon frames with one proximity UUID whose key is an account beacon. On first
     * sight the beacon is added to rangedBeacons, and its telemetry, RSSI and last-seen time are
     * updated. Any other frame returns null.
     */
    private MSBeacon getBeaconFromScanResult(Beacon result) {
        if (result == null || !result.isIBeacon())
            return null;


        // Case-sensitive comparison against a single fixed proximity UUID.
        if (!result.getUuidString().equals("F94DBB23-2266-7822-3782-57BEAC0952AC")) {
            return null;
        }

        // The scanner id must match MSBeacon.getBeaconKey, because that key is what accountBeacons
        // is indexed by.
        String key = result.getId();
        MSBeacon beacon = rangedBeacons.get(key);
        // Reloads from the database when the map is empty or when BeaconsDB flags a change; the
        // flag is cleared first, so each change causes one reload.
        if (accountBeacons == null || accountBeacons.size() == 0) {
            populateAccountBeacons();
        } else {
            if (BeaconsDB.isTableUpdated) {
                BeaconsDB.isTableUpdated = false;
                populateAccountBeacons();
            }
        }

        if (beacon == null && accountBeacons.containsKey(key)) {
            // The same MSBeacon object goes into both maps, so the setters below also change the
            // account entry until accountBeacons is reloaded.
            beacon = accountBeacons.get(key);
            rangedBeacons.put(key, beacon);
        }

        // A non-negative RSSI is treated as invalid: the beacon is still returned, but its fields
        // and last-seen time are not refreshed.
        if (beacon != null && result.getRssi() < 0) {

            // Eddystone telemetry is copied only when the same result also carries Eddystone data.
            if (result.isEddystone()) {
                beacon.setBattery(result.getBatteryPercentage());
                beacon.setTemperature(result.getTemperature());
                beacon.setDistance(result.calculateDistance());
                beacon.setTxPower(result.getEddyStoneTxPower());
                beacon.setAdvertisingInterval(parseAdInterval(result.getTransmissionInterval()));
                beacon.setEddystoneUrl(result.getUrl());
                beacon.setEddystoneEnabled(true);

            }

            beacon.setIBeaconEnabled(true);
            //check for single beacon calback

            if(beacon.getBeaconKey().equalsIgnoreCase(Beaconstac.getInstance().singleBeaconCallbackKey) && Beaconstac.getInstance().singleBeaconCallback != null) {
                Beaconstac.getInstance().singleBeaconCallback.onBeaconScanned(new MBeacon(beacon));
            }

            // Only the camped beacon gets bias added. With a positive bias, say 5, a camped
            // reading of -70 is stored as -65, so a rival at -67 does not take over.
            if (campedOnBeacon != null && campedOnBeacon.getBeaconKey().equalsIgnoreCase(beacon.getBeaconKey()))
                beacon.setRSSI(result.getRssi() + Beaconstac.getInstance().bias);
            else {
                beacon.setRSSI(result.getRssi());
            }
            // Read by clearStaleBeacons to decide when the beacon has gone out of range.
            mMSBeaconTimeMap.put(key, System.currentTimeMillis());
        }

        return beacon;
    }

    /**
     * Snaps a measured interval to the nearest of ten values from a resource array, using
     * midpoints as boundaries; negative input gives 0. If the first two values were 100 and 200,
     * then 140 maps to 100 and 160 to 200. The array needs at least ten ascending values.
     */
    private int parseAdInterval(int transmissionInterval) {
        if (transmissionInterval < 0) {
            return 0;
        }

        int[] advSpinnerValues = getResources().getIntArray(R.array.transmission_interval_values);
        if (transmissionInterval < ((advSpinnerValues[0] + advSpinnerValues[1]) / 2))
            return advSpinnerValues[0];
        if (transmissionInterval < ((advSpinnerValues[1] + advSpinnerValues[2]) / 2))
            return advSpinnerValues[1];
        if (transmissionInterval < ((advSpinnerValues[2] + advSpinnerValues[3]) / 2))
            return advSpinnerValues[2];
        if (transmissionInterval < ((advSpinnerValues[3] + advSpinnerValues[4]) / 2))
            return advSpinnerValues[3];
        if (transmissionInterval < ((advSpinnerValues[4] + advSpinnerValues[5]) / 2))
            return advSpinnerValues[4];
        if (transmissionInterval < ((advSpinnerValues[5] + advSpinnerValues[6]) / 2))
            return advSpinnerValues[5];
        if (transmissionInterval < ((advSpinnerValues[6] + advSpinnerValues[7]) / 2))
            return advSpinnerValues[6];
        if (transmissionInterval < ((advSpinnerValues[7] + advSpinnerValues[8]) / 2))
            return advSpinnerValues[7];
        if (transmissionInterval < ((advSpinnerValues[8] + advSpinnerValues[9]) / 2))
            return advSpinnerValues[8];
        return advSpinnerValues[9];
    }

    /**
     * Prunes stale beacons and reports the ranged list to the app. It then picks the strongest
     * candidate and handles exiting and camping. A camped beacon is exited when another beacon is
     * stronger, when its raw RSSI drops below -85, or when every ranged beacon is far.
     */
    private void buildEventMap() {
        synchronized (campingInProgress) {

            // Starts at the entry threshold, so after the loop it exceeds that threshold only if
            // some beacon was picked as closest.
            int globalMaxRssi = MSConstants.RSSI_ENTRY_THRESHOLD;
            String closestBeaconKey = "";

            // Upper bound for the first test: readings at or above -5 never count as
            // strongest-so-far.
            int globalMinRssi = -5;

            boolean beaconsFar = true;

            clearStaleBeacons();

            int campOnRSSI;
            ArrayList<MSBeacon> rangedBeaconList = new ArrayList<MSBeacon>(rangedBeacons.values());
            logEventsAndSendBeaconstacBroadcast("RANGED_BEACON", rangedBeaconList, null);


            for (Map.Entry<String, MSBeacon> entry : rangedBeacons.entrySet()) {

                String beaconKey = entry.getKey();

                MSBeacon beacon = rangedBeacons.get(beaconKey);

                // Exits the camp if its key has left rangedBeacons; exitBeacon nulls
                // campedOnBeacon, so this fires at most once per pass.
                if (rangedBeacons.get(campedOnBeaconKey) == null && campedOnBeacon != null) {
                    exitBeacon(campedOnBeacon, rangedBeaconList);
                }

                // When not camped, -5 makes the second test below need a reading above -5.
                campOnRSSI = -5;
                if (campedOnBeacon != null) {
                    campOnRSSI = campedOnBeacon.getRSSI();
                }

                // A beacon is picked if it is the strongest so far within (globalMaxRssi, -5), or
                // if it beats the camped beacon's biased RSSI. The last beacon in map order that
                // passes either test wins.
                if (beacon.getRSSI() != 0 && ((beacon.getRSSI() > globalMaxRssi && beacon.getRSSI() < globalMinRssi)
                        || beacon.getRSSI() > campOnRSSI)) {
                    globalMaxRssi = beacon.getRSSI();
                    closestBeaconKey = beaconKey;
                }

                // beaconsFar stays true only if every ranged beacon is far, and also when none are
                // ranged.
                if (!beacon.isFar()) {
                    beaconsFar = false;
                }
            }

            //exit handler for campedonBeacon
            if ((campedOnBeacon != null && !campedOnBeacon.getBeaconKey().equalsIgnoreCase(closestBeaconKey)) && globalMaxRssi > MSConstants.RSSI_ENTRY_THRESHOLD) {
                exitBeacon(campedOnBeacon, rangedBeaconList);

            }
            if (campedOnBeacon == null) {

                if (globalMaxRssi > MSConstants.RSSI_ENTRY_THRESHOLD) {

                    // Whenever globalMaxRssi is above the threshold, closestBeaconKey names a
                    // ranged beacon.
                    campedOnBeacon = rangedBeacons.get(closestBeaconKey);
                    lastCampedOnBeacon = campedOnBeacon;
                    campedOnBeaconKey = closestBeaconKey;
                    campOnBeacon(campedOnBeaconKey);

                    if (campedOnBeaconKey.length() > 0) {
                        // Order: analytics and app list, then rules (which also write the
                        // nearbeacon facts), then the app's camp callback.
                        logEventsAndSendBeaconstacBroadcast("CAMPED_BEACON", rangedBeaconList, rangedBeacons.get(closestBeaconKey));
                        //check camp handler
                        handleRuleEvents("CAMPED_BEACON", rangedBeacons.get(closestBeaconKey));
                        if (Beaconstac.getInstance().beaconScannerCallbacks != null)
                            Beaconstac.getInstance().beaconScannerCallbacks.onCampedBeacon(new MBeacon(rangedBeacons.get(closestBeaconKey)));

                    }
                }
            }
            //when beacons are ranged , camped and just before the signal is lost
            else if (campedOnBeaconKey.length() != 0 && (rangedBeacons.get(campedOnBeaconKey).getRSSI() - Beaconstac.getInstance().bias) < -85) {

                if (campedOnBeaconKey.length() > 0) {
                    exitBeacon(campedOnBeacon, rangedBeaconList);
                }
                campOnBeacon("");
            }

            //if beacons are very far ,we know the beacon is out of reach

            if (beaconsFar) {

                // campedOnBeaconKey is null only before the first camp; "" means no current camp.
                if (campedOnBeaconKey != null) {

                    if (campedOnBeaconKey != null && campedOnBeaconKey.length() > 0) {
                        exitBeacon(campedOnBeacon, rangedBeaconList);

                        campedOnBeacon = null;
                        campOnBeacon("");
                    }
                }
            }
        }
    }


    //CallBack for beacon exit
    private void exitBeacon(MSBeacon beacon, ArrayList<MSBeacon> rangedBeacons) {
        // A null beacon is allowed here: the log skips its beacon-specific parts, and exit rules
        // are taken from the nearbeaconid fact instead.
        logEventsAndSendBeaconstacBroadcast("EXITED_BEACON", rangedBeacons, beacon);
        handleRuleEvents("EXITED_BEACON", beacon);
        if (beacon != null) {
            beacon.reset();
        }
        campedOnBeacon = null;
        campedOnBeaconKey = "";
    }

    /**
     * Removes beacons whose last valid sighting is older than BEACON_CACHE_DURATION, exiting the
     * camp first if the stale beacon is the camped one.
     */
    private void clearStaleBeacons() {
        for (Map.Entry<String, Long> entry : mMSBeaconTimeMap.entrySet()) {
            if (System.currentTimeMillis() - entry.getValue() > MSConstants.BEACON_CACHE_DURATION) {
                String key = entry.getKey();
                if (campedOnBeacon != null && campedOnBeacon.getBeaconKey().equals(key)) {
                    exitBeacon(campedOnBeacon, null);

                    campedOnBeacon = null;
                    campOnBeacon("");
                }

                if (rangedBeacons.size() == 1) {
                    // Looked up with the upper-cased form of the only remaining key.
                    String lastBeaconKey = rangedBeacons.keySet().toArray()[0].toString().toUpperCase();
                    lastExitedBeacon = rangedBeacons.get(lastBeaconKey);
                }

                rangedBeacons.remove(key);
            }
        }
    }

    /**
     * CAMPED_BEACON stores facts and runs camp-on rules for the beacon's id and each of its tag
     * ids. EXITED_BEACON clears the pending handlers, records the exit fact and runs exit rules
     * for the beacon id held in the nearbeaconid fact. RANGED_BEACON does nothing.
     */
    private void handleRuleEvents(String key, MSBeacon beacon) {
        switch (key) {
            case "CAMPED_BEACON":
                //Camped Beacon
                MSSharedPreference.setFactDict(this, "nearbeacon", beacon.getBeaconKey());
                MSSharedPreference.setFactDict(this, "nearbeaconid", beacon.getId());
                MSSharedPreference.setFactDict(this, "lastCamponDate", System.currentTimeMillis());

                if (isRuleProcessingEnabled()) {
                    ArrayList<MSRule> rules = RuleBeaconCorrelation.getInstance(mContext).getRulesByBeaconID(beacon.getId(), MSRuleProcessor.MSEventType.MSEventTypeCampOn.value);
                    // Tag ids go through the same id lookup, so rules on a tag fire for any beacon
                    // that carries it.
                    for(Integer tagId: beacon.getTagIDs()) {
                        rules.addAll(RuleBeaconCorrelation.getInstance(mContext).getRulesByBeaconID(tagId,  MSRuleProcessor.MSEventType.MSEventTypeCampOn.value));
                    }
                    ruleProcessor.processRule(rules);
                }
                break;
            case "EXITED_BEACON":
                // Exit Beacon
                if (isRuleProcessingEnabled()) {
                    ruleProcessor.clearHandlerArray();
                }
                MSSharedPreference.
                        setFactDict(this, "lastEvent", MSRuleProcessor.MSEventType.MSEventTypeExitBeacon.value);
                // register Exitbeacon rule
                if (isRuleProcessingEnabled()) {
                    ArrayList<Handler> handlerArray = ruleProcessor.getHandlerArray();
                    for (int i = 0; i < handlerArray.size(); i++) {
                        handlerArray.get(i).removeCallbacks(null);
                    }
                    ruleProcessor.clearHandlerArray();
                    // Id of the beacon last camped on, since only a camp writes this fact; 0 if
                    // never written.
                    int beaconID = MSSharedPreference.getFactDict(mContext, "nearbeaconid", 0);
                    ArrayList<MSRule> rules = RuleBeaconCorrelation.getInstance(mContext).getRulesByBeaconID(beaconID, MSRuleProcessor.MSEventType.MSEventTypeExitBeacon.value);
                    ruleProcessor.processRule(rules);
                }
                break;
            case "RANGED_BEACON":
                break;
            default:
                break;
        }
    }

    /**
     * Logs one ruleTriggered event per non-zero action id, notification then webhook, sharing one
     * map. A rule with both actions logs twice, and the second event has actionid overwritten.
     */
    void logTrigger(MSRule rule) {

        // Key of the beacon last camped on, or "" if there was none.
        String beaconKey = MSSharedPreference.getFactDict(this, "nearbeacon", "");

        HashMap<String, String> eventDict = new HashMap<>();
        eventDict.put("ruleid", "" + rule.getId());
        eventDict.put("rulename", rule.getName());
        eventDict.put("beaconKey", beaconKey);
        eventDict.put("factsDictionary", MSSharedPreference.getAllKeys(this).toString());
        //Copy paste code for different types of actions
        if (rule.getNotification() != 0) {
            eventDict.put("actionid", String.valueOf(rule.getNotification()));
            if (getAnalytics() != null) {
                getAnalytics().logEvent("ruleTriggered", eventDict);
            }
        }

        if (rule.getWebhook() != 0) {
            eventDict.put("actionid", String.valueOf(rule.getWebhook()));
            if (getAnalytics() != null) {
                getAnalytics().logEvent("ruleTriggered", eventDict);
            }
        }
    }

    // Marks the beacon with the given key as camped on; an empty key resets all ranged beacons
    private void campOnBeacon(String campedOnBeaconKey) {
        // A non-empty key that is not ranged marks every ranged beacon as not camped.
        if (rangedBeacons != null && rangedBeacons.size() > 0) {
            for (String key : rangedBeacons.keySet()) {
                MSBeacon beacon = rangedBeacons.get(key);
                if (campedOnBeaconKey.length() == 0) {
                    beacon.reset();
                } else if (key.equals(campedOnBeaconKey)) {
                    beacon.setIsCampedOn(true);
                } else {
                    beacon.setIsCampedOn(false);
                }
            }
        }
    }

    private void logEventsAndSendBeaconstacBroadcast(String type, ArrayList<MSBeacon> rangedBeacons, MSBeacon beacon) {
        switch (type) {
            case "RANGED_BEACON":
                // Records the time of this ranged pass in sentLastRangedBroadcast when more than
                // MIN_BROADCAST_DELAY has passed.
                if (System.currentTimeMillis() - sentLastRangedBroadcast > MSConstants.MIN_BROADCAST_DELAY) {
                    sentLastRangedBroadcast = System.currentTimeMillis();
                }
                if (Beaconstac.getInstance().beaconScannerCallbacks != null) {
                    // The app receives copies, not the service's MSBeacon objects.
                    ArrayList<MBeacon> beacons = new ArrayList<>();
                    for (MSBeacon b : rangedBeacons) {
                        beacons.add(new MBeacon(b));
                    }
                    Beaconstac.getInstance().beaconScannerCallbacks.onScannedBeacons(beacons);
                }
                break;
            case "CAMPED_BEACON":
                if (isAnalyticsEnabled()) {
                    HashMap<String, String> eventDict = new HashMap<>();
                    eventDict.put("beaconKey", beacon.getBeaconKey());
                    eventDict.put("rssi", "" + beacon.getRSSI());
                    // Uses the stored region identifier, which is "" if none was saved.
                    eventDict.put("regionIdentifier", mRegionIdentifier);
                    if (getAnalytics() != null) {
                        getAnalytics().logEvent("beaconEnter", eventDict);
                    }
                }
                break;
            // With a null beacon, only the break is reached: no flag change, no analytics and no
            // callback.
            case "EXITED_BEACON":
                if (beacon != null) {
                    beacon.setIsCampedOn(false);

                    if (isAnalyticsEnabled()) {
                        HashMap<String, String> eventDict = new HashMap<>();
                        eventDict.put("beaconKey", beacon.getBeaconKey());
                        eventDict.put("rssi", "" + beacon.getRSSI());

                        long lastCampOnDate = MSSharedPreference.getFactDict(this, "lastCamponDate", 0L);
                        Long duration = 0L;
                        if (lastCampOnDate > 0) {
                            // Whole seconds since the last camp; a camp 12500 ms ago gives 12.
                            duration = (System.currentTimeMillis() - lastCampOnDate);
                            duration = duration / 1000;
                        }

                        eventDict.put("duration", "" + duration);
                        eventDict.put("regionIdentifier", mRegionIdentifier);

                        if (getAnalytics() != null) {
                            getAnalytics().logEvent("beaconExit", eventDict);
                        }
                    }
                }

                if (Beaconstac.getInstance().beaconScannerCallbacks != null && beacon != null)
                    Beaconstac.getInstance().beaconScannerCallbacks.onExitedBeacon(new MBeacon(beacon));
                break;
            default:
                break;
        }
    }


    /**
     * Handles the region-level events, which take a single beacon and no ranged list.
     */
    private void logEventsAndSendBeaconstacBroadcast(String type, MSBeacon beacon) {
        switch (type) {
            case "ENTERED_REGION":
                // Resets the last-event fact at the start of each region session.
                MSSharedPreference.setFactDict(this, "lastEvent", MSRuleProcessor.MSEventType.MSEventTypeNone.value);

                if (isAnalyticsEnabled()) {
                    HashMap<String, String> eventDict = new HashMap<>();
                    eventDict.put("regionIdentifier", mRegionIdentifier);
                    eventDict.put("beaconKey", beacon.getBeaconKey());
                    if (getAnalytics() != null) {
                        getAnalytics().logEvent("regionEnter", eventDict);
                    }
                }
                // Written even when analytics is off, so a later region exit can still compute its
                // duration.
                MSSharedPreference.setFactDict(this, "lastRegionEnterDate", System.currentTimeMillis());
                break;
            case "EXITED_REGION":
                if (Beaconstac.getInstance().beaconScannerCallbacks != null) {
                    ArrayList<MBeacon> beacons = new ArrayList<>();
                    // An empty list tells the app that no beacons are in range any more.
                    Beaconstac.getInstance().beaconScannerCallbacks.onScannedBeacons(beacons);
                }

                if (isAnalyticsEnabled()) {
                    HashMap<String, String> eventDict = new HashMap<>();
                    // Region exit takes its identifier from the beacon's place name, while the
                    // other events use mRegionIdentifier.
                    eventDict.put("regionIdentifier", beacon.getPlaceName());
                    eventDict.put("beaconKey", beacon.getBeaconKey());

                    Long lastRegionEnterDate = MSSharedPreference.getFactDict(this, "lastRegionEnterDate", 0L);
                    Long duration = 0L;

                    if (lastRegionEnterDate > 0) {
                        // Milliseconds, unlike beacon exit, which reports seconds: an entry 90000
                        // ms ago gives "90000".
                        duration = System.currentTimeMillis() - lastRegionEnterDate;
                    }

                    eventDict.put("duration", "" + duration);
                    eventDict.put("regionEnterTime", String.valueOf(lastRegionEnterDate));

                    if (lastCampedOnBeacon != null) {
                        eventDict.put("onBeacon", lastCampedOnBeacon.getBeaconKey().toUpperCase());
                    } else if (lastExitedBeacon != null) {
                        eventDict.put("onBeacon", lastExitedBeacon.getBeaconKey().toUpperCase());
                    }

                    if (getAnalytics() != null) {
                        getAnalytics().logEvent("regionExit", eventDict);
                    }

                    // Runs only when analytics is enabled, after the regionExit event has been
                    // logged.
                    resetRegionSessionId();
                }
                break;
            default:
                break;
        }
    }

    protected void resetRegionSessionId() {
        // Clears the stored session id by writing "" under BSLastEventSessionId.
        MSSharedPreference.put(mContext, "BSLastEventSessionId", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Scanner and preference calls made before onStartCommand rely on mContext being set here.
        mContext = this;

        // Uses the application context, so the scanner does not hold a reference to the service.
        beaconstacScanner = new BeaconstacScanner(mContext.getApplicationContext())
                .setCallbackInterval(500);

        if (mInstance == null) {
            mInstance = this;
        }
    }

    /**
     * Bound to the looper of the thread that creates the service; the maintenance loop runs on
     * that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Every second, while Bluetooth was on at init, drops stale beacons and checks the passive
     * timeout. These steps find exits even when no new scan results arrive.
     */
    private Runnable main = new Runnable() {
        @Override
        public void run() {

            if (bluetoothStateOn && mBluetoothAdapter != null) {
                clearStaleBeacons();
                checkAndGoPassive();
            }
            // Repeated, so beacon and region exits are found when no more sightings arrive.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Does nothing if the scanner is already running; the power mode is applied after scanning
     * starts.
     */
    private void startScan() {
        if (!beaconstacScanner.isScanning()) {
            beaconstacScanner.startScan(mScanCallBacks);
            beaconstacScanner.setPowerMode(Beaconstac.getInstance().powerMode);
        }
    }

    private void stopScan() {
        // Null check, because onDestroy can run before onCreate has built the scanner.
        if (beaconstacScanner != null && beaconstacScanner.isScanning()) {
            beaconstacScanner.stopScan();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Checks whether BLE hardware is available on the device. If it is, registers
     * {@link MSBLEService#bleStateChangeReceiver} to listen for Bluetooth on/off changes
     * and starts scanning; otherwise the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // init must come before startScan, because it creates the callback object the scanner is
        // given.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final IntentFilter bleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bleStateChangeReceiver, bleFilter);
            init();
            populateAccountBeacons();
            startScan();
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Replaces accountBeacons from the database for the stored organization id (-1 if none). An
     * empty result keeps the previous map, null rows are skipped, and for duplicate keys the last
     * row wins.
     */
    protected void populateAccountBeacons() {


        long organization = MSSharedPreference.getLong(mContext, "organization_id", -1);

        ArrayList<MSBeacon> fetchedBeacons = BeaconsDB.getInstance(mContext).getBeacons(organization);

        if (fetchedBeacons.isEmpty()) {
            return;
        }

        accountBeacons = new HashMap<>();
        for (MSBeacon beacon : fetchedBeacons) {
            if (beacon == null) {
                continue;
            }

            String key = beacon.getBeaconKey();
            accountBeacons.put(key, beacon);
        }
    }

    /**
     * Stops scanning and unregisters the Bluetooth state receiver when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScan();
        mainHandler.removeCallbacks(main);
        // Nulling the adapter stops the maintenance checks if the runnable is ever posted again.
        mBluetoothAdapter = null;
        try {
            // Catches IllegalArgumentException, which Android throws when the receiver was never
            // registered, as happens when BLE was not available.
            unregisterReceiver(bleStateChangeReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Creates each helper at most once, and only while its flag is enabled.
     */
    private void assignRuleProcessor() {
        if (isRuleProcessingEnabled() && ruleProcessor == null) {
            ruleProcessor = new MSRuleProcessor(this);
        }

        if (isAnalyticsEnabled() && analytics == null) {
            analytics = new MSAnalytics(this);
        }
    }


    public class MSBLEServiceBinder extends Binder {
        /**
         * Lets bound clients reach this service instance directly.
         */
        public MSBLEService getService() {
            return MSBLEService.this;
        }
    }
}
