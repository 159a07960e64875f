/*
 * Drives the SDK end to end under Robolectric. setUp syncs data through SyncTest and registers
 * callbacks that only append to lists; startMonitoring starts the SDK's two services by hand;
 * sight feeds raw iBeacon advertisements to the scanner; and pass runs half a second of looper
 * time. Each test then reads the lists, either after a fixed stretch of looper time or after a
 * loop of passes capped at 40, which is 20 seconds.
 */
package com.zensadex.beaconstac;

import static com.zensadex.beaconstac.SdkTestSupport.postsTo;
import static com.zensadex.beaconstac.SdkTestSupport.setUpDevice;
import static com.zensadex.beaconstac.SdkTestSupport.waitFor;
import static com.zensadex.beaconstac.scanner.ScannerTest.UUID_TEXT;
import static com.zensadex.beaconstac.scanner.ScannerTest.advertise;
import static com.zensadex.beaconstac.scanner.ScannerTest.eddystone;
import static com.zensadex.beaconstac.scanner.ScannerTest.iBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.core.MSException;
import com.zensadex.beaconstac.interfaces.BeaconScannerCallbacks;
import com.zensadex.beaconstac.interfaces.BeaconstacNotification;
import com.zensadex.beaconstac.interfaces.MSErrorListener;
import com.zensadex.beaconstac.interfaces.MSSyncListener;
import com.zensadex.beaconstac.interfaces.SingleBeaconCallback;
import com.zensadex.beaconstac.models.MBeacon;
import com.zensadex.beaconstac.models.MRule;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.scanner.ScanService;
import com.zensadex.beaconstac.utils.BeaconstacValues;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Monitoring and rules: MSBLEService, started by startScanningBeacons, runs the scanner over the
 * synced beacons and turns its sightings into the app's callbacks and the rules' actions. The SDK's
 * classes are instrumented so that their System.currentTimeMillis follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.beaconstac")
public class MonitoringTest {

    static final String ENTRANCE = "00:00:00:00:01:01"; // beacon 101, rule "Welcome"
    static final String CHECKOUT = "00:00:00:00:01:02"; // beacon 102, rule "Gold members"

    private Application app;
    private Beaconstac beaconstac;
    /**
     * Each callback adds one entry. A test reads the scanner's latest view as
     * scanned.get(scanned.size() - 1).
     */
    final List<ArrayList<MBeacon>> scanned = new ArrayList<>();
    final List<MBeacon> camped = new ArrayList<>();
    final List<MBeacon> exited = new ArrayList<>();
    final List<MRule> triggered = new ArrayList<>();
    final List<MSException> errors = new ArrayList<>();

    final BeaconScannerCallbacks callbacks = new BeaconScannerCallbacks() {
        public void onScannedBeacons(ArrayList<MBeacon> beacons) { scanned.add(beacons); }
        public void onCampedBeacon(MBeacon campedBeacon) { camped.add(campedBeacon); }
        public void onExitedBeacon(MBeacon beacon) { exited.add(beacon); }
        public void onRuleTriggered(MRule rule) { triggered.add(rule); }
    };

    /**
     * Collects errors instead of failing, so tests can assert on their codes.
     */
    final MSErrorListener errorListener = new MSErrorListener() {
        public void onError(MSException ex) { errors.add(ex); }
    };

    @Before
    public void setUp() throws Exception {
        app = setUpDevice();
        // The sync result is ignored here, yet names such as "Entrance" and "Welcome" in the
        // assertions come from the data this sync stores.
        beaconstac = SyncTest.initializeAndSync(app, new MSSyncListener() {
            public void onSuccess() { }
            public void onFailure(MSException ex) { }
        });
        // Registered before any test starts scanning, so the first callbacks are not missed.
        beaconstac.setBeaconScannerCallbacks(callbacks);
    }

    /** startScanningBeacons, then the services built from the intents that the SDK starts. */
    private void startMonitoring() throws Exception {
        beaconstac.startScanningBeacons(errorListener);
        // The service intent is waited for rather than expected right after the call.
        waitFor("MSBLEService to be started", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        // Robolectric only records started services, so each is built and given a start command
        // here. Starting MSBLEService is what queues the ScanService intent read next.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MSBLEService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MSBLEService.class, service).create().startCommand(0, 1);
        Intent scanner = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ScanService.class, scanner).create().startCommand(0, 1);
    }

    private static void sight(String address, int minor, int rssi) {
        // All sightings share UUID_TEXT and major 1, so the minor alone tells beacon 101 (minor 1)
        // from 102 (minor 2).
        advertise(address, iBeacon(UUID_TEXT, 1, minor), rssi);
    }

