/*
 * Reads and writes single int, long and string values in a named SharedPreferences file. The file
 * is fetched on every call through one helper, so every method opens it in private mode.
 */
package com.obrinex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in a private SharedPreferences file; an absent int or long reads 0, an absent string null.
 */
public class PreferenceStorage {

    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String file, String key) {
        return preferences(context, file).getInt(key, 0);
    }

    public static void putInt(Context context, String file, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this sees the new value.
        preferences(context, file).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String file, String key) {
        return preferences(context, file).getLong(key, 0);
    }

    public static void putLong(Context context, String file, String key, long value) {
        preferences(context, file).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String file, String key) {
        // The null default means callers must check for an absent key before using the result.
        return preferences(context, file).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        preferences(context, file).edit().putString(key, value).apply();
    }
}
