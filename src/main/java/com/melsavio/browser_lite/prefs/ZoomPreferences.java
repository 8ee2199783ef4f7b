package com.melsavio.browser_lite.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The page zoom remembered per URL: the scale last set on a page, applied with setInitialScale
 * when the page is loaded again.
 */
public class ZoomPreferences {

    private static final String PREFS_NAME = "web_zoom";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void insertWebScale(Context context, String url, float scale) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        getPrefs(context).edit().putFloat(url, scale).apply();
    }

    /**
     * The stored scale of the URL as a percentage for setInitialScale, or 0 (the default scale)
     * when none is stored.
     */
    public static int getScalePercentByUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return 0;
        }
        return (int) (100 * getPrefs(context).getFloat(url, 0f));
    }
}
