package org.chromium.chrome.shell;

import com.melsavio.browser_lite.webview.BrowserTab;

/**
 * Whether to animate travels with each add or remove call.
 */
public interface TabManager {
    void addTab(BrowserTab tab,boolean animate,boolean huaweiMultiWindow);

    void removeTab(BrowserTab tab,String url,boolean animate,boolean fromKeyboard);

    void selectTab(BrowserTab tab);
}
