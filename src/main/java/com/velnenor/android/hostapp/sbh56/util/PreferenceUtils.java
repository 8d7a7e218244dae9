package com.velnenor.android.hostapp.sbh56.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All helpers read and write one preferences file named after the app package, opened
 * MODE_PRIVATE, so every caller in the app shares the same key space.
 */
public class PreferenceUtils {

    public static final String DEFAULT_EMPTY_STR = "";
    public static final boolean DEFAULT_BOOLEAN_VALUE = false;
    public static final int DEFAULT_NO_INT_VALUE = -1;

    private PreferenceUtils() {
    }

    private static SharedPreferences getShredPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Clear All SharedPreferences
     *
     * @param context Context
     */
    public static void clearAll(final Context context) {
        // Removes every key in that shared file, not only keys written through this class.
        // commit() blocks until the write reaches disk.
        getShredPreferences(context).edit().clear().commit();
    }

    /**
     * Check whether the preference existed with the key
     *
     * @param con
     * @param key
     * @return boolean
     */
    public static boolean contains(final Context con, final String key) {
        // Use this to tell a missing key from a stored value that equals the default a getter
        // would return.
        return pref(con).contains(key);
    }

    /**
     * getString, default empty string
     *
     * @param con
     * @param key
     * @return
     */
    public static String getString(final Context con, final String key) {
        // A missing key and a stored empty string both come back as "".
        return pref(con).getString(key, DEFAULT_EMPTY_STR);
    }

    /**
     * getString with default value
     *
     * @param con
     * @param key
     * @param defValue
     * @return
     */
    public static String getString(final Context con, final String key, final String defValue) {
        return pref(con).getString(key, defValue);
    }

    /**
     * getBoolean
     *
     * @param con
     * @param key
     * @param defValue
     * @return
     */
    public static boolean getBoolean(final Context con, final String key,
            final boolean defValue) {
        // As with every typed getter here, the platform throws ClassCastException if the key holds
        // a value of another type.
        return pref(con).getBoolean(key, defValue);
    }

    /**
     * getBoolean
     *
     * @param con
     * @param key
     * @return
     */
    public static boolean getBoolean(final Context con, final String key) {
        return pref(con).getBoolean(key, DEFAULT_BOOLEAN_VALUE);
    }

    /**
     * getInt
     *
     * @param con
     * @param key
     * @return
     */
    public static int getInt(final Context con, final String key) {
        // A missing key yields -1, so a stored -1 cannot be told apart from "unset" without
        // contains().
        return pref(con).getInt(key, DEFAULT_NO_INT_VALUE);
    }

    /**
     * getInt
     *
     * @param con
     * @param key
     * @param defValue
     * @return
     */
    public static int getInt(final Context con, final String key, final int defValue) {
        return pref(con).getInt(key, defValue);
    }

    /**
     * get Long
     *
     * @param con
     * @param key
     * @param defValue
     * @return
     */
    public static long getLong(final Context con, final String key, final long defValue) {
        return pref(con).getLong(key, defValue);
    }

    /**
     * get Float
     *
     * @param con
     * @param key
     * @param defValue
     * @return
     */
    public static float getFloat(final Context con, final String key, float defValue) {
        return pref(con).getFloat(key, defValue);
    }

    /**
     * write string
     *
     * @param con
     * @param key
     * @param value
     */
    public static void writeString(final Context con, final String key, final String value) {
        // commit() writes synchronously on the calling thread; its success flag is dropped, so a
        // failed write goes unnoticed here.
        pref(con).edit().putString(key, value).commit();
    }

    /**
     * write Boolean
     *
     * @param con
     * @param key
     * @param value
     */
    public static void writeBoolean(final Context con, final String key, final boolean value) {
        pref(con).edit().putBoolean(key, value).commit();
    }

    /**
     * write Int
     *
     * @param con
     * @param key
     * @param value
     */
    public static void writeInt(final Context con, final String key, final int value) {
        pref(con).edit().putInt(key, value).commit();
    }

    /**
     * write long
     *
     * @param con
     * @param key
     * @param value
     */
    public static void writeLong(final Context con, final String key, final long value) {
        pref(con).edit().putLong(key, value).commit();
    }

    /**
     * write float
     *
     * @param con
     * @param key
     * @param value
     */
    public static void writeFloat(final Context con, final String key, final float value) {
        pref(con).edit().putFloat(key, value).commit();
    }

    /**
     * remove key
     *
     * @param con
     * @param key
     */
    public static void remove(final Context con, final String key) {
        pref(con).edit().remove(key).commit();
    }

    /**
     * get the app's shared Preferences
     *
     * @param con
     * @return
     */
    private static SharedPreferences pref(final Context con) {
        return getShredPreferences(con);
    }
}
