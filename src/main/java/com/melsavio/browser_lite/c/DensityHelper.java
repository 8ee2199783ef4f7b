/*
 * Reads the device's screen density once, caches it, and derives three preset densities from it.
 * It also stores the user's chosen density in private shared preferences, under the file and key
 * names defined in DensityHookInstaller. The static fields are filled lazily by the first call
 * that needs them, so later calls ignore whatever context is passed. A saved setting falls back to
 * the device density, so isNormalDensity stays true until a different value is written.
 */
package com.melsavio.browser_lite.c;

import android.content.Context;

public class DensityHelper {

    private static final int[] STANDARD_DENSITIES = new int[]{
            120,    //ldpi
            160,    //mdpi
            240,    //hdpi
            320,    //xhdpi
            480,
            560,
            640,    //xxxhdpi
    };

    /**
     * A negative value means "not read yet". The getters test for < 0 and fill the value from the
     * context on first use.
     */
    public static int mDefaultDensity = -1;
    public static int mSmallDensity = -1;
    public static int mMiddleDensity = -1;
    public static int mLargeDensity = -1;

    public static int getDefaultDensity(Context context) {
        if (mDefaultDensity < 0) {
            mDefaultDensity = context.getResources().getDisplayMetrics().densityDpi;
        }
        return mDefaultDensity;
    }

    public static void initDensity(Context context) {
        if (mDefaultDensity < 0) {
            getDefaultDensity(context);
        }
        // Each preset is filled only while at least one is still unset. The presets step up 40 dpi
        // at a time from the device density, so a 320 dpi screen gives 320, 360 and 400.
        if (mSmallDensity < 0 || mMiddleDensity < 0 || mLargeDensity < 0) {
            mSmallDensity = mDefaultDensity;
            mMiddleDensity = mSmallDensity + 40;
            mLargeDensity = mSmallDensity + 80;
        }
    }

    public static int getSmallDensity(Context context) {
        initDensity(context);
        return mSmallDensity;
    }

    public static int getMiddleDensity(Context context) {
        initDensity(context);
        return mMiddleDensity;
    }

    public static int getLargeDensity(Context context) {
        initDensity(context);
        return mLargeDensity;
    }

    public static int getSettingDensity(Context context) {
        // The device density is computed, and cached, even when a saved value exists, because it
        // is passed as the default.
        return context.getSharedPreferences(DensityHookInstaller.BROWSER_DENSITY, Context.MODE_PRIVATE)
                .getInt(DensityHookInstaller.KEY_SETTING_DENSITY, getDefaultDensity(context));
    }

    public static void setSettingDensity(Context context, int density) {
        // commit writes synchronously and returns when the write is done, so a getSettingDensity
        // call right after sees the new value.
        context.getSharedPreferences(DensityHookInstaller.BROWSER_DENSITY, Context.MODE_PRIVATE).edit()
                .putInt(DensityHookInstaller.KEY_SETTING_DENSITY, density).commit();
    }

    public static boolean isNormalDensity(Context context) {
        return getSettingDensity(context) == getDefaultDensity(context);
    }
}
