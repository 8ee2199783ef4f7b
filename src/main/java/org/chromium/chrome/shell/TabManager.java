package org.chromium.chrome.shell;

import com.melsavio.browser_lite.webview.BrowserTab;

/**
 * Incognito and foreground state travel with each add or remove call.
 */
public interface TabManager {
    void addTab(BrowserTab tab,boolean incognito,boolean foreground);

    void removeTab(BrowserTab tab,String current,boolean incognito,boolean foreground);

    void selectTab(BrowserTab tab);
}
