/*
 * Drives the wrench panel of a full browser window opened on a page and checks where each of its
 * items leads. choose opens the panel from the toolbar only when its content is not already shown,
 * clicks the item and idles the looper so the panel's posted work runs. The tests then read the
 * next started activity or service from Robolectric's shadows, or check the window's own state.
 * Each test opens its window in setup through BrowserWindows and closes it in teardown.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.c.DensityHelper;

import org.chromium.chrome.shell.menu.RightPanelManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WrenchMenuItemsTest {
    private ActivityController<MelsaVioActivity> window;

    @Before
    public void openWindow() {
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://page.example/")));
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    /** Opens the wrench panel from the toolbar, unless it is open, and clicks one of its items. */
    private void choose(int item) {
        // Clicking the toolbar button only when panel content 0 is not shown lets consecutive
        // choices work whether or not the previous item left the panel open.
        if (!RightPanelManager.getInstance(window.get()).isShownContent(0)) {
            window.get().findViewById(R.id.toolbar_settings).performClick();
            // 300 ms of looper time lets the panel open before the item is looked up inside it.
            BrowserWindows.idle(300);
        }
        window.get().findViewById(item).performClick();
        BrowserWindows.idle(300);
    }

    private String nextStarted() {
        // Only the class name of the started component is compared; extras are not checked here.
        return shadowOf(window.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theItemsReachTheirScreens() {
        // Find stays inside the window and shows the find bar, while about and feedback start
        // their own activities.
        choose(R.id.appmenu_find);
        assertEquals(View.VISIBLE, window.get().findViewById(R.id.findbar).getVisibility());

        choose(R.id.appmenu_about);
        assertEquals(AboutActivity.class.getName(), nextStarted());
        choose(R.id.appmenu_feedback);
        assertEquals(FeedbackActivity.class.getName(), nextStarted());

        choose(R.id.appmenu_share);
        // Share starts a chooser that wraps the real share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(window.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String title = BrowserConsole.getInstance(window.get()).getTitleInCurrentTab();
        assertEquals("https://page.example/ " + title, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.appmenu_settings);
        // Settings opens as a native page in the current tab rather than as a separate activity.
        assertEquals("chrome-native://settings/", TabManager.getInstance(window.get()).getCurrentUrl());

        choose(R.id.appmenu_exit);
        assertTrue(window.get().isFinishing());
    }

    @Test
    public void aNewPageScaleIsStoredAndTheAppRestarts() {
        choose(R.id.scale_large_text);
        // Large text asks for confirmation in a dialog; its right button accepts the change.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();

        // Accepting stores the large density as the setting density.
        assertEquals(DensityHelper.getLargeDensity(window.get()), DensityHelper.getSettingDensity(window.get()));
        Intent restart;
        // Services started earlier in the window's life are drained until the restart service's
        // intent turns up; its extras carry the package name and a delay.
        do {
            restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!restart.getComponent().getClassName().equals(KillSelfService.class.getName()));
        assertEquals(window.get().getPackageName(), restart.getStringExtra("PackageName"));
        // The kill is only recorded by the shadow process, so the test goes on running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The restart service is then run by hand with the same intent; after idling for the delay
        // it carries, it launches the shell's activity class, which is a different class from the
        // MelsaVioActivity in this package.
        KillSelfService service = Robolectric.setupService(KillSelfService.class);
        service.onStartCommand(restart, 0, 1);
        BrowserWindows.idle(restart.getLongExtra("Delayed", 0));
        Intent relaunch = shadowOf(service).getNextStartedActivity();
        assertEquals(org.chromium.chrome.shell.MelsaVioActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
