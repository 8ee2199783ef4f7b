package com.melsavio.appupdate;

import android.content.Context;

import com.melsavio.json.SdkUtils;

import java.util.Locale;

/**
 * Tells the store builds, whose updates go through the store, from the ones that download their
 * own updates, by the app's channel.
 */
public class UpdateChannelHelper {
    public static boolean isGoogleChannelLike(Context context) {
        String channel = SdkUtils.getAppChannelInfo(context);
        return channel != null && channel.toLowerCase(Locale.US).contains("google");
    }
}
