/*
 * Maintains the RULE_BEACON link table, which records which rules apply to which beacon together
 * with an event code. It resolves those links into rule IDs, beacon IDs or full MSRule objects
 * read from the RULES table. Links are written one at a time or in bulk from a JSON array of
 * beacon IDs, synchronously on the caller's thread. Every method brackets its work with
 * incDbOpen(true) and incDbOpen(false) on the shared static counter and closes the connection only
 * when that count reaches zero.
 */
package com.zensadex.beaconstac.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.beaconstac.models.MSCustomAttribute;
import com.zensadex.beaconstac.models.MSRule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RuleBeaconCorrelation extends MasterDBHelper {
    private static final String TAG = RuleBeaconCorrelation.class.getName();
    private static RuleBeaconCorrelation mInstance;

    /*
    Rule Beacon Correlation Table
     */
    static final String TABLE_RULE_BEACON = "RULE_BEACON";
    private static final String BEACON_ID = "BID";
    private static final String RULE_ID = "RID";
    private static final String EVENT_TYPE = "EVENT";

    /**
     * No primary key or unique constraint is declared, so the REPLACE conflict mode used by the
     * inserts never applies and a repeated link adds another row; the readers collapse duplicates
     * with SELECT DISTINCT.
     */
    static final String CREATE_TABLE_RULE_BEACONS = "CREATE TABLE " + TABLE_RULE_BEACON +
            "(" + BEACON_ID + " " + INTEGER + "," +
            RULE_ID + " " + INTEGER + "," +
            EVENT_TYPE + " " + INTEGER + "" +
            ")";
    /**
     * Ends with "= ", so a beacon ID must be appended to complete the query.
     */
    private static final String FETCH_RULE_QUERY = "SELECT DISTINCT " + RULE_ID + " FROM " + TABLE_RULE_BEACON + " WHERE " +
            BEACON_ID + " = ";
    static final String DELETE_TABLE = "DELETE FROM " + TABLE_RULE_BEACON;

    /**
     * Constructor of RuleBeaconCorrelation
     *
     * @param context     context in which the database exists
     */
    private RuleBeaconCorrelation(Context context) {
        // Shares the database name and version with the other helpers, so the first one opened
        // builds all tables.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The context from the first call is the one kept; later calls get the same instance whatever
     * context they pass.
     */
    public static RuleBeaconCorrelation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RuleBeaconCorrelation(context);
        }
        return mInstance;
    }

    /**
     * Delegates so the full shared schema is created here too.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Add a rule-beacon correlation in the RULE_BEACON table
     * @param beaconID BeaconID
     * @param ruleId RuleID
     * @param event event which triggered the rule
     * @throws JSONException
     */
    void insertInRuleBeacon(final int beaconID, final int ruleId, final int event) throws JSONException {
        final SQLiteDatabase db = mInstance.getWritableDatabase();
        incDbOpen(true);
        ContentValues values = new ContentValues();
        values.put(BEACON_ID, beaconID);
        values.put(RULE_ID, ruleId);
        values.put(EVENT_TYPE, event);
        // The EVENT stored here is not read back by the queries below. getRulesByBeaconID filters
        // by the EVENT column of RULES instead, and the ID-only queries ignore the event.
        db.insertWithOnConflict(TABLE_RULE_BEACON, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
    }

    /**
     * Add rule correlations for tagged beacons in the RULE_BEACON table
     * @param obj JSON array with the IDs of the tagged beacons
     * @throws JSONException JSONException
     */
    void insertInRuleBeaconByTags(final JSONArray obj, final int ruleId, final int event) throws JSONException {
        // Inserts one link per array element, all with the same rule and event. For example, [4,
        // 9] with rule 7 and event 1 adds rows (4,7,1) and (9,7,1).
        final SQLiteDatabase db = mInstance.getWritableDatabase();
        incDbOpen(true);
        int beaconID;
        // One ContentValues is reused; each pass overwrites all three keys before its insert.
        ContentValues values = new ContentValues();
        for (int index = 0; index < obj.length(); index++) {
            // An element that is not a number makes getInt throw JSONException, which propagates
            // to the caller with the earlier rows already inserted.
            beaconID = obj.getInt(index);
            values.put(BEACON_ID, beaconID);
            values.put(RULE_ID, ruleId);
            values.put(EVENT_TYPE, event);
            db.insertWithOnConflict(TABLE_RULE_BEACON, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
    }

    /**
     * Get the rules for a particular beacon
     *
     * @param beaconID beacon's ID
     * @return a list of the rules
     */
    public ArrayList<MSRule> getRulesByBeaconID(int beaconID, int event) {
        // Two-stage lookup: first the distinct rule IDs linked to the beacon, then each rule's row
        // in RULES matching both that ID and the requested event.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        ArrayList<MSRule> rules = new ArrayList<MSRule>();
        String fetchQuery = "SELECT DISTINCT " + RULE_ID + " FROM " + TABLE_RULE_BEACON + " WHERE " +
                BEACON_ID + " = " + beaconID;
        Cursor c = db.rawQuery(fetchQuery, null);
        int ruleID = 0;
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                MSRule rule = new MSRule();
                ruleID = c.getInt(c.getColumnIndex(RULE_ID));
                String fetch_rules = "SELECT * FROM RULES WHERE ID = " + ruleID
                        + " AND " + EVENT_TYPE + " = " + event;
                Cursor d = db.rawQuery(fetch_rules, null);
                // A linked rule with no RULES row, or whose EVENT differs from the requested one,
                // is dropped, so the list can be shorter than the number of links.
                if (d.moveToFirst()) {
                    ArrayList<MSCustomAttribute> attributes = new ArrayList<MSCustomAttribute>();
                    rule.setId(d.getInt(d.getColumnIndex("ID")));
                    rule.setName(d.getString(d.getColumnIndex("NAME")));
                    rule.setOrganization(d.getInt(d.getColumnIndex("ORGANIZATION")));
                    rule.setState(d.getString(d.getColumnIndex("STATE")));
                    rule.setEvent(d.getInt(d.getColumnIndex("EVENT")));
                    rule.setDwellTime(d.getInt(d.getColumnIndex("DWELL_TIME")));
                    rule.setApplyRuleBy(d.getString(d.getColumnIndex("APPLY_RULE")));
                    rule.setMeta(d.getString(d.getColumnIndex("META")));
                    rule.setNotification(d.getInt(d.getColumnIndex("NOTIFICATION")));
                    rule.setWebhook(d.getInt(d.getColumnIndex("WEBHOOK")));
                    // extract custom attributes.
                    String[] custom_attribute_names = d.getString(d.getColumnIndex("CUSTOM_ATTRIBUTE_NAMES")).split("\\|", -1);
                    // Each custom-attribute column is a pipe-separated list read in parallel with
                    // the names by position. The -1 limit keeps trailing empty fields so positions
                    // stay aligned across arrays.
                    String[] custom_attribute_operators = d.getString(d.getColumnIndex("CUSTOM_ATTRIBUTE_OPERATORS")).split("\\|", -1);
                    String[] custom_attribute_operands = d.getString(d.getColumnIndex("CUSTOM_ATTRIBUTE_OPERANDS")).split("\\|", -1);
                    String[] custom_attribute_values = d.getString(d.getColumnIndex("CUSTOM_ATTRIBUTE_VALUES")).split("\\|", -1);
                    String[] custom_attribute_types = d.getString(d.getColumnIndex("CUSTOM_ATTRIBUTE_TYPES")).split("\\|", -1);
                    for (int index = 0; index < custom_attribute_names.length; index++) {
                        MSCustomAttribute attribute = new MSCustomAttribute();
                        // An attribute with any empty field is skipped. For example, names "age|"
                        // splits to ["age", ""], and the second position adds nothing.
                        if (custom_attribute_names[index].length() == 0 ||
                                custom_attribute_operands[index].length() == 0 ||
                                custom_attribute_types[index].length() == 0 ||
                                custom_attribute_operators[index].length() == 0 ||
                                custom_attribute_values[index].length() == 0) {
                        } else {
                            attribute.setName(custom_attribute_names[index]);
                            // Type, operand and operator are parsed as integers, so a non-numeric
                            // entry throws NumberFormatException out of the method.
                            attribute.setAttributeType(Integer.parseInt(custom_attribute_types[index]));
                            attribute.setOperand(Integer.parseInt(custom_attribute_operands[index]));
                            attribute.setOperator(Integer.parseInt(custom_attribute_operators[index]));
                            attribute.setValue(custom_attribute_values[index]);
                            attributes.add(attribute);
                        }
                    }
                    rule.setCustomAttributes(attributes);
                    rules.add(rule);
                }
                d.close();
            } while (c.moveToNext());
        }
        c.close();
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
        return rules;
    }

    /**
     * Get IDs of all the rules for a specified beacon
     *
     * @param beaconID BeaconID
     * @return List of RuleIDs
     */
    public ArrayList<Integer> getRulesByBeacon(int beaconID) {
        // Returns every rule ID linked to the beacon, whatever its event, each only once thanks to
        // DISTINCT; an unlinked beacon gives an empty list.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        ArrayList<Integer> rules = new ArrayList<Integer>();
        String fetchQuery = "SELECT DISTINCT " + RULE_ID + " FROM " + TABLE_RULE_BEACON + " WHERE " +
                BEACON_ID + " = " + beaconID;
        Cursor c = db.rawQuery(fetchQuery, null);
        int ruleID = 0;
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                ruleID = c.getInt(c.getColumnIndex(RULE_ID));
                rules.add(ruleID);
            } while (c.moveToNext());
        }
        c.close();
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
        return rules;
    }

    /**
     * Get IDs of all beacons associated with the rule
     *
     * @param ruleId RuleID
     * @return List of all beacons
     */
    public ArrayList<Integer> getBeaconsByRule(int ruleId) {
        // The reverse of getRulesByBeacon: the distinct beacon IDs linked to the rule, empty when
        // there are none.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        ArrayList<Integer> beacons = new ArrayList<Integer>();
        String fetchQuery = "SELECT DISTINCT " + BEACON_ID + " FROM " + TABLE_RULE_BEACON + " WHERE " +
                RULE_ID + " = " + ruleId;
        Cursor c = db.rawQuery(fetchQuery, null);
        int beaconID = 0;
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                beaconID = c.getInt(c.getColumnIndex(BEACON_ID));
                beacons.add(beaconID);
            } while (c.moveToNext());
        }
        c.close();
        if (incDbOpen(false)) {
            db.close(); // Closing database connection
        }
        return beacons;
    }

    /**
     * Clears all links through this helper's connection, without using the user counter or closing
     * the connection.
     */
    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }
}
