/*
 * Runs a background Bluetooth LE scan that turns iBeacon and Eddystone advertisements into Beacon
 * records keyed by device address, and reports found, lost, in-range, proximity, region and error
 * events to a single static ScanCallbacks. Builder packs the settings into an Intent and sets the
 * static callbacks; onStartCommand reads the settings back and starts the scan. Every
 * advertisement goes through onBeaconDetected into beaconMap. Three Handler loops then share that
 * map and the scanning flag: scanRunner reports each callback interval, staleBeaconCleaner ages
 * beacons out, and startStopper switches the radio on and off when the power mode or API level
 * needs a duty cycle.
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

@SuppressLint("NewApi")
public class ScanService extends Service {
    private static final String TAG = "ScanService";

    private static final String ARG_FILTER = "scan_filter";
    private static final String ARG_POWER_MODE = "power_mode";
    private static final String ARG_FILTER_UUID = "uuid_filter";
    private static final String ARG_FILTER_NAMESPACE = "namespace_filter";
    private static final String ARG_INTERVAL = "scan_callback_interval";
    /**
     * Camp-on hysteresis: a top beacon must reach -75 dBm to be camped on, and the camped beacon
     * is only re-evaluated once it falls to -85 dBm or below, or loses the top spot.
     */
    private static final int RSSI_CAMP_ON_ENTRY = -75;
    private static final int RSSI_CAMP_ON_EXIT = -85;

    /**
     * Base unit for every timing here: the run, stop and cleaner intervals are multiples of this
     * one second.
     */
    private static final long CALLBACK_INTERVAL_DEFAULT = TimeUnit.SECONDS.toMillis(1);
    /**
     * Ten seconds: the pause in passive mode, and the silence that starts it.
     */
    private static final long PASSIVE_MODE_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final long DEFAULT_BEACON_REMOVE_INTERVAL = TimeUnit.SECONDS.toMillis(5);

    // Length of time without receiving a parseable advertisement
    // before a device is declared Out of Range
    static final long BEACON_OOR_INTERVAL = TimeUnit.SECONDS.toMillis(30);


    /**
     * Read and written on the main thread by the scan callback, scanRunner and staleBeaconCleaner,
     * so no locking is used.
     */
    private HashMap<String, Beacon> beaconMap = new HashMap<>();

    private PowerMode powerMode;
    private FilterMode filterMode;
    private long callbackInterval;
    /**
     * Static so Builder.build can set it before the service instance exists; every instance
     * reports to whatever was built last.
     */
    private static ScanCallbacks scanCallbacks;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack;
    private ScanCallback mScanCallBack;
    private String namespaceFilter;
    private String uuidFilter;
    private BluetoothManager bluetoothManager;
    /**
     * True only while a radio scan is actually running; a start with Bluetooth off leaves it
     * false, so the loops retry later.
     */
    private boolean scanning;
    private boolean inRegion = false;
    private Handler staleBeaconHandler;
    private Handler scanHandler;
    private Handler startStopHandler;
    private Context mContext;

    private ScannerException exception;
    private Beacon campedOnBeacon = null;

    /**
     * Set at creation and refreshed on every received advertisement, including ones that are not
     * beacons; inPassiveMode measures silence from it.
     */
    private long lastBeaconContactTime = System.currentTimeMillis();

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a START_STICKY restart, so the defaults are used and both
        // filters stay null.
        if (null != intent) {
            filterMode = (FilterMode) intent.getSerializableExtra(ARG_FILTER);
            powerMode = (PowerMode) intent.getSerializableExtra(ARG_POWER_MODE);
            callbackInterval = intent.getLongExtra(ARG_INTERVAL, CALLBACK_INTERVAL_DEFAULT);
            namespaceFilter = intent.getStringExtra(ARG_FILTER_NAMESPACE);
            uuidFilter = intent.getStringExtra(ARG_FILTER_UUID);
        } else {
            filterMode = FilterMode.ARMA;
            powerMode = PowerMode.HIGH;
            callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        }
        // Passing true also (re)posts the scanRunner and staleBeaconCleaner loops, even if
        // Bluetooth is off and no radio scan starts.
        startScanning(true);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handlers created later with the no-argument constructor bind to this thread's looper,
        // which for service lifecycle calls is the main thread.
        mContext = this;
        initCallBacks();
        initBT();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void initBT() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            Log.e(TAG, "Failed to initialize Bluetooth manager");
        }

        // A duty cycle is needed, so the first on/off toggle is posted three base intervals (3 s)
        // from now.
        if (needToStopScan()) {
            startStopHandler = new Handler();
            startStopHandler.postDelayed(startStopper, CALLBACK_INTERVAL_DEFAULT * 3);
        } else if (startStopHandler != null) {
            startStopHandler.removeCallbacks(startStopper);
        }

    }

    private void stopScan(boolean timedStop) {
        if (scanning) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
                }
            }
            scanning = false;
            MSLogger.log("Stopped scanning");
            // A timed stop only pauses the radio between duty-cycle windows; a full stop also ends
            // the region, drops all beacons and cancels the report loop.
            if (!timedStop) {
                regionExit();
                beaconMap.clear();
                if (scanHandler != null) {
                    scanHandler.removeCallbacks(scanRunner);
                }
            }
        }
        // The cleaner is cancelled on a full stop even when no radio scan was running.
        if (!timedStop && staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
        }
    }

    private void startScanning(boolean initialStart) {
        if (!scanning) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(getScanFilters(), getScanSettings(), mScanCallBack);
                }
                scanning = true;
                MSLogger.log("Started scanning");
            }
            // Only a start from onStartCommand (re)posts the loops; restarts from startStopper or
            // scanRunner reuse the loops that are already running.
            if (initialStart) {
                // A start request while not scanning replaces the loops posted by an earlier one.
                if (scanHandler == null) {
                    scanHandler = new Handler();
                }
                scanHandler.removeCallbacks(scanRunner);
                scanHandler.postDelayed(scanRunner, callbackInterval);
                if (staleBeaconHandler == null) {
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
                    // Results without raw record bytes are dropped, because both beacon parsers
                    // work on those bytes.
                    if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
                        onBeaconDetected(result.getDevice().getAddress(), result.getScanRecord().getBytes(), result.getRssi(), result.getScanRecord());
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Report delay is 0, so batched results are not expected; any that arrive are
                    // only logged, not parsed.
                    for (ScanResult result : results) {
                        String address = result.getDevice().getAddress();
                        Log.d("ScanService batchScan", address);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG, "rekt");
                    // Not scanning, so the scan is started again.
                    scanning = false;
                }
            };
        } else {
            mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Before Lollipop there is no ScanRecord, so the device name is never set on
                    // this path. Results arrive on a binder thread and are handled on the main
                    // thread, where the beacon map is read.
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

    // This is the central callback method for all ScanResults from both bluetooth scanning frameworks,
    // regardless of pre/post Lollipop devices.  Multiple iterations of filtering and beacon registration
    // occur here.
    private void onBeaconDetected(String deviceAddress, byte[] scanRecord, int rssi, ScanRecord record) {

        // Marks radio activity for passive-mode timing before any parsing, so non-beacon traffic
        // also holds off passive mode.
        lastBeaconContactTime = System.currentTimeMillis();

        Beacon beacon = null;
        boolean isIBeacon = IBeaconParser.isBeacon(scanRecord);
        boolean isEddyStone = EddyStoneParser.isEddyStone(scanRecord);

        // A known device counts as new again if it had been silent longer than the cleaner
        // interval, so onBeaconFound fires again when it comes back.
        boolean isNewDeviceFound = !beaconMap.containsKey(deviceAddress);
        if (!isNewDeviceFound) {
            beacon = beaconMap.get(deviceAddress);
            isNewDeviceFound = beacon.isOutOfRange(getBeaconCleanerInterval());
        } else if (isEddyStone || isIBeacon) {
            beacon = new Beacon();
            beacon.setDeviceAddress(deviceAddress);
        }

        if (isIBeacon) {
            // The iBeacon flag is set only when an ID can be parsed, while the isIBeacon value
            // passed on to updateBeacon is the raw check.
            if (IBeaconParser.getBeaconID(scanRecord) != null) {
                beacon.setIBeacon(true);
            }
        }

        if (isEddyStone) {
            beacon.setEddystone(true);
        }

        // This will only register beacons if the beacons have been successfully given a type of beacon
        if (beacon != null) {
            if (record != null && record.getDeviceName() != null) {
                beacon.setDeviceName(record.getDeviceName());
            }
            // Runs before the filters, so a device already in the map has its stored record
            // updated even when a filter then rejects it; a new device that fails a filter is
            // never stored.
            beacon.updateBeacon(filterMode, scanRecord, rssi, isIBeacon, isEddyStone, record);
            if (null != uuidFilter) {
                // With a UUID filter set, only iBeacons whose UUID matches, ignoring case, are
                // kept; Eddystone-only frames are rejected.
                if (!isIBeacon || beacon.getUuidString() == null || !beacon.getUuidString().equalsIgnoreCase(uuidFilter)) {
                    return;
                }
            }
            if (null != namespaceFilter) {
                if (!isEddyStone || beacon.getNamespace() == null || !beacon.getNamespace().equalsIgnoreCase(namespaceFilter)) {
                    return;
                }
            }
            // Put happens after both filters, so with both filters set, only a device that is both
            // an iBeacon and an Eddystone and matches both can be stored.
            beaconMap.put(deviceAddress, beacon);
            if (isNewDeviceFound) {
                if (scanCallbacks != null) {
                    scanCallbacks.onBeaconFound(beacon);
                }
            }
        }
    }

    Runnable staleBeaconCleaner = new Runnable() {
        @Override
        public void run() {
            // Ages beacons while scanning and also during duty-cycle pauses, so beacons that go
            // silent during a stop window are still aged.
            if (scanning || needToStopScan()) {
                Iterator<Map.Entry<String, Beacon>> iterator = beaconMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = iterator.next();
                    Beacon beacon = ((Beacon) pair.getValue());

                    // Two stages: an entry passing the no-argument out-of-range check is removed,
                    // while one silent past the cleaner interval is marked with outOfRange and
                    // reported lost.
                    if (beacon.isOutOfRange()) {
                        iterator.remove();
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
            // Always reschedules itself, whether or not it did any work, using the interval for
            // the current mode. For example, LOW with restrictions and not passive gives 8 s.
            staleBeaconHandler.postDelayed(this, getBeaconCleanerInterval());
        }
    };

    Runnable startStopper = new Runnable() {
        @Override
        public void run() {
            // Each run flips the radio, so scan and pause windows alternate.
            if (scanning) {
                stopScan(true);
            } else {
                startScanning(false);
            }
            // The next toggle waits for the run interval after a start and the stop interval after
            // a stop. For example, BALANCED on Android N or later scans 7 s, then pauses 3 s.
            if (needToStopScan()) {
                long interval = 0;
                if (scanning) {
                    interval = getScanRunInterval();
                } else {
                    interval = getScanStopInterval();
                }
                if (startStopHandler == null) {
                    startStopHandler = new Handler();
                }
                startStopHandler.postDelayed(this, interval);
            } else {
                // Once no duty cycle is needed, the radio is left running and this loop ends by
                // not reposting itself.
                if (!scanning) {
                    startScanning(false);
                }
            }
        }
    };

    Runnable scanRunner = new Runnable() {
        @Override
        public void run() {
            // With no callbacks the loop returns without reposting, so reporting ends until the
            // next start request posts it again.
            if (scanCallbacks == null) {
                return;
            }

            ArrayList<Beacon> beaconsInRange = new ArrayList<>();

            // -1 means no error last time; comparing against it below sends each distinct error to
            // onError only once, not on every tick.
            int lastErrorCode = -1;

            if (exception != null) {
                lastErrorCode = exception.getErrorCode();
            }

            exception = Preconditions.checkScanningPreconditions(mContext);

            // Restarts a radio scan that stopped or failed, but only outside a duty cycle, where
            // startStopper owns the on/off state.
            if (!scanning && exception == null && !needToStopScan()) {
                startScanning(false);
            }

            if (beaconMap != null && beaconMap.size() > 0) {
                for (Beacon beacon : beaconMap.values()) {
                    // Only beacons with a positive last-seen value are reported as in range.
                    if (beacon.getLastSeen() > 0) {
                        beaconsInRange.add(beacon);
                    }
                }
            }

            if (beaconsInRange.size() > 0) {
                regionEntry();
                // Clearing the error once beacons are seen means that a later recurrence of the
                // same error is reported again.
                exception = null;
                Collections.sort(beaconsInRange, new BeaconComparator());
                Beacon topBeacon = beaconsInRange.get(0);
                // The top beacon is taken from the map by its address and its bias made
                // non-negative before proximity is judged.
                beaconMap.get(topBeacon.getDeviceAddress()).setBias(Math.abs(topBeacon.getBias()));

                boolean attemptCampOn = false;

                // Check to see if we are eligible for a proximity update
                if (campedOnBeacon == null) {
                    attemptCampOn = true;
                } else if (campedOnBeacon.getRssi() <= RSSI_CAMP_ON_EXIT) {
                    attemptCampOn = true;
                } else if (!(topBeacon.getDeviceAddress().equals(campedOnBeacon.getDeviceAddress()))) {
                    attemptCampOn = true;
                }

                if (attemptCampOn) {
                    // For example, if a beacon is camped at -80 dBm and still ranks first, nothing
                    // changes. If another beacon ranks first at -70 dBm, it becomes camped; at -78
                    // dBm, proximity is cleared to null.
                    if (topBeacon.getRssi() >= RSSI_CAMP_ON_ENTRY) {
                        campedOnBeacon = topBeacon;
                    } else {
                        campedOnBeacon = null;
                    }
                    // Can pass null, and repeats the null report on each tick while no top beacon
                    // reaches the entry threshold.
                    scanCallbacks.onBeaconProximity(campedOnBeacon);
                }
            } else {
                regionExit();
                if (exception != null) {
                    // Errors are reported only when no beacon is in range and the code differs
                    // from the last tick's.
                    if (lastErrorCode != exception.getErrorCode()) {
                        // This error code alone forces a full stop, which clears the map. This
                        // loop goes on, so the cleaner does too, for when scanning resumes.
                        if (exception.getErrorCode() == ErrorCodes.BLUETOOTH_DISABLED) {
                            stopScan(false);
                            staleBeaconHandler.postDelayed(staleBeaconCleaner, DEFAULT_BEACON_REMOVE_INTERVAL);
                        }
                        scanCallbacks.onError(exception);
                    }

                }
            }
            // Sent on every tick, even when the list is empty, after region and proximity updates.
            scanCallbacks.onScan(beaconsInRange);
            if (scanHandler != null) {
                scanHandler.postDelayed(this, callbackInterval);
            }
        }
    };

    private void regionExit() {
        if (inRegion) {
            inRegion = false;
            if (scanCallbacks != null) {
                scanCallbacks.onRegionExit();
            }
        }
    }

    private void regionEntry() {
        if (!inRegion) {
            inRegion = true;
            if (scanCallbacks != null) {
                scanCallbacks.onRegionEntry();
            }
        }
    }


    @Override
    public void onDestroy() {
        // A full stop ends the region and cancels the cleaner before the pending loop callbacks
        // are removed.
        stopScan(false);
        beaconMap.clear();

        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanRunner);
        }
        if (staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(scanRunner);
        }
        if (startStopHandler != null) {
            startStopHandler.removeCallbacks(startStopper);
        }
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        int scanMode;
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // A report delay of 0 delivers each result through onScanResult as it arrives, not in
        // batches.
        builder.setReportDelay(0);
        // powerMode must be set before a scan starts, because the switch cannot handle null; any
        // value not matched falls through to low latency.
        switch (powerMode) {
            case LOW:
                scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
                break;
            case BALANCED:
                scanMode = ScanSettings.SCAN_MODE_BALANCED;
                break;
            default:
            case HIGH:
                scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
        }
        builder.setScanMode(scanMode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Aggressive matching, available from Android M, reports devices after fewer
            // sightings.
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        return builder.build();
    }

    // A single empty filter, so every advertisement is reported
    private List<ScanFilter> getScanFilters() {
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilterBuilder.build());
        return filters;
    }

    /**
     * Stop the scanner service
     *
     * @param context Pass the context in which the ScanService is running
     */
    static void stopScan(Context context) {
        // Stopping the service makes the system call onDestroy, which does the full scan stop and
        // loop cleanup.
        Intent intent = new Intent(context, ScanService.class);
        context.stopService(intent);
    }

    /**
     * Used for building and starting ScanService
     * <p>
     * Use Builder.setxxx function to set various attributes of scanning
     */
    static class Builder {
        private PowerMode powerMode;
        private FilterMode filterMode;
        private long callbackInterval;
        private ScanCallbacks callbacks;
        private Context context;
        private Bundle args;
        private Intent intent;
        private String uuid;
        private String namespace;

        /**
         * Defaults: HIGH power, ARMA filter, 1 s callback interval, no callbacks and no UUID or
         * namespace filter.
         */
        Builder(Context context) {
            this.powerMode = PowerMode.HIGH;
            this.filterMode = FilterMode.ARMA;
            this.callbackInterval = CALLBACK_INTERVAL_DEFAULT;
            this.callbacks = null;
            this.context = null;
            this.args = null;
            this.intent = null;
            this.uuid = null;
            this.namespace = null;
            this.context = context;
            this.args = new Bundle();
        }

        /**
         * Each setter ignores null, so passing null keeps the current value, not clearing it.
         */
        Builder setFilter(FilterMode filter) {
            if (null != filter) {
                this.filterMode = filter;
            }
            return this;
        }

        Builder setCallbackInterval(Long interval) {
            if (null != interval) {
                this.callbackInterval = interval;
            }
            return this;
        }

        Builder setPowerMode(PowerMode powerMode) {
            if (null != powerMode) {
                this.powerMode = powerMode;
            }
            return this;
        }

        Builder setCallbackInterface(ScanCallbacks callback) {
            if (null != callback) {
                this.callbacks = callback;
            }
            return this;
        }


        Builder setUuidFilter(String uuid) {
            if (null != uuid) {
                this.uuid = uuid;
            }
            return this;
        }

        Builder setNamespaceFilter(String namespace) {
            if (null != namespace) {
                this.namespace = namespace;
            }
            return this;
        }


        /**
         * Also sets the static callbacks at once, so a second Builder's build replaces the
         * listener of a service that is already running.
         */
        Builder build() {
            this.intent = new Intent(context, ScanService.class);
            args.putSerializable(ARG_FILTER, this.filterMode);
            args.putSerializable(ARG_POWER_MODE, this.powerMode);
            args.putLong(ARG_INTERVAL, this.callbackInterval);
            args.putString(ARG_FILTER_UUID, this.uuid);
            args.putString(ARG_FILTER_NAMESPACE, this.namespace);
            // The callbacks cannot go through the Intent, so they are handed over through the
            // static field.
            scanCallbacks = this.callbacks;
            intent.putExtras(args);
            return this;
        }

        /**
         * Start scanning immediately
         */
        void startScan() {
            // The Intent exists only after build, so startScan must follow build.
            if (null == this.intent) {
                throw new IllegalStateException("Please build before starting scan");
            }
            context.startService(this.intent);
        }
    }

    private boolean inPassiveMode() {
        long currentTime = System.currentTimeMillis();
        // lastBeaconContactTime starts at creation, so passive mode cannot begin before 10 s have
        // passed. The stop window is then the full passive interval.
        return (currentTime - lastBeaconContactTime > PASSIVE_MODE_SCAN_INTERVAL && needToStopScan());
    }

    /**
     * On Android N or later, a beacon may go unheard for up to two stop windows before it counts
     * as lost. For example, LOW or BALANCED give 8 s and 6 s, HIGH gives 4 s, and passive mode
     * gives 20 s.
     */
    private long getBeaconCleanerInterval() {
        long defaultInterval = DEFAULT_BEACON_REMOVE_INTERVAL;
        switch (powerMode) {
            case LOW:
                if (isScanCountRestricted()) {
                    defaultInterval = getScanStopInterval() * 2;
                } else {
                    defaultInterval = defaultInterval * 2;
                }
                break;
            case BALANCED:
                if (isScanCountRestricted()) {
                    defaultInterval = getScanStopInterval() * 2;
                } else {
                    defaultInterval = defaultInterval * 2;
                }
                break;
            case HIGH:
                if (isScanCountRestricted()) {
                    defaultInterval = getScanStopInterval() * 2;
                }
                break;
        }
        return defaultInterval;
    }

    private long getScanStopInterval() {

        // After more than 10 s with no advertisement, each pause grows to 10 s, whatever the power
        // mode.
        if (inPassiveMode()) {
            return PASSIVE_MODE_SCAN_INTERVAL;
        }

        // The -1 default applies only to HIGH without restrictions, which needs no duty cycle, so
        // startStopper never asks for that value.
        long multiplier = -1;

        switch (powerMode) {
            case LOW:
                if (isScanCountRestricted()) {
                    multiplier = 4;
                } else {
                    multiplier = 2;
                }
                break;
            case BALANCED:
                if (isScanCountRestricted()) {
                    multiplier = 3;
                } else {
                    multiplier = 1;
                }
                break;
            case HIGH:
                if (isScanCountRestricted()) {
                    multiplier = 2;
                }
                break;
        }
        // For example, LOW on Android N or later pauses 4 s, and BALANCED before N pauses 1 s.
        return CALLBACK_INTERVAL_DEFAULT * multiplier;
    }

    private long getScanRunInterval() {
        // Run windows are longer on Android N or later. For example, BALANCED scans 7 s there and
        // 3 s before N.
        long multiplier = -1;
        switch (powerMode) {
            case LOW:
                if (isScanCountRestricted()) {
                    multiplier = 6;
                } else {
                    multiplier = 2;
                }
                break;
            case BALANCED:
                if (isScanCountRestricted()) {
                    multiplier = 7;
                } else {
                    multiplier = 3;
                }
                break;
            case HIGH:
                if (isScanCountRestricted()) {
                    multiplier = 8;
                }
                break;
        }
        return CALLBACK_INTERVAL_DEFAULT * multiplier;
    }

    private boolean needToStopScan() {
        // LOW and BALANCED always use a duty cycle. HIGH uses one only on Android N or later.
        return (powerMode != PowerMode.HIGH || isScanCountRestricted());
    }

    private static final int RESTRICTED_SCAN_INTERVAL_GROUP = 10;

    /**
     * Android N (API 24) or later is treated as limiting how often scans may start, so every mode
     * uses the restricted timings there.
     */
    private boolean isScanCountRestricted() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }
}
