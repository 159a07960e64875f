/*
 * Records analytics events in a local SQLite store and periodically posts them to the event
 * logger. Events are grouped under header rows that capture device, network and location context,
 * and a header takes at most ten events before a fresh one is started. A Google Play services
 * location client keeps mCurrentLocation current, and that field feeds both new headers and the
 * distance test that decides whether a session id is reused. The constructor starts a repeating
 * timer that builds one JSON packet per stored header and sends each as a POST request.
 */
package com.zensadex.beaconstac;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zensadex.beaconstac.DB.AnalyticsDB;
import com.zensadex.beaconstac.core.ErrorCodes;
import com.zensadex.beaconstac.core.MSException;
import com.zensadex.beaconstac.utils.BeaconstacValues;
import com.zensadex.beaconstac.utils.MSConstants;
import com.zensadex.beaconstac.utils.MSReachability;
import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.SerializableInterface;
import com.zensadex.beaconstac.utils.UrlConnectionBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class MSAnalytics implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = MSAnalytics.class.getSimpleName();
    /**
     * Static, so header selection, header creation and the event insert happen as one step across
     * every instance.
     */
    private static final Object lock = new Object();
    /**
     * A header holding this many events is full; the next event opens a new header.
     */
    private static final int MAX_EVENTS_ATTACHED_TO_HEADER = 10;
    private Context mContext;
    /**
     * Starts as a zeroed placeholder, is replaced on connect and on every location update, and can
     * become null because getLastLocation may return null.
     */
    private Location mCurrentLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;


    /**
     * The order matters: the location is seeded before anything can read it, and mLocationRequest
     * must exist before connect() because onConnected uses it. The analytics timer starts here and
     * first fires with no delay.
     */
    public MSAnalytics(Context context) {
        this.mContext = context;
        initializeLocationObject();
        requestLocationEnabling();
        buildGoogleApiClient();
        createLocationRequest();
        mGoogleApiClient.connect();
        postAnalyticsToServer();
    }

    /**
     * Ensures a non-null location, at latitude 0, longitude 0 and accuracy 0, exists before the
     * first real fix arrives.
     */
    private void initializeLocationObject() {
        mCurrentLocation = new Location("network");
        mCurrentLocation.setLatitude(0.0);
        mCurrentLocation.setLongitude(0.0);
        mCurrentLocation.setAccuracy(0.0f);
    }

    /**
     * Only logs; the exception is caught at once, so construction continues whether or not a
     * location provider is enabled.
     */
    private void requestLocationEnabling() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                throw new MSException("Location Services not enabled", ErrorCodes.LOCATION_SERVICES_NOT_FOUND);
            } catch (MSException e) {
                Log.d(TAG, "Location services not found");
            }
        }
    }

    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Requests updates about every 30 seconds, at most every 5 seconds, with balanced power
     * accuracy.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * The caller's map is changed: beaconKey and regionIdentifier are removed and regionSessionId
     * is added. Any failure is printed and swallowed, so logging never throws to the caller.
     */
    void logEvent(final String eventType, final HashMap<String, String> eventDictionary)
    {
        synchronized (lock) {
            try {
                insertEventInDB(eventType, eventDictionary, getHeaderForLatestEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A header id of 0 means no header exists, and the count and age queries are skipped. For
     * example, if the latest header is 7 with 4 events and is not old, 7 is returned; with 10
     * events, a new header is inserted and its id is read back.
     */
    private long getHeaderForLatestEvent() {
        long header = AnalyticsDB.getInstance(mContext).getLatestHeader();
        long num_events = 0;
        boolean is_header_old = true;
        if (header != 0) {
            num_events = AnalyticsDB.getInstance(mContext).numberOfEventsInHeader(header);
            is_header_old = AnalyticsDB.getInstance(mContext).checkIfHeaderIsOld(header);
        }
        if(header == 0 || num_events >= MAX_EVENTS_ATTACHED_TO_HEADER || is_header_old)
        {
            insertHeaderInDB();
            // The id is read again because insertHeaderInDB does not return the new row id.
            header = AnalyticsDB.getInstance(mContext).getLatestHeader();
        }
        return header;
    }

    /**
     * Reuses the stored session id unless too much time has passed or the device has moved too
     * far. Time, id and location are rewritten on every call, so the time window counts from the
     * last event and not from the session start. For example, a last event 10 minutes ago with a
     * small distance keeps the id; 20 minutes ago gives a new UUID.
     */
    private String getSessionId() {

        String sessionId;
        if(MSSharedPreference.getString(mContext, "BSLastEventSessionId","").equals(""))
            sessionId = UUID.randomUUID().toString();
        else{
            // A malformed stored value makes UUID.fromString throw, which ends in logEvent's
            // catch.
            UUID save_id = UUID.fromString(MSSharedPreference.getString(mContext, "BSLastEventSessionId",""));
            long save_date = MSSharedPreference.getLong(mContext, "BSLastEventTime", 0);
            float lat = MSSharedPreference.getFloat(mContext, "BSLastEventLatitude", 0);
            float ln = MSSharedPreference.getFloat(mContext, "BSLastEventLongitude", 0);
            Location save_location = new Location("");
            save_location.setLatitude(lat);
            save_location.setLongitude(ln);
            // Placeholder distance, used only when there is no current location.
            float distance_in_meters = 999;
            if(mCurrentLocation != null)
                distance_in_meters = this.mCurrentLocation.distanceTo(save_location);

            // A new session starts after 15 minutes or when the user moved more than 1 km
            if((System.currentTimeMillis() - save_date > 900000) || distance_in_meters > MSConstants.ANALYTICS_SESSION_DISTANCE)
                sessionId = UUID.randomUUID().toString();
            else
                sessionId = save_id.toString();
        }
        MSSharedPreference.put(mContext, "BSLastEventSessionId", sessionId);
        MSSharedPreference.put(mContext, "BSLastEventTime", System.currentTimeMillis());
        if (mCurrentLocation != null) {
            MSSharedPreference.put(mContext, "BSLastEventLatitude", (float) mCurrentLocation.getLatitude());
            MSSharedPreference.put(mContext, "BSLastEventLongitude", (float) mCurrentLocation.getLongitude());
        }
        return sessionId;
    }

    /**
     * Reads the same preference key as getSessionId, creating an id if it is empty, and strips the
     * hyphens, so a UUID becomes 32 hex characters. Because insertEventInDB calls getSessionId
     * first, this returns the id that call just stored.
     */
    protected String getRegionSessionID() {
        String sessionId;
        if(MSSharedPreference.getString(mContext, "BSLastEventSessionId","").equals(""))
        {
            sessionId = UUID.randomUUID().toString();
            MSSharedPreference.put(mContext, "BSLastEventSessionId", sessionId);
        }
        else
            sessionId = MSSharedPreference.getString(mContext, "BSLastEventSessionId", "");
        sessionId = sessionId.replace("-","");
        return sessionId;

    }

    /**
     * beaconKey and regionIdentifier are moved into their own columns, with an empty string when
     * absent. The remaining entries are serialized into the eventInfo blob.
     */
    private void insertEventInDB(String eventType, HashMap<String, String> eventDictionary, long headerId) {
        SQLiteDatabase db = AnalyticsDB.getInstance(mContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("eventType", eventType);

        String beaconKey = "";
        if (eventDictionary.get("beaconKey") != null) {
            beaconKey = eventDictionary.get("beaconKey");
            eventDictionary.remove("beaconKey");
        }
        values.put("beaconKey", beaconKey);

        String regionIdentifier = "";
        if (eventDictionary.get("regionIdentifier") != null) {
            regionIdentifier = eventDictionary.get("regionIdentifier");
            eventDictionary.remove("regionIdentifier");
        }
        values.put("regionInfo", regionIdentifier);

        values.put("sessionId", getSessionId());

        // Login events carry no region session id.
        if(!eventType.equals("login")) {
            eventDictionary.put("regionSessionId", getRegionSessionID());
        }
        Date date = new Date();
        values.put("time", date.getTime());
        // Serialized only after the keys are removed and added, so the blob holds just the
        // remaining entries.
        byte[] eventDictionaryBytes = SerializableInterface.serialize(eventDictionary);
        values.put("eventInfo", eventDictionaryBytes);
        values.put("headerId", headerId);

        db.insert("EVENTS", null, values);
        db.close();
    }

    /**
     * Snapshots the device context at the moment the header is created; the location columns fall
     * back to zeros when there is no current location.
     */
    private void insertHeaderInDB() {
        SQLiteDatabase db = AnalyticsDB.getInstance(mContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        if(this.mCurrentLocation != null){
            values.put("locAccuracy", this.mCurrentLocation.getAccuracy());
            values.put("latitude", this.mCurrentLocation.getLatitude());
            values.put("longitude", this.mCurrentLocation.getLongitude());
        }
        else{
            values.put("locAccuracy", 0);
            values.put("latitude", 0);
            values.put("longitude", 0);
        }

        values.put("floor", -100);
        values.put("deviceInfo", getDeviceName());
        values.put("qos", MSReachability.getNetworkInfo(mContext));
        values.put("sdk", BuildConfig.VERSION_NAME);
        values.put("userId", "unknown");
        values.put("vendorId", getDeviceID());
        values.put("osVersion", Build.VERSION.SDK_INT);
        // Depends on the Beaconstac singleton being initialized; getOrgId yields -1 when no
        // organization id has been stored.
        values.put("organization", Beaconstac.getInstance().getOrgId());
        values.put("eventLogVersion", MSConstants.EVENT_LOG_VERSION);
        values.put("platform", "android");

        Date date = new Date();
        values.put("created", date.getTime());

        db.insert("HEADERS", null, values);
        db.close();
    }

    private String getDeviceID() {
        return Settings.Secure.getString(mContext.
                getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the maker: manufacturer "Maker" with model "Maker Z1" gives "Maker Z1",
     * while model "Z1" gives "Maker Z1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * The Handler binds to the constructing thread's Looper, so the timer thread only posts and
     * the database work runs on that Looper's thread. The interval is analyticsPostInterval
     * seconds times 1000; for example, 60 gives 60000 ms.
     */
    private void postAnalyticsToServer() {
        final Handler handler = new Handler();
        Timer timer = new Timer();
        final TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Cursor header_cursor = null;
                        try {
                            // Skips the whole run when the analytics database reports no change.
                            if (!AnalyticsDB.getInstance(mContext).isDatabaseModified()) {
                                return;
                            }
                            header_cursor = AnalyticsDB.getInstance(mContext).getHeaders();

                            if( (header_cursor != null) && (header_cursor.getCount() > 0)) {
                                header_cursor.moveToFirst();
                                while (!header_cursor.isAfterLast()) {
                                    // A null packet ends the run, so later headers wait for the
                                    // next tick; the finally block still closes the cursor.
                                    final JSONObject request_body = AnalyticsDB.getInstance(mContext).getAnalyticsPacket(header_cursor);
                                    if(request_body == null){
                                        return;
                                    }
                                    // The organization id is cast to int and sent as a query
                                    // parameter; it is -1 when none is stored.
                                    int org = (int) Beaconstac.getInstance().getOrgId();
                                    String url = MSConstants.API_EVENT_LOGGER_URL + "?organization=" + org;
                                    // The header's row id is attached to the request so the
                                    // response can be tied to that header.
                                    final long header_id = header_cursor.getLong(header_cursor.getColumnIndex("id"));
                                    new UrlConnectionBuilder(mContext)
                                            .setRequestCode(MSConstants.VolleyRequests.ANALYTICS_POST)
                                            .setRequestType("POST")
                                            .setUrl(url)
                                            .setJsonObject(request_body)
                                            .setHeaderID(header_id)
                                            .request();
                                    header_cursor.moveToNext();
                                }
                                // The database is closed only after every header has been handed
                                // to a request.
                                AnalyticsDB.getInstance(mContext).close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closed on every path: a null packet, an error or no headers.
                            if (header_cursor != null)
                                header_cursor.close();
                        }
                    }
                });
            }
        };
        long interval = BeaconstacValues.analyticsPostInterval * 1000;
        timer.schedule(doAsynchronousTask, 0, interval); // execute every interval milliseconds
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Returns when neither fine nor coarse location is granted, leaving the current location
        // as it is.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }
        // getLastLocation may return null, which is why the other methods check mCurrentLocation
        // for null.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        // Checked again because requesting location updates requires one of the location
        // permissions.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs the error code; there is no retry, so the location keeps whatever value it
        // had.
        Log.v("Connection failed", connectionResult.getErrorCode() + "");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the location used by later headers and by the session distance test.
        this.mCurrentLocation = location;
    }

}
