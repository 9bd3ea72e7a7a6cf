/*
 * Holds one process-wide SharedPreferences handle, which init sets. get and put pick the storage
 * type from the runtime class of the default or the value: Long, Integer, Boolean and Float map to
 * their typed calls, and anything else goes through strings. Until init runs, get returns the
 * default and put does nothing.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own SharedPreferences; get returns a value of the default's type. */
public final class PreferenceHelper {
    private static final String FILE = "keepfit_sdk";
    /**
     * Null until init; shared by every caller in the process.
     */
    private static SharedPreferences prefs;

    private PreferenceHelper() {
    }

    public static void init(Context context) {
        // The application context is used, so the handle does not keep an Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * get("n", 0) reads an int and get("n", 0L) reads a long. Any other default, for example 1.5
     * as a Double, is read as a String via toString, and the String is what comes back.
     */
    public static Object get(String key, Object defaultValue) {
        if (prefs == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        return prefs.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void put(String key, Object value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Other types are stored as their toString. A null value passes a null string, which
            // the editor treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
