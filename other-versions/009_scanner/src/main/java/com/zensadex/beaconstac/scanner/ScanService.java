/*
 * Runs Bluetooth LE scanning as a started Android service and keeps each advertiser that
 * IBeaconParser or EddyStoneParser accepts in a map keyed by device address. Platform scan
 * callbacks feed onBeaconDetected, which updates that map. Three Handler loops then use the map:
 * scanRunner reports the list, region changes, the camped-on beacon and errors every callback
 * interval; staleBeaconCleaner marks beacons as lost and later drops them; startStopper turns the
 * radio on and off when the power mode is not HIGH or the API level is 24 or higher. Builder packs
 * the settings into the start Intent and stores the callbacks in a static field that the service
 * reads, so build must come before startScan.
 */
package com.zensadex.beaconstac.scanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.zensadex.beaconstac.scanner.core.ErrorCodes;
import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.utils.IBeaconParser;
import com.zensadex.beaconstac.scanner.utils.MSLogger;
import com.zensadex.beaconstac.scanner.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Lint's API-level warnings are suppressed for the whole class; calls to the newer scanner APIs
 * are guarded by Build.VERSION checks at runtime.
 */
@SuppressLint("NewApi")
public class ScanService extends Service {

    private static final String TAG = ScanService.class.getSimpleName();

    private static final String ARG_FILTER = "scan_filter";
    private static final String ARG_POWER_MODE = "power_mode";
    private static final String ARG_INTERVAL = "scan_callback_interval";

    private Context mContext;
    /**
     * Static, so it is shared by every instance; Builder.build sets it, and each place that calls
     * it checks it for null first.
     */
    private static ScanCallbacks scanCallbacks;

    private PowerMode powerMode;
    private FilterMode filterMode;
    /**
     * Period of scanRunner in milliseconds.
     */
    private long callbackInterval;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack;
    private ScanCallback mScanCallBack;
    /**
     * Set only after a start call went out with the adapter enabled; it stops start and stop from
     * being issued twice.
     */
    private boolean scanning;
    /**
     * Makes onRegionEntry and onRegionExit fire once per transition, not on every tick.
     */
    private boolean inRegion = false;
    private Handler staleBeaconHandler;

    private Handler scanHandler;
    private Handler startStopHandler;
    private ScannerException exception;
    private Beacon campedOnBeacon = null;

    /**
     * Camping on a beacon needs the nearest one at -75 dBm or stronger. The camped beacon is only
     * re-evaluated once it drops to -85 or weaker, or another beacon becomes nearest, so a signal
     * near one threshold does not flip the camp each tick.
     */
    private static final int RSSI_CAMP_ON_ENTRY = -75;

    private static final int RSSI_CAMP_ON_EXIT = -85;

    /**
     * Also the one-second unit that the stop and run counts are multiplied by.
     */
    private static final long CALLBACK_INTERVAL_DEFAULT = TimeUnit.SECONDS.toMillis(1);

    /**
     * Starts at creation time, so the passive-mode idle time is counted from then.
     */
    private long lastBeaconContactTime = System.currentTimeMillis();

    /**
     * Ten seconds. It serves both as the idle threshold for passive mode and as the off-window
     * while passive.
     */
    private static final long PASSIVE_MODE_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    /**
     * Base cleaner period of 5000 ms, scaled per mode by getBeaconCleanerInterval.
     */
    private static final long DEFAULT_BEACON_REMOVE_INTERVAL = TimeUnit.SECONDS.toMillis(5);

    static final long BEACON_OOR_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    private HashMap<String, Beacon> beaconMap = new HashMap<>();

