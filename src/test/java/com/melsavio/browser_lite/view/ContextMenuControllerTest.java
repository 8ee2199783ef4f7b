/*
 * Tests of the long-press menu. Each test shows a ContextMenuController for the current tab's web
 * view with a made-up hit result, takes the menu's list from the latest popup window, and clicks
 * the row whose text matches a string resource. It then checks the tab count, the current URL, the
 * clipboard or the activity that was started.
 */
package com.melsavio.browser_lite.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView.HitTestResult;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.webview.CZWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuControllerTest {

    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    private CZWebView webView;
    private ListView items;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowser() {
        // Each test gets a fresh window; closeBrowser closes it afterwards.
        window = BrowserWindows.open(null);
        activity = window.get();
        // The main looper is idled so the first tab and its page are in place before the lookup
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        webView = TabManager.getInstance(activity).getCurrentTab().getCurrentPage();
    }

    /**
     * The menu appears at (10, 10) for the given hit-result type and extra; items is replaced on
     * each call, so choose always acts on the latest menu.
     */
    private void longPress(int type, String extra) {
        new ContextMenuController(webView).showMenu(10, 10, ShadowWebView.createHitTestResult(type, extra));
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        items = menu.getContentView().findViewById(R.id.list_content);
    }

    /**
     * Finds the row by its shown text, building each row with getView, then idles the looper so
     * work posted by the click runs. If no row matches, it throws an AssertionError naming the
     * missing label.
     */
    private void choose(int labelRes) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            TextView row = (TextView) items.getAdapter().getView(i, null, items);
            if (row.getText().toString().equals(activity.getString(labelRes))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(labelRes));
    }

    @Test
    public void imageMenuOpensTheImageInANewTabAndCopiesItsLink() {
        int tabs = TabManager.getInstance(activity).getTabCount();
        longPress(HitTestResult.IMAGE_TYPE, "http://img.example/a.png");
        // The image menu here has exactly three items.
        assertEquals(3, items.getAdapter().getCount());
        choose(R.string.contextmenu_view_image_in_new_tab);
        // Opening the image adds one tab, and that tab becomes current with the image URL.
        assertEquals(tabs + 1, TabManager.getInstance(activity).getTabCount());
        assertEquals("http://img.example/a.png", BrowserConsole.getInstance(activity).getUrlInCurrentTab());

        longPress(HitTestResult.IMAGE_TYPE, "http://img.example/b.png");
        choose(R.string.contextmenu_copy_image_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://img.example/b.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void phoneMenuDialsAndGeoMenuOpensTheMap() {
        longPress(HitTestResult.PHONE_TYPE, "12345");
        choose(R.string.contextmenu_dial_phone_number);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The phone number is dialed as a tel: URI with no change to the digits.
        assertEquals("tel:12345", dial.getDataString());

        longPress(HitTestResult.GEO_TYPE, "1 Main St");
        choose(R.string.contextmenu_map);
        // The address becomes the q parameter of a geo:0,0 URI, with each space encoded as +.
        assertEquals("geo:0,0?q=1+Main+St", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void geoCopyTakesTheAddressItself() {
        longPress(HitTestResult.GEO_TYPE, "1 Main St");
        choose(R.string.contextmenu_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy on an address puts the plain address on the clipboard, not a geo: URI.
        assertEquals("1 Main St", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
