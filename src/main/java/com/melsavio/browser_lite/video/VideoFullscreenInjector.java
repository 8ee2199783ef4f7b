/*
 * Evaluates video fullscreen scripts inside a WebView: either the per-URL script from the
 * controller or a fixed exit script from assets. Each runs only when the switch is on and the
 * script is non-empty.
 */
package com.melsavio.browser_lite.video;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.melsavio.browser_lite.util.FileUtils;

import java.io.File;

public class VideoFullscreenInjector {
    /**
     * This is a compile-time switch; when it is false, both inject methods do nothing.
     */
    @SuppressWarnings("ConstantConditions")
    public static final boolean VIDEO_FULLSCREEN_JS_ENABLED = true;
    private static final String EXIT_FULLSCREEN_JS_PATH = "video" + File.separator + "exit_fullscreen.js";


    /**
     * 修复全屏播放js
     */
    public static void injectFullscreenEvent(Context context, String url, WebView view) {
        if (VIDEO_FULLSCREEN_JS_ENABLED) {
            // The first call here creates the controller, and its key list is read at that moment.
            String js = VideoFullscreenController.getInstance(context).getJsFromUrl(context, url);
            if (!TextUtils.isEmpty(js)) {
                view.evaluateJavascript(js, null);
            }
        }
    }

    /**
     * 退出全屏
     */
    public static void injectExitFullscreen(Context context, WebView view) {
        if (VIDEO_FULLSCREEN_JS_ENABLED) {
            String js = FileUtils.readFromAssets(context, EXIT_FULLSCREEN_JS_PATH);
            if (!TextUtils.isEmpty(js))
                view.evaluateJavascript(js, null);
        }
    }

    /**
     * Plain substring test on the host; the context argument is unused.
     */
    public static boolean isYouku(Context context, String host) {
        return host.contains("v.youku.com");
    }
}
