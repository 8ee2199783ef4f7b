package com.melsavio.stats;

import android.util.Log;

/**
 * An action without label or value: ts, e_c and e_a.
 */
public class ActionEvent extends BaseStatsEvent {
    public ActionEvent(String category, String action) {
        super();
        try {
            put("e_c", category);
            put("e_a", action);
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }
}
