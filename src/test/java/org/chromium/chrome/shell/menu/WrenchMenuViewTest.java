/*
 * Robolectric tests of the settings panel that the toolbar opens. Each test opens a browser window
 * and lets the main looper run. It then sets up what it needs, such as a bookmark, a saved user or
 * an avatar file, opens settings, and checks views, preferences and login state. After each test
 * the window is closed. The local idle helper advances the main looper's clock, so posted and
 * delayed work runs without real waiting.
 */
package org.chromium.chrome.shell.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.util.CircleAvatarDrawable;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.prefs.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WrenchMenuViewTest {
    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowser() {
        window = BrowserWindows.open(null);
        activity = window.get();
        // idle(0) runs only the tasks already due on the main looper, so the window finishes
        // starting before a test touches it.
        idle(0);
    }

    /**
     * Advances the main looper's clock by millis and runs each task that falls due in that time,
     * delayed ones included.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clicks the settings button, lets 300 ms of looper time pass, and returns main_view, which
     * the tests treat as the settings panel.
     */
    private View openSettings() {
        activity.findViewById(R.id.toolbar_settings).performClick();
        idle(300);
        return activity.findViewById(R.id.main_view);
    }

    @Test
    public void theBookmarksBarSwitchHidesAndShowsTheBar() {
        BookmarkManager model = BookmarkManager.getInstance(activity);
        // A bookmark is added to the mobile folder, and 1500 ms of looper time pass, before the
        // bar's visibility is read.
        model.addBookmark(model.getMobileFolderId(), 0, "Site", "http://site.example/");
        idle(1500);
        View bar = activity.findViewById(R.id.bookmarksbar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        View settings = openSettings();
        // Each click on the row flips both the show_bookmark_bar_key preference and the bar's
        // visibility. The preference is read with a default of true, so the check passes only when
        // false was stored.
        settings.findViewById(R.id.show_bookmarksbar_layout).performClick();
        idle(100);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_bookmark_bar_key", true));
        assertEquals(View.GONE, bar.getVisibility());

        settings.findViewById(R.id.show_bookmarksbar_layout).performClick();
        idle(100);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void theUserRowShowsTheUserAndLogoutAsksFirst() {
        // A user is saved with the login time set to now and a tokenExpireTime of 3600, so that
        // settings can show the user row.
        UserInfo user = new UserInfo();
        user.userName = "Pad user";
        user.email = "pad@example.com";
        user.token = "token";
        user.loginTimeMillis = System.currentTimeMillis();
        user.tokenExpireTime = 3600;
        UserInfoStore.saveUserInfo(activity, user);

        View settings = openSettings();
        assertEquals("Pad user", ((TextView) settings.findViewById(R.id.user_textview)).getText().toString());
        assertEquals("pad@example.com", ((TextView) settings.findViewById(R.id.user_email_phone)).getText().toString());

        // Logout is started through the listener rather than by a click. Pressing btn_left after
        // ticking keep-bookmarks must leave the user logged in. On the second call the tick must
        // not survive: the checkbox read earlier is unticked and keep_bookmark_after_logout reads
        // false even with a default of true. Pressing btn_right then logs out.
        LoginManager.getInstance().getLogoutListener().onLogoutClick(user);
        CompoundButton keepBookmarks = ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_common_ll_content);
        keepBookmarks.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertNotNull(LoginManager.getInstance().getCurrentUserInfo(activity));
        LoginManager.getInstance().getLogoutListener().onLogoutClick(user);
        assertFalse(keepBookmarks.isChecked());
        assertFalse(PrefsUtils.getBoolean(activity, "keep_bookmark_after_logout", true));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        idle(300);

        // After the confirmation, no current user is left and the right panel shows no content.
        assertNull(LoginManager.getInstance().getCurrentUserInfo(activity));
        assertFalse(RightPanelManager.getInstance(activity).isShownContent());
    }

    @Test
    public void aTapOnTheAutoSyncRowTurnsBookmarkSyncOff() {
        UserInfo user = new UserInfo();
        user.userName = "Pad user";
        user.token = "token";
        user.loginTimeMillis = System.currentTimeMillis();
        user.tokenExpireTime = 3600;
        user.loginType = "email";
        UserInfoStore.saveUserInfo(activity, user);
        // Clicking the user row opens the account page; its autosync row is then looked up on the
        // whole activity.
        openSettings().findViewById(R.id.user_layout).performClick();
        idle(300);

        activity.findViewById(R.id.account_autosync_bookmark).performClick();
        // One tap must store false for autosync_bookmark, which is read with a default of true,
        // and untick its checkbox.
        assertFalse(PrefsUtils.getBoolean(activity, "autosync_bookmark", true));
        assertFalse(((CompoundButton) activity.findViewById(R.id.account_autosync_bookmark_cb)).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUserRowShowsTheSavedAvatarAsACircle() throws Exception {
        UserInfo user = new UserInfo();
        user.userName = "Pad user";
        user.token = "token";
        user.loginTimeMillis = System.currentTimeMillis();
        user.tokenExpireTime = 3600;
        UserInfoStore.saveUserInfo(activity, user);
        // A 40 by 40 PNG is written to the local photo path before settings opens. With NATIVE
        // graphics mode, Bitmap.compress writes real image data under Robolectric.
        try (FileOutputStream out = new FileOutputStream(HeadPhotoManager.getLocalPhotoPath(activity))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        View settings = openSettings();
        // Only the drawable's type is checked, not its pixels.
        assertTrue(((ImageView) settings.findViewById(R.id.user_imageview)).getDrawable() instanceof CircleAvatarDrawable);
    }
}
