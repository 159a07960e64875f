/*
 * Stores rules that arrive as JSON in the RULES table and rebuilds them as MSRule objects.
 * insertRules parses each entry of the "results" array on a background thread. It hands each
 * rule's beacon, tag or place links and its webhook and notification payloads to the other table
 * singletons, and flattens its custom attributes into five pipe-joined text columns. getAllRules
 * and getRuleByID read rows back and split those columns again by position. The insert and read
 * methods call incDbOpen(true) before their work and close the database only when incDbOpen(false)
 * returns true.
 */
package com.zensadex.beaconstac.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.beaconstac.core.ErrorCodes;
import com.zensadex.beaconstac.models.MSCustomAttribute;
import com.zensadex.beaconstac.models.MSRule;
import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, so mInstance is already set whenever an instance method
 * runs and uses it for its database handle.
 */
public class RuleDB extends MasterDBHelper {
    private static final String TAG = RuleDB.class.getName();

    protected static final String TABLE_RULES = "RULES";

    private static RuleDB mInstance = null;
    /**
     * Application context kept so that the insert thread can reach the correlation, webhook and
     * notification singletons.
     */
    private Context context;

    static final String RULE_ID = "ID";
    static final String RULE_NAME = "NAME";
    static final String RULE_STATE = "STATE";
    static final String RULE_EVENT = "EVENT";
    static final String RULE_ORGANIZATION = "ORGANIZATION";
    static final String RULE_DWELL_TIME = "DWELL_TIME";
    static final String RULE_APPLY_RULE_BY = "APPLY_RULE";
    static final String RULE_NOTIFICATION = "NOTIFICATION";
    static final String RULE_WEBHOOK = "WEBHOOK";
    static final String RULE_META = "META";
    /**
     * The five custom attribute columns hold parallel lists joined with "|". The n-th field of
     * each column belongs to the same attribute, so all five must be written in the same order.
     */
    static final String RULE_CUSTOM_ATTRIBUTE_NAMES = "CUSTOM_ATTRIBUTE_NAMES";
    static final String RULE_CUSTOM_ATTRIBUTE_OPERATORS = "CUSTOM_ATTRIBUTE_OPERATORS";
    static final String RULE_CUSTOM_ATTRIBUTE_OPERANDS = "CUSTOM_ATTRIBUTE_OPERANDS";
    static final String RULE_CUSTOM_ATTRIBUTE_VALUES = "CUSTOM_ATTRIBUTE_VALUES";
    static final String RULE_CUSTOM_ATTRIBUTE_TYPES = "CUSTOM_ATTRIBUTE_TYPES";

    /**
     * ID is both the primary key and UNIQUE ON CONFLICT REPLACE, so a rule whose ID already exists
     * overwrites the old row instead of failing the insert.
     */
    static final String CREATE_TABLE_RULES = "CREATE TABLE " + TABLE_RULES +
            "(" + RULE_ID + " INTEGER PRIMARY KEY," +
            RULE_NAME + " TEXT," +
            RULE_ORGANIZATION + " INTEGER," +
            RULE_EVENT + " INTEGER," +
            RULE_STATE + " TEXT," +
            RULE_DWELL_TIME + " INTEGER," +
            RULE_META + " TEXT," +
            RULE_NOTIFICATION + " INTEGER," +
            RULE_WEBHOOK + " INTEGER," +
            RULE_APPLY_RULE_BY + " TEXT," +
            RULE_CUSTOM_ATTRIBUTE_NAMES + " TEXT," +
            RULE_CUSTOM_ATTRIBUTE_OPERANDS + " TEXT," +
            RULE_CUSTOM_ATTRIBUTE_OPERATORS + " TEXT," +
            RULE_CUSTOM_ATTRIBUTE_VALUES + " TEXT," +
            RULE_CUSTOM_ATTRIBUTE_TYPES + " TEXT, UNIQUE (" + RULE_ID + ") ON CONFLICT REPLACE )";

    /**
     * A DELETE with no WHERE clause removes every row but keeps the table and its schema.
     */
    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_RULES;

    /**
     * The instance is created lazily on first call and is built from the application context, so
     * the stored context is not bound to the caller's lifetime.
     */
    public static RuleDB getInstance(Context context) {
        if (mInstance == null)
            mInstance = new RuleDB(context.getApplicationContext());

        return mInstance;
    }

