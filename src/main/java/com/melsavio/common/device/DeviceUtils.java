package com.melsavio.common.device;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Language and screen facts for the envelope's device_info.
 */
public class DeviceUtils {

    /**
     * Language and country, e.g. "en_US"; the language alone when there is no country.
     */
    public static String getCurLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The screen's dots per inch, e.g. 480.
     */
    public static int getDeviceDpiInfo(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
