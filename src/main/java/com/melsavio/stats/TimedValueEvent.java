/*
 * Stats event with category under "e_c", action under "e_a", an optional label under "e_n" and the
 * value under "e_v", stamped with a time the caller supplies instead of the current time.
 */
package com.melsavio.stats;

import android.text.TextUtils;
import android.util.Log;

public class TimedValueEvent extends BaseStatsEvent {
    public TimedValueEvent(String category, String action, String label, float value, long timeInMilliSeconds) {
        super(timeInMilliSeconds);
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
