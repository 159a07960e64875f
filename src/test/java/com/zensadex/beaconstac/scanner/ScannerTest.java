/*
 * Drives the scanning job through Robolectric. startService has BeaconstacScanner start
 * ScanService and builds the service from the recorded intent. advertise builds raw iBeacon or
 * Eddystone advertisements and hands them to every callback registered on the shadow Bluetooth LE
 * scanner, and Recorder keeps each ScanCallbacks call for the assertions. A found beacon is
 * reported as soon as its advertisement arrives, while scan reports, proximity and loss need the
 * main looper moved forward. setUpDevice, which the SDK's sync tests also use, makes the device
 * ready; the remaining tests cover signal filters, precondition errors and the last known
 * location.
 */
package com.zensadex.beaconstac.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.zensadex.beaconstac.scanner.core.ErrorCodes;
import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.filters.GaussianFilter;
import com.zensadex.beaconstac.scanner.filters.SignalFilter;
import com.zensadex.beaconstac.scanner.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The scanning job: BeaconstacScanner starts ScanService, which gets advertisements through the
 * platform Bluetooth LE scanner and reports them through ScanCallbacks. The scanner's classes are
 * instrumented so that their System.currentTimeMillis follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.beaconstac")
public class ScannerTest {

    /**
     * The beacon ids asserted below are this text, the major and the minor joined by colons.
     */
    public static final String UUID_TEXT = "F94DBB23-2266-7822-3782-57BEAC0952AC";

    private Application app;
    /**
     * New for each test, since JUnit creates a test instance per test method.
     */
    private final Recorder callbacks = new Recorder();

    /** Records every callback. */
    static class Recorder implements ScanCallbacks {
        /**
         * Each list is filled in call order, and proximity may hold null, as the first scan test
         * expects.
         */
        final List<Beacon> found = new ArrayList<>();
        final List<ArrayList<Beacon>> scans = new ArrayList<>();
        final List<Beacon> proximity = new ArrayList<>();
        final List<Beacon> lost = new ArrayList<>();
        final List<ScannerException> errors = new ArrayList<>();

        public void onScan(ArrayList<Beacon> nearbyBeacons) { scans.add(nearbyBeacons); }
        public void onBeaconProximity(Beacon near) { proximity.add(near); }
        public void onBeaconFound(Beacon beacon) { found.add(beacon); }
        public void onBeaconLost(Beacon beacon) { lost.add(beacon); }
        /**
         * Region entry and exit are not checked by these tests.
         */
        public void onRegionEntry() { }
        public void onRegionExit() { }
        public void onError(ScannerException exception) { errors.add(exception); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setUpDevice(app);
    }

    /** A device with BLE, Bluetooth on, and location on and granted. */
    public static void setUpDevice(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both location permissions are granted, so a test can deny one of them and see the
        // effect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with the iBeacon frame. */
    public static byte[] iBeacon(String uuid, int major, int minor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed nine-byte header written as given. The UUID, major, minor and power follow,
        // making 9 + 16 + 4 + 1 = 30 bytes.
        out.write(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, 9);
        String hex = uuid.replace("-", "");
        // Each pair of hex digits becomes one byte, so 32 digits give 16 bytes; the text must have
        // exactly 32 digits once dashes are removed, or substring throws.
        for (int i = 0; i < 32; i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        // The values are written big-endian, so minor 300 goes out as 0x01 and then 0x2C.
        out.write(major >> 8);
        out.write(major & 0xFF);
        out.write(minor >> 8);
        out.write(minor & 0xFF);
        out.write(0xC5); // measured power -59 dBm
        return out.toByteArray();
    }

    /** An Eddystone advertisement carrying one frame as service data of 0xFEAA. */
    public static byte[] eddystone(int... frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed seven-byte prefix written as given.
        out.write(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE}, 0, 7);
        // The length byte counts the type byte, the two UUID bytes and the frame, so a 20-byte UID
        // frame gives 23.
        out.write(frame.length + 3);
        out.write(0x16);
        out.write(0xAA);
        out.write(0xFE);
        // Each int is written as its low 8 bits, so 0xEB goes out as one byte.
        for (int b : frame) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Starts the scan and builds ScanService from the intent that BeaconstacScanner started. */
    static ScanService startService(Application app, BeaconstacScanner scanner, ScanCallbacks callbacks) {
        // Under Robolectric, startService only records the intent, so nothing runs until the
        // service is built below.
        scanner.startScan(callbacks);
        Intent intent = shadowOf(app).getNextStartedService();
        // create runs first, then one start command with start id 1; get returns the running
        // service.
        return Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1).get();
    }

    /** Delivers one advertisement through the callback that ScanService registered. */
    public static void advertise(String address, byte[] record, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
        // The timestamp is 0, and the address identifies the device, so repeated calls with one
        // address concern the same beacon.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), scanRecord, rssi, 0);
        // Delivered synchronously on the test thread to each registered callback; if none is
        // registered, the advertisement is lost.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void scanReportsIBeaconFoundScannedAndNear() {
        startService(app, new BeaconstacScanner(app), callbacks);

        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 7, 300), -80);
        // Found is reported on the advertisement itself, before any looper time passes.
        assertEquals(1, callbacks.found.size());

