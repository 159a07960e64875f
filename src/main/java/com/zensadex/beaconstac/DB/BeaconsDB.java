/*
 * Caches beacon records from a JSON response in the BEACONS table and reads them back as MSBeacon
 * objects. insertBeacons writes on its own thread, while the three getters run their queries on
 * the caller's thread, by major and minor, by organization, or by id. Each of these four methods
 * opens the database, calls incDbOpen(true), does its work, and closes the database only when
 * incDbOpen(false) returns true. deleteTable works outside that pairing.
 */
package com.zensadex.beaconstac.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local cache of fetched beacons in the "FETCHED_LISTS" database, version 2. Table creation is
 * left to the parent's onCreate. Queries use mInstance, so getInstance must have been called
 * first.
 */
public class BeaconsDB extends MasterDBHelper{
    private static final String TAG = BeaconsDB.class.getName();
    /**
     * Built lazily on the first getInstance call and never cleared, so the context of that first
     * call is the one the helper keeps.
     */
    private static BeaconsDB mInstance;

    /**
     * Later calls return the existing helper and ignore their context argument.
     */
    public static BeaconsDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BeaconsDB(context);
        }
        return mInstance;
    }

    /**
     * Set true only after insertBeacons has written every beacon in a response. Nothing here
     * resets it.
     */
    public static boolean isTableUpdated = false;

    /**
     * CREATE_TABLE_BEACONS spells the table and column names out literally, so renaming one of
     * these constants without editing that string would make the queries miss the schema.
     */
    static final String TABLE_BEACONS = "BEACONS";
    static final String BEACON_ID = "ID";
    private static final String BEACON_NAME = "NAME";
    private static final String BEACON_UUID = "UUID";
    private static final String BEACON_MAJOR = "MAJOR";
    private static final String BEACON_MINOR = "MINOR";
    private static final String BEACON_LONGITUDE = "LONG";
    private static final String BEACON_LATITUDE = "LAT";
    private static final String BEACON_ORGANIZATION = "ORG";
    static final String BEACON_PLACE = "PLACE";
    private static final String BEACON_PLACE_NAME = "PLACE_NAME";
    private static final String BEACON_EDDYURL = "EDDYURL";
    private static final String BEACON_EDDYNID = "EDDYNID";
    private static final String BEACON_EDDYBID = "EDDYBID";
    private static final String BEACON_BATTERY = "BATTERY";
    private static final String BEACON_ADVERISING_INTERVAL = "ADV_INT";
    private static final String BEACON_TEMPERATURE = "TEMP";
    private static final String BEACON_SERIAL_NO = "SNO";
    private static final String BEACON_TXPOWER = "TXPOWER";
    private static final String BEACON_KIT_TYPE = "KIT_TYPE";
    private static final String BEACON_META = "META";

    /**
     * ID is unique with ON CONFLICT REPLACE, so fetching a beacon again overwrites its row instead
     * of adding one.
     */
    static final String CREATE_TABLE_BEACONS = "CREATE TABLE BEACONS(ID INTEGER PRIMARY KEY,NAME TEXT,UUID TEXT,MAJOR INTEGER,MINOR INTEGER,LONG REAL,LAT REAL,ORG INTEGER,PLACE INTEGER,PLACE_NAME TEXT,EDDYURL TEXT,TXPOWER INTEGER,BATTERY INTEGER,ADV_INT INTEGER,SNO TEXT,TEMP INTEGER,EDDYBID TEXT,EDDYNID TEXT,KIT_TYPE TEXT,META TEXT, UNIQUE (ID) ON CONFLICT REPLACE )";

    /**
     * Removes all rows but keeps the table.
     */
    static final String DELETE_TABLE = "DELETE FROM " + TABLE_BEACONS;

    /**
     * DATABASE_NAME and DATABASE_VERSION come from MasterDBHelper.
     */
    private BeaconsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs onCreate only when the database file is first made, so statements
     * added here would not reach an existing installation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Runs on a new thread and returns at once. A JSON error inside the thread is logged and ends
     * the loop, releasing the database. Beacons inserted before the error stay, and isTableUpdated
     * is not set.
     */
    public void insertBeacons(final JSONObject beaconsJson) throws JSONException {
        // The outer method only builds and starts the thread. Nothing outside run can throw, so a
        // caller's catch for JSONException never fires, and the caller cannot tell when or whether
        // the insert finished.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The database is opened before the counter is raised, matching the order used
                    // by the getters.
                    SQLiteDatabase db = mInstance.getWritableDatabase();
                    // Paired with incDbOpen(false); the database is closed only when that call
                    // returns true.
                    incDbOpen(true);

                    // A missing "results" key throws at once, so nothing is written. An empty
                    // array skips the loop, and isTableUpdated is still set to true.
                    JSONArray beacons = beaconsJson.getJSONArray("results");
                    for (int i = 0; i < beacons.length(); i++) {
                        ContentValues values = new ContentValues();
                        JSONObject beacon = beacons.getJSONObject(i);
                        // The server id becomes the row key. If one response lists the same id
                        // twice, the later entry replaces the earlier row.
                        values.put(BEACON_ID, beacon.getInt("id"));
                        values.put(BEACON_NAME, beacon.getString("name"));
                        values.put(BEACON_UUID, beacon.getString("UUID"));
                        values.put(BEACON_MAJOR, beacon.getInt("major"));
                        values.put(BEACON_MINOR, beacon.getInt("minor"));
                        // A null longitude or latitude is left out, so that column stays NULL.
                        if(!beacon.isNull("longitude"))
                            values.put(BEACON_LONGITUDE, beacon.getDouble("longitude"));
                        if(!beacon.isNull("latitude"))
                            values.put(BEACON_LATITUDE, beacon.getDouble("latitude"));
                        // getInt and getString throw on a missing key, so every beacon needs all
                        // of these fields. Only longitude and latitude may be null.
                        values.put(BEACON_ORGANIZATION, beacon.getInt("organization"));
                        values.put(BEACON_PLACE, beacon.getInt("place"));
                        // Every beacon must carry place_data with a name. A missing key throws and
                        // stops the batch.
                        JSONObject place = beacon.getJSONObject("place_data");
                        values.put(BEACON_PLACE_NAME, place.getString("name"));
                        values.put(BEACON_EDDYURL, beacon.getString("eddystone_url"));
                        values.put(BEACON_EDDYBID, beacon.getString("eddystone_bid"));
                        values.put(BEACON_EDDYNID, beacon.getString("eddystone_nid"));
                        values.put(BEACON_TXPOWER, beacon.getInt("tx_power"));
                        values.put(BEACON_BATTERY, beacon.getInt("battery"));
                        values.put(BEACON_ADVERISING_INTERVAL, beacon.getInt("advertising_interval"));
                        values.put(BEACON_SERIAL_NO, beacon.getString("serial_number"));
                        values.put(BEACON_TEMPERATURE, beacon.getInt("temperature"));
                        values.put(BEACON_KIT_TYPE, beacon.getString("kit_type"));
                        values.put(BEACON_META, beacon.getString("meta"));
                        // REPLACE deletes the old row and inserts a new one, so no column is
                        // merged. A beacon stored with latitude 12.5 and fetched again with a null
                        // latitude ends up with LAT set to NULL.
                        db.insertWithOnConflict(TABLE_BEACONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // The close comes before the flag is set, so isTableUpdated becoming true also
                    // means this thread's counter decrement has run.
                    if(incDbOpen(false)) db.close();
                    isTableUpdated = true;

                } catch (JSONException e) {
                    MSLogger.error("13");
                    // mInstance is the same helper that db came from, so this close releases the
                    // same connection as the success path.
                    if (incDbOpen(false)) mInstance.close();
                }
            }
        });
            // The thread is not kept, so nothing can join it or cancel it.
            thread.start();
    }

    /**
     * Matches on major and minor only. The uuid is never part of the query and is just copied into
     * the result. This never returns null: with no match, only uuid, major and minor are set. With
     * several matches, the first row wins.
     */
    public MSBeacon getBeaconFromMajorMinor(UUID uuid, int major, int minor) {
        // The row is matched only by the numbers 5 and 7 in a query such as "MAJOR = 5 AND MINOR =
        // 7". Beacons with other UUIDs but the same pair collide.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        String selectQuery = "SELECT  * FROM " + TABLE_BEACONS + " WHERE " + BEACON_MAJOR + " = " + major + " AND " + BEACON_MINOR + " = " + minor;
        Cursor c = db.rawQuery(selectQuery, null);
        // The object is built before the query, which is why a miss still returns the three
        // identifying fields.
        MSBeacon msBeacon = new MSBeacon(uuid, major, minor);
        if (c.moveToFirst()) {
            msBeacon.setName(c.getString(c.getColumnIndex(BEACON_NAME)));
            msBeacon.setId(c.getInt(c.getColumnIndex(BEACON_ID)));
            msBeacon.setTemperature(c.getInt(c.getColumnIndex(BEACON_TEMPERATURE)));
            msBeacon.setBattery(c.getInt(c.getColumnIndex(BEACON_BATTERY)));
            msBeacon.setAdvertisingInterval(c.getInt(c.getColumnIndex(BEACON_ADVERISING_INTERVAL)));
            msBeacon.setTxPower(c.getInt(c.getColumnIndex(BEACON_TXPOWER)));
            msBeacon.setSerialNumber(c.getString(c.getColumnIndex(BEACON_SERIAL_NO)));
            msBeacon.setEddystoneUrl(c.getString(c.getColumnIndex(BEACON_EDDYURL)));
            msBeacon.setLatitude(c.getDouble(c.getColumnIndex(BEACON_LATITUDE)));
            msBeacon.setLongitude(c.getDouble(c.getColumnIndex(BEACON_LONGITUDE)));
            msBeacon.setPlaceId(c.getInt(c.getColumnIndex(BEACON_PLACE)));
            msBeacon.setPlaceName(c.getString(c.getColumnIndex(BEACON_PLACE_NAME)));
            msBeacon.setNID(c.getString(c.getColumnIndex(BEACON_EDDYNID)));
            msBeacon.setBID(c.getString(c.getColumnIndex(BEACON_EDDYBID)));
            msBeacon.setKitType(c.getString(c.getColumnIndex(BEACON_KIT_TYPE)));
            msBeacon.setBeaconMeta(c.getString(c.getColumnIndex(BEACON_META)));
        }
        c.close();
        // The cursor is closed before the database so that it is not left pointing at a closed
        // connection.
        if(incDbOpen(false)) db.close();
        return msBeacon;
    }

    /**
     * Returns every row for the given organization as fully populated beacons, in the cursor's
     * order. With no match the list is empty, never null.
     */
    public ArrayList<MSBeacon> getBeacons(long organization) {
        ArrayList<MSBeacon> fetchedBeacons = new ArrayList<>();
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        String selectQuery;
        // -1 means beacons of every organization.
        if(organization == -1){
            selectQuery = "SELECT  * FROM " + TABLE_BEACONS;
        }
        else{
            // The organization is concatenated as a number, which is why no query arguments are
            // needed.
            selectQuery = "SELECT  * FROM " + TABLE_BEACONS + " WHERE " + BEACON_ORGANIZATION + " = " + organization;

        }
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            // moveToFirst has already placed the cursor on the first row, so a do-while reads that
            // row before moveToNext advances.
            do {

                String uuid = c.getString(c.getColumnIndex(BEACON_UUID));
                int major = c.getInt(c.getColumnIndex(BEACON_MAJOR));
                int minor = c.getInt(c.getColumnIndex(BEACON_MINOR));
                // Each stored UUID must parse with UUID.fromString, or this throws
                // IllegalArgumentException and the whole list is lost.
                MSBeacon msBeacon = new MSBeacon(UUID.fromString(uuid), major, minor);
                msBeacon.setId(c.getInt(c.getColumnIndex(BEACON_ID)));
                msBeacon.setName(c.getString(c.getColumnIndex(BEACON_NAME)));
                msBeacon.setTemperature(c.getInt(c.getColumnIndex(BEACON_TEMPERATURE)));
                msBeacon.setBattery(c.getInt(c.getColumnIndex(BEACON_BATTERY)));
                msBeacon.setAdvertisingInterval(c.getInt(c.getColumnIndex(BEACON_ADVERISING_INTERVAL)));
                msBeacon.setTxPower(c.getInt(c.getColumnIndex(BEACON_TXPOWER)));
                msBeacon.setSerialNumber(c.getString(c.getColumnIndex(BEACON_SERIAL_NO)));
                msBeacon.setEddystoneUrl(c.getString(c.getColumnIndex(BEACON_EDDYURL)));
                msBeacon.setLatitude(c.getDouble(c.getColumnIndex(BEACON_LATITUDE)));
                msBeacon.setLongitude(c.getDouble(c.getColumnIndex(BEACON_LONGITUDE)));
                msBeacon.setPlaceId(c.getInt(c.getColumnIndex(BEACON_PLACE)));
                msBeacon.setPlaceName(c.getString(c.getColumnIndex(BEACON_PLACE_NAME)));
                msBeacon.setBID(c.getString(c.getColumnIndex(BEACON_EDDYBID)));
                msBeacon.setNID(c.getString(c.getColumnIndex(BEACON_EDDYNID)));
                msBeacon.setKitType(c.getString(c.getColumnIndex(BEACON_KIT_TYPE)));
                msBeacon.setBeaconMeta(c.getString(c.getColumnIndex(BEACON_META)));
                fetchedBeacons.add(msBeacon);
            } while (c.moveToNext());
        }
        c.close();
        // If an exception above escapes, this line is skipped, leaving the cursor open and the
        // counter raised.
        if(incDbOpen(false)) db.close();
        return fetchedBeacons;
    }
    /**
     * Returns null when no beacon has this id.
     */
    public MSBeacon getBeaconByID(int id) {
        // Unlike getBeaconFromMajorMinor, the UUID here is read from the stored row, not supplied
        // by the caller.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        // ID is the primary key and is unique, so at most one row matches.
        String selectQuery = "SELECT  * FROM " + TABLE_BEACONS + " WHERE " + BEACON_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        MSBeacon msBeacon = null;
        if (c.moveToFirst()) {

            String uuid = c.getString(c.getColumnIndex(BEACON_UUID));
            int major = c.getInt(c.getColumnIndex(BEACON_MAJOR));
            int minor = c.getInt(c.getColumnIndex(BEACON_MINOR));
            // The same UUID parsing rule as in getBeacons applies. An invalid stored UUID throws
            // instead of returning null.
            msBeacon = new MSBeacon(UUID.fromString(uuid), major, minor);
            msBeacon.setName(c.getString(c.getColumnIndex(BEACON_NAME)));
            msBeacon.setId(c.getInt(c.getColumnIndex(BEACON_ID)));
            msBeacon.setTemperature(c.getInt(c.getColumnIndex(BEACON_TEMPERATURE)));
            msBeacon.setBattery(c.getInt(c.getColumnIndex(BEACON_BATTERY)));
            msBeacon.setAdvertisingInterval(c.getInt(c.getColumnIndex(BEACON_ADVERISING_INTERVAL)));
            msBeacon.setTxPower(c.getInt(c.getColumnIndex(BEACON_TXPOWER)));
            msBeacon.setSerialNumber(c.getString(c.getColumnIndex(BEACON_SERIAL_NO)));
            msBeacon.setEddystoneUrl(c.getString(c.getColumnIndex(BEACON_EDDYURL)));
            msBeacon.setLatitude(c.getDouble(c.getColumnIndex(BEACON_LATITUDE)));
            msBeacon.setLongitude(c.getDouble(c.getColumnIndex(BEACON_LONGITUDE)));
            msBeacon.setPlaceId(c.getInt(c.getColumnIndex(BEACON_PLACE)));
            msBeacon.setPlaceName(c.getString(c.getColumnIndex(BEACON_PLACE_NAME)));
            msBeacon.setNID(c.getString(c.getColumnIndex(BEACON_EDDYNID)));
            msBeacon.setBID(c.getString(c.getColumnIndex(BEACON_EDDYBID)));
            msBeacon.setKitType(c.getString(c.getColumnIndex(BEACON_KIT_TYPE)));
            msBeacon.setBeaconMeta(c.getString(c.getColumnIndex(BEACON_META)));
        }
        c.close();
        if(incDbOpen(false)) db.close();
        return msBeacon;
    }

    /**
     * Empties the beacons table. Unlike the other methods, it skips incDbOpen and leaves the
     * database open.
     */
    public void deleteTable() {
        // Uses this instead of mInstance. The two are the same object whenever the helper came
        // from getInstance, which is the only way the private constructor is reached.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }



}
