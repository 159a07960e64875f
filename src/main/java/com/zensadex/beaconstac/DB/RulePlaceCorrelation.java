/*
 * Keeps the links between rules and places in the RULE_PLACE table and resolves those links into
 * MSRule objects. RuleDB.insertRules calls insertInRulePlace with a rule's places array, which
 * writes one row per place holding the rule ID and trigger event. getPlacesRuleByBeaconID goes
 * from a beacon's PLACE column in BEACONS to the matching rule IDs, then to full rows of RuleDB's
 * RULES table. getAllRulesForPlaces does the same for every linked rule. Both readers decode the
 * pipe-joined custom attribute columns the same way RuleDB does.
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

/**
 * Opened with the same DATABASE_NAME and DATABASE_VERSION as RuleDB, so one handle can read
 * RULE_PLACE, RULES and BEACONS.
 */
public class RulePlaceCorrelation extends MasterDBHelper {

    private static final String TAG = RulePlaceCorrelation.class.getName();

    private static RulePlaceCorrelation mInstance = null;
    protected static final String TABLE_RULE_PLACE = "RULE_PLACE";
    private static final String PLACE_ID = "PID";
    private static final String RULE_ID = "RID";
    private static final String EVENT_TYPE = "EVENT";

    /**
     * There is no key or unique constraint, so the same place, rule and event can be stored more
     * than once. The readers therefore select DISTINCT rule IDs.
     */
    protected static final String CREATE_TABLE_RULE_PLACE = "CREATE TABLE " + TABLE_RULE_PLACE +
            "(" + PLACE_ID + " INTEGER," +
            RULE_ID + " INTEGER," +
            EVENT_TYPE + " INTEGER" +
            ")";
    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_RULE_PLACE;

    /**
     * The self instance getter
     *
     * @param context the app context
     * @return the database instance
     */
    public static RulePlaceCorrelation getInstance(Context context) {
        // The instance is created on first call with the context passed in, and later calls return
        // it whatever context they pass.
        if (mInstance == null) {
            mInstance = new RulePlaceCorrelation(context);
        }
        return mInstance;
    }

