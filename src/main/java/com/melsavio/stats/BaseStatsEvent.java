/*
 * Base for stats events. Because it is a JSONObject, each event's toString is its JSON text. Each
 * constructor first stores a "ts" key holding seconds as a decimal string.
 */
package com.melsavio.stats;

import android.util.Log;

import org.json.JSONObject;

public abstract class BaseStatsEvent extends JSONObject implements StatsItem {
    public BaseStatsEvent() {
        super();
        try {
            put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }

    /**
     * Uses the caller's time instead of now; integer division by 1000 drops the milliseconds, so
     * 5,999 ms becomes "5".
     */
    public BaseStatsEvent(long timeInMilliSeconds) {
        super();
        try {
            put("ts", String.valueOf(timeInMilliSeconds / 1000));
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }
}