    public ScanService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags , int startId) {

        // A START_STICKY restart by the system delivers a null intent, which falls to the defaults
        // below.
        if(intent != null) {
            filterMode = (FilterMode) intent.getSerializableExtra(ARG_FILTER);
            powerMode = (PowerMode) intent.getSerializableExtra(ARG_POWER_MODE);
            // Without the extra, this is 1000 ms; a missing serializable extra reads as null.
            callbackInterval = intent.getLongExtra(ARG_INTERVAL, CALLBACK_INTERVAL_DEFAULT);
        }

        else {
            filterMode = FilterMode.ARMA;
            powerMode = PowerMode.HIGH;
            callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        }

        // If a scan is already running, this does nothing: the new modes are stored but no loops
        // are posted again.
        startScanning(true);

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the scanning-precondition check in scanRunner.
        mContext = this;
        initCallBacks();
        // onCreate runs before onStartCommand, so powerMode is still null inside initBT.
        initBT();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start and stop.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void initBT() {
        bluetoothManager = (BluetoothManager)
                getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        else {
            Log.e(TAG, "Failed to initialize Bluetooth manager");
        }

        // Here powerMode is null, and null != HIGH, so startStopper is posted. Its first run, 3000
        // ms later, uses the mode that onStartCommand set by then.
        if(needToStopScan()){
            startStopHandler = new Handler();
            startStopHandler.postDelayed(startStopper, CALLBACK_INTERVAL_DEFAULT*3);
        }
        else {
            if(startStopHandler != null) {
                startStopHandler.removeCallbacks(startStopper);
            }
        }
    }

    /**
     * A timed stop, used by the duty cycle, only turns the radio off. A full stop also ends the
     * region, forgets all beacons and cancels scanRunner and the cleaner.
     */
    private void stopScan(boolean timedStop) {
        if(scanning) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
                }
            }
            // Cleared even when the adapter is off and no platform stop call was made.
            scanning = false;
            MSLogger.log("Stopped scanning");
            if (!timedStop) {
                regionExit();
                beaconMap.clear();
                if (scanHandler != null) {
                    scanHandler.removeCallbacks(scanRunner);
                }
            }
        }
        // The cleaner is cancelled on a full stop even if no scan was running.
        if(!timedStop) {
            if (staleBeaconHandler != null) {
                staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
            }
        }
    }

    /**
     * initialStart also (re)posts scanRunner and the cleaner; restarts from the duty cycle or
     * scanRunner pass false and leave the loops alone.
     */
    private void startScanning(boolean initialStart) {
        if(!scanning) {
            // With no adapter or Bluetooth off, scanning stays false. The loops are still posted,
            // so scanRunner can start the scan once its precondition check passes.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                } else {
                    // getScanFilters returns null, which makes the platform report every
                    // advertisement.
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(getScanFilters(), getScanSettings(), mScanCallBack);
                }
                scanning = true;
                MSLogger.log("Started scanning");
            }
            if(initialStart) {
                // A start while not scanning replaces the loops posted by an earlier one.
                if (scanHandler == null) {
                    scanHandler = new Handler();
                }
                scanHandler.removeCallbacks(scanRunner);
                // The first report comes one callback interval after the start.
                scanHandler.postDelayed(scanRunner, callbackInterval);
                if(staleBeaconHandler == null) {
                    staleBeaconHandler = new Handler();
                }
                staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
                staleBeaconHandler.postDelayed(staleBeaconCleaner, DEFAULT_BEACON_REMOVE_INTERVAL);
            }
        }
    }

    private void initCallBacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallBack = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results without raw advertisement bytes are skipped, since both parsers work
                    // on those bytes.
                    if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
                        onBeaconDetected(result.getDevice().getAddress(), result.getScanRecord().getBytes(),
                                result.getRssi(), result.getScanRecord());
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        String address = result.getDevice().getAddress();
                        Log.d("ScanService batchScan",address);
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG,"rekt");
                    // Not scanning, so the scan is started again.
                    scanning = false;
                }
            };
        }
        else {
            mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    // Results arrive on a binder thread and are handled on the main thread, where
                    // the beacon map is read.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onBeaconDetected(device.getAddress(), scanRecord, rssi, null);
                        }
                    });
                }
            };
        }
    }

    /**
     * Records one advertisement. On the pre-Lollipop path scanRecordObj is null, so no device name
     * is set there.
     */
    private void onBeaconDetected(String bdAddress, byte[] scanRecord, int rssi, ScanRecord scanRecordObj) {

        lastBeaconContactTime = System.currentTimeMillis();
        Beacon beacon = null;
        // Check if ibeacon or eddystone
        boolean isIBeacon = IBeaconParser.isBeacon(scanRecord);
        boolean isEddyStone = EddyStoneParser.isEddyStone(scanRecord);
        // A known address counts as new again if it was unseen for longer than the cleaner
        // interval, so onBeaconFound fires again for a returning beacon. An unknown address that
        // neither parser accepts leaves beacon null and is ignored.
        boolean isNewBeacon = !beaconMap.containsKey(bdAddress);
        if(!isNewBeacon) {
            beacon = beaconMap.get(bdAddress);
            //Check if Beacon could have gone out of range
            isNewBeacon = beacon.isOutOfRange(getBeaconCleanerInterval());
        }
        else if(isEddyStone || isIBeacon) {
            beacon = new Beacon();
            beacon.setDeviceAddress(bdAddress);
        }
        // If iBeacon with a parsable beacon ID, mark it as an iBeacon.
        if (isIBeacon) {
            // The iBeacon flag needs a parsable ID, but updateBeacon below still receives the raw
            // isIBeacon result.
            String beaconID = IBeaconParser.getBeaconID(scanRecord);
            if(beaconID != null) {
                beacon.setIBeacon(true);
            }
        }
        if(isEddyStone) {
            beacon.setEddystone(true);
        }
        if(beacon != null){
            if(scanRecordObj != null && scanRecordObj.getDeviceName() != null) {
                beacon.setDeviceName(scanRecordObj.getDeviceName());
            }
            // Update the beacon with the latest scan data.
            beacon.updateBeacon(filterMode, scanRecord, rssi, isIBeacon, isEddyStone, scanRecordObj);
            // For a known address this puts the same object back.
            beaconMap.put(bdAddress, beacon);
            if(isNewBeacon && scanCallbacks != null) {
                scanCallbacks.onBeaconFound(beacon);
            }
        }
    }

    /**
     * Ages beacons in two passes. Entries for which the no-argument isOutOfRange() holds are
     * removed; others unseen for longer than the cleaner interval get outOfRange() and
     * onBeaconLost. A beacon is therefore reported lost on one run and removed on a later one.
     */
    Runnable staleBeaconCleaner = new Runnable() {
        @Override
        public void run() {
            // During a duty-cycle off window no beacons can be heard, so they are not aged then.
            if(scanning || !needToStopScan()) {
                Iterator<Map.Entry<String, Beacon>> it = beaconMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Beacon> pair = it.next();
                    Beacon beacon = pair.getValue();
                    if (beacon.isOutOfRange()) {
                        it.remove();
                    } else if (beacon.isOutOfRange(getBeaconCleanerInterval())) {
                        beacon.outOfRange();
                        if (scanCallbacks != null) {
                            scanCallbacks.onBeaconLost(beacon);
                        }
                    }
                }
            }
            if (staleBeaconHandler == null) {
                staleBeaconHandler = new Handler();
            }
            // Reposts itself on every run, including skipped ones; for example BALANCED on API 24+
            // gives 30000 ms.
            staleBeaconHandler.postDelayed(this, getBeaconCleanerInterval());
        }
    };

    Runnable startStopper = new Runnable() {
        @Override
        public void run() {
            // The delay is chosen before toggling. Stopping waits the off window and starting
            // waits the on window. For example, BALANCED on API 24+ scans for 7000 ms and pauses
            // for 3000 ms.
            long delay = scanning ? getScanStopInterval() : getScanRunInterval();
            if(scanning){
                stopScan(true);
            } else {
                startScanning(false);
            }
            // If duty cycling is no longer needed (HIGH below API 24), the loop ends, and scanning
            // is restarted if this run had just stopped it.
            if(needToStopScan()) {
                if(startStopHandler == null) {
                    startStopHandler = new Handler();
                }
                startStopHandler.postDelayed(this, delay);
            }
            else if(!scanning) {
                startScanning(false);
            }
        }
    };

    Runnable scanRunner = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, which ends this loop until the next initial start.
            if(scanCallbacks == null) return;
            ArrayList<Beacon> beacons = new ArrayList<>();
            // -1 means there was no earlier error, so the first error is always reported.
            int prevErrorCode = -1;
            if(exception != null) {
                prevErrorCode = exception.getErrorCode();
            }
            exception = Preconditions.checkScanningPreconditions(mContext);
            // Restarts a scan that stopped, for example after a scan failure or after Bluetooth
            // comes back. Under duty cycling, startStopper owns start and stop instead.
            if(!scanning && exception == null && !needToStopScan()) {
                startScanning(false);
            }

            if(beaconMap != null && beaconMap.size() > 0) {
                for (Beacon beacon : beaconMap.values()) {
                    // Only beacons with a positive last-seen value are reported.
                    if (beacon.getLastSeen() > 0) {
                        beacons.add(beacon);
                    }
                }
            }

            if(beacons.size() > 0) {
                regionEntry();
                exception = null;
                Collections.sort(beacons, new BeaconComparator());
                // The first entry after sorting with BeaconComparator is treated as the nearest.
                Beacon nearestBeacon = beacons.get(0);
                // The list holds the map's own objects, so this returns the same instance as
                // nearestBeacon.
                Beacon sBeacon = beaconMap.get(nearestBeacon.getDeviceAddress());
                sBeacon.setBias(Math.abs(nearestBeacon.getBias()));

                // Example: a camped beacon at -80 that is still nearest keeps the camp, and no
                // callback fires. At -85, or when another beacon is nearest, the camp is chosen
                // again: a nearest beacon at -78 gives null and one at -70 becomes the camp.
                boolean noCampedBeacon = false;
                if(campedOnBeacon == null) {
                    noCampedBeacon = true;
                }
                else if(campedOnBeacon.getRssi() <= RSSI_CAMP_ON_EXIT) {
                    noCampedBeacon = true;
                }
                else if(!nearestBeacon.getDeviceAddress().equals(campedOnBeacon.getDeviceAddress())) {
                    noCampedBeacon = true;
                }

                if(noCampedBeacon) {
                    if(nearestBeacon.getRssi() >= RSSI_CAMP_ON_ENTRY) {
                        campedOnBeacon = nearestBeacon;
                    }
                    else {
                        campedOnBeacon = null;
                    }
                    // Can pass null. It fires on every tick that re-evaluates the camp, so a
                    // repeated null is possible.
                    scanCallbacks.onBeaconProximity(campedOnBeacon);
                }
            }
            else {
                regionExit();
                if(exception != null) {
                    if(prevErrorCode != exception.getErrorCode()) {
                        if(exception.getErrorCode() == ErrorCodes.BLUETOOTH_DISABLED) {
                            // The full stop clears the map and cancels both loops. This run still
                            // reposts itself at the end, and the cleaner is posted again below.
                            stopScan(false);
                            // This loop goes on, so the cleaner does too, for when scanning resumes.
                            staleBeaconHandler.postDelayed(staleBeaconCleaner, DEFAULT_BEACON_REMOVE_INTERVAL);
                        }
                        scanCallbacks.onError(exception);
                    }
                }
            }
            // Called on every tick, with an empty list when nothing is in range.
            scanCallbacks.onScan(beacons);
            if (scanHandler != null) {
                scanHandler.postDelayed(this, callbackInterval);
            }
        }
    };

    /**
     * Values are derived by subtracting from this: for example 10-3 gives 7 seconds of run time
     * for BALANCED on API 24+, and 10-4 gives 6 times the 5 s cleaner base, which is 30 s.
     */
    private static final int RESTRICTED_SCAN_INTERVAL_GROUP = 10;

    /**
     * Called from full stops and from empty scanRunner ticks.
     */
    private void regionExit() {
        if(inRegion) {
            inRegion = false;
            if(scanCallbacks != null) {
                scanCallbacks.onRegionExit();
            }
        }
    }

    private void regionEntry() {
        if(!inRegion) {
            inRegion = true;
            if(scanCallbacks != null) {
                scanCallbacks.onRegionEntry();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Full stop: ends the region and cancels the scan loop and the cleaner.
        stopScan(false);
        beaconMap.clear();
        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanRunner);
        }
        if (staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(scanRunner);
        }
        if(startStopHandler != null) {
            startStopHandler.removeCallbacks(startStopper);
        }
    }

    /**
     * Scan modes 2, 1 and 0 are the platform's SCAN_MODE_LOW_LATENCY, SCAN_MODE_BALANCED and
     * SCAN_MODE_LOW_POWER; HIGH uses the default of 2.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setReportDelay(0);
        int scanMode = 2;

        switch(powerMode) {
            case BALANCED:
                scanMode = 1;
                break;

            case LOW:
                scanMode = 0;
                break;
        }

        builder.setScanMode(scanMode);
        // Match mode exists only from API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        return builder.build();
    }

    /**
     * A null list means no hardware filtering; beacons are recognised in onBeaconDetected.
     */
    private List<ScanFilter> getScanFilters(){
        return null;
    }

    /**
     * Stopping the service leads to onDestroy, which performs the full stop.
     */
    static void stopScan(Context context) {
        context.stopService(new Intent(context, ScanService.class));
    }

    /**
     * Defaults are HIGH power, ARMA filtering and a 1000 ms callback interval.
     */
    static class Builder {
        private Context context;
        private Bundle args;
        private Intent intent;
        private PowerMode powerMode = PowerMode.HIGH;
        private FilterMode filterMode = FilterMode.ARMA;
        private long callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        private ScanCallbacks callbacks = null;

        Builder(Context ctx) {
            this.context = ctx;
            this.intent = null;

            this.args = new Bundle();
        }

        /**
         * Each setter ignores null and keeps the current value.
         */
        Builder setFilter( FilterMode scanFilter ) {
            if(scanFilter != null) {
                this.filterMode = scanFilter;
            }
            return this;
        }

        Builder setCallbackInterval( Long interval ) {
            if(interval != null) {
                this.callbackInterval = interval;
            }
            return this;
        }

        Builder setPowerMode( PowerMode powerMode ) {
            if(powerMode != null) {
                this.powerMode = powerMode;
            }
            return this;
        }

        Builder setCallbackInterface( ScanCallbacks callbackInterface ) {
            if(callbackInterface != null) {
                this.callbacks = callbackInterface;
            }
            return this;
        }

        /**
         * Must be called before startScan. The callbacks go into the static field right away, so
         * they also replace those of an instance that is already running.
         */
        Builder build() {
            intent = new Intent(this.context, ScanService.class);
            args.putSerializable(ARG_FILTER, this.filterMode);
            args.putSerializable(ARG_POWER_MODE, this.powerMode);
            args.putLong(ARG_INTERVAL, this.callbackInterval);
            scanCallbacks = this.callbacks;
            intent.putExtras(args);
            return this;
        }

        void startScan() {
            if(intent != null) {
                context.startService(intent);
            }
            else {
                // Thrown when startScan comes before build, because the intent is created only in
                // build.
                throw new IllegalStateException("Please build before starting scan");
            }
        }
    }


    /**
     * Passive once no advertisement has been seen for over 10 s while duty cycling, counted from
     * creation until the first one.
     */
    private boolean inPassiveMode() {
        return ((System.currentTimeMillis() - lastBeaconContactTime) > PASSIVE_MODE_SCAN_INTERVAL) && needToStopScan();
    }

    /**
     * True means the radio is duty-cycled by startStopper: any mode other than HIGH, or any mode
     * on API 24+.
     */
    private boolean needToStopScan() {
        return (powerMode != PowerMode.HIGH) || isScanCountRestricted();
    }

    /**
     * Cleaner period in ms. BALANCED uses 10000 (30000 on API 24+), LOW 20000 (40000), and HIGH
     * 5000 (20000).
     */
    private long getBeaconCleanerInterval() {
        long interval = DEFAULT_BEACON_REMOVE_INTERVAL;

        switch(powerMode) {
            case BALANCED:
                interval = isScanCountRestricted() ? interval*(RESTRICTED_SCAN_INTERVAL_GROUP-4) : interval*2;
                break;

            case LOW:
                interval = isScanCountRestricted() ? interval*(RESTRICTED_SCAN_INTERVAL_GROUP-2) : interval*4;
                break;

            case HIGH:
                interval = isScanCountRestricted() ? interval*(RESTRICTED_SCAN_INTERVAL_GROUP-6) : interval;
                break;
        }

        return interval;
    }

    /**
     * Off-window length. Passive mode gives 10000. Otherwise BALANCED uses 1000 (3000 on API 24+),
     * LOW 2000 (4000), and HIGH has only 2000 on API 24+.
     */
    private long getScanStopInterval() {
        if(inPassiveMode()) {
            return PASSIVE_MODE_SCAN_INTERVAL;
        }
        long interval = -1l;
        switch(powerMode) {
            case BALANCED:
                interval = isScanCountRestricted() ? (RESTRICTED_SCAN_INTERVAL_GROUP-7) : 1l;
                break;

            case LOW:
                interval = isScanCountRestricted() ? (RESTRICTED_SCAN_INTERVAL_GROUP-6) : 2l;
                break;

            case HIGH:
                interval = isScanCountRestricted() ? 2l : -1l;
                break;
        }

        // HIGH below API 24 yields -1000, but then needToStopScan is false, so startStopper never
        // posts it.
        return interval*CALLBACK_INTERVAL_DEFAULT;
    }

    /**
     * On-window length. BALANCED uses 3000 (7000 on API 24+), LOW 2000 (6000), and HIGH 8000 on
     * API 24+; the -1000 case for HIGH is not posted, for the same reason as for the stop
     * interval.
     */
    private long getScanRunInterval() {
        long interval = -1l;

        switch(powerMode) {
            case BALANCED:
                interval = isScanCountRestricted() ? (RESTRICTED_SCAN_INTERVAL_GROUP-3) : 3l;
                break;

            case LOW:
                interval = isScanCountRestricted() ? (RESTRICTED_SCAN_INTERVAL_GROUP-4) : 2l;
                break;

            case HIGH:
                interval = isScanCountRestricted()? (RESTRICTED_SCAN_INTERVAL_GROUP-2): -1l;
                break;
        }

        return interval*CALLBACK_INTERVAL_DEFAULT;
    }

    private boolean isScanCountRestricted() {
        // On API level 24 (Android 7.0) and above, the same mode uses longer windows and cleaner
        // periods, and HIGH is duty-cycled as well.
        return Build.VERSION.SDK_INT >= 24;
    }
}
