package com.melsavio.json;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values of the SDK (the stored mid, the channel cache) in one private preferences file.
 */
public class SharedPrefsUtils {
    private static final String PREFS_NAME = "melsavio_sdk_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }
}
