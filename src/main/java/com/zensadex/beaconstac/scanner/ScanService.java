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
    private static final String TAG = ScanService.class.getSimpleName();

    private static final String ARG_FILTER = "scan_filter";
    private static final String ARG_POWER_MODE = "power_mode";
    private static final String ARG_FILTER_UUID = "uuid_filter";
    private static final String ARG_FILTER_NAMESPACE = "namespace_filter";
    private static final String ARG_INTERVAL = "scan_callback_interval";

    private static final int RSSI_CAMP_ON_ENTRY = -75; // Beacon should at least have this much signal to consider a beacon camped-on.
    private static final int RSSI_CAMP_ON_EXIT = -85; // When the signal drops this much, camp-off
    private static final long CALLBACK_INTERVAL_DEFAULT = TimeUnit.SECONDS.toMillis(1);
    private static final long PASSIVE_MODE_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(10); // Scan pause interval used in passive mode
    private static final long DEFAULT_BEACON_REMOVE_INTERVAL = TimeUnit.SECONDS.toMillis(5);
    static final long BEACON_OOR_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack;
    private ScanCallback mScanCallBack;
    private BluetoothManager bluetoothManager;
    private Handler staleBeaconHandler, scanHandler, startStopHandler;
    private Context mContext;
    private HashMap<String, Beacon> beaconMap = new HashMap<>();
    private ScannerException exception;
    private FilterMode filterMode;
    private PowerMode powerMode;
    /**
     * Static and set by Builder.build(), so it is shared by every service instance and replaced as
     * soon as another builder is built, even before startScan().
     */
    private static ScanCallbacks scanCallbacks;
    private boolean scanning, inRegion = false;
    /**
     * Starts at creation time, so passive mode cannot begin before 10 s have passed.
     */
    private long callbackInterval, lastBeaconContactTime = System.currentTimeMillis();
    private String namespaceFilter, uuidFilter;
    private Beacon campedOnBeacon = null;

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this START_STICKY service. Defaults are
        // used then, and the UUID and namespace filters are not changed.
        if (intent != null) {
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
        // This has no effect while already scanning and replaces the runners otherwise, so
        // repeated start commands do not post the runners twice.
        startScanning(true);
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        initCallBacks();
        initBT();

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Initializes required bluetooth components to start scanning.
     * Helper method, called from onCreate
     */
    private void initBT() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
        else MSLogger.error("Failed to initialize Bluetooth manager");

        // This runs from onCreate before onStartCommand has read powerMode, so powerMode is still
        // null and needToStopScan() returns true here. The start/stop timer is therefore always
        // posted, and its first run after 3 s (3 × 1 s) uses the real mode to decide whether to
        // keep cycling.
        if (needToStopScan()) {
            startStopHandler = new Handler();
            startStopHandler.postDelayed(startStopper, CALLBACK_INTERVAL_DEFAULT * 3);
        } else if (startStopHandler != null) {
            startStopHandler.removeCallbacks(startStopper);
        }
    }

    /**
     * Helper method to stop android system scanner
     * Called from onDestroy and from the start/stop timer
     *
     * @param calledByTimer If false, calling code "stops" scan service, does all cleanup
     *                      Otherwise scanner gets paused.
     */
    private void stopScan(boolean calledByTimer) {
        // Stop scanner only if started
        if (scanning) {
            if (mBluetoothAdapter != null) {
                // getBluetoothLeScanner() returns null while Bluetooth is off, so the scanner is
                // touched only when the adapter is enabled.
                if (mBluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    } else {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
                    }
                }
            }

            // Cleared even when the adapter was off, so a later start can retry.
            scanning = false;
            MSLogger.log(String.format("Scanning %1$s", calledByTimer ? "paused" : "stopped"));

            // A pause by the timer keeps the cache and the report loop. A full stop exits the
            // region, empties the cache and cancels the report loop.
            if (!calledByTimer) {
                regionExit();
                beaconMap.clear();
                if (scanHandler != null)
                    scanHandler.removeCallbacks(scanRunner);
            }
        }

        // This sits outside the scanning check so the cleaner is cancelled on a full stop even if
        // the scanner never started.
        if (!calledByTimer && staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
        }
    }

    /**
     * Scanner initializer. Starts system beacon scanner.
     * Helper method, can be called after pause period.
     */
    private void startScanning(boolean initConfig) {
        // scanning becomes true only if the adapter is enabled. Otherwise the runners are still
        // posted, and scanRunner restarts the scanner once preconditions pass. Timer resumes pass
        // false so the runners are not posted again.
        if (!scanning) {
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    } else {
                        mBluetoothAdapter.getBluetoothLeScanner()
                                .startScan(getScanFilters(), getScanSettings(), mScanCallBack);
                    }
                    scanning = true;
                    MSLogger.log("Started scanning");
                }
            }

            if (initConfig) {
                // A start command while not scanning replaces the loops posted by an earlier one.
                if (scanHandler == null)
                    scanHandler = new Handler();
                scanHandler.removeCallbacks(scanRunner);
                scanHandler.postDelayed(scanRunner, callbackInterval);

                if (staleBeaconHandler == null)
                    staleBeaconHandler = new Handler();
                staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
                staleBeaconHandler.postDelayed(staleBeaconCleaner, DEFAULT_BEACON_REMOVE_INTERVAL);
            }
        }
    }

    /**
     * Initializes scan result callbacks
     * Helper method, called from onCreate
     */
    private void initCallBacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallBack = new ScanCallback() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results without raw record bytes are dropped, since both parsers read the
                    // bytes.
                    if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
                        onBeaconDetected(result.getDevice().getAddress(),
                                result.getScanRecord().getBytes(), result.getRssi(),
                                result.getScanRecord());
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results are only logged and never reach the cache.
                    for (ScanResult result : results) {
                        String address = result.getDevice().getAddress();
                        MSLogger.debug("ScanService batchScan", address);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    MSLogger.debug(TAG, "System scan failed");
                    // Not scanning, so the scan is started again.
                    scanning = false;
                }
            };
        } else {
            mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    // There is no ScanRecord before API 21, so device names are never set on this
                    // path. Results arrive on a binder thread and are handled on the main thread,
                    // where the beacon map is read.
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
     * Called every time a beacon is detected
     */
    private void onBeaconDetected(String deviceAddress, byte[] scanRecord, int rssi, ScanRecord androidScanRecord) {
        MSLogger.internal("Found beacon:" + deviceAddress);
        // This is set for every advertisement, beacon or not, which keeps the scanner out of
        // passive mode while any BLE device is nearby.
        lastBeaconContactTime = System.currentTimeMillis();
        Beacon beacon = beaconMap.get(deviceAddress);
        boolean isIbeacon = IBeaconParser.isBeacon(scanRecord);
        boolean isEddystone = EddyStoneParser.isEddyStone(scanRecord);
        boolean shouldUpdate = beacon == null;

        // A beacon counts as new if it is not cached yet, or was out of range for a while
        if (!shouldUpdate) {
            // This is checked before updateBeacon refreshes the last-seen time, so it measures the
            // gap since the previous sighting.
            shouldUpdate = beacon.isOutOfRange(getBeaconCleanerInterval());

        } else if (isEddystone || isIbeacon) {
            beacon = new Beacon();
            beacon.setDeviceAddress(deviceAddress);
        }

        if (isIbeacon) {
            String beaconId = IBeaconParser.getBeaconID(scanRecord);
            if (beaconId != null)
                beacon.setIBeacon(true);
        }

        if (isEddystone) {
            beacon.setEddystone(true);
        }
        if (beacon != null) {
            if (androidScanRecord != null && androidScanRecord.getDeviceName() != null) {
                beacon.setDeviceName(androidScanRecord.getDeviceName());
            }
            beacon.updateBeacon(filterMode, scanRecord, rssi, isIbeacon, isEddystone, androidScanRecord);

            // Filters apply after updateBeacon and before caching. With a UUID filter, only
            // iBeacons with that UUID (case-insensitive) are cached and reported. With a namespace
            // filter, only matching Eddystones are. With both set, a beacon must match both.
            if (uuidFilter != null && (!isIbeacon || beacon.getUuidString() == null
                    || !beacon.getUuidString().equalsIgnoreCase(uuidFilter))) {
                return;
            }
            if (namespaceFilter != null && (!isEddystone || beacon.getNamespace() == null
                    || !beacon.getNamespace().equalsIgnoreCase(namespaceFilter))) {
                return;
            }
            beaconMap.put(deviceAddress, beacon);
            // onBeaconFound fires only for a newly cached beacon or one returning after the
            // cleaner interval, not on every sighting.
            if (shouldUpdate && scanCallbacks != null)
                scanCallbacks.onBeaconFound(beacon);
        }
    }


    /**
     * Background task to remove stale beacons from cache
     */
    Runnable staleBeaconCleaner = new Runnable() {
        @Override
        public void run() {
            if (scanning || needToStopScan()) {
                Iterator it = beaconMap.entrySet().iterator();
                Beacon beacon;
                Map.Entry pair;
                while (it.hasNext()) {
                    pair = (Map.Entry) it.next();
                    beacon = (Beacon) pair.getValue();
                    if (beacon.isOutOfRange()) {
                        it.remove();
                    } else if (beacon.isOutOfRange(getBeaconCleanerInterval())) {
                        beacon.outOfRange();
                        if (scanCallbacks != null)
                            scanCallbacks.onBeaconLost(beacon);
                    }
                }
            }
            if (staleBeaconHandler == null)
                staleBeaconHandler = new Handler();
            // Reposted with the interval computed now, so a mode or passive-mode change applies
            // from the next pass. The task keeps rescheduling itself even when the sweep above is
            // skipped.
            staleBeaconHandler.postDelayed(this, getBeaconCleanerInterval());
        }
    };

    /**
     * Background task to alternate  between passive mode and continuous scan mode
     */
    Runnable startStopper = new Runnable() {
        @Override
        public void run() {
            long interval;
            if (scanning) {
                stopScan(true);
            } else {
                startScanning(false);
            }
            if (needToStopScan()) {
                // scanning was just toggled above. After a start the scanner runs for the run
                // interval. After a stop, or after a start that failed because Bluetooth is off,
                // it waits the pause interval.
                interval = scanning ? getScanRunInterval() : getScanStopInterval();
                if (startStopHandler == null)
                    startStopHandler = new Handler();
                startStopHandler.postDelayed(this, interval);
            } else if (!scanning) {
                startScanning(false);
            }
        }
    };

    /**
     * Background task to check if beacon within camping distance and calls the necssary callbacks
     */
    Runnable scanRunner = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting itself, so if no callbacks are set when this runs, the
            // periodic report loop ends.
            if (scanCallbacks == null)
                return;


            //List of beacons currently in range
            ArrayList<Beacon> beaconsInRange = new ArrayList<>();
            int lastError = -1;
            if (exception != null)
                lastError = exception.getErrorCode();
            exception = Preconditions.checkScanningPreconditions(mContext);
            // Scanning is restarted here only when the mode does not cycle. In cycling modes the
            // start/stop timer resumes it.
            if (!scanning && exception == null && !needToStopScan()) {
                // Restart scanner once preconditions are met again, e.g. after BT was turned off and on
                startScanning(false);
            }
            if (beaconMap != null && beaconMap.size() > 0) {
                for (Beacon beacon : beaconMap.values()) {
                    if (beacon.getLastSeen() > 0) {
                        beaconsInRange.add(beacon);
                    }
                }
            }
            if (beaconsInRange.size() > 0) {
                regionEntry();
                exception = null; // Region entered, means all is good

                //Sort beacon according to distance from this device in ascending order
                Collections.sort(beaconsInRange, new BeaconComparator());

                //Beacon on top of the list is supposed to be the closest beacon.
                Beacon nearestBeacon = beaconsInRange.get(0);

                // Update nearestBeacon in hash map to include updated bias
                Beacon beaconMapRef = beaconMap.get(nearestBeacon.getDeviceAddress());
                beaconMapRef.setBias(Math.abs(nearestBeacon.getBias()));

                boolean campingBeaconUpdate = false;
                // With nothing camped, this is re-evaluated on every tick, so
                // onBeaconProximity(null) is called each interval while the nearest beacon is
                // weaker than -75 dBm.
                if (campedOnBeacon == null) {
                    campingBeaconUpdate = true;
                } else if (campedOnBeacon.getRssi() <= RSSI_CAMP_ON_EXIT) {
                    campingBeaconUpdate = true;
                } else if (!nearestBeacon.getDeviceAddress().equals(campedOnBeacon.getDeviceAddress())) {
                    campingBeaconUpdate = true;
                }

                // if situation demands for camping change, do the same and make callback
                if (campingBeaconUpdate) {
                    // Camping uses hysteresis. A beacon is camped on only at -75 dBm or stronger,
                    // but stays camped until it falls to -85 dBm or weaker or another beacon
                    // becomes nearest. Example: a camped beacon at -80 stays, but a different
                    // nearest beacon at -80 gives camp-off.
                    if (nearestBeacon.getRssi() >= RSSI_CAMP_ON_ENTRY)
                        campedOnBeacon = nearestBeacon;
                    else
                        campedOnBeacon = null; // Camp-off from nearest beacon, even though its in range.

                    scanCallbacks.onBeaconProximity(campedOnBeacon);
                    if (campedOnBeacon == null)
                        MSLogger.internal("Camp-off");
                    else
                        MSLogger.internal("Camp-on: " + campedOnBeacon.getDeviceAddress());
                }
            } else {
                regionExit();
                // onError fires only when the error code differs from the previous tick's, so a
                // lasting condition is reported once. The error is cleared whenever beacons are in
                // range. Bluetooth off also stops scanning fully, which empties the cache.
                if (exception != null && lastError != exception.getErrorCode()) {
                    if (exception.getErrorCode() == ErrorCodes.BLUETOOTH_DISABLED) {
                        stopScan(false);
                        // This loop goes on, so the cleaner does too, for when scanning resumes.
                        staleBeaconHandler.postDelayed(staleBeaconCleaner, DEFAULT_BEACON_REMOVE_INTERVAL);
                    }
                    scanCallbacks.onError(exception);
                }
            }
            scanCallbacks.onScan(beaconsInRange);
            if (scanHandler != null)
                scanHandler.postDelayed(this, callbackInterval);
        }
    };

    /**
     * The device is considered to have exited a region when it is out of range of all beacons.
     */
    private void regionExit() {
        if (inRegion) {
            inRegion = false;
            if (scanCallbacks != null)
                scanCallbacks.onRegionExit();
        }
    }

    /**
     * The device is considered to have entered a region when it is within range of any of the beacons.
     */
    private void regionEntry() {
        if (!inRegion) {
            inRegion = true;
            if (scanCallbacks != null)
                scanCallbacks.onRegionEntry();
        }
    }

    @Override
    public void onDestroy() {
        stopScan(false); // stopScan anyway, just to make sure
        beaconMap.clear(); // Just to make sure beacon cache is clear
        if (scanHandler != null)
            scanHandler.removeCallbacks(scanRunner); // Background thread, to notify scan results at intervals. Contains callbacks
        if (staleBeaconHandler != null)
            staleBeaconHandler.removeCallbacks(scanRunner);
        if (startStopHandler != null)
            startStopHandler.removeCallbacks(startStopper);
        super.onDestroy();
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // A delay of 0 delivers each result through onScanResult rather than in batches.
        builder.setReportDelay(0);
        int scanMode;
        switch (powerMode) {
            case LOW:
                scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
                break;
            case BALANCED:
                scanMode = ScanSettings.SCAN_MODE_BALANCED;
                break;
            default:
                scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
        }
        builder.setScanMode(scanMode);
        // On API 23 and above, aggressive matching reports a device after fewer and weaker
        // advertisements.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        return builder.build();
    }

    /**
     * A single filter with no criteria matches every advertisement. UUID and namespace filtering
     * is done in onBeaconDetected.
     */
    private List<ScanFilter> getScanFilters() {
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filterBuilder.build());
        return filters;
    }

    /**
     * To stop scan service from outside this class
     *
     * @param c Context
     */
    static void stopScan(Context c) {
        Intent i = new Intent(c, ScanService.class);
        c.stopService(i);
    }

    /**
     * To start scan service from outside this class
     */
    static class Builder {
        private PowerMode powerMode = PowerMode.HIGH;
        private FilterMode filterMode = FilterMode.ARMA;
        private long callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        private ScanCallbacks callbacks = null;
        private Context context = null;
        private Bundle args = null;
        private Intent i = null;
        private String uuid = null;
        private String namespace = null;

        Builder(Context c) {
            context = c;
            args = new Bundle();
        }

        Builder setFilter(FilterMode filterMode) {
            if (filterMode != null)
                this.filterMode = filterMode;
            return this;
        }

        Builder setCallbackInterval(Long interval) {
            if (interval != null)
                this.callbackInterval = interval;
            return this;
        }

        Builder setPowerMode(PowerMode powerMode) {
            if (powerMode != null)
                this.powerMode = powerMode;
            return this;
        }

        Builder setCallbackInterface(ScanCallbacks callbacks) {
            if (callbacks != null)
                this.callbacks = callbacks;
            return this;
        }

        Builder setUuidFilter(String uuid) {
            if (uuid != null)
                this.uuid = uuid;
            return this;
        }

        Builder setNamespaceFilter(String namespace) {
            if (namespace != null)
                this.namespace = namespace;
            return this;
        }

        /**
         * This also installs the callbacks on the service class at once, while the extras carry
         * the rest. Null setter arguments keep the defaults, and a null uuid or namespace means no
         * filtering.
         */
        Builder build() {
            i = new Intent(context, ScanService.class);
            args.putSerializable(ARG_FILTER, filterMode);
            args.putSerializable(ARG_POWER_MODE, powerMode);
            args.putLong(ARG_INTERVAL, callbackInterval);
            args.putString(ARG_FILTER_UUID, uuid);
            args.putString(ARG_FILTER_NAMESPACE, namespace);
            ScanService.scanCallbacks = this.callbacks;
            i.putExtras(args);
            return this;
        }

        void startScan() {
            // build() must run first because it creates the intent.
            if (i == null)
                throw new IllegalStateException("Please build before starting scan");
            context.startService(i);
        }
    }

    /**
     * Check if scanner needs to enter passive mode (no beacons nearby)
     */
    private boolean inPassiveMode() {
        return (System.currentTimeMillis() - lastBeaconContactTime > PASSIVE_MODE_SCAN_INTERVAL &&
                needToStopScan());
    }

    /**
     * Check if scanner should pause scan for some time
     */
    private boolean needToStopScan() {
        return (powerMode != PowerMode.HIGH || isScanCountRestricted());
    }

    /**
     * Interval after which beacons that were not seen are treated as lost
     */
    private long getBeaconCleanerInterval() {
        long timerInterval = DEFAULT_BEACON_REMOVE_INTERVAL;
        switch (powerMode) {
            case LOW:
                timerInterval = DEFAULT_BEACON_REMOVE_INTERVAL * 2;
                if (isScanCountRestricted())
                    timerInterval = getScanStopInterval() * 2;
                break;
            case BALANCED:
                timerInterval = DEFAULT_BEACON_REMOVE_INTERVAL * 2;
                if (isScanCountRestricted())
                    timerInterval = getScanStopInterval() * 2;
                break;
            default:
                if (isScanCountRestricted())
                    timerInterval = getScanStopInterval() * 2;
                break;
        }
        return timerInterval;
    }

    private long getScanStopInterval() {
        // Once no advertisement has been heard for over 10 s in a cycling mode, every pause
        // becomes 10 s whatever the mode.
        if (inPassiveMode())
            return PASSIVE_MODE_SCAN_INTERVAL;
        long timerInterval = -1;
        switch (powerMode) {
            case LOW:
                timerInterval = 2L; // at scan rate of 1s, current scan stop logic pauses for 2 secs
                if (isScanCountRestricted())
                    timerInterval = 4L;
                break;
            case BALANCED:
                timerInterval = 1L;
                if (isScanCountRestricted())
                    timerInterval = 3L;
                break;
            default:
                if (isScanCountRestricted())
                    timerInterval = 2L;
                break;
        }
        return timerInterval * CALLBACK_INTERVAL_DEFAULT;
    }

    /**
     * Run and pause lengths are whole multiples of the 1 s default period. From API 24, LOW scans
     * 6 s then pauses 4 s, BALANCED 7 s / 3 s and HIGH 8 s / 2 s, so each cycle is 10 s. Below API
     * 24, LOW is 2 s / 2 s and BALANCED 3 s / 1 s. HIGH below API 24 never cycles, since
     * needToStopScan() is false there.
     */
    private long getScanRunInterval() {
        long timerInterval = -1;
        switch (powerMode) {
            case LOW:
                timerInterval = 2L; // at scan rate of 1s, current scan run logic scans for 2 secs
                if (isScanCountRestricted())
                    timerInterval = 6L;
                break;
            case BALANCED:
                timerInterval = 3L;
                if (isScanCountRestricted())
                    timerInterval = 7L;
                break;
            default:
                if (isScanCountRestricted())
                    timerInterval = 8L;
                break;
        }
        return timerInterval * CALLBACK_INTERVAL_DEFAULT;
    }

    private static final int RESTRICTED_SCAN_INTERVAL_GROUP = 10;

    private boolean isScanCountRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
