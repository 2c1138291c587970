/*
 * Wraps one private SharedPreferences file named EasySdkStore with typed getters and setters.
 */
package com.ey.sdk.base.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's local key/value store.
 */
public class StoreUtils {

    public static final String STORE_NAME = "EasySdkStore";

    /**
     * Every call fetches the file again by name from the given context.
     */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return store(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right afterwards sees the new value.
        store(context).edit().putInt(key, value).apply();
    }

    /**
     * Reading a key that was stored under another type throws ClassCastException.
     */
    public static float getFloat(Context context, String key, float defValue) {
        return store(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        store(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return store(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        store(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Unlike the other getters this one takes no default, and a missing key gives the empty
     * string.
     */
    public static String getString(Context context, String key) {
        return store(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        store(context).edit().putString(key, value).apply();
    }
}
