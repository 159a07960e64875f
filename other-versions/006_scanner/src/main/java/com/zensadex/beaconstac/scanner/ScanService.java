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
 * Background service that scans for iBeacon and Eddystone beacons and reports them
 * through {@link ScanCallbacks}.
 */
@SuppressLint("NewApi")
public class ScanService extends Service {
    /*Constants*/
    private static final String TAG = "ScanService";
    private static final String ARG_FILTER = "scan_filter";
    private static final String ARG_INTERVAL = "scan_callback_interval";
    /**
     * Hysteresis for camping: a beacon must reach -75 dBm or stronger to be camped on, and the
     * camp is only re-evaluated on signal grounds once the camped beacon falls to -85 dBm or
     * weaker. For example, a new beacon at -80 cannot start a camp, but a camped beacon at -80
     * keeps it.
     */
    private static final int RSSI_CAMP_ON_ENTRY = -75, RSSI_CAMP_ON_EXIT = -85;
    private static final long CALLBACK_INTERVAL_DEFAULT = TimeUnit.SECONDS.toMillis(1);

    /*Instance variables*/
    private FilterMode filterMode;
    private long callbackInterval;
    /**
     * The same value is both the cleaner's period and the age after which a beacon is dropped. It
     * is static, so every instance shares it.
     */
    private static long staleBeaconRemoveInterval = TimeUnit.SECONDS.toMillis(5);
    /**
     * Keyed by device address, so there is one Beacon per address. It is filled by
     * onBeaconDetected, pruned by staleBeaconCleaner and emptied in onDestroy.
     */
    private HashMap<String, Beacon> beaconMap = new HashMap<String, Beacon>();
    private Context mContext;
    private ScanCallback mScanCallBack;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler scanHandler, staleBeaconHandler;
    /**
     * Static so that Builder.build can set it before the service exists. The most recent build
     * replaces it, including for a running service.
     */
    private static ScanCallbacks scanCallbacks;
    private boolean scanning, inRegion = false;
    private Beacon campedOnBeacon = null;
    private ScannerException exception;

    /**
     * Entry point for the service
     *
     * @param intent {@link Intent}
     * @param flags  bit flags
     * @param startId incremental ID
     * @return {@link Service#START_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate runs before this and has already posted the first scanRunner, so only later
        // posts use the delivered interval. A restart by the system delivers no intent and keeps
        // the defaults.
        if (intent != null) {
            filterMode = (FilterMode) intent.getSerializableExtra(ARG_FILTER);
            callbackInterval = intent.getLongExtra(ARG_INTERVAL, CALLBACK_INTERVAL_DEFAULT);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Must precede initBT, because startScanning hands these callback objects to the adapter.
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

        startScanning();
    }

    /**
     * Stop the scanning procedures
     */
    private void stopScan() {
        // scanning is only true when the adapter was enabled and a scan was actually started.
        if (scanning) {
            regionExit();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                else
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
            }
            scanning = false;

            MSLogger.log("Stopped scanning");
            /*Ignore all the currently visible beacons*/
            for (Beacon b: beaconMap.values()) {
                b.outOfRange();
            }
        }