    private RuleDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Inserts rules in the DB async
     *
     * @param rulesJson the json containing the rules info
     * @throws JSONException
     */
    public void insertRules(final JSONObject rulesJson) throws JSONException {
        // Parsing and writes run on a new thread, so the method returns before any row exists. A
        // JSONException raised while parsing is logged inside the thread rather than reaching the
        // caller.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase db = mInstance.getWritableDatabase();
                incDbOpen(true);
                try {
                    // A missing key or a wrong type in any rule throws, ends the loop and lands in
                    // the catch below. Rules inserted before that point stay in the table.
                    JSONArray ruleArray = rulesJson.getJSONArray("results");
                    for (int i = 0; i < ruleArray.length(); i++) {
                        ContentValues contentValues = new ContentValues();
                        JSONObject rule = ruleArray.getJSONObject(i);
                        contentValues.put(RULE_ID, rule.getInt("id"));
                        contentValues.put(RULE_NAME, rule.getString("name"));
                        contentValues.put(RULE_ORGANIZATION, rule.getInt("organization"));
                        contentValues.put(RULE_STATE, rule.getString("state"));
                        contentValues.put(RULE_EVENT, rule.getInt("trigger_event"));
                        contentValues.put(RULE_DWELL_TIME, rule.getInt("dwell_time"));
                        String apply_by = rule.getString("rule_by");
                        contentValues.put(RULE_APPLY_RULE_BY, apply_by);
                        // rule_by chooses the link table. "B" links a single beacon ID, and "T"
                        // links a tags array. Any other value, including an unknown one, is read
                        // as a places array.
                        switch (apply_by) {
                            case "B":
                                RuleBeaconCorrelation.getInstance(context).insertInRuleBeacon(rule.getInt("beacon"), rule.getInt("id"), rule.getInt("trigger_event"));
                                break;
                            case "T":
                                RuleBeaconCorrelation.getInstance(context).insertInRuleBeaconByTags(rule.getJSONArray("tags"), rule.getInt("id"), rule.getInt("trigger_event"));
                                break;
                            default:
                                RulePlaceCorrelation.getInstance(context).insertInRulePlace(rule.getJSONArray("places"), rule.getInt("id"), rule.getInt("trigger_event"));
                                break;
                        }
                        // An action of category 2 carries a webhook, and any action with a
                        // non-null notification carries a notification. When several actions
                        // match, ContentValues keeps the last ID put, while every matching payload
                        // is still stored in its own table.
                        JSONArray actions = rule.getJSONArray("actions");
                        for (int j = 0; j < actions.length(); j++) {
                            if (actions.getJSONObject(j).getInt("category") == 2) {
                                contentValues.put(RULE_WEBHOOK, actions.getJSONObject(j).getInt("webhook"));
                                WebhookDB.getInstance(context).insertWebhooks(actions.getJSONObject(j).getJSONObject("webhook_data"));
                            }
                            if (!actions.getJSONObject(j).isNull("notification")) {
                                contentValues.put(RULE_NOTIFICATION, actions.getJSONObject(j).getInt("notification"));
                                NotificationsDB.getInstance(context).insertNotification(actions.getJSONObject(j).getJSONObject("notification_data"));
                            }
                        }

                        //CUSTOM ATTRIBUTE SECTION
                        JSONArray custom_attributes = rule.getJSONArray("custom_attributes");

                        ArrayList<JSONObject> custom_attributes_list = new ArrayList<JSONObject>();

                        // One builder per column, filled in lockstep so that index positions line
                        // up across all five columns.
                        StringBuilder custom_attributes_names = new StringBuilder();
                        StringBuilder custom_attributes_operators = new StringBuilder();
                        StringBuilder custom_attributes_operands = new StringBuilder();
                        StringBuilder custom_attributes_values = new StringBuilder();
                        StringBuilder custom_attributes_types = new StringBuilder();

                        for (int j = 0; j < custom_attributes.length(); j++) {
                            custom_attributes_list.add(custom_attributes.getJSONObject(j));
                        }

                        // Higher sequence numbers sort first, and equal ones keep their order. An
                        // attribute without a sequence_number compares as 0 after logging.
                        Collections.sort(custom_attributes_list, new Comparator<JSONObject>() {
                            public int compare(JSONObject c1, JSONObject c2) {
                                try {
                                    return Integer.compare(c2.getInt("sequence_number"), c1.getInt("sequence_number"));
                                } catch (JSONException e) {
                                    MSLogger.error(String.valueOf(ErrorCodes.JSON_EXCEPTION));
                                }
                                return 0;
                            }
                        });

                        // The first attribute is appended bare and each later one after a "|".
                        // Example: sequence numbers 1, 3 and 2 with names a, c and b give "c|b|a".
                        // With no attributes, all five columns become empty strings.
                        for (int j = 0; j < custom_attributes_list.size(); j++) {
                            JSONObject attribute = custom_attributes_list.get(j);
                            if (j > 0) {
                                custom_attributes_names.append("|").append(attribute.getJSONObject("custom_attribute_data").getString("name"));
                                custom_attributes_types.append("|").append(attribute.getJSONObject("custom_attribute_data").getString("attribute_type"));
                                custom_attributes_operators.append("|").append(String.valueOf(attribute.getInt("operator")));
                                custom_attributes_operands.append("|").append(String.valueOf(attribute.getInt("operand")));
                                custom_attributes_values.append("|").append(attribute.getString("value"));
                            } else {
                                custom_attributes_names.append(attribute.getJSONObject("custom_attribute_data").getString("name"));
                                custom_attributes_types.append(attribute.getJSONObject("custom_attribute_data").getString("attribute_type"));
                                custom_attributes_operators.append(String.valueOf(attribute.getInt("operator")));
                                custom_attributes_operands.append(String.valueOf(attribute.getInt("operand")));
                                custom_attributes_values.append(attribute.getString("value"));
                            }
                        }

                        contentValues.put(RuleDB.RULE_CUSTOM_ATTRIBUTE_NAMES, custom_attributes_names.toString());
                        contentValues.put(RuleDB.RULE_CUSTOM_ATTRIBUTE_TYPES, custom_attributes_types.toString());
                        contentValues.put(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERATORS, custom_attributes_operators.toString());
                        contentValues.put(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERANDS, custom_attributes_operands.toString());
                        contentValues.put(RuleDB.RULE_CUSTOM_ATTRIBUTE_VALUES, custom_attributes_values.toString());

                        // CONFLICT_REPLACE agrees with the table's unique ID rule, so syncing the
                        // same rule again replaces its row.
                        db.insertWithOnConflict(RuleDB.TABLE_RULES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    // The same close check runs in both the success path and the catch path, so
                    // the incDbOpen(true) above is matched whether or not parsing fails.
                    if (incDbOpen(false)) {
                        db.close();
                    }
                } catch (Exception e) {
                    MSLogger.error(String.valueOf(ErrorCodes.JSON_EXCEPTION));
                    e.printStackTrace();
                    if (incDbOpen(false)) {
                        db.close();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The function to get all the rules for the organization
     *
     * @return array list containing all the rules
     */
    public ArrayList<MSRule> getAllRules() {
        // Builds one MSRule per row in cursor order, using the same column decoding as
        // getRuleByID. An empty table gives an empty list.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        ArrayList<MSRule> rules = new ArrayList<MSRule>();
        String selectQuery = "SELECT *" + " FROM " + TABLE_RULES;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                MSRule rule = new MSRule();
                ArrayList<MSCustomAttribute> customAttributes = new ArrayList<>();

                rule.setId(c.getInt(c.getColumnIndex(RuleDB.RULE_ID)));
                rule.setName(c.getString(c.getColumnIndex(RuleDB.RULE_NAME)));
                rule.setOrganization(c.getInt(c.getColumnIndex(RuleDB.RULE_ORGANIZATION)));
                rule.setState(c.getString(c.getColumnIndex(RuleDB.RULE_STATE)));
                rule.setDwellTime(c.getInt(c.getColumnIndex(RuleDB.RULE_DWELL_TIME)));
                rule.setEvent(c.getInt(c.getColumnIndex(RuleDB.RULE_EVENT)));
                rule.setMeta(c.getString(c.getColumnIndex(RuleDB.RULE_META)));
                rule.setApplyRuleBy(c.getString(c.getColumnIndex(RuleDB.RULE_APPLY_RULE_BY)));

                // Splitting with limit -1 keeps trailing empty fields, so each column yields as
                // many fields as were joined. An empty column gives a single empty field.
                String[] custom_attribute_names = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_NAMES)).split("\\|", -1);
                String[] custom_attribute_operators = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERATORS)).split("\\|", -1);
                String[] custom_attribute_operands = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERANDS)).split("\\|", -1);
                String[] custom_attribute_values = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_VALUES)).split("\\|", -1);
                String[] custom_attribute_types = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_TYPES)).split("\\|", -1);

                for (int i = 0; i < custom_attribute_names.length; i++) {
                    MSCustomAttribute customAttribute = new MSCustomAttribute();
                    // An index is kept only when all five of its fields are non-empty, which drops
                    // the lone empty field of a rule without attributes. Example: names "a|b",
                    // types "1|2", operands "3|4", operators "0|1" and values "x|y" give two
                    // attributes. Type, operand and operator are parsed as integers.
                    if (custom_attribute_names[i].length() != 0 &&
                            custom_attribute_operands[i].length() != 0 &&
                            custom_attribute_types[i].length() != 0 &&
                            custom_attribute_operators[i].length() != 0 &&
                            custom_attribute_values[i].length() != 0) {
                        customAttribute.setName(custom_attribute_names[i]);
                        customAttribute.setAttributeType(Integer.parseInt(custom_attribute_types[i]));
                        customAttribute.setOperand(Integer.parseInt(custom_attribute_operands[i]));
                        customAttribute.setOperator(Integer.parseInt(custom_attribute_operators[i]));
                        customAttribute.setValue(custom_attribute_values[i]);
                        customAttributes.add(customAttribute);
                    }
                }
                rule.setCustomAttributes(customAttributes);
                rules.add(rule);
            } while (c.moveToNext());
        }

        // The cursor is closed before the incDbOpen(false) check that may close the database under
        // it.
        c.close();
        if (incDbOpen(false)) {
            db.close();
        }
        return rules;
    }

    /**
     * @param ruleID the ID of the rule
     * @return the rule corresponding to the ID
     */
    public MSRule getRuleByID(int ruleID) {
        // ruleID is an int concatenated into the WHERE clause, and at most the first matching row
        // is read.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        String selectQuery = "SELECT *" + " FROM " + TABLE_RULES + " WHERE " + RULE_ID + " = " + ruleID;
        // When no row matches, this blank MSRule is returned instead of null, without custom
        // attributes set.
        MSRule rule = new MSRule();
        ArrayList<MSCustomAttribute> customAttributes = new ArrayList<>();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            rule.setId(c.getInt(c.getColumnIndex(RuleDB.RULE_ID)));
            rule.setName(c.getString(c.getColumnIndex(RuleDB.RULE_NAME)));
            rule.setOrganization(c.getInt(c.getColumnIndex(RuleDB.RULE_ORGANIZATION)));
            rule.setState(c.getString(c.getColumnIndex(RuleDB.RULE_STATE)));
            rule.setDwellTime(c.getInt(c.getColumnIndex(RuleDB.RULE_DWELL_TIME)));
            rule.setEvent(c.getInt(c.getColumnIndex(RuleDB.RULE_EVENT)));
            rule.setMeta(c.getString(c.getColumnIndex(RuleDB.RULE_META)));
            rule.setApplyRuleBy(c.getString(c.getColumnIndex(RuleDB.RULE_APPLY_RULE_BY)));

            String[] custom_attribute_names = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_NAMES)).split("\\|", -1);
            String[] custom_attribute_operators = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERATORS)).split("\\|", -1);
            String[] custom_attribute_operands = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERANDS)).split("\\|", -1);
            String[] custom_attribute_values = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_VALUES)).split("\\|", -1);
            String[] custom_attribute_types = c.getString(c.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_TYPES)).split("\\|", -1);

            for (int i = 0; i < custom_attribute_names.length; i++) {
                MSCustomAttribute customAttribute = new MSCustomAttribute();
                if (custom_attribute_names[i].length() != 0 &&
                        custom_attribute_operands[i].length() != 0 &&
                        custom_attribute_types[i].length() != 0 &&
                        custom_attribute_operators[i].length() != 0 &&
                        custom_attribute_values[i].length() != 0) {
                    customAttribute.setName(custom_attribute_names[i]);
                    customAttribute.setAttributeType(Integer.parseInt(custom_attribute_types[i]));
                    customAttribute.setOperand(Integer.parseInt(custom_attribute_operands[i]));
                    customAttribute.setOperator(Integer.parseInt(custom_attribute_operators[i]));
                    customAttribute.setValue(custom_attribute_values[i]);
                    customAttributes.add(customAttribute);
                }
            }
            rule.setCustomAttributes(customAttributes);
        }

        c.close();
        if (incDbOpen(false)) {
            db.close();
        }
        return rule;
    }

    /**
     * Deletes all entries of the rules table
     */
    public void deleteTable() {
        // Only the RULES table is emptied. Link, webhook and notification rows written during
        // insertRules stay in their own tables.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }
}
