package com.melsavio.browser_lite.analytics;

import android.content.Context;

import com.melsavio.account.util.StatsHelper;

/**
 * UI events into the local stats logger, which StatsManager uploads.
 */
public class EventLogger {

    public static void onEvent(Context context, String event) {
        StatsHelper.onEvent(context, event);
    }

    public static void onEvent(Context context, String event, String label) {
        StatsHelper.onEvent(context, event, label, "", 0);
    }
}
