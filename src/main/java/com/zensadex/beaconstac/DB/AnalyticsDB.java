/*
 * Stores beacon analytics in a singleton SQLite helper with two tables: HEADERS rows hold device
 * and location context, and EVENTS rows point back to one header through headerId. A sync pass
 * reads header rows from getHeaders, builds one JSON packet per header with getAnalyticsPacket,
 * then prunes that header with deleteEventsAndHeader. The static events_count carries the packet
 * size from the build step to the delete step, so the two calls must run in that order for the
 * same header. numberOfEventsInHeader, checkIfHeaderIsOld, getLatestHeader and isDatabaseModified
 * answer the questions used to decide when to sync.
 */
package com.zensadex.beaconstac.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.SerializableInterface;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDB extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call; mContext is replaced on every call and is later read
     * by getAnalyticsPacket for preferences and the package name.
     */
    private static AnalyticsDB mInstance;
    private static Context mContext;
    public static final String CREATE_TABLE = "CREATE TABLE";
    public static final String DROP_TABLE = "DROP TABLE";
    public static final String NUMBER = "NUMBER";
    public static final String TEXT = "TEXT";
    public static final String INTEGER = "INTEGER";
    public static final String REAL = "REAL";
    public static final String AUTO_INCREMENT = "AUTOINCREMENT";
    public static final String NOT_NULL = "NOT NULL";
    public static final String UNIQUE = "UNIQUE";
    public static final String PRIMARY_KEY = "PRIMARY KEY";
    public static final String FOREIGN_KEY = "FOREIGN KEY";


    private static String DATABASE_NAME = "ANALYTICS";

    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_EVENTS = "EVENTS";
    public static final String TABLE_HEADERS = "HEADERS";

    /**
     * Size of the most recent packet built by getAnalyticsPacket; deleteEventsAndHeader uses it to
     * decide how many events were sent. It starts at 0 and is shared by all callers because it is
     * static.
     */
    private static long events_count = 0;

    // DB: HEADERS
    private static final String HEADER_ID = "id";
    private static final String HEADER_LOCACCURACY = "locAccuracy";
    private static final String HEADER_DEVICEINFO = "deviceInfo";
    private static final String HEADER_LATITUDE = "latitude";
    private static final String HEADER_LONGITUDE = "longitude";
    private static final String HEADER_QOS = "qos";
    private static final String HEADER_SDK = "sdk";
    private static final String HEADER_USERID = "userId";
    private static final String HEADER_VENDORID = "vendorId";
    private static final String HEADER_FLOOR = "floor";
    private static final String HEADER_OSVERSION = "osVersion";
    private static final String HEADER_ORGANIZATION = "organization";
    private static final String HEADER_EVENTLOGVERSION = "eventLogVersion";
    private static final String HEADER_PLATFORM = "platform";
    private static final String HEADER_CREATED = "created";

    /**
     * The created column is INTEGER and holds a millisecond time, which checkIfHeaderIsOld
     * compares with the current clock.
     */
    private static final String CREATE_TABLE_HEADERS = CREATE_TABLE + " " + TABLE_HEADERS + " " + "("
            + HEADER_ID + " " + INTEGER + " " + PRIMARY_KEY + " " + AUTO_INCREMENT + " " + NOT_NULL + ","
            + HEADER_LOCACCURACY + " " + REAL + ","
            + HEADER_DEVICEINFO + " " + TEXT + ","
            + HEADER_LATITUDE + " " + REAL + ","
            + HEADER_LONGITUDE + " " + REAL + ","
            + HEADER_QOS + " " + TEXT + ","
            + HEADER_SDK + " " + TEXT + ","
            + HEADER_USERID + " " + TEXT + ","
            + HEADER_VENDORID + " " + TEXT + ","
            + HEADER_FLOOR + " " + INTEGER + ","
            + HEADER_OSVERSION + " " + INTEGER + ","
            + HEADER_ORGANIZATION + " " + INTEGER + ","
            + HEADER_EVENTLOGVERSION + " " + REAL + ","
            + HEADER_PLATFORM + " " + TEXT + ","
            + HEADER_CREATED + " " + INTEGER +
            ")";

    // DB: EVENTS

    private static final String EVENT_ID = "id";
    private static final String EVENT_BEACON_KEY = "beaconKey";
    private static final String EVENT_INFO = "eventInfo";
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_REGION_INFO = "regionInfo";
    private static final String EVENT_TIME = "time";
    private static final String EVENT_HEADER_ID = "headerId";
    private static final String EVENT_SESSION_ID = "sessionId";

    /**
     * The eventInfo column is declared TEXT, but getAnalyticsPacket reads it as a blob and
     * deserializes it into a map.
     */
    private static final String CREATE_TABLE_EVENTS = CREATE_TABLE + " " + TABLE_EVENTS + "("
            + EVENT_ID + " " + INTEGER + " " + PRIMARY_KEY + " " + AUTO_INCREMENT + " " + NOT_NULL + ","
            + EVENT_BEACON_KEY + " " + TEXT + ","
            + EVENT_INFO + " " + TEXT + ","
            + EVENT_TYPE + " " + TEXT + ","
            + EVENT_REGION_INFO + " " + TEXT + ","
            + EVENT_TIME + " " + INTEGER + ","
            + EVENT_HEADER_ID + " " + INTEGER + ","
            + EVENT_SESSION_ID + " " + TEXT + ""
            + ")";


    /**
     * The helper is built with the first context passed in; later calls reuse it and only swap the
     * stored context.
     */
    public static AnalyticsDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AnalyticsDB(context);
        }
        mContext = context;
        return mInstance;
    }

    private AnalyticsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created on the first open; with version 1 and an empty onUpgrade there
        // is no migration step.
        db.execSQL(CREATE_TABLE_EVENTS);
        db.execSQL(CREATE_TABLE_HEADERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // returns number of events in a specific header id
    public long numberOfEventsInHeader(long max_header_id) {
        long numberOfEvents = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT always yields exactly one row, so a header with no events gives 0 rather than an
        // empty cursor.
        String selectQuery = "SELECT COUNT(" + EVENT_ID + ") AS ECOUNT FROM " + " " + TABLE_EVENTS + "  WHERE " + EVENT_HEADER_ID + " = " + max_header_id;
        Cursor c = db.rawQuery(selectQuery, null);
        if(c.moveToFirst())
            numberOfEvents = c.getLong(c.getColumnIndex("ECOUNT"));
        c.close();
        db.close();
        return numberOfEvents;
    }

    // checks if maximum time is reached to sync a batch of analytics
    // Max time is 1 hour since header is created
    public boolean checkIfHeaderIsOld(long max_header_id) {
        long header_creation_time = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_HEADERS + " WHERE " + HEADER_ID + " = " + max_header_id;
        Cursor c = db.rawQuery(selectQuery, null);
        // When no header has this id, the creation time stays 0, so the age below is the whole
        // current epoch time and the header counts as old.
        if (c.moveToFirst())
            header_creation_time = c.getLong(c.getColumnIndex(HEADER_CREATED));
        Date date = new Date();
        c.close();
        db.close();
        // 3600000 ms is one hour; a header created at time T reports true from T + 3600000 onward.
        return ((date.getTime() - header_creation_time) >= 3600000);
    }


    // get analytics packet
    public JSONObject getAnalyticsPacket(Cursor cursor) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The caller's cursor must sit on a HEADERS row: its id picks the events, and its other
        // columns fill the packet fields below.
        String selectQuery = "SELECT * FROM " + TABLE_EVENTS + " WHERE " + EVENT_HEADER_ID + " = " + cursor.getLong(cursor.getColumnIndex(HEADER_ID));
        Cursor event_cursor = db.rawQuery(selectQuery, null);

        if (event_cursor == null) {
            return null;
        }
        JSONArray events = new JSONArray();
        JSONObject packet = new JSONObject();

        String email = "";
        String firstName = "";
        String lastName = "";
        String fullName = "";
        // A header with no events returns an empty JSONObject and leaves events_count at its
        // previous value.
        if (event_cursor.moveToFirst()) {
            email = MSSharedPreference.getString(mContext, "analytics_email", "");
            // Name fallback, traced: first "A" and last "" gives "A " with a trailing space; first
            // "" and last "B" gives "B"; both empty gives "Unknown". An empty email becomes
            // "Unknown".
            if (email.length() == 0) {
                email = "Unknown";
            }
            firstName = MSSharedPreference.getString(mContext, "analytics_first_name", "");
            lastName = MSSharedPreference.getString(mContext, "analytics_last_name", "");
            if (!firstName.equals("")) {
                fullName = firstName + " " + lastName;
            } else if (!lastName.equals("")) {
                fullName = lastName;
            } else {
                fullName = "Unknown";
            }
            try {
                while (!event_cursor.isAfterLast()) {
                    JSONObject event = new JSONObject();
                    event.put("eventType", event_cursor.getString(event_cursor.getColumnIndex(EVENT_TYPE)));
                    event.put("beaconKey", event_cursor.getString(event_cursor.getColumnIndex(EVENT_BEACON_KEY)));
                    event.put("regionInfo", event_cursor.getString(event_cursor.getColumnIndex(EVENT_REGION_INFO)));
                    event.put("time", event_cursor.getLong(event_cursor.getColumnIndex(EVENT_TIME)));
                    event.put("sessionId", event_cursor.getString(event_cursor.getColumnIndex(EVENT_SESSION_ID)));
                    // A null or empty map still adds an empty JSON object under eventInfo, so
                    // every event carries that key.
                    Map<String, String> info = (Map<String, String>) SerializableInterface.deserialize(event_cursor.getBlob(event_cursor.getColumnIndex(EVENT_INFO)));
                    JSONObject infoJSON = new JSONObject();
                    if (info != null && info.size() > 0) {
                        for (Map.Entry<String, String> entry : info.entrySet()) {
                            infoJSON.put(entry.getKey(), entry.getValue());
                        }
                    }
                    event.put(EVENT_INFO, infoJSON);
                    events.put(event);
                    event_cursor.moveToNext();
                }
                // Records how many events went into this packet, which the following
                // deleteEventsAndHeader call relies on.
                events_count = events.length();
                packet.put("events", events);
                packet.put("locationAccuracy", cursor.getDouble(cursor.getColumnIndex(HEADER_LOCACCURACY)));
                packet.put("lat", cursor.getDouble(cursor.getColumnIndex(HEADER_LATITUDE)));
                packet.put("lng", cursor.getDouble(cursor.getColumnIndex(HEADER_LONGITUDE)));
                packet.put("floor", cursor.getInt(cursor.getColumnIndex(HEADER_FLOOR)));
                packet.put("osVersion", cursor.getDouble(cursor.getColumnIndex(HEADER_OSVERSION)));
                packet.put("organization", cursor.getInt(cursor.getColumnIndex(HEADER_ORGANIZATION)));
                packet.put("eventLogVersion", cursor.getDouble(cursor.getColumnIndex(HEADER_EVENTLOGVERSION)));
                packet.put("devicemodel", cursor.getString(cursor.getColumnIndex(HEADER_DEVICEINFO)));
                packet.put("qos", cursor.getString(cursor.getColumnIndex(HEADER_QOS)));
                packet.put("sdk", cursor.getString(cursor.getColumnIndex(HEADER_SDK)));
                packet.put("vendorid", cursor.getString(cursor.getColumnIndex(HEADER_VENDORID)));
                packet.put("name",fullName);
                packet.put("email",email);
                packet.put("source",mContext.getApplicationContext().getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        event_cursor.close();
        db.close();
        return packet;
    }

    // get all headers
    public Cursor getHeaders() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_HEADERS;
        // The database and cursor stay open here; the caller owns the returned cursor and must
        // close it.
        return db.rawQuery(selectQuery, null);
    }

    // get last header id
    public int getLatestHeader() {
        int header = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT MAX(" + HEADER_ID + ") AS id FROM " + TABLE_HEADERS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            // On an empty table MAX returns one row holding NULL, which reads as 0, so 0 means
            // that no header exists yet.
            header = c.getInt(c.getColumnIndex(HEADER_ID));
        }
        c.close();
        db.close();
        return header;
    }

    // delete the synced events; the header goes too when all of its events were sent
    public void deleteEventsAndHeader(long headerId) {
        // This count is taken before any delete. If it equals the last packet size, the header and
        // all of its events go; otherwise only the events already sent are removed and the header
        // stays for a later packet.
        long num_events = numberOfEventsInHeader(headerId);
        SQLiteDatabase db = this.getWritableDatabase();
        if (num_events == events_count) {
            db.delete(TABLE_HEADERS, HEADER_ID + " = " + headerId, null);
            db.delete(TABLE_EVENTS, EVENT_HEADER_ID + " = " + headerId, null);
        } else {
            String selectQuery = "SELECT " + EVENT_ID + " FROM " + TABLE_EVENTS + " WHERE " + EVENT_HEADER_ID + " = ?";
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(headerId)});
            if (c.moveToFirst()) {
                long event_id = c.getLong(c.getColumnIndex(EVENT_ID));
                // Removes this header's events whose id is below the first event id plus the
                // packet size; for example, a first id of 10 and events_count 5 give lastIndex 15,
                // deleting ids 10 to 14.
                long lastIndex = event_id + events_count;
                String deleteQuery = EVENT_HEADER_ID + " = ? AND " + EVENT_ID + " < " + lastIndex;
                db.delete(TABLE_EVENTS, deleteQuery, new String[]{String.valueOf(headerId)});
            }
            c.close();
        }

        db.close();
    }

    public boolean isDatabaseModified() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_EVENTS;
        Cursor c = db.rawQuery(selectQuery, null);
        // True when EVENTS holds at least one row, meaning events are still waiting to be synced.
        boolean isDatabaseModified = (c.getCount() != 0 && c != null);
        c.close();
        return isDatabaseModified;
    }
}
