/*
 * Reads and writes string and long values in one private shared-preferences file for the account
 * code, committing each write synchronously before returning.
 */
package com.melsavio.account.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    public static final String SHAREPRE_PHOTO_URL = "sharepre_head_photo_url";
    public static final String SHAREPRE_CHECK_UPDATE_USERINFO_TIME = "sharepre_check_update_userinfo_time";

    public static void setString(Context context, String key, String value) {
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        SharedPreferences preferences = context.getSharedPreferences("cz_account_sdk_sharedpre", 0);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        // commit blocks until the value is persisted and reports success, so callers on the main
        // thread wait for the disk write.
        edit.commit();
    }

    public static String getString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("cz_account_sdk_sharedpre", 0);
        return preferences.getString(key, value);
    }

    public static void setLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("cz_account_sdk_sharedpre", 0);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static long getLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("cz_account_sdk_sharedpre", 0);
        return preferences.getLong(key, value);
    }
}
