package com.zensadex.beaconstac.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every helper in this package extends this class and opens the same FETCHED_LISTS file at the
 * same version. This onCreate therefore creates the tables for all of them, whichever helper opens
 * the file first.
 */
public class MasterDBHelper extends SQLiteOpenHelper {
    private static MasterDBHelper mInstance = null;

    protected static final int DATABASE_VERSION = 2;
    protected static final String DATABASE_NAME = "FETCHED_LISTS";
    /**
     * Generic database table constraints, operators and comparators
     */
    public static final String CREATE_TABLE = "CREATE TABLE";
    public static final String DROP_TABLE = "DROP TABLE";

    public static final String NUMBER = "NUMBER";
    public static final String TEXT = "TEXT";
    public static final String INTEGER = "INTEGER";
    public static final String REAL = "REAL";
    public static final String AUTO_INCREMENT = "AUTO INCREMENT";
    public static final String NOT_NULL = "NOT NULL";
    public static final String UNIQUE = "UNIQUE";
    static final String PRIMARY_KEY = "PRIMARY KEY";
    public static final String FOREIGN_KEY = "FOREIGN KEY";

    public static final int PLACES_EXIT = 2;
    public static final int PLACES_ENTER = 1;

    private static int openDatabaseUsers = 0;

    /**
     * Lazily builds one shared helper. Opening and then closing a writable database forces
     * onCreate or onUpgrade to run here rather than on the first real query.
     */
    public static MasterDBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MasterDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
            mInstance.getWritableDatabase().close();
        }
        return mInstance;
    }

    MasterDBHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        /**
         * Create table for storing all the fetched beacon information
         */
        db.execSQL("CREATE TABLE BEACONS(ID INTEGER PRIMARY KEY,NAME TEXT,UUID TEXT,MAJOR INTEGER,MINOR INTEGER,LONG REAL,LAT REAL,ORG INTEGER,PLACE INTEGER,PLACE_NAME TEXT,EDDYURL TEXT,TXPOWER INTEGER,BATTERY INTEGER,ADV_INT INTEGER,SNO TEXT,TEMP INTEGER,EDDYBID TEXT,EDDYNID TEXT,KIT_TYPE TEXT,META TEXT, UNIQUE (ID) ON CONFLICT REPLACE )");
        /**
         * Create table for storing all the fetched rule information
         */
        db.execSQL("CREATE TABLE RULES(ID INTEGER PRIMARY KEY,NAME TEXT,ORGANIZATION INTEGER,EVENT INTEGER,STATE TEXT,DWELL_TIME INTEGER,META TEXT,NOTIFICATION INTEGER,WEBHOOK INTEGER,APPLY_RULE TEXT,CUSTOM_ATTRIBUTE_NAMES TEXT,CUSTOM_ATTRIBUTE_OPERANDS TEXT,CUSTOM_ATTRIBUTE_OPERATORS TEXT,CUSTOM_ATTRIBUTE_VALUES TEXT,CUSTOM_ATTRIBUTE_TYPES TEXT, UNIQUE (ID) ON CONFLICT REPLACE )");

        /**
         * Create table for storing all the fetched notifications
         */
        db.execSQL(NotificationsDB.CREATE_TABLE_NOTIFICATIONS);

        /**
         * Create table for storing all the fetched webhooks
         */
        db.execSQL("CREATE TABLE WEBHOOKS(ID INTEGER PRIMARY KEY,NAME TEXT,ORGANIZATION INTEGER,KEYS TEXT,KEY_VALUES TEXT,URL TEXT, UNIQUE (ID) ON CONFLICT REPLACE )");

        /**
         * Stores Rules <-> Beacon co-relation
         */
        db.execSQL(RuleBeaconCorrelation.CREATE_TABLE_RULE_BEACONS);

        /**
         * Stores Rules <-> Places co-relation
         */
        db.execSQL("CREATE TABLE RULE_PLACE(PID INTEGER,RID INTEGER,EVENT INTEGER)");

        /**
         * Create table for storing all the pending webhooks
         */
        db.execSQL(PendingWebhookDB.CREATE_TABLE_PENDING_WEBHOOK);
    }

    /**
     * An upgrade copies nothing across. It drops the cached tables and rebuilds the schema through
     * onCreate, so raising DATABASE_VERSION empties these tables on devices that already have the
     * file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS BEACONS");
        db.execSQL("DROP TABLE IF EXISTS RULES");
        db.execSQL("DROP TABLE IF EXISTS NOTIFICATIONS");
        db.execSQL("DROP TABLE IF EXISTS WEBHOOKS");
        db.execSQL("DROP TABLE IF EXISTS RULE_BEACON");
        db.execSQL("DROP TABLE IF EXISTS RULE_PLACE");
        onCreate(db);
    }

    /**
     * Tracks open database users; returns true when the last one has released the database.
     */
    static synchronized boolean incDbOpen(boolean val) {
        // The counter is static, so every helper subclass shares it, and so is the lock. A true
        // call registers a user and never reports zero. Callers close the connection only when a
        // false call brings the count back to 0.
        if (val) {
            openDatabaseUsers++;
            return false;
        } else {
            openDatabaseUsers--;
        }
        return openDatabaseUsers == 0;
    }

    /**
     * Empties six tables but keeps their schema. PENDING_WEBHOOKS rows are kept.
     */
    public void deleteAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.execSQL("DELETE FROM BEACONS");
        db.execSQL("DELETE FROM RULES");
        db.execSQL(RuleBeaconCorrelation.DELETE_TABLE);
        db.execSQL("DELETE FROM RULE_PLACE");
        db.execSQL(NotificationsDB.DELETE_TABLE);
        db.execSQL("DELETE FROM WEBHOOKS");
    }
}
