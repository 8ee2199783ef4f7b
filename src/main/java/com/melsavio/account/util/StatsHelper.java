/*
 * Static wrappers that log events to the local file logger obtained from StatsManager. init
 * records an "onCreate" event, commits it, and triggers an upload check. The onEvent overloads
 * only log the event.
 */
package com.melsavio.account.util;

import android.content.Context;

import com.melsavio.stats.StatsLogger;
import com.melsavio.stats.StatsManager;

public class StatsHelper {

    public static void init(Context context) {
        StatsLogger logger = StatsManager.getStatsLogger(context, StatsManager.LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY);
        if (logger != null) {
            logger.logEvent("onCreate", "", "", 0);
            logger.commit();
        }
        // Runs even when no logger was returned.
        StatsManager.getInstance(context).checkForUpload();
    }

    public static void onEvent(Context aContext, String mainSource) {
        StatsLogger logger = StatsManager.getStatsLogger(aContext, StatsManager.LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY);
        // Logs the event with empty sub-sources and a value of 0.
        logger.logEvent(mainSource, "", "", 0);

    }

    public static void onEvent(Context aContext, String mainSource, String source1, String source2, float value) {
        StatsLogger logger = StatsManager.getStatsLogger(aContext, StatsManager.LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY);
        logger.logEvent(mainSource, source1, source2, value);
    }
}