        if (staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
        }
    }

    /**
     * Begin the scanning procedures
     */
    private void startScanning() {
        // The runner is posted even when the adapter is off. It keeps polling the preconditions
        // and calls startScanning again once they pass.
        if (!scanning) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                }
                else {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(
                            getScanFilters(),
                            getScanSettings(),
                            mScanCallBack);
                }

                scanning = true;
                MSLogger.log("Started scanning");
            }

            scanHandler = new Handler();
            scanHandler.postDelayed(scanRunner, callbackInterval);
        }
    }

    /**
     * Initialize callbacks for LeScanCallback & ScanCallback. Same results
     * are beamed across to onBeaconDetected() independent of the initialized callback.
     */
    private void initCallBacks() {
        staleBeaconHandler = new Handler();
        // Started once per service. It reschedules itself until stopScan removes it.
        staleBeaconHandler.postDelayed(staleBeaconCleaner, staleBeaconRemoveInterval);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallBack = new ScanCallback() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results without a ScanRecord or raw bytes are dropped.
                    if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
                        onBeaconDetected(result.getDevice().getAddress(),
                                result.getScanRecord().getBytes(),
                                result.getRssi(),
                                result.getScanRecord());
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results are only logged. getScanSettings sets report delay 0, so
                    // results arrive through onScanResult instead.
                    for (ScanResult result: results) {
                        String MAC = result.getDevice().getAddress();
                        Log.d(TAG + " batchScan", MAC);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG, "rekt");
                    // Not scanning, so scanRunner starts the scan again.
                    scanning = false;
                }
            };
        }
        else {
            mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Pre-Lollipop gives no ScanRecord, so the device name is never set on this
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
     * Performs processes on every beacon detected by the scanner
     *
     * @param deviceAddress MAC address
     * @param rawScanData encoded scan data
     * @param rssi received signal strength
     */
    private void onBeaconDetected(String deviceAddress, byte[] rawScanData, int rssi, ScanRecord scanRecord) {
        // A known address reuses its Beacon. An unknown address gets a new Beacon only if it
        // parses as iBeacon or Eddystone; otherwise nothing is stored.
        Beacon b = null;
        boolean isIbeacon = IBeaconParser.isBeacon(rawScanData);
        boolean EddyStone = EddyStoneParser.isEddyStone(rawScanData);
        if (beaconMap.containsKey(deviceAddress)) {
            b = beaconMap.get(deviceAddress);
        }
        else if (EddyStone || isIbeacon) {
            b = new Beacon();
            b.setDeviceAddress(deviceAddress);
        }

        if(isIbeacon){
            String beaconId=IBeaconParser.getBeaconID(rawScanData);
            // Marked as iBeacon only when an ID can be parsed from the data.
            if(beaconId != null){
                b.setIBeacon(true);
            }
        }
        if(EddyStone){
            b.setEddystone(true);
        }

        if (b != null) {
            if (scanRecord != null && scanRecord.getDeviceName() != null) {
                b.setDeviceName(scanRecord.getDeviceName());
            }

            b.updateBeacon(filterMode, rawScanData, rssi, isIbeacon, EddyStone);
            beaconMap.put(deviceAddress, b);
        }
    }

    /**
     * Recursive Runnable to remove stale beacons from ::#beaconMap periodically.
     * Stale beacons are the ones that have not been seen for longer than ::#staleBeaconRemoveInterval.
     * Interval between runs is determined by ::#staleBeaconRemoveInterval
     */
    Runnable staleBeaconCleaner = new Runnable() {
        @Override
        public void run() {
            Iterator<Map.Entry<String, Beacon>> it = beaconMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Beacon> pair = it.next();
                Beacon b = pair.getValue();
                long lastSeen = b.getLastSeen();
                // A lastSeen of 0 or less is never removed here. With a 5000 ms interval, a beacon
                // last seen 6 s ago is removed.
                if (lastSeen > 0) {
                    if (System.currentTimeMillis() - lastSeen > staleBeaconRemoveInterval) {
                        it.remove();
                    }
                }
            }

            if (staleBeaconHandler == null) {
                staleBeaconHandler = new Handler();
            }
            staleBeaconHandler.postDelayed(this, staleBeaconRemoveInterval);
        }
    };

    /**
     * Recursive Runnable to perform scanning tasks, notify the various service states.
     * Interval between runs is determined by ::#callbackInterval
     */
    Runnable scanRunner = new Runnable() {
        @Override
        public void run() {
            // Returning here skips the repost, so without callbacks the runner loop ends.
            if (scanCallbacks == null) return;

            // -1 means "no previous error", which matches ScannerException's default code.
            int lastError = -1;
            ArrayList<Beacon> beaconsInRange = new ArrayList<Beacon>();
            if (exception != null) lastError = exception.getErrorCode();
            // Preconditions are re-checked on every tick.
            exception = Preconditions.checkScanningPreconditions(mContext);

            if (!scanning && exception == null) {
                startScanning();
            }

            /*
                exception variable holds the error/exception before Runnable is recreated. Compare
                it with the current state of exception, and notify if different.
             */
            if (beaconMap != null && beaconMap.size() > 0) {
                for (Beacon b: beaconMap.values()) {
                    if (b.getLastSeen() > 0) {
                        beaconsInRange.add(b);
                    }
                }
            }

            if (beaconsInRange.size() > 0) {
                regionEntry();
                // Clearing this makes lastError -1 on the next tick, so a recurring error is
                // reported again after beacons were seen.
                exception = null;

                // Whatever BeaconComparator orders first is treated as nearest.
                Collections.sort(beaconsInRange, new BeaconComparator());
                Beacon nearest = beaconsInRange.get(0);

                /*update bias on the global beacon object*/
                Beacon b = beaconMap.get(nearest.getDeviceAddress());
                // nearest came from beaconMap's values, so this is the same object. The bias is
                // made non-negative.
                b.setBias(Math.abs(nearest.getBias()));

                // Re-camp when nothing is camped, when the camped beacon dropped to the exit
                // threshold, or when a different beacon is now nearest.
                boolean updateCamp = false;
                if (campedOnBeacon == null) {
                    updateCamp = true;
                } else {
                    if (campedOnBeacon.getRssi() <= RSSI_CAMP_ON_EXIT) {
                        updateCamp = true;
                    } else if (!nearest.getDeviceAddress().equals(campedOnBeacon.getDeviceAddress())) {
                        updateCamp = true;
                    }
                }

                if (updateCamp) {
                    // Below the entry threshold the camp is cleared, and listeners receive null.
                    if (nearest.getRssi() >= RSSI_CAMP_ON_ENTRY) {
                        campedOnBeacon = nearest;
                    }
                    else {
                        campedOnBeacon = null;
                    }

                    // Only fired when the camp is re-evaluated, not on every tick.
                    scanCallbacks.onBeaconProximity(campedOnBeacon);
                }
            }
            else {
                regionExit();

                /*Notify of a new error*/
                if (exception != null && (lastError != exception.getErrorCode())) {
                    // For this code the scan is also stopped. scanRunner restarts it once
                    // preconditions pass again, and the cleaner goes on meanwhile.
                    if (exception.getErrorCode() == ErrorCodes.BLUETOOTH_DISABLED) {
                        stopScan();
                        staleBeaconHandler.postDelayed(staleBeaconCleaner, staleBeaconRemoveInterval);
                    }
                    scanCallbacks.onError(exception);
                }
            }

            // Called every tick, with an empty list when nothing is in range.
            scanCallbacks.onScan(beaconsInRange);

            if (scanHandler == null) {
                scanHandler = new Handler();
            }
            // startScanning above may have posted this runner already; one loop is kept.
            scanHandler.removeCallbacks(this);
            scanHandler.postDelayed(this, callbackInterval);
        }
    };

    /**
     * Notify developer of exiting region
     */
    private void regionExit() {
        // inRegion makes entry and exit fire once per transition, not once per tick.
        if (inRegion) {
            inRegion = false;
            if (scanCallbacks != null) {
                scanCallbacks.onRegionExit();
            }
        }
    }

    /**
     * Notifies developer of Entering region
     */
    private void regionEntry() {
        if (!inRegion) {
            inRegion = true;
            if (scanCallbacks != null) {
                scanCallbacks.onRegionEntry();
            }
        }
    }

    /**
     * Stop scanner cycle. Removes call backs. Stop the scan. Empty the beacon Map.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScan();
        beaconMap.clear();

        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanRunner);
        }

        if (staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(scanRunner);
        }
    }

    /*Scanning helpers*/
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // 0 means each result is delivered immediately through onScanResult rather than batched.
        builder.setReportDelay(0);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        return builder.build();
    }

    private List<ScanFilter> getScanFilters() {
        // A null filter list means scan results are not filtered.
        return null;
    }

    /**
     * Stop the scanning procedures by stopping this service
     * @param context
     */
    static void stopScan(Context context) {
        // Stopping the service runs onDestroy, which stops the scan and clears the beacon map.
        context.stopService(new Intent(context, ScanService.class));
    }

    /**
     * Helper class for convenient way to pass arguments to ScanService
     */
    static class Builder {
        /**
         * Defaults are used for any setter that is not called or receives null.
         */
        private FilterMode filterMode = FilterMode.ARMA;
        private long callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        private ScanCallbacks callbacks = null;
        private Context context = null;
        private Bundle args = null;
        private Intent i = null;

        Builder(Context context) {
            this.context = context;
            args = new Bundle();
        }

        Builder setFilter(FilterMode scanFilter) {
            // A null argument keeps the previous value.
            if (scanFilter != null) {
                this.filterMode = scanFilter;
            }
            return this;
        }

        Builder setCallbackInterval(Long interval) {
            if (interval != null) {
                this.callbackInterval = interval;
            }
            return this;
        }

        Builder setCallbackInterface(ScanCallbacks callbackInterface) {
            if(callbackInterface != null) {
                this.callbacks = callbackInterface;
            }
            return this;
        }

        Builder build() {
            i = new Intent(context, ScanService.class);
            args.putSerializable(ARG_FILTER, this.filterMode);
            args.putLong(ARG_INTERVAL, this.callbackInterval);
            // Writes the static field directly, so it takes effect before the service starts.
            ScanService.scanCallbacks = this.callbacks;
            i.putExtras(args);

            return this;
        }

        void startScan() {
            // build must run first, since it creates the Intent and sets the callbacks.
            if (i == null) {
                throw new IllegalStateException("Please build before starting scan");
            }
            context.startService(i);
        }
    }
}
