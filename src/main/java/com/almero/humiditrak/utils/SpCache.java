/*
 * Keeps one static SharedPreferences file, "humiditrak" in private mode, that every method reads
 * or writes; init must run before any other call, or the null field throws NullPointerException.
 * Writes use apply, so they return before the value reaches disk.
 */
package com.almero.humiditrak.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences, opened once by the Application.
 */
public class SpCache {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context keeps the file from holding on to the caller's activity.
        preferences = context.getApplicationContext().getSharedPreferences("humiditrak", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
