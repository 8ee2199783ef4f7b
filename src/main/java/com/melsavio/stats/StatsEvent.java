/*
 * Builds one stats record by writing each constructor argument under a short key, with extraMap
 * converted to JSON and stored under "extra".
 */
package com.melsavio.stats;

import android.util.Log;

import com.melsavio.json.JsonMapUtils;

import java.util.Map;

import org.json.JSONException;

public class StatsEvent extends BaseStatsEvent {
    public StatsEvent(String action, String name,
                      String sessionId,
                      String eventCategory,
                      String eventAction,
                      String eventName,
                      float value,
                      Map<String, String> extraMap) {
        // A JSONException from any put is logged and stops the filling, so later keys stay missing
        // while the event is still constructed.
        try {
            put("action", action);
            put("name", name);
            put("sid", sessionId);
            put("e_c", eventCategory);
            put("e_a", eventAction);
            put("e_n", eventName);
            put("e_v", value);
            put("extra", JsonMapUtils.mapToJson(extraMap));
        } catch (JSONException e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }
}
