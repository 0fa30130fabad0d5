/*
 * Wraps one private SharedPreferences file by name. Getters return the default when the key is
 * absent. Each setter opens its own editor and saves it with apply.
 */
package com.brivivia.framework.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the SharedPreferences of one name. Each put is saved at once.
 */
public class BasePreferenceHelper {
    private final SharedPreferences preferences;

    public BasePreferenceHelper(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A key stored with a different type makes the typed getter throw ClassCastException.
     */
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // a put already sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
