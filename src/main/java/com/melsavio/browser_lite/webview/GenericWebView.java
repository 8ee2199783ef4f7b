package com.melsavio.browser_lite.webview;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The base web view: generic motion events (mouse wheel) go first to the callback, if one is set.
 */
public class GenericWebView extends WebView {

    public interface GenericWebViewMotionListener {
        boolean onGenericMotionEvent(MotionEvent event);
    }

    private GenericWebViewMotionListener callback;

    public GenericWebView(Context context) {
        super(context);
    }

    public void setCallback(GenericWebViewMotionListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (callback != null && callback.onGenericMotionEvent(event)) {
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
