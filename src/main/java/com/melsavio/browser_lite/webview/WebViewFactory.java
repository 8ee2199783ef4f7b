package com.melsavio.browser_lite.webview;

import android.content.Context;

/**
 * Makes web views outside the tab strip (the new-tab page's news view) with a tab's clients, so
 * their new windows, downloads and file choosers reach the action handler like a tab's.
 */
public class WebViewFactory extends BrowserTab {

    public WebViewFactory(Context context) {
        super(context);
    }
}
