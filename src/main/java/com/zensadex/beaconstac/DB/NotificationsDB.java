/*
 * Keeps notifications received as JSON in the NOTIFICATIONS table of the database shared by all
 * helpers, and reads them back as MSNotification objects. One lazily created instance serves all
 * callers, and its table is built along with every other table when the master helper's onCreate
 * runs. Each access takes a connection and registers with the static user counter through
 * incDbOpen(true). It closes the connection only when its own release brings that shared count
 * back to zero. Inserts run on a background thread, while reads run on the caller's thread.
 */
package com.zensadex.beaconstac.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.beaconstac.core.ErrorCodes;
import com.zensadex.beaconstac.models.MSNotification;
import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsDB extends MasterDBHelper {
    private static final String TAG = NotificationsDB.class.getName();
    private static NotificationsDB mInstance;

    /*
    Notifications Table
     */
    protected static final String TABLE_NOTIFICATIONS = "NOTIFICATIONS";
    protected static final String NOTIFICATION_ID = "ID";
    protected static final String NOTIFICATION_TITLE = "TITLE";
    protected static final String NOTIFICATION_BODY = "BODY";
    protected static final String NOTIFICATION_OK_ACTION = "OK_ACTION";
    protected static final String NOTIFICATION_CARD = "CARD";
    protected static final String NOTIFICATION_CARD_URL = "CARD_URL";
    protected static final String NOTIFICATION_MEDIA_URLS = "MEDIA_URLS";
    /**
     * Declaring UNIQUE (ID) ON CONFLICT REPLACE makes a second row with the same ID overwrite the
     * first, so a notification fetched again replaces its earlier copy.
     */
    protected static final String CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE " + TABLE_NOTIFICATIONS + "(" +
            NOTIFICATION_ID + " " + INTEGER + " " + PRIMARY_KEY + "," +
            NOTIFICATION_TITLE + " " + TEXT + "," +
            NOTIFICATION_BODY + " " + TEXT + "," +
            NOTIFICATION_OK_ACTION + " " + TEXT + "," +
            NOTIFICATION_CARD + " " + INTEGER + "," +
            NOTIFICATION_CARD_URL + " " + TEXT + "," +
            NOTIFICATION_MEDIA_URLS + " " + TEXT + "," +
            UNIQUE + " " + "(" + NOTIFICATION_ID + ")" + " " +
            "ON CONFLICT REPLACE" +
            ")";
    /**
     * Used by the master helper's deleteAllTables as well as by deleteTable here.
     */
    protected static final String DELETE_TABLE =
            "DELETE FROM " + TABLE_NOTIFICATIONS;

    /**
     * Constructor of NotificationsDB
     *
     * @param context context in which the database exists
     */
    private NotificationsDB(Context context) {
        // Every helper opens the same database name and version, so whichever one is opened first
        // creates or upgrades the tables of all of them.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static NotificationsDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationsDB(context);
        }
        return mInstance;
    }

    /**
     * Delegates so that a fresh database gets the full shared schema from this helper too, not
     * just the NOTIFICATIONS table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Expects id, title, body, ok_action and markdown_card keys. If any is missing, getLong or
     * getString throws JSONException on the worker thread, where it is logged and the user count
     * is released, so the exception never reaches the caller.
     */
    void insertNotification(final JSONObject obj) throws JSONException {
        final SQLiteDatabase db = mInstance.getWritableDatabase();
        // The user is registered on the calling thread before the worker starts. This keeps the
        // count above zero until the insert finishes, so another method's release cannot close the
        // connection under it.
        incDbOpen(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put(NOTIFICATION_ID, obj.getLong("id"));
                    values.put(NOTIFICATION_TITLE, obj.getString("title"));
                    values.put(NOTIFICATION_BODY, obj.getString("body"));
                    values.put(NOTIFICATION_OK_ACTION, obj.getString("ok_action"));
                    values.put(NOTIFICATION_CARD, obj.getString("markdown_card"));
                    // isNull is true both for an absent key and for an explicit JSON null; in
                    // either case CARD_URL is left out of the values and stored as NULL.
                    if (!obj.isNull("markdown_card_data")) {
                        values.put(NOTIFICATION_CARD_URL, obj.getJSONObject("markdown_card_data").getString("url"));
                    }
                    // Unlike CARD_URL, MEDIA_URLS gets an empty string rather than NULL when
                    // media_url is missing.
                    String urls = "";
                    if (!obj.isNull("media_url")) {
                        urls = (String)obj.getJSONObject("media_url").get("url");
                    }
                    values.put(NOTIFICATION_MEDIA_URLS, urls);
                    // The notification ID is the primary key, so an existing row with that ID is
                    // replaced rather than rejected.
                    db.insertWithOnConflict(TABLE_NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (incDbOpen(false)) {
                        db.close(); // Closing database connection
                    }
                } catch (JSONException e) {
                    MSLogger.error(String.valueOf(ErrorCodes.JSON_EXCEPTION));
                    if (incDbOpen(false)) {
                        db.close();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Looks up one row by ID; when none matches, the result is a fresh MSNotification whose fields
     * were never set, not null.
     */
    public MSNotification getNotificationsByID(int id) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS + " WHERE "
                + NOTIFICATION_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        MSNotification notification = new MSNotification();
        // Only the first row is read, which is enough because ID is the primary key.
        if (c.moveToFirst()) {
                notification.setId(c.getInt(c.getColumnIndex(NOTIFICATION_ID)));
                notification.setTitle(c.getString(c.getColumnIndex(NOTIFICATION_TITLE)));
                notification.setBody(c.getString(c.getColumnIndex(NOTIFICATION_BODY)));
                notification.setOk_action(c.getString(c.getColumnIndex(NOTIFICATION_OK_ACTION)));
                notification.setCard(c.getInt(c.getColumnIndex(NOTIFICATION_CARD)));
                notification.setCardUrl(c.getString(c.getColumnIndex(NOTIFICATION_CARD_URL)));
                notification.setMedia_urls(c.getString(c.getColumnIndex(NOTIFICATION_MEDIA_URLS)));
        }
        c.close();
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
        return notification;
    }

    /**
     * Builds one object per row, in the order the query returns them; an empty table yields an
     * empty list.
     */
    public ArrayList<MSNotification> getAllNotifications() {
        // Select All Query
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        ArrayList<MSNotification> notifications = new ArrayList<MSNotification>();
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS;
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                MSNotification notification = new MSNotification();
                notification.setId(c.getInt(c.getColumnIndex(NOTIFICATION_ID)));
                notification.setTitle(c.getString(c.getColumnIndex(NOTIFICATION_TITLE)));
                notification.setBody(c.getString(c.getColumnIndex(NOTIFICATION_BODY)));
                notification.setOk_action(c.getString(c.getColumnIndex(NOTIFICATION_OK_ACTION)));
                notification.setCard(c.getInt(c.getColumnIndex(NOTIFICATION_CARD)));
                notification.setCardUrl(c.getString(c.getColumnIndex(NOTIFICATION_CARD_URL)));
                notification.setMedia_urls(c.getString(c.getColumnIndex(NOTIFICATION_MEDIA_URLS)));
                notifications.add(notification);
            } while (c.moveToNext());
        }
        c.close();
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
        return notifications;
    }

    /**
     * Removes every notification row through this helper's own connection, without touching the
     * user count or closing the connection.
     */
    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }
}
