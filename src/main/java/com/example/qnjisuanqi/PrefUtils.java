/*
 * Wraps one private SharedPreferences file with typed getters and setters. A single Editor is
 * created in the constructor and reused. Each put, remove or clear stages its change and then
 * saves it asynchronously with apply. The exception is putBooleanSync, which saves with commit and
 * reports success.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好工具类
 **/

public class PrefUtils {
    private static final String PREF_NAME = "com_laojiefan";
    private SharedPreferences sharedPreferences;
    /**
     * All writes go through this one Editor. Each mutator saves right after staging, so no change
     * is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    public PrefUtils(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        apply();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        apply();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        apply();
    }

    /**
     * Blocks until the value is written and returns false if the write fails, unlike putBoolean.
     */
    public boolean putBooleanSync(String key, boolean value) {
        editor.putBoolean(key, value);
        return commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    private void apply() {
        editor.apply();
    }

    public boolean commit() {
        return editor.commit();
    }

    /**
     * Removes every key in this preference file, not just those written through this instance.
     */
    public void clear() {
        editor.clear();
        apply();
    }

    public void remove(String key) {
        editor.remove(key);
        apply();
    }
}