    /**
     * Private constructor to force singleton
     */
    private RulePlaceCorrelation(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Inserts a new entry to the table for each place
     *
     * @param place     the place IDs
     * @param rule      the rule ID
     * @param eventType the type of event
     * @throws JSONException
     */
    public void insertInRulePlace(JSONArray place, int rule, int eventType) throws JSONException {
        // Runs synchronously on the caller's thread. When called from RuleDB.insertRules, that is
        // its background thread.
        SQLiteDatabase db = mInstance.getWritableDatabase();
        incDbOpen(true);
        ContentValues values = new ContentValues();

        // One ContentValues is reused, and each pass overwrites all three keys, so each row gets
        // its own place ID. An empty array writes nothing. Example: places [4, 7] for rule 12 and
        // event 1 add rows (4,12,1) and (7,12,1).
        for (int i = 0; i < place.length(); i++) {
            int place_ID = place.getInt(i);
            values.put(PLACE_ID, place_ID);
            values.put(RULE_ID, rule);
            values.put(EVENT_TYPE, eventType);
            // With no constraint that can be broken, CONFLICT_REPLACE never fires, and each call
            // adds a row.
            db.insertWithOnConflict(TABLE_RULE_PLACE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Matches the incDbOpen(true) above, closing the database only when incDbOpen(false)
        // returns true.
        if (incDbOpen(false)) {
            db.close();
        }
    }

    /**
     * @param beaconID  the ID of the beacon whose place the rules are looked up for
     * @param eventType the type of event to check the rule for
     * @return the rules
     */
    public ArrayList<MSRule> getPlacesRuleByBeaconID(int beaconID, int eventType) {
        // Returns an empty list when the beacon has no BEACONS row, or when its place links no
        // rule for this event type.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        ArrayList<MSRule> rules = new ArrayList<>();
        String placeQuery = "SELECT PLACE FROM BEACONS WHERE ID = " + beaconID;
        Cursor c = db.rawQuery(placeQuery, null);
        if (c.moveToFirst()) {
            // Only the PLACE value from the first BEACONS row with this ID is used.
            int placeID = c.getInt(c.getColumnIndex("PLACE"));
            String placeRuleQuery = "SELECT DISTINCT " + RULE_ID + " FROM " + TABLE_RULE_PLACE + " WHERE " + PLACE_ID + " = " + placeID + " AND " + EVENT_TYPE + " = " + eventType;
            // The beacon cursor is closed before c is reassigned to the rule query, so the final
            // close below applies to the second cursor.
            c.close();
            c = db.rawQuery(placeRuleQuery, null);
            if (c.moveToFirst()) {
                do {
                    MSRule rule = new MSRule();
                    int ruleId = c.getInt(c.getColumnIndex(RULE_ID));
                    String ruleQuery = "SELECT * FROM " + RuleDB.TABLE_RULES + " WHERE " + RuleDB.RULE_ID + " = " + ruleId;
                    // A rule ID with no row in RULES is skipped, and d is closed in either case.
                    Cursor d = db.rawQuery(ruleQuery, null);
                    if (d.moveToFirst()) {

                        ArrayList<MSCustomAttribute> customAttributes = new ArrayList<>();
                        rule.setId(d.getInt(d.getColumnIndex(RuleDB.RULE_ID)));
                        rule.setName(d.getString(d.getColumnIndex(RuleDB.RULE_NAME)));
                        rule.setOrganization(d.getInt(d.getColumnIndex(RuleDB.RULE_ORGANIZATION)));
                        rule.setState(d.getString(d.getColumnIndex(RuleDB.RULE_STATE)));
                        rule.setEvent(d.getInt(d.getColumnIndex(RuleDB.RULE_EVENT)));
                        rule.setDwellTime(d.getInt(d.getColumnIndex(RuleDB.RULE_DWELL_TIME)));
                        rule.setApplyRuleBy(d.getString(d.getColumnIndex(RuleDB.RULE_APPLY_RULE_BY)));
                        rule.setMeta(d.getString(d.getColumnIndex(RuleDB.RULE_META)));
                        // Notification and webhook IDs are read as well. A column never written
                        // comes back from getInt as whatever the cursor gives for null.
                        rule.setNotification(d.getInt(d.getColumnIndex(RuleDB.RULE_NOTIFICATION)));
                        rule.setWebhook(d.getInt(d.getColumnIndex(RuleDB.RULE_WEBHOOK)));

                        // Same decoding as in RuleDB. Splitting with limit -1 keeps the parallel
                        // fields aligned, and any index with an empty field is dropped.
                        String[] custom_attribute_names = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_NAMES)).split("\\|", -1);
                        String[] custom_attribute_operators = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERATORS)).split("\\|", -1);
                        String[] custom_attribute_operands = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERANDS)).split("\\|", -1);
                        String[] custom_attribute_values = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_VALUES)).split("\\|", -1);
                        String[] custom_attribute_types = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_TYPES)).split("\\|", -1);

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
                        rules.add(rule);
                    }
                    d.close();
                } while (c.moveToNext());
            }
        }
        c.close();
        if (incDbOpen(false)) {
            db.close();
        }
        return rules;
    }

    /**
     * @return the list of rules
     */
    public ArrayList<MSRule> getAllRulesForPlaces() {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        incDbOpen(true);
        // DISTINCT returns each linked rule once, however many places or events it has. Example:
        // rows (4,12,1), (7,12,1) and (4,15,2) give rules 12 and 15.
        String selectQuery = "SELECT DISTINCT (" + RULE_ID + ")" + " FROM " + TABLE_RULE_PLACE;
        ArrayList<MSRule> rules = new ArrayList<>();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                MSRule rule = new MSRule();
                int ruleID = c.getInt(c.getColumnIndex(RULE_ID));
                String getRule = "SELECT * FROM " + RuleDB.TABLE_RULES + " WHERE " + RuleDB.RULE_ID + " = " + ruleID;
                // One extra query per rule ID. IDs missing from RULES add nothing to the list.
                Cursor d = db.rawQuery(getRule, null);
                if (d.moveToFirst()) {

                    ArrayList<MSCustomAttribute> customAttributes = new ArrayList<>();
                    rule.setId(d.getInt(d.getColumnIndex(RuleDB.RULE_ID)));
                    rule.setName(d.getString(d.getColumnIndex(RuleDB.RULE_NAME)));
                    rule.setOrganization(d.getInt(d.getColumnIndex(RuleDB.RULE_ORGANIZATION)));
                    rule.setState(d.getString(d.getColumnIndex(RuleDB.RULE_STATE)));
                    rule.setEvent(d.getInt(d.getColumnIndex(RuleDB.RULE_EVENT)));
                    rule.setDwellTime(d.getInt(d.getColumnIndex(RuleDB.RULE_DWELL_TIME)));
                    rule.setApplyRuleBy(d.getString(d.getColumnIndex(RuleDB.RULE_APPLY_RULE_BY)));
                    rule.setMeta(d.getString(d.getColumnIndex(RuleDB.RULE_META)));
                    rule.setNotification(d.getInt(d.getColumnIndex(RuleDB.RULE_NOTIFICATION)));
                    rule.setWebhook(d.getInt(d.getColumnIndex(RuleDB.RULE_WEBHOOK)));

                    String[] custom_attribute_names = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_NAMES)).split("\\|", -1);
                    String[] custom_attribute_operators = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERATORS)).split("\\|", -1);
                    String[] custom_attribute_operands = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_OPERANDS)).split("\\|", -1);
                    String[] custom_attribute_values = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_VALUES)).split("\\|", -1);
                    String[] custom_attribute_types = d.getString(d.getColumnIndex(RuleDB.RULE_CUSTOM_ATTRIBUTE_TYPES)).split("\\|", -1);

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
                    // Set only when the rule row exists, so each returned MSRule has a custom
                    // attribute list, even if that list is empty.
                    rule.setCustomAttributes(customAttributes);
                    rules.add(rule);
                }
                d.close();
            } while (c.moveToNext());
        }
        c.close();
        if (incDbOpen(false)) {
            db.close();
        }
        return rules;
    }

    /**
     * Deletes all entries of the rule place table
     */
    public void deleteTable() {
        // Empties only RULE_PLACE. The RULES rows the links pointed to stay.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }

}
