/*
 * Static helpers over two private SharedPreferences files: one named by
 * MSConstants.SHARED_PREFERENCE_KEY for settings, and one with "Facts" appended for facts. Every
 * call looks the file up again from the Context, so the class holds no state of its own. Writes
 * use apply, which updates the in-memory values at once and saves to disk in the background, so a
 * read right after a write already sees it.
 */
package com.zensadex.beaconstac.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SDK's settings, kept in the app's SharedPreferences under
 * {@link MSConstants#SHARED_PREFERENCE_KEY}, and the facts dictionary that the rules read, kept
 * beside them. A value is read back under the key and type it was written with.
 */
public class MSSharedPreference {

    /**
     * Keeping facts in their own file lets getAllKeys return facts only.
     */
    private static final String FACTS_KEY = MSConstants.SHARED_PREFERENCE_KEY + "Facts";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(MSConstants.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    private static SharedPreferences facts(Context context) {
        return context.getSharedPreferences(FACTS_KEY, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void put(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return preferences(context).getFloat(key, defaultValue);
    }

    /**
     * Like every getter here, this throws ClassCastException when the key holds a value of another
     * type.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    /**
     * Removes every preference and every fact, the developer token and organization id included.
     */
    public static void clearAllKeys(Context context) {
        // Two edits, one per file, each applied on its own.
        preferences(context).edit().clear().apply();
        facts(context).edit().clear().apply();
    }

    /**
     * The overload follows the argument's static type: setFactDict(c, "k", 5) stores an int and
     * setFactDict(c, "k", 5L) stores a long. Each must be read back with the matching getFactDict
     * default, 0 or 0L.
     */
    public static void setFactDict(Context context, String key, int value) {
        facts(context).edit().putInt(key, value).apply();
    }

    public static void setFactDict(Context context, String key, long value) {
        facts(context).edit().putLong(key, value).apply();
    }

    public static void setFactDict(Context context, String key, String value) {
        facts(context).edit().putString(key, value).apply();
    }

    public static int getFactDict(Context context, String key, int defaultValue) {
        return facts(context).getInt(key, defaultValue);
    }

    public static long getFactDict(Context context, String key, long defaultValue) {
        return facts(context).getLong(key, defaultValue);
    }

    public static String getFactDict(Context context, String key, String defaultValue) {
        return facts(context).getString(key, defaultValue);
    }

    public static void setFact(Context context, String key, boolean value) {
        facts(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getFact(Context context, String key, boolean defaultValue) {
        return facts(context).getBoolean(key, defaultValue);
    }

    /**
     * @return every fact with its value
     */
    public static Map<String, ?> getAllKeys(Context context) {
        // Facts of every type come back boxed in one map, booleans from setFact included.
        return facts(context).getAll();
    }
}
