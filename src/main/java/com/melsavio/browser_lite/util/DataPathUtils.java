package com.melsavio.browser_lite.util;

import android.content.Context;

/**
 * The browser's private data directory, "app_<suffix>" in the app's data dir. The suffix is set
 * once at start-up; DirectoryUtils names the same directory.
 */
public class DataPathUtils {
    private static String sDataDirectorySuffix;

    public static void setPrivateDataDirectorySuffix(String suffix, Context context) {
        sDataDirectorySuffix = suffix;
    }

    public static String getDataDirectory(Context context) {
        return context.getDir(sDataDirectorySuffix, Context.MODE_PRIVATE).getAbsolutePath();
    }
}
