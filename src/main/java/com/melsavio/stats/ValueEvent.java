/*
 * Carries the same four keys as TimedValueEvent, but the base constructor stamps it with the
 * current time.
 */
package com.melsavio.stats;

import android.text.TextUtils;
import android.util.Log;

public class ValueEvent extends BaseStatsEvent {
    public ValueEvent(String category, String action, String label, float value) {
        super();
        try {
            put("e_c", category);
            put("e_a", action);
            // A null or empty label leaves "e_n" out of the JSON entirely.
            if (!TextUtils.isEmpty(label)) {
                put("e_n", label);
            }
            put("e_v", value);
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }
}
