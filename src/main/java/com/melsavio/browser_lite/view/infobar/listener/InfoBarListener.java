package com.melsavio.browser_lite.view.infobar.listener;

import com.melsavio.browser_lite.view.infobar.InfoBar;
import com.melsavio.browser_lite.view.infobar.InfoBarInfo;

/**
 * Callbacks of an InfoBar: a button was pressed, and the bar is to be closed.
 */
public interface InfoBarListener {
    void onInfoBarDismissed(InfoBarInfo infobar);

    void onConfirmInfoBarButtonClicked(InfoBar infobar, boolean confirm);
}