    /** One pass of the scanner's callbacks, 500 ms apart in MSBLEService. */
    private static void pass() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startAndStopScanningRunMSBLEServiceAndNeedBle() throws Exception {
        startMonitoring();

        beaconstac.stopScanningBeacons(errorListener);
        // Stopping is checked through the stop request Robolectric recorded for MSBLEService.
        assertEquals(new ComponentName(app, MSBLEService.class), shadowOf(app).getNextStoppedService().getComponent());

        // With the BLE feature reported absent, a new start reports error code 1 through the
        // listener; no earlier call in this test is expected to have reported an error.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        beaconstac.startScanningBeacons(errorListener);
        assertEquals(1, errors.get(0).getErrorCode());
    }

    @Test
    public void sightingsAreSkippedWhileNoBeaconsAreSynced() throws Exception {
        // Emptying BeaconsDB before starting leaves the SDK with no synced beacons to match the
        // sighting against.
        BeaconsDB.getInstance(app).deleteTable();
        startMonitoring();

        sight(ENTRANCE, 1, -60);
        pass();

        assertTrue(scanned.isEmpty());
        assertTrue(camped.isEmpty());
    }

    @Test
    public void monitoringReportsScannedCampedExitedAndSingleBeacon() throws Exception {
        final List<MBeacon> single = new ArrayList<>();
        // The key uses the same UUID:major:minor form as getBeaconKey, so this callback follows
        // the entrance beacon only.
        beaconstac.setSingleBeaconCallback(UUID_TEXT + ":1:1", new SingleBeaconCallback() {
            public void onBeaconScanned(MBeacon beacon) { single.add(beacon); }
        });
        startMonitoring();

        // The entrance sends an iBeacon frame and an Eddystone frame from the same address, and
        // the camped beacon is expected to carry values from both.
        sight(ENTRANCE, 1, -60);
        // 2500 mV, 20.5 degrees, 500 advertisements in 100 s: a 600 ms interval
        advertise(ENTRANCE, eddystone(0x20, 0x00, 0x09, 0xC4, 0x14, 0x80, 0, 0, 0x01, 0xF4, 0, 0, 0x03, 0xE8), -60);
        // The checkout is weaker, so both beacons are listed as scanned but only the entrance is
        // camped on.
        sight(CHECKOUT, 2, -80);
        pass();

        ArrayList<MBeacon> both = scanned.get(scanned.size() - 1);
        assertEquals(2, both.size());
        assertEquals(UUID_TEXT + ":1:1", camped.get(0).getBeaconKey());
        assertEquals(50, camped.get(0).getBattery());
        assertEquals(600, camped.get(0).getAdvertisingInterval());
        assertEquals("Entrance", single.get(0).getName());
        assertTrue(exited.isEmpty());

        // The entrance fades below -85 dBm while the checkout stays at -80 (the scanner pauses
        // 2 s in every 10 s, so some passes hear nothing).
        for (int i = 0; i < 40 && exited.isEmpty(); i++) {
            sight(ENTRANCE, 1, -100);
            sight(CHECKOUT, 2, -80);
            pass();
        }
        assertEquals(UUID_TEXT + ":1:1", exited.get(0).getBeaconKey());
        // The count stays 1: the checkout, still heard at -80, is never camped on after the
        // entrance leaves.
        assertEquals(1, camped.size());
    }

    @Test
    public void beaconAndRegionExitAreReportedWhenSightingsStop() throws Exception {
        startMonitoring();
        // A single strong sighting camps on the checkout in one pass.
        sight(CHECKOUT, 2, -60);
        pass();
        assertEquals(UUID_TEXT + ":1:2", camped.get(0).getBeaconKey());

        // Twenty seconds without any sighting are enough for both the beacon exit and an empty
        // scan list.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(UUID_TEXT + ":1:2", exited.get(0).getBeaconKey());
        assertTrue(scanned.get(scanned.size() - 1).isEmpty());
    }

    @Test
    public void exitsWithRuleProcessingOffRunNoRules() throws Exception {
        // A static switch, set back in finally so a failed assertion cannot leave rules off for
        // later tests.
        BeaconstacValues.ruleProcessingEnabled = false;
        try {
            startMonitoring();
            sight(ENTRANCE, 1, -60);
            pass();
            assertEquals(1, camped.size());

            // Bluetooth switched off: the camped beacon and the region are exited.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            // The broadcast is delivered on the main looper, so the looper is idled before the
            // exit is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, exited.size());
            assertTrue(scanned.get(scanned.size() - 1).isEmpty());
            assertTrue(triggered.isEmpty());
        } finally {
            BeaconstacValues.ruleProcessingEnabled = true;
        }
    }

    @Test
    public void customAttributeRuleTriggersOnlyWhenItsFactMatches() throws Exception {
        beaconstac.setFilterValue("membership", "silver");
        startMonitoring();
        sight(CHECKOUT, 2, -60);
        pass();
        assertEquals(UUID_TEXT + ":1:2", camped.get(0).getBeaconKey());
        // The fact is "silver", so camping on the checkout triggers no rule.
        assertTrue(triggered.isEmpty());

        // Camp off and on again with the matching fact.
        for (int i = 0; i < 40 && exited.isEmpty(); i++) {
            // -100 fades the checkout until it is exited; the loop ends as soon as exited has an
            // entry.
            sight(CHECKOUT, 2, -100);
            pass();
        }
        // Set while the beacon is exited, so the next camp-on is judged against the new value.
        beaconstac.setFilterValue("membership", "gold");
        for (int i = 0; i < 40 && camped.size() < 2; i++) {
            sight(CHECKOUT, 2, -50);
            pass();
        }
        // Two camp-ons in all; the first, under "silver", triggered nothing, so the first rule
        // seen comes from the second.
        assertEquals(2, camped.size());
        assertEquals("Gold members", triggered.get(0).getName());
        assertEquals("Campon", triggered.get(0).getEvent());
    }

