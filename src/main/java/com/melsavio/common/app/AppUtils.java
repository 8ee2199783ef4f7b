package com.melsavio.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Version name and code of the running app, for the JSON envelope and the crash reports.
 */
public class AppUtils {

    /**
     * Returns "" when the package info is unavailable.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Returns 0 when the package info is unavailable.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
