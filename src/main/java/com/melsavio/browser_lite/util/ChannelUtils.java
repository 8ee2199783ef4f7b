package com.melsavio.browser_lite.util;

import android.content.Context;

import com.melsavio.json.SdkUtils;

public class ChannelUtils {

    /**
     * Whether the app was built for this channel (the manifest channel the SDK reports).
     */
    public static boolean isChannel(Context context, String channel) {
        return channel != null && channel.equals(SdkUtils.getAppChannelInfo(context));
    }
}