    @Test
    public void dwellTimeRuleTriggersOnlyAfterItsDwellTime() throws Exception {
        startMonitoring();
        sight(CHECKOUT, 2, -90); // enters the store's region without camping on a beacon
        pass();
        // The 0.5 s pass plus 29 s is still short of the 30 s dwell; the next second crosses it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(triggered.isEmpty());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Store entry", triggered.get(0).getName());
        assertEquals(30, triggered.get(0).getDwellTime());
    }

    @Test
    public void campOnRulePostsNotificationOpeningItsUrlAndWebhookWithAppValues() throws Exception {
        beaconstac.addValuesToWebhook("customer", "42");
        startMonitoring();
        sight(ENTRANCE, 1, -60);
        pass();
        assertEquals("Welcome", triggered.get(0).getName());

        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification and webhook are waited for, not asserted right after the pass.
        waitFor("the notification and the webhook", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shadowOf(notificationManager).getAllNotifications().size() == 1
                        && postsTo("/hooks/visit/").size() == 1;
            }
        });
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today's offers are in", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent is read from its PendingIntent and must target
        // NotificationHandler.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationHandler.class.getName(), tap.getComponent().getClassName());

        // Creating the activity with that intent runs its onCreate, which opens the URL and
        // finishes.
        NotificationHandler handler = Robolectric.buildActivity(NotificationHandler.class, tap).create().get();
        Intent opened = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offers", opened.getDataString());
        assertTrue(handler.isFinishing());

        // The posted body carries "store" alongside the app's "customer" value, added before
        // start, and a timestamp.
        JSONObject webhook = postsTo("/hooks/visit/").get(0);
        assertEquals("main", webhook.getString("store"));
        assertEquals("42", webhook.getString("customer"));
        assertNotNull(webhook.getString("timestamp"));
    }

    @Test
    public void appNotificationReceivesTheBuilderInsteadOfThePostedOne() throws Exception {
        final List<Notification.Builder> builders = new ArrayList<>();
        beaconstac.overrideBeaconstacNotification(new BeaconstacNotification() {
            public void notificationTrigger(Notification.Builder notification) {
                // The callback and the polling below may run on different threads, so both touch
                // the list under its lock.
                synchronized (builders) {
                    builders.add(notification);
                }
            }
        });
        startMonitoring();
        sight(ENTRANCE, 1, -60);
        pass();

        waitFor("the app's notification and the webhook", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                synchronized (builders) {
                    return builders.size() == 1 && postsTo("/hooks/visit/").size() == 1;
                }
            }
        });
        assertEquals("Welcome", builders.get(0).build().extras.getString(Notification.EXTRA_TITLE));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With an override in place, the SDK posts no notification itself.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void syncedBeaconsComeBackEqualFromParcels() {
        // Beacon 101 as stored by the sync in setUp; no scanning is involved in this test.
        MSBeacon synced = BeaconsDB.getInstance(app).getBeaconByID(101);

        Parcel parcel = Parcel.obtain();
        new MBeacon(synced).writeToParcel(parcel, 0);
        // Reading starts at the parcel's current position, which is the end after writing, so the
        // parcel is rewound to 0 first.
        parcel.setDataPosition(0);
        MBeacon beacon = MBeacon.CREATOR.createFromParcel(parcel);
        // Equality and hashCode must both survive the round trip.
        assertEquals(new MBeacon(synced), beacon);
        assertEquals(new MBeacon(synced).hashCode(), beacon.hashCode());
        // A beacon built from the same UUID with major 1 and minor 1 gets the same key as the
        // synced beacon 101.
        assertEquals(synced.getBeaconKey(), new MSBeacon(app, synced.getBeaconUUID(), 1, 1).getBeaconKey());
        assertEquals("Entrance", beacon.getName());
        assertEquals(101, beacon.getId());
        assertEquals(1, beacon.getMinor());
        assertEquals("Main store", beacon.getPlaceName());
        assertEquals(12.9716, beacon.getLatitude(), 1e-9);

        parcel = Parcel.obtain();
        // The second round trip goes through MSBeacon itself and keeps fields such as serial
        // number and battery.
        synced.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MSBeacon copy = MSBeacon.CREATOR.createFromParcel(parcel);
        assertEquals(synced.getBeaconKey(), copy.getBeaconKey());
        assertEquals("SN-101", copy.getSerialNumber());
        assertEquals(90, copy.getBattery());
    }
}
