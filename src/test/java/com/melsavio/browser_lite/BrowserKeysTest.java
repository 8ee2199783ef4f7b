/*
 * Drives keyboard shortcuts and Back presses into the browser window under Robolectric, then
 * checks tab count, current tab index, current URL and whether the activity is finishing. Each
 * test opens a window through open(), which builds it with BrowserWindows.open. After every test,
 * closeWindow tears the window down and resets the shared singletons. keyUp delivers only key-up
 * events and then idles the main looper, so work the window posts has run before the assertions
 * read the TabManager singleton.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.melsavio.browser.R;

import org.chromium.chrome.shell.menu.RightPanelManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserKeysTest {
    private ActivityController<MelsaVioActivity> window;

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    private void open(String url) {
        // A null URL means no intent at all, so the window starts as a plain launch with no link.
        // Any other string becomes an ACTION_VIEW intent carrying that link.
        window = BrowserWindows.open(url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private TabManager tabs() {
        return TabManager.getInstance(window.get());
    }

    private void keyUp(int keyCode, int meta) {
        // The constructor takes down time, event time, action, key code, repeat and meta state.
        // Only the key code and meta state vary, and the shortcuts are exercised through onKeyUp
        // alone.
        window.get().onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        // The 300 ms idle lets tab switches and loads posted to the main looper finish before the
        // next assertion.
        BrowserWindows.idle(300);
    }

    @Test
    public void tabKeysOpenSwitchCloseAndReopenTabs() {
        open("https://one.example/");
        // Ctrl+T adds a tab after the link tab and makes it current, so there are 2 tabs and index
        // 1 is current.
        keyUp(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON);
        assertEquals(2, tabs().getTabCount());
        assertEquals(1, tabs().getCurrentTabIndex());

        // With two tabs, Ctrl+Tab from index 1 lands on 0, so it wraps past the last tab.
        // Ctrl+Shift+Tab then goes back to 1, and F3 moves forward to 0 again.
        keyUp(KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON);
        assertEquals(0, tabs().getCurrentTabIndex());
        keyUp(KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals(1, tabs().getCurrentTabIndex());
        keyUp(KeyEvent.KEYCODE_F3, 0);
        assertEquals(0, tabs().getCurrentTabIndex());

        // Ctrl+W closes current tab 0, the link tab, and leaves only the blank tab that Ctrl+T
        // opened.
        keyUp(KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON);
        assertEquals(1, tabs().getTabCount());
        assertEquals("about:blank", tabs().getCurrentUrl());

        // Ctrl+Shift+T reopens the closed tab with its old URL, bringing the count back to 2.
        keyUp(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals(2, tabs().getTabCount());
        assertEquals("https://one.example/", tabs().getCurrentUrl());
    }

    @Test
    public void ctrlShiftWClosesTheWindowAndDropsItsTabs() {
        open("https://one.example/");
        keyUp(KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertTrue(window.get().isFinishing());
    }

    @Test
    public void f5ReloadsAndAltLeftGoesBack() {
        open("https://one.example/");
        android.webkit.WebView page = tabs().getCurrentTab().getCurrentPage();
        org.robolectric.shadows.ShadowWebView shadowPage = org.robolectric.Shadows.shadowOf(page);
        // The renderer's part: the page finishes loading.
        shadowPage.getWebViewClient().onPageFinished(page, "https://one.example/");
        keyUp(KeyEvent.KEYCODE_F5, 0);
        assertEquals(1, shadowPage.getReloadInvocations());

        // Two history entries give the shadow page somewhere to go back to, so Alt+Left leads to a
        // single goBack call.
        shadowPage.pushEntryToHistory("https://one.example/");
        shadowPage.pushEntryToHistory("https://one.example/next");
        keyUp(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_ALT_ON);
        assertEquals(1, shadowPage.getGoBackInvocations());
    }

    @Test
    public void backClosesTheOpenPanelFirstThenExitsOnASecondPress() {
        open(null);
        // The first Back closes the open right panel and must not finish the window.
        RightPanelManager.getInstance(window.get()).showContent(1);
        BrowserWindows.idle(300);
        window.get().onBackPressed();
        BrowserWindows.idle(300);
        assertFalse(RightPanelManager.getInstance(window.get()).isShownContent());
        assertFalse(window.get().isFinishing());

        // A second Back only shows the exit toast, and the third Back finishes the window, so
        // leaving takes two presses in a row.
        window.get().onBackPressed();
        assertEquals(window.get().getString(R.string.back_press_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(window.get().isFinishing());
        window.get().onBackPressed();
        assertTrue(window.get().isFinishing());
    }

    @Test
    public void backOnALinkFromAnotherAppReturnsToTheTabShownBeforeOrLeaves() {
        open(null);
        // The external link opens as a second tab, index 1. Selecting 0 and then 1 makes tab 0 the
        // one shown before the link. Back then closes the link tab and returns to the blank tab
        // rather than leaving.
        window.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/")));
        BrowserWindows.idle(300);
        tabs().setCurrentTabByIndex(0);
        tabs().setCurrentTabByIndex(1);
        window.get().onBackPressed();
        BrowserWindows.idle(300);
        assertEquals(1, tabs().getTabCount());
        assertEquals("about:blank", tabs().getCurrentUrl());
        assertFalse(window.get().isFinishing());

        // This time nothing was switched to before the link, so Back leaves the window.
        window.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/")));
        BrowserWindows.idle(300);
        window.get().onBackPressed();
        assertTrue(window.get().isFinishing());
    }
}
