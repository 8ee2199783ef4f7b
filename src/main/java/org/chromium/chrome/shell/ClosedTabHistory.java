/*
 * Keeps a last-in-first-out stack of closed tab URLs and reopens the most recently closed one in a
 * new tab through the browser console.
 */
package org.chromium.chrome.shell;

import android.content.Context;

import com.melsavio.browser_lite.BrowserConsole;

import java.util.Stack;

public class ClosedTabHistory {
    private static ClosedTabHistory instance;
    private Stack<String> closedTabs;

    public ClosedTabHistory() {
        closedTabs = new Stack<>();
    }

    /**
     * Lazily creates one shared history, but the constructor is public, so other instances can
     * still exist, each with its own stack.
     */
    public static ClosedTabHistory getInstance() {
        if (instance == null) {
            instance = new ClosedTabHistory();
        }
        return instance;
    }

    public void closeTab(String url) {
        closedTabs.push(url);
    }

    public boolean canRestore() {
        return !closedTabs.empty();
    }

    public void restoreTab(Context context) {
        // Restoring with nothing closed does nothing; otherwise the URL is popped before loading.
        if (closedTabs.empty()) {
            return;
        }

        String url = closedTabs.pop();

        BrowserConsole browserConsole = BrowserConsole.getInstance(context);
        browserConsole.loadUrlInNewTab(url);
    }
}
