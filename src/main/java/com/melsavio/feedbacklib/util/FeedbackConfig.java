package com.melsavio.feedbacklib.util;

/**
 * The feedback SDK's settings: the API host, key and secret, the endpoint paths and the web pages.
 * Each one can be set by a system property; the host property points a run at another server.
 */
public class FeedbackConfig {
    public static final String HOST_PROPERTY = "melsavio.api.host";
    private static final String DEFAULT_HOST = "https://api.melsavio.example";

    public static String mTypeURL = System.getProperty("melsavio.feedback.types.path", "/v1/feedback/types");
    public static String mSubmitURL = System.getProperty("melsavio.feedback.submit.path", "/v1/feedback");
    public static String mCommonProblemURL_x86 = System.getProperty("melsavio.feedback.faq.x86.url",
            "https://www.melsavio.example/faq/x86.html");
    public static String mCommonProblemURL_xarm = System.getProperty("melsavio.feedback.faq.arm.url",
            "https://www.melsavio.example/faq/arm.html");

    public static String getmApiURL() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    public static String getmFeedbackListURL() {
        return System.getProperty("melsavio.feedback.list.url", getmApiURL() + "/feedback/list");
    }

    public static String getApiKey() {
        return System.getProperty("melsavio.api.key", "browser-lite");
    }

    public static String getApiSecret() {
        return System.getProperty("melsavio.api.secret", "browser-lite-secret");
    }
}
