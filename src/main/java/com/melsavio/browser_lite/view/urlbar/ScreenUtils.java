/*
 * Reads the display's width and height in pixels from the context's resources.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.Context;

/**
 * The display size in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
