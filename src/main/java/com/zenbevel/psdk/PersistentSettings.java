/*
 * Reads and writes string and boolean values under keys in one private SharedPreferences file,
 * reached through a single shared instance. Each call looks the preferences up through
 * PlatformSDK.activity, so PlatformSDK.initialize must have run first.
 */
package com.zenbevel.psdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the app's SharedPreferences, so that they last across launches of the app.
 */
public class PersistentSettings {
    private static final String PREFERENCES_NAME = "PersistentSettings";

    private static PersistentSettings instance = new PersistentSettings();

    public static PersistentSettings getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        // Looked up on every call rather than kept, so it follows whatever activity is current; a
        // null activity throws here.
        return PlatformSDK.activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        // apply returns at once and writes to disk later, while a get straight after already sees
        // the new value.
        preferences().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
