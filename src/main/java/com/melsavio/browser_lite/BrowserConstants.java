/*
 * Holds compile-time flags, animation durations, fixed URLs and a lookup from channel to file
 * manager package name.
 */
package com.melsavio.browser_lite;

import android.text.TextUtils;

public class BrowserConstants {
    public static final boolean DEBUG = false;
    public static final boolean LOG_ENABLED = false;
    public final static int ANIMATION_DURATION_SHORT = 200;
    public final static int ANIMATION_DURATION_MEDIUM = 300;
    public final static int ANIMATION_DURATION_LONG = 500;
    public final static String URL_FILEMANAGER = "http://downloads.example/download/FileManager";
    public final static String ADD_NTP_URL = "chrome-native://add_ntp/";
    public final static String MODIFY_NTP_URL = "chrome-native://modify_ntp/";


    /**
     * Returns the channel string itself when it is one of the two recognized file manager package
     * names, and null for any other value, including null.
     */
    public static String PKGNAME_FILEMANAGER(String channel) {
        if (TextUtils.equals(channel, "com.melsavio.filemanager.phoenixos")) {
            return "com.melsavio.filemanager.phoenixos";
        } else if(TextUtils.equals(channel, "com.melsavio.filemanager")){
            return "com.melsavio.filemanager";
        }
        return null;
    }
}
