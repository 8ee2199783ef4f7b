package com.melsavio.browser_lite.util;

import android.content.Context;

import com.melsavio.feedbacklib.util.FeedbackConfig;
import com.melsavio.json.SdkConfig;

public class AppConfig {

    /**
     * Builds the SDK settings (host, API key and secret) that every network module and the config
     * manager read, as the feedback application does. The host is a setting: a run points it at
     * the local server.
     */
    public static void initConfig(Context context) {
        SdkConfig.init(context)
                .setmHost(FeedbackConfig.getmApiURL())
                .setmApiKey(FeedbackConfig.getApiKey())
                .setmSecretKey(FeedbackConfig.getApiSecret())
                .build();
    }
}
