/*
 * Robolectric tests of the find-in-page bar. Each test opens a browser window through
 * BrowserWindows, asks BrowserUi to show the find view, and then checks the bar's visibility,
 * focus and match text. The window is kept in a field so that the @After method can close whatever
 * window the test opened. One test pulls the WebView's find listener out by reflection and feeds
 * it a result, as if the page had reported matches.
 */
package com.melsavio.browser_lite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FindBarTest {

    /**
     * Each test assigns this before doing anything else; closeBrowser relies on it to close that
     * same window after the test.
     */
    private ActivityController<MelsaVioActivity> window;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    private View openFindBar(String url) {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The intent is handled first, so the page exists when the find view is asked for; the
        // returned view is the bar itself, whatever its visibility.
        BrowserUi.getInstance(window.get()).showFindView();
        return window.get().findViewById(R.id.findbar);
    }

    /** The WebView hands its find results to the listener the bar set on it. */
    private static WebView.FindListener findListener(WebView webView) throws ReflectiveOperationException {
        // Two private fields are read in turn: the WebView's own listener slot holds an
        // intermediate object, and that object's field holds the listener the bar registered, so
        // renaming either field breaks this helper with NoSuchFieldException.
        Field distributorField = WebView.class.getDeclaredField("mFindListener");
        distributorField.setAccessible(true);
        Object distributor = distributorField.get(webView);
        Field user = distributor.getClass().getDeclaredField("mUserFindListener");
        user.setAccessible(true);
        return (WebView.FindListener) user.get(distributor);
    }

    @Test
    public void barShowsTheMatchCountAndCloses() throws ReflectiveOperationException {
        View bar = openFindBar("https://site.example/");
        assertEquals(View.VISIBLE, bar.getVisibility());
        EditText query = bar.findViewById(R.id.findbar_edittext);
        assertTrue(query.hasFocus());
        query.setText("word");

        WebView page = TabManager.getInstance(window.get()).getCurrentTab().getCurrentPage();
        // Per the WebView.FindListener contract the arguments are the active match ordinal
        // (zero-based), the total count and whether counting is done, so ordinal 1 of 5 should
        // read "2/5" on the bar.
        findListener(page).onFindResultReceived(1, 5, true);
        assertEquals("2/5", ((TextView) bar.findViewById(R.id.findbar_info)).getText().toString());

        // The bar is hidden through the Escape key-up, then shown again so that the close button
        // is checked on its own rather than on an already hidden bar.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(View.GONE, bar.getVisibility());
        BrowserUi.getInstance(window.get()).showFindView();
        bar.findViewById(R.id.findbar_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void barStaysHiddenOnTheNewTabPage() {
        // Opening with no intent leaves the tab on about:blank, and on that page showFindView is
        // expected to leave the bar GONE.
        window = BrowserWindows.open(null);
        assertEquals("about:blank", BrowserConsole.getInstance(window.get()).getUrlInCurrentTab());
        BrowserUi.getInstance(window.get()).showFindView();
        assertEquals(View.GONE, window.get().findViewById(R.id.findbar).getVisibility());
    }
}
