package com.peltera.watchface.blackmetal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small data store (weather values, last-check time), kept in the SharedPreferences
 * file `name`. Nothing is encrypted: the key each caller passes is a placeholder, so every key
 * reads the same values.
 */
public class PelteraData {

    private final SharedPreferences preferences;

    public PelteraData(Context context, String name, String key) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
