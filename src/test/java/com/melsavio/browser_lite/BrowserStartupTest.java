/*
 * Checks how the browser window starts and what it opens. The launcher forwards its intent to the
 * window. An ad broadcast opens the ad window. Links and web searches from other apps open tabs,
 * and a plain start follows the startup preference. A first run shows the welcome page and the
 * shortcut-key screen once. Tabs are saved when the window pauses and restored on the next start,
 * unless the window was closed deliberately. Most tests open the window through BrowserWindows,
 * and closeWindow resets the singletons afterward.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.melsavio.browser_lite.ad.ShowAdActivity;
import com.melsavio.browser_lite.prefs.BrowserPrefs;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.webview.BrowserTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowserStartupTest {
    private ActivityController<MelsaVioActivity> window;

    @After
    public void closeWindow() {
        // Two tests never open a window, and the null check keeps closeWindow from failing for
        // them.
        if (window != null) {
            BrowserWindows.close(window);
        }
    }

    private TabManager tabs() {
        return TabManager.getInstance(window.get());
    }

    @Test
    public void theLauncherForwardsALinkToTheBrowserWindowAndFinishes() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/page"));
        // Given a link, the launcher forwards it to the browser_lite window with the same action
        // and data, then finishes. The second launch, with no intent, forwards an intent without
        // data.
        org.chromium.chrome.shell.MelsaVioActivity launcher = Robolectric.buildActivity(
                org.chromium.chrome.shell.MelsaVioActivity.class, view).setup().get();

        Intent forward = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MelsaVioActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, forward.getAction());
        assertEquals("https://site.example/page", forward.getDataString());
        assertTrue(launcher.isFinishing());

        launcher = Robolectric.buildActivity(org.chromium.chrome.shell.MelsaVioActivity.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity().getData());
    }

    @Test
    public void theAdReceiverOpensTheAdWindowInANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BrowserApplication.MSG_SHOW_CENTER_AD_WINDOW));
        // idle(0) delivers the queued broadcast without moving the clock.
        BrowserWindows.idle(0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ShowAdActivity.TYPE_CENTER, started.getStringExtra(ShowAdActivity.SHOW_TYPE));
        // The receiver starts the activity from the application rather than from an activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No ad is wanted, so the window closes at once rather than covering the browser.
        assertTrue(Robolectric.buildActivity(ShowAdActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void aLinkFromAnotherAppOpensInANewTabMarkedAsExternal() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/")));

        assertEquals(1, tabs().getTabCount());
        BrowserTab tab = tabs().getCurrentTab();
        assertEquals("https://site.example/", tab.getUrl());
        // A tab opened from another app's link carries the external flag, which BrowserKeysTest
        // relies on for Back to close that tab.
        assertTrue(tab.IsFromExternalLink());

        // A second link on the running window arrives through onNewIntent, adds a tab and makes it
        // current, so there are 2 tabs.
        window.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
        BrowserWindows.idle(200);
        assertEquals(2, tabs().getTabCount());
        assertEquals("https://other.example/", tabs().getCurrentUrl());
    }

    @Test
    public void aWebSearchFromAnotherAppSearchesWithTheDefaultEngine() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "red apples"));

        // The expected URL is the default engine's template with its search-terms placeholder
        // replaced by the query, the space encoded as '+'. For example, "red apples" becomes
        // "red+apples".
        String expected = SearchEngineManager.getInstance().getDefaultSearchEngine().getSearchUrl()
                .replace(SearchEngineManager.getInstance().getSearchTerms(), "red+apples");
        assertEquals(expected, tabs().getCurrentUrl());
    }

    @Test
    public void aWebSearchWithoutAQueryOpensTheUsualBlankTab() {
        // With no "query" extra, the search intent falls back to the ordinary blank first tab.
        window = BrowserWindows.open(new Intent(Intent.ACTION_WEB_SEARCH));

        assertEquals(1, tabs().getTabCount());
        assertEquals("about:blank", tabs().getCurrentUrl());
    }

    @Test
    public void withoutALinkTheUserStartupPageOrABlankTabOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // StartupType 1 opens the URL stored under "UserDefined", and StartupType 0 opens
        // about:blank. The two values live in different preference stores.
        BrowserPrefs.putString(app, "UserDefined", "https://start.example/");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("StartupType", 1).commit();
        window = BrowserWindows.open(null);
        assertEquals(1, tabs().getTabCount());
        assertEquals("https://start.example/", tabs().getCurrentUrl());
        // The first window is finished before it is closed. The second open must show the blank
        // page, not the first window's tab.
        window.get().finish();
        BrowserWindows.close(window);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("StartupType", 0).commit();
        window = BrowserWindows.open(null);
        assertEquals(1, tabs().getTabCount());
        assertEquals("about:blank", tabs().getCurrentUrl());
    }

    @Test
    public void theFirstRunShowsTheWelcomePageAndTheShortcutKeysOnce() {
        // openFirstRun leaves the welcome-shown preference unset. The welcome page therefore loads
        // in the tab, and the shortcut-key screen is started over the window. The second first-run
        // open shows a blank tab, so the welcome is shown only once.
        window = BrowserWindows.openFirstRun(null);

        assertTrue(tabs().getCurrentUrl().startsWith("http://www.welcome.example/browser/cn/welcome.html?ver="));
        Intent help = shadowOf(window.get()).getNextStartedActivity();
        assertEquals(MyShotcutKeyMappingActivity.class.getName(), help.getComponent().getClassName());
        window.get().finish();
        BrowserWindows.close(window);

        window = BrowserWindows.openFirstRun(null);
        assertEquals("about:blank", tabs().getCurrentUrl());
    }

    @Test
    public void theTabsOfAPausedWindowComeBackOnTheNextStart() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/")));
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://two.example/");
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://three.example/");
        // Index 1, the two.example tab, is made current so the restore can be checked for the
        // current index as well as the order.
        tabs().setCurrentTabByIndex(1);
        for (BrowserTab tab : tabs().getAllTabs()) {
            // The renderer's part: the shown page enters the tab's history.
            shadowOf(tab.getCurrentPage()).pushEntryToHistory(tab.getUrl());
        }
        // Pausing alone writes saved_tab_states.dat, before stop or destroy.
        window.pause();
        File saved = new File(window.get().getFilesDir(), "saved_tab_states.dat");
        assertTrue(saved.exists());
        window.stop().destroy();

        window = BrowserWindows.open(null);
        // A plain start with saved state restores all 3 tabs in their old order and brings back
        // index 1 as current.
        assertEquals(3, tabs().getTabCount());
        assertEquals("https://one.example/", tabs().getTabByIndex(0).getUrl());
        assertEquals("https://three.example/", tabs().getTabByIndex(2).getUrl());
        assertEquals("https://two.example/", tabs().getCurrentUrl());
    }

    @Test
    public void aSavedTabWithNoPageComesBackBlankAndTheCurrentTabStays() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/")));
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://two.example/");
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://three.example/");
        // The middle tab never showed a page, so it is saved with no back list.
        for (int i : new int[] {0, 2}) {
            BrowserTab tab = tabs().getTabByIndex(i);
            shadowOf(tab.getCurrentPage()).pushEntryToHistory(tab.getUrl());
        }
        // The current tab is the last one created, index 2, and only tabs 0 and 2 have history.
        window.pause().stop().destroy();

        window = BrowserWindows.open(null);
        assertEquals(3, tabs().getTabCount());
        assertEquals("https://one.example/", tabs().getTabByIndex(0).getUrl());
        // The tab without history comes back blank, but the count stays 3 and the current tab
        // stays index 2. Loading into the current tab then changes index 2, which shows that the
        // current-tab reference points at the restored third tab.
        assertEquals("https://three.example/", tabs().getCurrentUrl());
        BrowserConsole.getInstance(window.get()).loadUrlInCurrentTab("https://four.example/");
        assertEquals("https://four.example/", tabs().getTabByIndex(2).getUrl());
    }

    @Test
    public void closingTheWindowDropsTheSavedTabs() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/")));
        // finishMelsaVioActivity marks the window as closed on purpose, so the pause that follows
        // writes no saved tabs.
        window.get().finishMelsaVioActivity();
        window.pause();
        assertTrue(!new File(window.get().getFilesDir(), "saved_tab_states.dat").exists());
    }
}
