/*
 * Gives each SDK test a start like a new process. A loopback HTTP server answers the SDK's API
 * calls from stubs/api_data.json and records every POST, reflection clears the SDK's static
 * singletons, and shadowed services make the device look ready and online. setUpDevice must run
 * first in each test: it starts the server and sets the base-URL property before the SDK can read
 * it, then clears what the previous test left behind. Tests read the SDK's database through their
 * own connection and poll with waitFor or waitForRows, which pump the main looper between checks.
 */
package com.zensadex.beaconstac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zensadex.beaconstac.DB.AnalyticsDB;
import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.DB.MasterDBHelper;
import com.zensadex.beaconstac.DB.NotificationsDB;
import com.zensadex.beaconstac.DB.PendingWebhookDB;
import com.zensadex.beaconstac.DB.RuleBeaconCorrelation;
import com.zensadex.beaconstac.DB.RuleDB;
import com.zensadex.beaconstac.DB.RulePlaceCorrelation;
import com.zensadex.beaconstac.DB.WebhookDB;
import com.zensadex.beaconstac.scanner.ScannerTest;
import com.zensadex.beaconstac.utils.UrlConnectionBuilder;
import com.zensadex.beaconstac.utils.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers for the SDK's jobs: a local API server serving stubs/api_data.json that the SDK is
 * pointed at through the "beaconstac.api.base" setting, a device with BLE, location and network,
 * a fresh SDK for each test, and waiting on the main looper.
 */
public class SdkTestSupport {

    /**
     * Accepted only because the stub file lists it under "tokens"; answer checks every request
     * against that list.
     */
    static final String TOKEN = "sample-developer-token";

    /**
     * Static, so one server on one port serves every test in the JVM; it stays null until
     * startServer first runs.
     */
    private static HttpServer server;
    /**
     * The stub file with every "{server}" replaced by this server's base URL, so URLs inside the
     * stubs, such as webhook targets, lead back here and their POSTs get recorded.
     */
    private static JSONObject data;
    /** While true, the server answers 503 to everything. */
    static volatile boolean down;
    /** POSTs the server received: path and body. */
    static final List<String[]> posts = new ArrayList<>();

