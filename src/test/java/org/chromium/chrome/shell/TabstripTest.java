/*
 * Drives the browser's tab strip with touch and mouse input on a window opened with three tabs,
 * then checks TabManager's state and the strip's child views. Every input helper ends by idling
 * the window so animations and posted work settle before the asserts. tap and click are
 * package-visible because ToolbarTest reuses them, and popup menus are read back as Robolectric's
 * latest popup window.
 */
package org.chromium.chrome.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TabstripTest {
    private ActivityController<MelsaVioActivity> window;
    private Tabstrip strip;

    @Before
    public void openThreeTabs() {
        // One URL opens the window and two more load in new tabs, so there are three tabs and the
        // last one loaded, index 2, is current.
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/")));
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://two.example/");
        BrowserConsole.getInstance(window.get()).loadUrlInNewTab("https://three.example/");
        BrowserWindows.idle(500);
        strip = window.get().findViewById(R.id.tabstrip);
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    private TabManager tabs() {
        return TabManager.getInstance(window.get());
    }

    private View item(int index) {
        return strip.getChildAt(index);
    }

    /**
     * Taps near the view's top-left corner, at 5,5 in the view's own coordinates.
     */
    static void tap(View view) {
        tap(view, 5, 5);
    }

    /** A finger down and up at the point, dispatched to the view as the window hands it on. */
    private static void tap(View view, float x, float y) {
        // Both events go straight to the view, so x and y are in its own coordinates; the up is
        // stamped 50 ms after the down.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        BrowserWindows.idle(400);
    }

    /** A mouse button released over the view, as the pointer device reports it. */
    static void click(View view, int button) {
        // One mouse pointer at 5,5 with a button release as the action; setActionButton names the
        // released button, which the tests vary between tertiary and secondary.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 5;
        coords.y = 5;
        long now = SystemClock.uptimeMillis();
        MotionEvent release = MotionEvent.obtain(now, now, MotionEvent.ACTION_BUTTON_RELEASE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        release.setActionButton(button);
        view.dispatchGenericMotionEvent(release);
        BrowserWindows.idle(400);
    }

    private View menuItem(int id) {
        // Only the most recent popup is checked, and it must be showing before an item is looked
        // up in it.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView().findViewById(id);
    }

    @Test
    public void aTapOnTheStripSelectsATabAndItsCloseButtonClosesIt() {
        assertEquals(4, strip.getChildCount());
        // The tap goes to the strip itself, so the point is item 1's top-left corner plus 5
        // pixels, in strip coordinates.
        tap(strip, item(1).getLeft() + 5, item(1).getTop() + 5);
        assertEquals(1, tabs().getCurrentTabIndex());
        assertTrue(item(1).isActivated());
        assertFalse(item(2).isActivated());
        PopupWindow tabMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A plain tap must not open the tab menu; having no popup at all also passes.
        assertTrue(tabMenu == null || !tabMenu.isShowing());

        // Tab two, at index 1 and selected, stays current after tab 0 closes, and the strip loses
        // one child.
        item(0).findViewById(R.id.tabbar_item_close).performClick();
        BrowserWindows.idle(500);
        assertEquals(2, tabs().getTabCount());
        assertEquals(3, strip.getChildCount());
        assertEquals("https://two.example/", tabs().getCurrentUrl());
    }

    @Test
    public void closingATabWhileAnotherCloseAnimatesRemovesTheRightView() {
        // Frames come only as the clock moves, so the first close is still animating when the
        // second comes. The third tab stays selected, so both closes animate their slot away.
        ShadowChoreographer.setPaused(true);
        item(0).findViewById(R.id.tabbar_item_close).performClick();
        BrowserWindows.idle(50);
        // Index 1 is looked up while the first closing view may still sit in the strip; the last
        // check is that the view left at index 0 belongs to the one remaining tab.
        item(1).findViewById(R.id.tabbar_item_close).performClick();
        BrowserWindows.idle(500);
        assertEquals(1, tabs().getTabCount());
        assertEquals(2, strip.getChildCount());
        assertSame(tabs().getTabByIndex(0), ((TabstripItem) item(0)).getWebViewTab());
    }

    /** A mouse press and release with the given button held on the way down. */
    private static void press(View view, int buttonState) {
        // Both events share one down time and go through touch dispatch; only the down carries the
        // given button state, the up carries none.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = 5;
            coords.y = 5;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, action, 1,
                    new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                    0, action == MotionEvent.ACTION_DOWN ? buttonState : 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        }
        BrowserWindows.idle(400);
    }

    @Test
    public void aPrimaryMouseClickSelectsATabAndASecondaryPressDoesNot() {
        // Tab 2 is current from setup; a secondary press on item 0 must leave it current, while a
        // primary press selects tab 0.
        press(item(0), MotionEvent.BUTTON_SECONDARY);
        assertEquals(2, tabs().getCurrentTabIndex());
        press(item(0), MotionEvent.BUTTON_PRIMARY);
        assertEquals(0, tabs().getCurrentTabIndex());
    }

    @Test
    public void theNewTabButtonOpensABlankTab() {
        tap(strip.findViewById(R.id.newtab));
        assertEquals(4, tabs().getTabCount());
        assertEquals("about:blank", tabs().getCurrentUrl());
    }

    @Test
    public void aMiddleClickClosesTheTabUnderThePointer() {
        // A middle-button release over item 1 closes tab two and keeps tabs one and three in
        // order.
        click(item(1), MotionEvent.BUTTON_TERTIARY);
        assertEquals(2, tabs().getTabCount());
        assertEquals("https://one.example/", tabs().getTabByIndex(0).getUrl());
        assertEquals("https://three.example/", tabs().getTabByIndex(1).getUrl());
    }

    @Test
    public void theTabMenuClosesOtherTabsAndReopensTheLastClosed() {
        // Nothing has been closed yet, so reopen-last starts disabled; closing to the right of tab
        // 1 drops tab three.
        click(item(1), MotionEvent.BUTTON_SECONDARY);
        assertFalse(menuItem(R.id.contextmenu_restore_last).isEnabled());
        menuItem(R.id.contextmenu_close_right).performClick();
        BrowserWindows.idle(500);
        assertEquals(2, tabs().getTabCount());

        click(item(1), MotionEvent.BUTTON_SECONDARY);
        // Tab 1 is now the last tab, so close-right is disabled, and close-left drops tab one,
        // leaving only tab two.
        assertFalse(menuItem(R.id.contextmenu_close_right).isEnabled());
        menuItem(R.id.contextmenu_close_left).performClick();
        BrowserWindows.idle(500);
        assertEquals(1, tabs().getTabCount());
        assertEquals("https://two.example/", tabs().getCurrentUrl());

        click(item(0), MotionEvent.BUTTON_SECONDARY);
        // With one tab, close-others is disabled; reopening brings tab one back as current while
        // tab two stays at index 0.
        assertFalse(menuItem(R.id.contextmenu_close_others).isEnabled());
        menuItem(R.id.contextmenu_restore_last).performClick();
        BrowserWindows.idle(500);
        assertEquals(2, tabs().getTabCount());
        assertEquals("https://one.example/", tabs().getCurrentUrl());

        click(item(0), MotionEvent.BUTTON_SECONDARY);
        // Item 0 is still tab two, so closing the others drops the reopened tab and leaves two
        // current.
        menuItem(R.id.contextmenu_close_others).performClick();
        BrowserWindows.idle(500);
        assertEquals(1, tabs().getTabCount());
        assertEquals("https://two.example/", tabs().getCurrentUrl());
    }
}
