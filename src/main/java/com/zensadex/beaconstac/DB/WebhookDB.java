/*
 * Stores webhook definitions in a WEBHOOKS table of the shared app database through one lazily
 * created instance. insertWebhooks flattens a webhook's JSON, including its meta.params object,
 * into one row on a new thread, storing the params as two parallel '|'-joined strings of keys and
 * values. getWebhookByID reads a row back and rebuilds the key-value map. Both paths pair
 * incDbOpen(true) with incDbOpen(false) and close the database only when the latter returns true.
 */
package com.zensadex.beaconstac.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.beaconstac.models.Webhook;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebhookDB extends MasterDBHelper
{
    private static final String TAG = WebhookDB.class.getName();

    // Table
    static final String TABLE_WEBHOOKS = "WEBHOOKS";

    private static WebhookDB mInstance;
    private Context context;

    // Webhooks Table column names
    private static final String WEBHOOK_ID         = "ID";
    static final String WEBHOOK_NAME               = "NAME";
    static final String WEBHOOK_KEYS               = "KEYS";
    static final String WEBHOOK_VALUES             = "KEY_VALUES";
    static final String WEBHOOK_URL                = "URL";
    static final String WEBHOOK_ORGANIZATION       = "ORGANIZATION";

    /**
     * ID is both the primary key and UNIQUE with ON CONFLICT REPLACE, so a webhook saved again
     * under the same id replaces the old row.
     */
    static final String CREATE_TABLE_WEBHOOKS = "CREATE TABLE " + TABLE_WEBHOOKS + "("
            + WEBHOOK_ID + " INTEGER PRIMARY KEY,"
            + WEBHOOK_NAME + " TEXT,"
            + WEBHOOK_ORGANIZATION + " INTEGER,"
            + WEBHOOK_KEYS + " TEXT,"
            + WEBHOOK_VALUES + " TEXT,"
            + WEBHOOK_URL + " TEXT, UNIQUE ("  + WEBHOOK_ID + ") ON CONFLICT REPLACE )";



    /**
     * Removes every row but keeps the table.
     */
    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_WEBHOOKS;


    /**
     * The first call builds the instance from the application context; later calls return that
     * instance and ignore their argument.
     */
    public static WebhookDB getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new WebhookDB(context.getApplicationContext());
        }

        return mInstance;
    }


    private WebhookDB(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    /*
     * Creating Tables in the database
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Table creation is left entirely to MasterDBHelper.
        super.onCreate(db);
    }




    /**
     * Returns at once, because parsing and the write happen on the new thread; any failure there,
     * JSON errors included, is printed and not passed back to the caller despite the throws
     * clause.
     */
    void insertWebhooks(final JSONObject webhookJSON)
            throws JSONException
    {
        Thread mThread  = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SQLiteDatabase db = mInstance.getWritableDatabase();
                incDbOpen(true);

                try {
                    {
                        ContentValues values = new ContentValues();
                        values.put(WEBHOOK_ID, webhookJSON.getInt("id"));
                        values.put(WEBHOOK_NAME, webhookJSON.getString("name"));
                        values.put(WEBHOOK_ORGANIZATION, webhookJSON.getInt("organization"));
                        values.put(WEBHOOK_URL, webhookJSON.getString("url"));


                        // i counts stored pairs so that '|' goes only between entries: params
                        // {"a": 1, "b": "x"} give KEYS "a|b" and KEY_VALUES "1|x", in the order
                        // the JSON iterator yields keys.
                        int i = 0;
                        StringBuilder keys = new StringBuilder();
                        StringBuilder values_keys = new StringBuilder();
                        JSONObject jsonObject = webhookJSON.getJSONObject("meta").getJSONObject("params");
                        Iterator<String> iter = jsonObject.keys();

                        while(iter.hasNext()) {
                            String key = iter.next();
                            try {
                                // Empty keys are skipped and do not advance i.
                                if(!key.equals("")) {

                                    // if it is the first pair, we don't need to append a '|' separator
                                    if (i == 0) {

                                        keys.append(key);
                                        values_keys.append(jsonObject.get(key));

                                    } else {

                                        keys.append('|').append(key);
                                        values_keys.append('|').append(jsonObject.get(key));

                                    }
                                    i++;
                                }
                            } catch (JSONException e) {
                            }
                        }

                        values.put(WEBHOOK_KEYS, keys.toString());
                        values.put(WEBHOOK_VALUES, values_keys.toString());
                        // Both CONFLICT_REPLACE here and the table's own conflict clause make a
                        // repeated id overwrite the earlier row.
                        db.insertWithOnConflict(TABLE_WEBHOOKS, null, values,SQLiteDatabase.CONFLICT_REPLACE );

                    }

                    // The database is released on both the success path and the failure path.
                    if (incDbOpen(false))
                    {
                        db.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (incDbOpen(false))
                    {
                        db.close();
                    }
                }
            }
        });

        mThread.start();
    }







    public Webhook getWebhookByID(int webhookID)
    {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        this.incDbOpen(true);

        String selectQuery = "SELECT * FROM " + TABLE_WEBHOOKS +" WHERE " + WEBHOOK_ID + " = " + webhookID;
        // Returned with default fields when no row matches the id.
        Webhook webhook = new Webhook();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst())
        {
            webhook.setId(c.getInt(c.getColumnIndex(WEBHOOK_ID)));
            webhook.setName(c.getString(c.getColumnIndex(WEBHOOK_NAME)));
            webhook.setUrl(c.getString(c.getColumnIndex(WEBHOOK_URL)));
            String[] keys =  c.getString(c.getColumnIndex(WEBHOOK_KEYS)).split("\\|");
            // keep trailing empty values so every key has a matching value
            String[] values =  c.getString(c.getColumnIndex(WEBHOOK_VALUES)).split("\\|", -1);

            // Example: KEYS "a|b" and KEY_VALUES "1|" split into [a, b] and [1, ""], giving the
            // map {a=1, b=""}.
            HashMap<String, String> keyValues = new HashMap<>();

            // Bounded by keys, so values must have at least as many entries as keys.
            // An empty KEYS column, from empty params, holds no pair.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].length() > 0)
                    keyValues.put(keys[i], values[i]);
            }
            webhook.setKeyValues(keyValues);
        }

        // The cursor is closed before the database release check.
        c.close();

        if (this.incDbOpen(false))
        {
            db.close();
        }

        return webhook;
    }

}
