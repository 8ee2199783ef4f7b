/*
 * Hands a WebChromeClient file-chooser request to start, passing the first accept type, the
 * capture flag and whether several files may be chosen. It keeps the page's callback so that
 * deliver can later turn a result Intent into the Uri array that the callback expects.
 */
package com.melsavio.browser_lite.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * The file chooser of WebChromeClient.onShowFileChooser (API 21 and later).
 */
public class FileChooserHandlerImpl extends FileChooserHandler {
    /**
     * Set by openFileChooser, so openFileChooser must run before deliver reports into it.
     */
    private ValueCallback<Uri[]> callback;

    public FileChooserHandlerImpl(Context context) {
        super(context);
    }

    public boolean openFileChooser(Activity activity, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        this.callback = callback;
        String[] acceptTypes = params.getAcceptTypes();
        String acceptType = acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : null;
        return start(activity, acceptType, params.isCaptureEnabled(),
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
    }

    @Override
    protected void deliver(Intent data) {
        Uri[] uris = null;
        // When ClipData is present it wins over getData and gives one URI per item, in item order.
        if (data != null && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
        } else if (data != null && data.getData() != null) {
            uris = new Uri[] {data.getData()};
        }
        // A null intent, or one with neither clip data nor data, passes null to the callback.
        callback.onReceiveValue(uris);
    }
}
