/*
 * Wraps one private SharedPreferences file and keeps one instance, built again whenever a caller's
 * application context differs from the stored one; the enums only supply key names through name().
 */
package com.solvador.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's own key-value store. get/getString/getValue read and put/putString/setString write
 * the same entries; a missing key reads as null.
 */
public final class PrefManager {
    private static final String PREF_NAME = "mxp_pref";
    private static PrefManager instance;

    public enum PatchKey {
        appVersion, currentPatchVersion, tempAppVersion, appBuildtime
    }

    public enum SecurityKey {
        deviceKey
    }

    public enum WebViewGPUCache {
        deleteGPUCache
    }

    private final Context appContext;
    private final SharedPreferences prefs;

    private PrefManager(Context context) {
        // Holding the application context keeps the instance from pinning an activity.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The store of the running application. */
    public static synchronized PrefManager getInstance(Context context) {
        // Compares by identity, so within one application the same instance is handed back.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PrefManager(context);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String get(String key) {
        return getString(key);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public boolean putString(String key, String value) {
        // commit writes synchronously and answers whether it succeeded; put and setString drop
        // that answer.
        return prefs.edit().putString(key, value).commit();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
