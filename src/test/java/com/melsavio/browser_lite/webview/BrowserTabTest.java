/*
 * Checks BrowserTab's reactions to WebView engine events by calling the WebViewClient and
 * WebChromeClient that the tab installed on its current page. Results are read from Robolectric's
 * ShadowWebView. Every call the tab makes to its action listener is logged as an array holding the
 * action code and then the arguments. The listener's return value comes from a field a test may
 * change. Delayed work is run by idling the main looper, and user-agent choices and zoom levels go
 * through UaSwitchDb and ZoomPreferences.
 */
package com.melsavio.browser_lite.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.prefs.ZoomPreferences;
import com.melsavio.browser_lite.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabTest {

    private Activity activity;
    private BrowserTab tab;
    /**
     * Entry 0 holds the action code and entry i holds argument i-1, so entry[2] is the listener's
     * second argument.
     */
    private final List<Object[]> actions = new ArrayList<>();
    /**
     * Returned to the tab from every listener call; it stays TRUE unless a test changes it before
     * triggering the action.
     */
    private Object answer = Boolean.TRUE;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tab = new BrowserTab(activity);
        activity.setContentView(tab.asView());
        tab.setActionListener((action, args) -> {
            Object[] entry = new Object[args.length + 1];
            entry[0] = action;
            System.arraycopy(args, 0, entry, 1, args.length);
            actions.add(entry);
            return answer;
        });
        // The tab is set to the foreground first, because in the background auth requests are
        // cancelled instead of passed on.
        tab.setForeground(true);
    }

    private Object[] action(int code) {
        // Returns the first logged call with that code, or null if there is none; later calls with
        // the same code are never seen.
        for (Object[] entry : actions) {
            if ((Integer) entry[0] == code) {
                return entry;
            }
        }
        return null;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowWebView page() {
        return shadowOf(tab.getCurrentPage());
    }

    private WebViewClient client() {
        return page().getWebViewClient();
    }

    /** What the engine reports for a page that loads. */
    private void loadCompletes(String url) {
        page().pushEntryToHistory(url);
        // The callbacks are called in the engine's order: start, then title, then finish.
        client().onPageStarted(tab.getCurrentPage(), url, null);
        page().getWebChromeClient().onReceivedTitle(tab.getCurrentPage(), "Title");
        client().onPageFinished(tab.getCurrentPage(), url);
    }

    /**
     * An auth handler that only records whether the tab cancelled the request.
     */
    private static class RecordingAuthHandler extends HttpAuthHandler {
        boolean cancelled;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // Reports the stored credentials as unusable, so the tab cannot answer the request
            // from them.
            return false;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void pageLoadIsReportedAndYoukuGetsItsFullscreenScript() {
        String url = "https://v.youku.com/v_show/id_1.html";
        tab.loadUrl(url);
        assertEquals(url, page().getLastLoadedUrl());

        loadCompletes(url);
        // Three seconds of looper time run the tab's delayed steps after the finish callback,
        // including the script evaluation checked below.
        idle(3000);

        assertNotNull(action(65601537));
        assertNotNull(action(65601538));
        assertNotNull(action(65601541));
        // A finished load leaves progress at 1000, the same value the error path sets.
        assertEquals(1000, tab.getProgress());
        assertFalse(tab.inLoading());
        // The last script run in the page must be the asset for this host, compared after trimming
        // whitespace on both sides.
        assertEquals(AppUtils.getFromAssets(activity, "video/youku_com_vf").trim(),
                page().getLastEvaluatedJavascript().trim());
    }

    @Test
    public void connectionErrorShowsOverlayThatRetriesOnTap() {
        String url = "https://unreachable.example/";
        tab.loadUrl(url);
        // The host-lookup failure for the main URL is reported through the four-argument form of
        // the callback.
        client().onReceivedError(tab.getCurrentPage(), WebViewClient.ERROR_HOST_LOOKUP, "no host", url);

        // The overlay is looked up inside the page view, so the tab adds it as a child of that
        // WebView.
        View overlay = tab.getCurrentPage().findViewById(R.id.tab_page_error_page);
        assertNotNull(overlay);
        assertNotNull(action(65601545));
        assertEquals(1000, tab.getProgress());

        // Tapping the overlay reloads the page once and clears its view.
        overlay.performClick();
        assertEquals(1, page().getReloadInvocations());
        assertTrue(page().wasClearViewCalled());
    }

    @Test
    public void unhandledIntentLinkLoadsItsFallbackUrl() {
        // With the listener answering FALSE the intent link is left unhandled, and the tab must
        // use the fallback.
        answer = Boolean.FALSE;
        String link = "intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end";

        assertTrue(client().shouldOverrideUrlLoading(tab.getCurrentPage(), link));
        assertEquals(link, action(65601540)[2]);
        assertEquals("https://example.com/fallback", page().getLastLoadedUrl());
    }

    @Test
    public void httpAuthIsAskedInTheForegroundAndCancelledInTheBackground() {
        RecordingAuthHandler foreground = new RecordingAuthHandler();
        client().onReceivedHttpAuthRequest(tab.getCurrentPage(), foreground, "example.com", "realm");
        // The handler itself goes to the listener as the second argument and is left open for the
        // answer.
        assertSame(foreground, action(65601546)[2]);
        assertFalse(foreground.cancelled);

        // Once the tab is in the background, a new request is cancelled at once instead of going
        // to the listener.
        tab.setForeground(false);
        RecordingAuthHandler background = new RecordingAuthHandler();
        client().onReceivedHttpAuthRequest(tab.getCurrentPage(), background, "example.com", "realm");
        assertTrue(background.cancelled);
    }

    @Test
    public void userAgentChoiceIsStoredForTheHostAndApplied() {
        String url = "https://m.example.com/page";
        tab.loadUrl(url);
        loadCompletes(url);
        // Idling lets the load's follow-up work finish before the user agent is switched.
        idle(200);

        // Choice 3 is stored both on the tab and under the bare host "m.example.com". The page
        // settings get a user-agent string that carries the token checked below.
        tab.handleUAChanged(3);

        assertEquals(3, tab.getUseDesktopUserAgent());
        assertTrue(tab.getCurrentPage().getSettings().getUserAgentString().contains("iPad"));
        assertEquals(3, UaSwitchDb.getDbDefualtUA(activity, "m.example.com"));
        // The switch sets the delay flag, and the tab's own timer clears it within five seconds;
        // the action is checked after that.
        assertTrue(tab.getIsDelaySwitchUA());
        idle(5000);
        assertFalse(tab.getIsDelaySwitchUA());
        assertNotNull(action(65667084));
    }

    @Test
    public void aChangedUserAgentChoiceReplacesTheStoredOne() {
        String url = "https://site.example/page";
        tab.loadUrl(url);
        loadCompletes(url);
        idle(200);

        tab.handleUAChanged(3);
        // Lets the first switch's delay period end, as the previous test shows it does within 5000
        // ms, before the second choice is made.
        idle(5000);
        // The renderer's part: the page shows again under the new user agent.
        page().pushEntryToHistory(url);
        tab.handleUAChanged(2);

        // Here the store is read by full URL, and choice 2 has replaced choice 3.
        assertEquals(2, UaSwitchDb.getDefualtUA(activity, url));
    }

    @Test
    public void storedZoomIsReadForTheUrlToLoad() {
        String url = "https://example.com/zoomed";
        // A stored scale of 1.5 for this exact URL is read back by loadUrl as the percentage 150.
        ZoomPreferences.insertWebScale(activity, url, 1.5f);
        tab.loadUrl(url);
        assertEquals(150, tab.mScale);

        tab.loadUrl("https://example.com/other");
        // A URL with no stored scale resets the field to 0 instead of keeping 150.
        assertEquals(0, tab.mScale);
    }

    @Test
    public void javascriptUrlRunsInThePageWithoutNavigation() {
        // The javascript: URL goes straight to the page's loadUrl. The code that a completed load
        // reports in the first test is never logged, neither at once nor after 200 ms of looper
        // time.
        tab.loadUrl("javascript:void(0)");
        assertEquals("javascript:void(0)", page().getLastLoadedUrl());
        assertNull(action(65601541));
        idle(200);
        assertNull(action(65601541));
    }
}
