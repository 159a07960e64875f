/*
 * Queues webhooks for later execution in the PENDING_WEBHOOKS table and returns them joined with
 * their definitions from the WEBHOOKS table. A pending row holds only a webhook ID and an
 * execution time stored as text. getAllPendingWebhooks looks up each ID's name, URL and key/value
 * pairs and adds the time as an extra pair. Like the other helpers, it shares one database and the
 * static user counter, closing the connection only when the count returns to zero.
 */
package com.zensadex.beaconstac.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.beaconstac.models.Webhook;

import java.util.ArrayList;
import java.util.HashMap;

public class PendingWebhookDB extends MasterDBHelper {
    private static final String TAG = PendingWebhookDB.class.getName();

    /*
    Pending Webhooks Table
     */
    protected static final String TABLE_PENDING_WEBHOOKS = "PENDING_WEBHOOKS";
    private static PendingWebhookDB mInstance;
    private Context context;
    private static final String WEBHOOK_ID = "ID";
    private static final String EXECUTION_TIME = "timestamp";

    /**
     * The table has no key or unique constraint, so queuing the same webhook twice keeps two rows
     * and yields two entries on read.
     */
    protected static final String CREATE_TABLE_PENDING_WEBHOOK = "CREATE TABLE "
            + TABLE_PENDING_WEBHOOKS +
            "(" + WEBHOOK_ID + " " + INTEGER + "," +
            EXECUTION_TIME + " " + TEXT +
            ")";
    protected static final String DELETE_TABLE =
            "DELETE FROM " + TABLE_PENDING_WEBHOOKS;

    public static PendingWebhookDB getInstance(Context context) {
        if (mInstance == null) {
            // The application context is held instead of the caller's, so the single instance does
            // not keep a shorter-lived context alive.
            mInstance = new PendingWebhookDB(context.getApplicationContext());
        }
        return mInstance;
    }

    private PendingWebhookDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Delegates so the full shared schema, including this table, is created on a fresh database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }


    /**
     * Add the webhook to table
     *
     * @param webhookId ID of the webhook
     * @param timestamp execution time of the webhook
     */
    public void addPending(final int webhookId, final Long timestamp) {
        // All the work, including opening the connection, happens on a new thread, so the method
        // returns before the row exists.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = mInstance.getWritableDatabase();
                incDbOpen(true);
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(WEBHOOK_ID, webhookId);
                    // Stored as text; a null timestamp becomes the string "null" through
                    // String.valueOf.
                    contentValues.put(EXECUTION_TIME, String.valueOf(timestamp));
                    db.insert(TABLE_PENDING_WEBHOOKS, null, contentValues);
                    if (incDbOpen(false)) {
                        db.close(); // Closing database connection
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * @return all webhooks to be executed
     */
    public ArrayList<Webhook> getAllPendingWebhooks() {
        // Reads the queue, then for each pending row runs a second query on the same connection to
        // fetch its webhook definition.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        String selectQuery = "SELECT * FROM " + TABLE_PENDING_WEBHOOKS;
        Cursor d = db.rawQuery(selectQuery, null);
        ArrayList<Webhook> webhooks = new ArrayList<Webhook>();
        if (d.moveToFirst()) {
            do {
                String selectQueryWebhook = "SELECT * FROM WEBHOOKS WHERE ID = "
                        + d.getInt(d.getColumnIndex(WEBHOOK_ID));
                Cursor c = db.rawQuery(selectQueryWebhook, null);
                // A pending ID with no matching WEBHOOKS row is skipped, so the list can be
                // shorter than the queue.
                if (c.moveToFirst()) {
                    Webhook webhook = new Webhook();
                    webhook.setId(c.getInt(c.getColumnIndex("ID")));
                    webhook.setName(c.getString(c.getColumnIndex("NAME")));
                    webhook.setUrl(c.getString(c.getColumnIndex("URL")));
                    // keys and values
                    String[] keys = c.getString(c.getColumnIndex("KEYS")).split("\\|");
                    String[] values = c.getString(c.getColumnIndex("KEY_VALUES")).split("\\|", -1);
                    HashMap<String, String> keyValues = new HashMap<String, String>();
                    // KEYS and KEY_VALUES hold pipe-separated lists matched by position. For
                    // example, KEYS "a|b" with KEY_VALUES "1|2" gives {a=1, b=2}, and an empty key
                    // entry adds nothing.
                    for (int index = 0; index < keys.length; index++) {
                        if (keys[index].length() > 0)
                            keyValues.put(keys[index], values[index]);
                    }
                    // The execution time is added under the key timestamp, so it overwrites any
                    // webhook key of that name.
                    keyValues.put(EXECUTION_TIME, String.valueOf(d.getString(d.getColumnIndex(EXECUTION_TIME))));
                    webhook.setKeyValues(keyValues);
                    webhooks.add(webhook);
                }
                c.close();
            } while (d.moveToNext());
        }
        d.close();
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
        return webhooks;
    }

    /**
     * function to delete all pending webhooks
     */
    public void deleteAllData() {
        // Clears the whole queue and leaves the WEBHOOKS definitions untouched, bracketed by the
        // user counter like the reads.
        String deleteQuery = "DELETE FROM " + TABLE_PENDING_WEBHOOKS;
        SQLiteDatabase db = mInstance.getWritableDatabase();
        incDbOpen(true);
        db.execSQL(deleteQuery);
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
    }
}
