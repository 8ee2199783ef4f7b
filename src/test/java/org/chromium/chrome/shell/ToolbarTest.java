/*
 * Opens a browser window on one URL for each test and checks the toolbar against the objects
 * behind it: panel buttons against RightPanelManager, back and forward against a shadow WebView
 * history, the stop/reload button's secondary-click menu against each tab's reload count, and the
 * toolbar row during a fullscreen custom view. Each interaction idles the window so posted work
 * and animations run before the asserts.
 */
package org.chromium.chrome.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.webview.BrowserTab;

import org.chromium.chrome.shell.menu.RightPanelManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private ActivityController<MelsaVioActivity> window;

    @Before
    public void openWindow() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/")));
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    private View view(int id) {
        return window.get().findViewById(id);
    }

    @Test
    public void thePanelButtonsOpenAndCloseTheirPanelsAndATouchOutsideClosesThem() {
        RightPanelManager panels = RightPanelManager.getInstance(window.get());
        int[] buttons = {R.id.toolbar_settings, R.id.toolbar_bookmarks, R.id.toolbar_downloads, R.id.toolbar_history};
        // The loop index is also passed as the panel content type, so the test relies on
        // buttons[i] opening content type i: settings 0, bookmarks 1, downloads 2, history 3.
        for (int panel = 0; panel < buttons.length; panel++) {
            view(buttons[panel]).performClick();
            BrowserWindows.idle(300);
            assertTrue(panels.isShownContent(panel));
            assertTrue(view(buttons[panel]).isActivated());
        }
        // History is already showing, so clicking its button again closes the panel and clears the
        // button's activated state.
        view(R.id.toolbar_history).performClick();
        BrowserWindows.idle(300);
        assertFalse(panels.isShownContent());
        assertFalse(view(R.id.toolbar_history).isActivated());

        view(R.id.toolbar_bookmarks).performClick();
        BrowserWindows.idle(300);
        long now = SystemClock.uptimeMillis();
        View url = view(R.id.toolbar_url);
        // A down event on the toolbar at a point inside the URL field, 20 by 10 pixels in from its
        // corner, lies outside the open panel and must close it.
        view(R.id.toolbar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                url.getLeft() + 20, url.getTop() + 10, 0));
        BrowserWindows.idle(300);
        assertFalse(panels.isShownContent());
    }

    @Test
    public void theBackAndForwardButtonsFollowTheTabHistory() {
        BrowserTab tab = TabManager.getInstance(window.get()).getCurrentTab();
        WebView page = tab.getCurrentPage();
        // The renderer's part: two pages were shown, and the second finished loading.
        shadowOf(page).pushEntryToHistory("https://one.example/");
        shadowOf(page).pushEntryToHistory("https://one.example/next");
        // The toolbar is checked after the page-finished callback: with two entries and the second
        // one current, back has a target and forward has none.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://one.example/next");
        BrowserWindows.idle(300);
        assertTrue(view(R.id.toolbar_back).isEnabled());
        assertFalse(view(R.id.toolbar_forward).isEnabled());

        TabstripTest.tap(view(R.id.toolbar_back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void theReloadMenuReloadsEveryTab() {
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://two.example/");
        BrowserWindows.idle(300);
        View stopReload = view(R.id.toolbar_stop_reload);
        // A secondary mouse click on stop/reload opens its menu and keeps the button activated
        // while the menu shows.
        TabstripTest.click(stopReload, MotionEvent.BUTTON_SECONDARY);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertTrue(stopReload.isActivated());

        menu.getContentView().findViewById(R.id.contextmenu_reload_all).performClick();
        BrowserWindows.idle(300);
        assertFalse(menu.isShowing());
        assertFalse(stopReload.isActivated());
        for (BrowserTab tab : TabManager.getInstance(window.get()).getAllTabs()) {
            // Two tabs are open here, and one menu item must have reloaded the current page of
            // each exactly once.
            assertEquals(1, shadowOf(tab.getCurrentPage()).getReloadInvocations());
        }
    }

    @Test
    public void aFullscreenVideoHidesTheToolbarRowUntilItCloses() {
        WebView page = TabManager.getInstance(window.get()).getCurrentTab().getCurrentPage();
        View toolbar = view(R.id.toolbar);
        // Any view and an empty callback are enough to enter the custom view; entering it hides
        // the toolbar row with an animation attached, and leaving it shows the row again.
        shadowOf(page).getWebChromeClient().onShowCustomView(new View(window.get()), () -> { });
        assertEquals(View.GONE, toolbar.getVisibility());
        assertNotNull(toolbar.getAnimation());

        shadowOf(page).getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }
}
