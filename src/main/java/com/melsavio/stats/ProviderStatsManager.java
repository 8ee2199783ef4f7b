package com.melsavio.stats;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.feedbacklib.phoenix.ReflectUtils;

public class ProviderStatsManager extends BaseStatsLogger {
    public static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";

    public ProviderStatsManager(Context context) {
        super(context);
    }

    /**
     * Both factory overrides take the base class's event and add the session id, so every event
     * made here carries sid whenever the property is set.
     */
    @Override
    protected ActionEvent createActionEvent(String category, String action) {
        ActionEvent ae = super.createActionEvent(category, action);
        addSessionId(ae);
        return ae;
    }

    @Override
    protected ValueEvent createValueEvent(String category, String action, String label, float value) {
        ValueEvent ve = super.createValueEvent(category, action, label, value);
        addSessionId(ve);
        return ve;

    }

    /**
     * Calls SystemProperties.get(key) reflectively; a null or empty result adds nothing, and any
     * reflection failure is swallowed, leaving the event without sid.
     */
    private void addSessionId(BaseStatsEvent statsEvent) {
        try {
            String sessionId = (String) ReflectUtils.invokeStaticMethod(SYSTEM_PROPERTIES_CLASS_NAME, "get",
                    new Object[]{"persist.sys.phoenix.sid"});
            if (!TextUtils.isEmpty(sessionId)) {
                statsEvent.put("sid", sessionId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    void persist(String data) {
        // Null or empty data is skipped; otherwise one row with the single column "data" is
        // inserted.
        if (!TextUtils.isEmpty(data)) {
            ContentResolver resolver = context.getContentResolver();
            Uri insertUri = Uri.parse("content://com.melsavio.provider.statistics/add_stats");
            ContentValues cv = new ContentValues();
            cv.put("data", data);
            resolver.insert(insertUri, cv);
        }
    }

    @Override
    public String readAll() {
        try {
            Cursor c = context.getContentResolver().query(
                    Uri.parse("content://com.melsavio.provider.statistics/read_all"),
                    null, null, null, null);
            if (c != null) {
                try {
                    // Only the first column of the first row is read; on an empty cursor getString
                    // throws, the finally still closes the cursor and the outer catch logs and
                    // returns null.
                    c.moveToFirst();
                    return c.getString(0);
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error reading stats for system provider", e);
        }
        // Reached when the provider returns a null cursor or the query failed.
        return null;
    }

    @Override
    public boolean deleteAll() {
        try {
            // True only when the provider reports at least one deleted row; zero rows or an
            // exception give false.
            return context.getContentResolver().delete(
                    Uri.parse("content://com.melsavio.provider.statistics/delete_all"),
                    null, null) != 0;
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error deleting stats for system provider", e);
        }
        return false;
    }

    @Override
    public long readLastUploadTime() {
        try {
            Cursor c = context.getContentResolver().query(
                    Uri.parse("content://com.melsavio.provider.statistics/read_time"),
                    null, null, null, null);
            if (c != null) {
                try {
                    c.moveToFirst();
                    return c.getLong(0);
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error reading last upload time for system provider", e);
        }
        // -1 means the time is unknown: a null cursor, an empty cursor or any query error.
        return -1;
    }

    @Override
    public void storeLastUploadTime(long time) {
        // Zero or negative times are ignored, so the -1 from readLastUploadTime can never be
        // written back.
        if (time > 0) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.melsavio.provider.statistics/store_time");
            ContentValues cv = new ContentValues();
            cv.put("time", time);
            resolver.update(uri, cv, null, null);
        }
    }
}