    /** Starts the API server once, before the SDK reads its setting. */
    static synchronized void startServer() throws Exception {
        // Later calls return here, so the port and the property stay the same for the whole JVM.
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which the next line reads back; a backlog of 0
        // leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The stub path is resolved against the working directory, so tests must run from the
        // module folder.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api_data.json")),
                StandardCharsets.UTF_8).replace("{server}", base));
        // One context on "/" takes every path; exceptions from answer are printed instead of being
        // thrown on the server's thread.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        // This is set only once the port is known, so the SDK's requests come to this server under
        // /api/.
        System.setProperty("beaconstac.api.base", base + "/api/");
    }

    private static void answer(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        // When the header is missing, String.valueOf turns it into the text "null". That matches
        // no listed token, so the request gets a 401 rather than an exception.
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Token ", "");
        JSONObject body = new JSONObject();
        int status = 200;
        // This is checked before the token, so while down is set even a bad token gets 503.
        if (down) {
            status = 503;
            body.put("detail", "Unavailable.");
        } else if (!data.getJSONArray("tokens").toString().contains("\"" + token + "\"")) {
            status = 401;
            body.put("detail", "Invalid token.");
        } else if (exchange.getRequestMethod().equals("POST")) {
            synchronized (posts) {
                posts.add(new String[]{uri.getPath(), read(exchange.getRequestBody())});
            }
            body.put("status", "received");
        } else {
            // Only a path ending in /2.0/beacons/ gets beacons; every other GET gets the rules
            // list, whatever its path.
            String kind = uri.getPath().endsWith("/2.0/beacons/") ? "beacons" : "rules";
            // The query is expected to be exactly organization=<id>, and organization=ALL selects
            // every entry.
            String org = uri.getQuery().replace("organization=", "");
            JSONArray results = new JSONArray();
            JSONArray all = data.getJSONArray(kind);
            for (int i = 0; i < all.length(); i++) {
                // Entries are matched on their organization number as text: organization=1 keeps
                // the entries whose organization is 1.
                if (org.equals("ALL") || org.equals(String.valueOf(all.getJSONObject(i).getInt("organization")))) {
                    results.put(all.getJSONObject(i));
                }
            }
            // There is only one page: next is null, so a client that follows pages stops here, and
            // count equals the number of results returned.
            body.put("count", results.length()).put("next", JSONObject.NULL).put("results", results);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length is the UTF-8 byte count rather than the string length, so non-ASCII stub text
        // is still sent whole.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the end of the stream, which read signals with -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The bodies of the POSTs received on a path that contains the given text. */
    static List<JSONObject> postsTo(String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (posts) {
            for (String[] post : posts) {
                if (post[0].contains(path)) {
                    bodies.add(new JSONObject(post[1]));
                }
            }
        }
        return bodies;
    }

    /**
     * A device with BLE, Bluetooth on, location on and granted, and a connected network, and an
     * SDK that has not been initialized in this process yet.
     */
    static Application setUpDevice() throws Exception {
        startServer();
        // posts and down are static and outlive the previous test, so they are reset here after
        // the server exists.
        synchronized (posts) {
            posts.clear();
        }
        down = false;
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        // Reuses the scanner tests' device: BLE, Bluetooth and location switched on, and both
        // location permissions granted.
        ScannerTest.setUpDevice(app);
        setOnline(app, true);
        return app;
    }

    static void setOnline(Application app, boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is shown; online uses a connected Wi-Fi network.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /**
     * The SDK keeps its singletons in static fields, which outlive Robolectric's application of
     * one test: they are cleared so that each test starts as a new process would.
     */
    private static void resetSdk() throws Exception {
        // The old request queue is stopped before its singleton is cleared, so its dispatcher
        // threads do not keep running into the next test.
        Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        Field volley = VolleySingleton.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        if (volley.get(null) != null) {
            ((RequestQueue) queue.get(volley.get(null))).stop();
        }
        Class<?>[] classes = {Beaconstac.class, VolleySingleton.class, UrlConnectionBuilder.class, MasterDBHelper.class,
                BeaconsDB.class, RuleDB.class, NotificationsDB.class, WebhookDB.class, PendingWebhookDB.class,
                RuleBeaconCorrelation.class, RulePlaceCorrelation.class, AnalyticsDB.class};
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final fields are reset; String fields and final fields keep
                // their values.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() != String.class) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    // References become null, and boolean, int and long fields get their zero, so
                    // these classes look as they did when first loaded.
                    Object zero = type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null;
                    field.set(null, zero);
                }
            }
        }
    }

    /**
     * Rows that a query counts, read through a connection of the test's own: the SDK's helpers
     * share one connection each, which a worker thread of the SDK may close while another uses it.
     */
    static long count(Context app, String sql) {
        // Returns -1 while the SDK has not yet created its database file. That never equals an
        // expected count, so waits keep polling.
        if (!app.getDatabasePath("FETCHED_LISTS").exists()) {
            return -1;
        }
        // A read-only connection is opened for each call, so this never shares or closes the SDK's
        // own connection.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("FETCHED_LISTS").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    /**
     * Waits until the rows are written and the SDK's database worker threads have ended, so that
     * none of them outlives the test.
     */
    static void waitForRows(Context app, String what, final Callable<Boolean> rows) throws Exception {
        // The rows are awaited first and then the workers, since a worker may still be running
        // after its rows become visible.
        waitFor(what, rows);
        waitFor("the database workers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any live thread with a stack frame from a class in the DB package counts as a
                // running worker.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().startsWith("com.zensadex.beaconstac.DB.")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        Thread.sleep(100); // a worker started last may not have run yet
    }

    /** Runs the main looper until the condition holds, while the SDK's threads work. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds with a 20 ms sleep each, so a wait gives up after roughly 20 seconds
        // plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            // Runs the tasks that are due on the main looper on this thread, so work the SDK posts
            // there happens between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
