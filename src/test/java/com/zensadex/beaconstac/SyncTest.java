/*
 * Runs the SDK's network jobs end to end against SdkTestSupport's local server. The tests cover
 * initialize and sync into the FETCHED_LISTS caches, refusal and retry after failure, the location
 * permission check, analytics upload and partial deletion, rules with empty values, and webhooks
 * kept pending while offline. setUp gives each test a fresh device and SDK. The test then drives
 * the SDK and waits with waitFor or waitForRows, which pump the main looper until database counts,
 * recorded POSTs or the listener's tallies reach their expected values. The shared listener counts
 * successes and collects failures, so assertions compare them with the number of syncs each test
 * started.
 */
package com.zensadex.beaconstac;

import static com.zensadex.beaconstac.SdkTestSupport.TOKEN;
import static com.zensadex.beaconstac.SdkTestSupport.count;
import static com.zensadex.beaconstac.SdkTestSupport.postsTo;
import static com.zensadex.beaconstac.SdkTestSupport.setOnline;
import static com.zensadex.beaconstac.SdkTestSupport.setUpDevice;
import static com.zensadex.beaconstac.SdkTestSupport.waitFor;
import static com.zensadex.beaconstac.SdkTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zensadex.beaconstac.DB.AnalyticsDB;
import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.DB.NotificationsDB;
import com.zensadex.beaconstac.DB.PendingWebhookDB;
import com.zensadex.beaconstac.DB.RuleBeaconCorrelation;
import com.zensadex.beaconstac.DB.RuleDB;
import com.zensadex.beaconstac.DB.RulePlaceCorrelation;
import com.zensadex.beaconstac.DB.WebhookDB;
import com.zensadex.beaconstac.core.MSException;
import com.zensadex.beaconstac.interfaces.MSSyncListener;
import com.zensadex.beaconstac.models.MBeacon;
import com.zensadex.beaconstac.models.MSRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs that talk to the API server: initialize and sync, the stored beacons, analytics upload
 * and pending webhooks.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    /**
     * Filled by the shared listener below; both start empty because JUnit creates a new test
     * instance for each test method.
     */
    final List<MSException> failures = new ArrayList<>();
    int successes;

    final MSSyncListener listener = new MSSyncListener() {
        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure(MSException ex) {
            failures.add(ex);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Starts or reuses the server, resets the SDK and the recorded POSTs, and returns a ready,
        // online device.
        app = setUpDevice();
    }

    /** Initializes for organization 1 and waits until its caches are filled. */
    static Beaconstac initializeAndSync(final Context app, MSSyncListener listener) throws Exception {
        // Organization 1 decides which stub beacons and rules the server returns.
        Beaconstac beaconstac = Beaconstac.initialize(app, TOKEN, 1L, listener);
        // Waits for the exact cache counts and for the SDK's database threads to end, so the test
        // continues from settled data.
        waitForRows(app, "the synced caches", syncedCaches(app));
        return beaconstac;
    }

    /** Organization 1's beacons and rules of stubs/api_data.json are in the caches. */
    static Callable<Boolean> syncedCaches(final Context app) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every count must match exactly, so a partly written sync keeps the wait polling;
                // the numbers are organization 1's entries in the stub file.
                return count(app, "SELECT COUNT(*) FROM BEACONS WHERE ORG = 1") == 2
                        && count(app, "SELECT COUNT(*) FROM RULES") == 3
                        && count(app, "SELECT COUNT(*) FROM RULE_BEACON") == 2
                        && count(app, "SELECT COUNT(*) FROM RULE_PLACE") == 1
                        && count(app, "SELECT COUNT(*) FROM NOTIFICATIONS") == 1
                        && count(app, "SELECT COUNT(*) FROM WEBHOOKS") == 1;
            }
        };
    }

    @Test
    public void initializeSyncsBeaconsAndRulesOfTheOrganization() throws Exception {
        Beaconstac beaconstac = initializeAndSync(app, listener);

        // There is one success for the whole initialize, whereas the refused token in the next
        // test yields two failures.
        assertEquals(1, successes);
        // The stub rule on beacon 101 carries notification 31 and webhook 41, and both are looked
        // up by id below.
        MSRule welcome = RuleBeaconCorrelation.getInstance(app).getRulesByBeaconID(101, 1).get(0);
        assertEquals("Welcome", welcome.getName());
        assertEquals(31, welcome.getNotification());
        assertEquals(41, welcome.getWebhook());
        assertEquals("membership", RuleBeaconCorrelation.getInstance(app).getRulesByBeaconID(102, 1).get(0)
                .getCustomAttributes().get(0).getName());
        assertEquals("Store entry", RulePlaceCorrelation.getInstance(app).getPlacesRuleByBeaconID(101, 1).get(0).getName());
        assertEquals("Welcome", NotificationsDB.getInstance(app).getNotificationsByID(31).getTitle());
        assertEquals("main", WebhookDB.getInstance(app).getWebhookByID(41).getKeyValues().get("store"));
        // Exactly one of the three rules applies to places, matching the single RULE_PLACE row.
        assertEquals(1, count(app, "SELECT COUNT(*) FROM RULES WHERE APPLY_RULE = 'P'"));

        // Read from the stored beacons through the instance that initialize returned.
        ArrayList<MBeacon> beacons = beaconstac.getAllBeacons();
        assertEquals(2, beacons.size());
        for (MBeacon beacon : beacons) {
            // Both stub beacons share the UUID and major 1, so only their minor tells them apart.
            assertTrue(beacon.getBeaconKey().startsWith("F94DBB23-2266-7822-3782-57BEAC0952AC:1:"));
            assertEquals("Main store", beacon.getPlaceName());
        }
    }

    @Test
    public void refusedTokenFailsWithCode12() throws Exception {
        // The server's token check refuses this token with a 401.
        Beaconstac.initialize(app, "not-a-token", 1L, listener);

        waitFor("both syncs to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two failures, one for each sync that initialize started.
                return failures.size() == 2;
            }
        });
        // Only the first failure's code is checked; 12 is what the SDK reports for the refused
        // token.
        assertEquals(12, failures.get(0).getErrorCode());
        assertEquals(0, successes);
    }

    @Test
    public void failedSyncIsRetriedWhenTheNetworkReturns() throws Exception {
        // Every request now gets a 503, so both syncs fail.
        SdkTestSupport.down = true;
        Beaconstac.initialize(app, TOKEN, 1L, listener);
        waitFor("both syncs to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failures.size() == 2;
            }
        });
        // A failed sync stores no beacons.
        assertTrue(BeaconsDB.getInstance(app).getBeacons(1).isEmpty());

        // The server recovers before the network signal, so the retry that signal brings succeeds.
        SdkTestSupport.down = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info was never removed, so this flag change alone is what the wait
        // below expects to bring the retry.
        shadowOf(connectivityManager).setDefaultNetworkActive(true);
        waitForRows(app, "the retried sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one success is expected, because the two failed syncs added none.
                return successes == 1 && count(app, "SELECT COUNT(*) FROM BEACONS WHERE ORG = 1") == 2;
            }
        });
    }

    @Test
    public void missingLocationPermissionThrows() {
        // Only fine location is denied and coarse stays granted from setUpDevice, yet that is
        // enough for initialize to refuse.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            Beaconstac.initialize(app, TOKEN, 1L, listener);
            fail("initialize must refuse without the location permission");
        } catch (MSException expected) {
            // The refusal is thrown synchronously from initialize rather than reported to the
            // listener.
            assertEquals("Requires location permission", expected.getMessage());
        }
    }

    @Test
    public void analyticsEventsAreStoredWithTheFixPostedAndDeleted() throws Exception {
        initializeAndSync(app, listener);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is set before MSAnalytics is built, so the header can record it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MSAnalytics analytics = new MSAnalytics(app);
        // Connected first: the fix is taken. The first upload, queued after it, finds the events.
        shadowOf(Looper.getMainLooper()).runOneTask();
        HashMap<String, String> event = new HashMap<>();
        event.put("beaconKey", "F94DBB23-2266-7822-3782-57BEAC0952AC:1:1");
        // Both events are logged before the looper runs again, so they land under one header for
        // the first upload.
        analytics.logEvent("beaconEnter", event);
        analytics.logEvent("beaconExit", new HashMap<String, String>());

        Cursor header = AnalyticsDB.getInstance(app).getHeaders();
        assertTrue(header.moveToFirst());
        // The header keeps the fix's coordinates, compared within 1e-9.
        assertEquals(12.97, header.getDouble(header.getColumnIndex("latitude")), 1e-9);
        assertEquals(77.59, header.getDouble(header.getColumnIndex("longitude")), 1e-9);
        assertEquals(2, AnalyticsDB.getInstance(app).numberOfEventsInHeader(header.getLong(header.getColumnIndex("id"))));
        header.close();

        // The header's events must be posted exactly once, and the database must no longer be
        // marked as modified.
        waitFor("the packet to be posted and its events deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return postsTo("/api/1.0/eventlogger/").size() == 1
                        && !AnalyticsDB.getInstance(app).isDatabaseModified();
            }
        });
        JSONObject packet = postsTo("/api/1.0/eventlogger/").get(0);
        // Events keep their logged order, so the enter event comes first.
        assertEquals(2, packet.getJSONArray("events").length());
        assertEquals("beaconEnter", packet.getJSONArray("events").getJSONObject(0).getString("eventType"));
        assertEquals(12.97, packet.getDouble("lat"), 1e-9);
        // The organization comes from the initialize call, not from the event.
        assertEquals(1, packet.getInt("organization"));
    }

    @Test
    public void partialUploadDeletesOnlyTheSentEventsOfItsHeader() throws Exception {
        initializeAndSync(app, listener);
        MSAnalytics analytics = new MSAnalytics(app);
        for (int i = 0; i < 11; i++) { // ten events fill the first header
            analytics.logEvent("beaconEnter", new HashMap<String, String>());
        }
        AnalyticsDB analyticsDB = AnalyticsDB.getInstance(app);
        Cursor header = analyticsDB.getHeaders();
        header.moveToLast();
        // The second header's id. The first header is addressed as second - 1 below, so this
        // relies on consecutive ids.
        long second = header.getLong(header.getColumnIndex("id"));
        // Builds the packet from the last header while that header holds a single event; nothing
        // is posted.
        analyticsDB.getAnalyticsPacket(header);
        header.close();
        analytics.logEvent("beaconExit", new HashMap<String, String>()); // logged while it is posted

        // Worked numbers: the second header held 1 event when the packet was read and 2 after the
        // late log. Deleting removes only the one that was sent, so 1 remains, and the first
        // header keeps all 10.
        analyticsDB.deleteEventsAndHeader(second);
        assertEquals(10, analyticsDB.numberOfEventsInHeader(second - 1));
        assertEquals(1, analyticsDB.numberOfEventsInHeader(second));
    }

    @Test
    public void rulesAndWebhooksWhoseLastValueIsEmptyAreReadBack() throws Exception {
        initializeAndSync(app, listener);
        // The two attributes are listed out of sequence order, and the one with sequence 1 has an
        // empty value.
        String attributes = "[{\"sequence_number\": 2, \"operator\": 1, \"operand\": 2, \"value\": \"gold\","
                + " \"custom_attribute_data\": {\"name\": \"membership\", \"attribute_type\": 3}},"
                + " {\"sequence_number\": 1, \"operator\": 1, \"operand\": 2, \"value\": \"\","
                + " \"custom_attribute_data\": {\"name\": \"note\", \"attribute_type\": 3}}]";
        // A tail shared by both rules. It opens the actions array, which each rule then fills or
        // closes empty.
        String rule = "\"organization\": 1, \"state\": \"A\", \"trigger_event\": 2, \"dwell_time\": 0, \"custom_attributes\": "
                + attributes + ", \"actions\": [";
        // Rule 8 sits on beacon 101 with a webhook action whose params end with an empty note;
        // rule 9 sits on place 11 and has no actions.
        RuleDB.getInstance(app).insertRules(new JSONObject("{\"results\": ["
                + "{\"id\": 8, \"name\": \"Leaving\", \"rule_by\": \"B\", \"beacon\": 101, " + rule
                + "{\"category\": 2, \"webhook\": 49, \"webhook_data\": {\"id\": 49, \"name\": \"Note\", \"organization\": 1,"
                + " \"url\": \"http://127.0.0.1/hooks/\", \"meta\": {\"params\": {\"store\": \"main\", \"note\": \"\"}}}}]},"
                + "{\"id\": 9, \"name\": \"Left store\", \"rule_by\": \"P\", \"places\": [11], " + rule + "]}]}"));
        waitForRows(app, "the two rules and the webhook", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The three synced rules plus these two make 5, and the synced webhook plus 49
                // makes 2.
                return count(app, "SELECT COUNT(*) FROM RULES") == 5 && count(app, "SELECT COUNT(*) FROM WEBHOOKS") == 2;
            }
        });

        // The beacon rule keeps "gold" as its first attribute value, even with the empty value
        // beside it.
        assertEquals("gold", RuleBeaconCorrelation.getInstance(app).getRulesByBeaconID(101, 2).get(0)
                .getCustomAttributes().get(0).getValue());
        // Read back through the place correlation, the same attributes come out as a single entry.
        assertEquals(1, RulePlaceCorrelation.getInstance(app).getPlacesRuleByBeaconID(101, 2).get(0).getCustomAttributes().size());
        // The two place rules are the synced place rule and rule 9.
        assertEquals(2, RulePlaceCorrelation.getInstance(app).getAllRulesForPlaces().size());
        assertEquals(5, RuleDB.getInstance(app).getAllRules().size());
        assertEquals("Leaving", RuleDB.getInstance(app).getRuleByID(8).getName());

        // Queues webhook 49, stored above, as pending.
        PendingWebhookDB.getInstance(app).addPending(49, 1L);
        waitForRows(app, "the pending webhook", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(app, "SELECT COUNT(*) FROM PENDING_WEBHOOKS") == 1;
            }
        });
        // The empty note param survives storage as an empty string; it is neither dropped nor
        // null.
        assertEquals("", PendingWebhookDB.getInstance(app).getAllPendingWebhooks().get(0).getKeyValues().get("note"));
    }

    @Test
    public void webhookLeftPendingOfflineIsPostedOnNextInitialize() throws Exception {
        initializeAndSync(app, listener);
        // The device goes offline before the rules run, so the webhook cannot be posted.
        setOnline(app, false);
        // The synced Welcome rule on beacon 101 carries webhook 41, whose posts reach this server
        // under /hooks/visit/.
        new MSRuleProcessor(app).processRule(RuleBeaconCorrelation.getInstance(app).getRulesByBeaconID(101, 1));
        waitForRows(app, "the webhook to be kept pending", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(app, "SELECT COUNT(*) FROM PENDING_WEBHOOKS") == 1;
            }
        });
        // Captured while the webhook is pending, to show that the later post sends this stored
        // timestamp rather than a new one.
        final String timestamp = PendingWebhookDB.getInstance(app).getAllPendingWebhooks().get(0).getKeyValues().get("timestamp");
        // Nothing reached the server while the device was offline.
        assertTrue(postsTo("/hooks/visit/").isEmpty());

        setOnline(app, true);
        // A second initialize in the same process, with no reset in between, is what posts the
        // pending webhook.
        Beaconstac.initialize(app, TOKEN, 1L, listener);

        waitFor("the pending webhook to be posted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return postsTo("/hooks/visit/").size() == 1;
            }
        });
        JSONObject body = postsTo("/hooks/visit/").get(0);
        assertEquals("main", body.getString("store"));
        assertEquals(timestamp, body.getString("timestamp"));
        // Posting removes the webhook from the pending table.
        assertTrue(PendingWebhookDB.getInstance(app).getAllPendingWebhooks().isEmpty());
        waitForRows(app, "the second sync and its caches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two successes, one per initialize, and the second sync leaves the same counts
                // instead of duplicating rows.
                return successes == 2
                        && count(app, "SELECT COUNT(*) FROM BEACONS WHERE ORG = 1") == 2
                        && count(app, "SELECT COUNT(*) FROM RULES") == 3;
            }
        });
    }
}
