/*
 * Robolectric tests of the InfoBarManager singleton. Each test shows a bar with a message and two
 * buttons whose callbacks append "ok" or "cancel" to a shared list, then clicks a control and lets
 * the main looper run for 500 ms so that delayed removals finish before the asserts. The tests
 * cover the button callbacks, the close button, hiding with an outdated id, and showing a new bar
 * while the previous one is still closing. The bar id returned by show is what hide takes, and the
 * container is read after show because it is found through the bar's own buttons.
 */
package com.melsavio.browser_lite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoBarManagerTest {

    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    /**
     * Records callbacks in the order they ran; JUnit makes a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> pressed = new ArrayList<>();

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowser() {
        window = BrowserWindows.open(null);
        activity = window.get();
        // Runs work posted during window startup, so a test's first show is not mixed with startup
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int show(String message) {
        // Each show builds a fresh bar with the same two labelled buttons; the returned int is the
        // handle a later hide(id) call must pass.
        return InfoBarManager.getInstance().setMessage(message)
                .setButtonOk("Allow", v -> pressed.add("ok"))
                .setButtonCancel("Forbid", v -> pressed.add("cancel"))
                .show(activity);
    }

    private ViewGroup container() {
        // The container is the OK button's grandparent; a child count of 0 there means the bar
        // view was removed, not just hidden.
        return (ViewGroup) activity.findViewById(R.id.infobar_button_ok).getParent().getParent();
    }

    private void idle() {
        // Advances the main looper's virtual clock by 500 ms and runs everything due by then, so
        // removals posted with a delay after a click have happened before the next assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void buttonRunsItsCallbackAndClosesTheBar() {
        show("Share your location?");
        ViewGroup container = container();
        assertEquals("Share your location?",
                ((TextView) activity.findViewById(R.id.infobar_message)).getText().toString());
        activity.findViewById(R.id.infobar_button_ok).performClick();
        idle();
        assertEquals(List.of("ok"), pressed);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void closeButtonRunsNoCallbackAndAStaleIdClosesNothing() {
        // The first bar is closed through its close control; the empty list afterwards proves
        // neither callback ran.
        int first = show("first");
        activity.findViewById(R.id.infobar_close).performClick();
        idle();
        assertTrue(pressed.isEmpty());

        int second = show("second");
        // Ids differ between shows, so hide(first) after the first bar is gone must leave the
        // second bar in place, which the child count of 1 confirms.
        assertNotEquals(first, second);
        ViewGroup container = container();
        InfoBarManager.getInstance().hide(first);
        idle();
        assertEquals(1, container.getChildCount());
        activity.findViewById(R.id.infobar_button_cancel).performClick();
        idle();
        assertEquals(List.of("cancel"), pressed);
    }

    @Test
    public void aBarShownWhileTheLastOneSlidesOutIsTheOnlyOne() {
        show("first");
        // No idle here: the second show runs while the first bar is still leaving, and after
        // idling only the second bar may remain, visible and showing its own message.
        activity.findViewById(R.id.infobar_close).performClick();
        show("second");
        ViewGroup container = container();
        idle();
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("second", ((TextView) activity.findViewById(R.id.infobar_message)).getText().toString());
    }
}
