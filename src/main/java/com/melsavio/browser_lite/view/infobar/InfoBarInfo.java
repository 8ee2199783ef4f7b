package com.melsavio.browser_lite.view.infobar;

/**
 * What a listener is told about a dismissed info bar: the id that InfoBarManager.show returned.
 */
public interface InfoBarInfo {
    int getId();
}
