package com.melsavio.browser_lite.webview;

/**
 * Receives the tab, web view, toolbar and URL actions. The top 16 bits of an action pick its
 * group (BrowserConsole.handleAction), the arguments depend on the action.
 */
public interface ActionHandler {
    Object handleAction(int action, Object... args);
}