        // Moving the looper clock one second forward is what brings the first scan report.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Beacon beacon = callbacks.scans.get(0).get(0);
        assertEquals(UUID_TEXT, beacon.getUuidString());
        assertEquals(7, beacon.getMajor());
        assertEquals(300, beacon.getMinor());
        assertEquals(UUID_TEXT + ":7:300", beacon.getId());
        assertNull("-80 is too weak to camp on", callbacks.proximity.get(0));

        // The ARMA filter moves toward -60: -77, then -74, which reaches -75.
        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 7, 300), -60);
        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 7, 300), -60);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The proximity report hands back the same Beacon object that the scan reported.
        assertSame(beacon, callbacks.proximity.get(callbacks.proximity.size() - 1));
        // Further advertisements from the same address do not report found again.
        assertEquals(1, callbacks.found.size());

        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        Beacon copy = Beacon.CREATOR.createFromParcel(parcel);
        assertEquals(beacon, copy);
        // The copy equals the original and hashes the same, so it can stand in for it in sets and
        // maps.
        assertEquals(beacon.hashCode(), copy.hashCode());
    }

    @Test
    public void eddystoneFramesFillUidUrlAndTelemetry() {
        startService(app, new BeaconstacScanner(app), callbacks);
        String address = "00:11:22:33:44:66";

        // UID frame: the second byte 0xEB, read as a signed byte, gives the asserted tx power of
        // -21. The next 10 bytes are the namespace and the 6 after them the instance, both
        // asserted in lower-case hex.
        advertise(address, eddystone(0x00, 0xEB, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A,
                0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0x00, 0x00), -70);
        // https:// "beacon" .com/ "x"
        advertise(address, eddystone(0x10, 0xEB, 0x03, 'b', 'e', 'a', 'c', 'o', 'n', 0x00, 'x'), -70);
        // 2500 mV, 20.5 degrees, 500 advertisements, 1000 tenths of a second
        advertise(address, eddystone(0x20, 0x00, 0x09, 0xC4, 0x14, 0x80, 0, 0, 0x01, 0xF4, 0, 0, 0x03, 0xE8), -70);

        // All three frames come from one address and fill a single Beacon, the one reported as
        // found.
        Beacon beacon = callbacks.found.get(0);
        assertTrue(beacon.isEddystone());
        assertEquals("0102030405060708090a", beacon.getNamespace());
        assertEquals("a1a2a3a4a5a6", beacon.getInstance());
        assertEquals("https://beacon.com/x", beacon.getUrl());
        assertEquals(-21, beacon.getEddyStoneTxPower());
        assertEquals(50, beacon.getBatteryPercentage());
        assertEquals(20, beacon.getTemperature());
        assertEquals(600, beacon.getTransmissionInterval());

        // 0 mV: the beacon does not report its voltage.
        advertise(address, eddystone(0x20, 0x00, 0x00, 0x00, 0x14, 0x80), -70);
        // The Beacon fetched earlier shows 0 after the later frame, so frames update the same
        // object in place.
        assertEquals(0, beacon.getBatteryPercentage());
    }

    @Test
    public void uuidFilterKeepsOtherBeaconsOut() {
        // The filter is given in lower case yet matches the upper-case UUID, as the single found
        // beacon shows.
        startService(app, new BeaconstacScanner(app).setUuidFilter(UUID_TEXT.toLowerCase()), callbacks);

        advertise("00:11:22:33:44:77", iBeacon("11111111-2222-3333-4444-555555555555", 1, 1), -60);
        // An Eddystone advertisement carries no iBeacon UUID and is kept out as well.
        advertise("00:11:22:33:44:88", eddystone(0x10, 0xEB, 0x02, 'a'), -60);
        advertise("00:11:22:33:44:99", iBeacon(UUID_TEXT, 1, 2), -60);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, callbacks.found.size());
        // The scan report lists only the matching beacon.
        assertEquals(1, callbacks.scans.get(0).size());
        assertEquals(UUID_TEXT + ":1:2", callbacks.scans.get(0).get(0).getId());
    }

    @Test
    public void runningAverageFilterReportsTheMeanOfTheReadings() {
        startService(app, new BeaconstacScanner(app).setFilterMode(FilterMode.RUNNING_AVERAGE), callbacks);

        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 1, 1), -60);
        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 1, 1), -70);
        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 1, 1), -83);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Worked numbers: (-60 - 70 - 83) / 3 = -213 / 3 = -71.
        assertEquals(-71, callbacks.scans.get(0).get(0).getRssi());
    }

    @Test
    public void gaussianFilterStartsWithoutSignalAndKeepsItsEstimateOverSpreadReadings() {
        GaussianFilter filter = new GaussianFilter();
        assertEquals(SignalFilter.BAD_SIG, filter.calculateRSSI());
        for (int i = 0; i < 10; i++) {
            filter.onRange(-70);
        }
        assertEquals(-74, filter.calculateRSSI()); // less the medium affinity's bias of 4

        // None of the middle readings lies within 3 of their median: the estimate stays.
        for (int rssi : new int[]{-100, -100, -100, -90, -80, -70, -60, -50, -50, -50}) {
            filter.onRange(rssi);
        }
        assertEquals(-74, filter.calculateRSSI());
        // A second call gives the same value, so calling calculateRSSI does not move the estimate.
        assertEquals(-74, filter.calculateRSSI());
    }

    @Test
    public void preconditionFailuresReachOnError() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BeaconstacScanner scanner = new BeaconstacScanner(app);
        scanner.startScan(callbacks);
        // Without BLE the error arrives at once through onError, and no service is started.
        assertEquals(ErrorCodes.BLE_NOT_SUPPORTED, callbacks.errors.get(0).getErrorCode());
        assertEquals(false, scanner.isScanning());
        assertNull(shadowOf(app).getNextStartedService());

        // While scanning: location switched off, then Bluetooth, each reported once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The same scanner object can be started again once BLE is available.
        startService(app, scanner, callbacks);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // After two seconds of looper time exactly one new error is expected, since both providers
        // are now off.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, callbacks.errors.size());
        assertEquals(ErrorCodes.LOCATION_DISABLED, callbacks.errors.get(1).getErrorCode());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Switching Bluetooth off adds one more error, the third overall.
        assertEquals(ErrorCodes.BLUETOOTH_DISABLED, callbacks.errors.get(2).getErrorCode());
    }

    @Test
    public void startAgainWhileBluetoothIsOffKeepsOneReportLoopAndTheCleaner() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new BeaconstacScanner(app).startScan(callbacks);
        // Built with start id 1 and then sent a second start command, as a repeated startService
        // would.
        ServiceController<ScanService> service = Robolectric.buildService(ScanService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service.startCommand(0, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A single scan report after one second shows that the repeated start did not add a second
        // report loop.
        assertEquals(1, callbacks.scans.size());
        assertEquals(ErrorCodes.BLUETOOTH_DISABLED, callbacks.errors.get(0).getErrorCode());

        // Bluetooth on again: scanning resumes, and a beacon that goes quiet is lost.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Five seconds let the service pick Bluetooth back up, so the advertise below finds a
        // registered callback.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        advertise("00:11:22:33:44:55", iBeacon(UUID_TEXT, 1, 1), -60);
        assertEquals(1, callbacks.found.size());
        // Thirty quiet seconds are enough for the beacon to be reported lost, exactly once.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, callbacks.lost.size());
    }

    @Test
    public void utilGivesTheLastKnownFixOnlyWithPermission() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(1.5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // With only a network fix available, that fix is returned.
        assertEquals(1.5, Util.getLocation(app).getLatitude(), 0);

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(2.5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // With both fixes present, the GPS fix is returned.
        assertEquals(2.5, Util.getLocation(app).getLatitude(), 0);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Denying coarse location alone, while fine location is still granted, makes getLocation
        // return null.
        assertNull(Util.getLocation(app));
        // A missing asset reads as an empty string instead of throwing.
        assertEquals("", Util.readFromAssetsAsString(app, "missing.json"));
    }
}
