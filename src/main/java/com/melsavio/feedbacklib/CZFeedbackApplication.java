/*
 * Registers the feedback server host, API key and secret key with the shared SDK configuration
 * once, when the application process starts.
 */
package com.melsavio.feedbacklib;

import android.app.Application;

import com.melsavio.feedbacklib.util.FeedbackConfig;
import com.melsavio.json.SdkConfig;

public class CZFeedbackApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity, so the feedback requests made later already have their
        // host and keys set.
        SdkConfig.init(getApplicationContext())
                .setmHost(FeedbackConfig.getmApiURL())     //网址
                .setmApiKey(FeedbackConfig.getApiKey())    //APIKey
                .setmSecretKey(FeedbackConfig.getApiSecret())   //SecretKey
                .build();
    }
}
