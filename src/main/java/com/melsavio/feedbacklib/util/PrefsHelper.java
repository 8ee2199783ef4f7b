package com.melsavio.feedbacklib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The feedback form's saved result, in its own preferences file. An absent key reads as "".
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "feedback_result";
    private final SharedPreferences preferences;

    public PrefsHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String read(String key) {
        return preferences.getString(key, "");
    }

    public void deleteAll() {
        preferences.edit().clear().commit();
    }
}
