/*
 * Hands the old single-file openFileChooser callback to start with multiple selection always off.
 * deliver returns only the result's data URI.
 */
package com.melsavio.browser_lite.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

/**
 * The file chooser of the pre-21 openFileChooser(ValueCallback, acceptType, capture) callback.
 */
public class LegacyFileChooserHandler extends FileChooserHandler {
    private ValueCallback<Uri> callback;

    public LegacyFileChooserHandler(Context context) {
        super(context);
    }

    public boolean openFileChooser(Activity activity, ValueCallback<Uri> callback, String acceptType,
            String capture) {
        this.callback = callback;
        // Capture is on for any non-empty string: "camera" gives true, while null or "" gives
        // false.
        return start(activity, acceptType, !TextUtils.isEmpty(capture), false);
    }

    @Override
    protected void deliver(Intent data) {
        // A null intent delivers null.
        callback.onReceiveValue(data != null ? data.getData() : null);
    }
}
