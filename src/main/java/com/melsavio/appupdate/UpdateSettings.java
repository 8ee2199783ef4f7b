/*
 * Keeps two update preferences, the check interval in hours and whether delta updates are allowed,
 * in the app's default SharedPreferences, with an in-memory copy of each. The constructor loads
 * both values once. Getters read only the copies, and each setter changes its copy and writes it
 * back at once. Values written to the same keys elsewhere after construction are not seen by an
 * existing instance.
 */
package com.melsavio.appupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UpdateSettings {
    private static final String SHARED_PREF_KEY_UPDATE_INTERVAL = "app_update_update_interval";
    private static final String SHARED_PREF_KEY_DELTA_UPDATE_ALLOWED = "app_update_delta_update_allowed";
    private static final int DEFAULT_UPDATE_INTERVAL_IN_HOURS = 24;
    private static final boolean DEFAULT_IS_DELTA_UPDATE_ALLOWED = true;

    private Context context;
    private int updateIntervalInHours = DEFAULT_UPDATE_INTERVAL_IN_HOURS;
    private boolean deltaUpdateAllowed = DEFAULT_IS_DELTA_UPDATE_ALLOWED;

    /**
     * Uses the application context so the object does not hold the caller's activity; when a key
     * was never saved, the defaults 24 hours and true apply.
     */
    UpdateSettings(Context context) {
        this.context = context.getApplicationContext();
        this.updateIntervalInHours = loadUpdateInterval();
        this.deltaUpdateAllowed = loadDeltaUpdateAllowed();
    }

    public int getUpdateIntervalInHours() {
        return updateIntervalInHours;
    }

    /**
     * Multiplies the cached hours in int arithmetic; the default 24 gives 24 * 3600 * 1000 =
     * 86,400,000.
     */
    public int getUpdateIntervalInMilliseconds() {
        return updateIntervalInHours * 3600 * 1000;
    }

    /**
     * No range check is made: the value is cached and stored as given, including zero or negative
     * values.
     */
    public void setUpdateIntervalInHours(int intervalInHours) {
        this.updateIntervalInHours = intervalInHours;
        saveUpdateInterval(intervalInHours);
    }

    public boolean isDeltaUpdateAllowed() {
        return deltaUpdateAllowed;
    }

    public void setDeltaUpdateAllowed(boolean allowed) {
        this.deltaUpdateAllowed = allowed;
        saveDeltaUpdateAllowed(allowed);
    }

    private int loadUpdateInterval() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int intervalInHours = pref.getInt(SHARED_PREF_KEY_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL_IN_HOURS);
        return intervalInHours;
    }

    private void saveUpdateInterval(int intervalInHours) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously on the calling thread, so the value is on disk when the
        // setter returns; its boolean result is not checked.
        pref.edit().putInt(SHARED_PREF_KEY_UPDATE_INTERVAL, intervalInHours).commit();
    }

    private boolean loadDeltaUpdateAllowed() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean deltaUpdateAllowed = pref.getBoolean(SHARED_PREF_KEY_DELTA_UPDATE_ALLOWED, DEFAULT_IS_DELTA_UPDATE_ALLOWED);
        return deltaUpdateAllowed;
    }

    private void saveDeltaUpdateAllowed(boolean deltaUpdateAllowed) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(SHARED_PREF_KEY_DELTA_UPDATE_ALLOWED, deltaUpdateAllowed).commit();
    }
}
