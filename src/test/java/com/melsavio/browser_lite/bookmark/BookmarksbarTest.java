/*
 * Opens a full browser activity through BrowserWindows and checks that the bookmarks bar shows the
 * mobile folder's children as chips. Folder chips and the more button open popups. Each test adds
 * bookmarks through BookmarkManager, then advances the main looper 1500 ms so the bar rebuilds
 * before its views are read.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksbarTest {
    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    private BookmarkManager model;
    private BookmarkId mobile;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowser() {
        window = BrowserWindows.open(null);
        activity = window.get();
        // A zero-length idle runs only the tasks already due, letting the activity finish its
        // startup before the bookmark model is fetched.
        idle(0);
        model = BookmarkManager.getInstance(activity);
        mobile = model.getMobileFolderId();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Bookmarksbar bar() {
        return activity.findViewById(R.id.bookmarksbar);
    }

    private List<String> chips() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < bar().getChildCount(); i++) {
            // Each chip's text is read from its f_title view, so the list follows the bar's child
            // order.
            titles.add(((TextView) bar().getChildAt(i).findViewById(R.id.f_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void showsTheMobileFolderAndOpensFolderChipsAsPopups() {
        model.addBookmark(mobile, 0, "Site", "http://site.example/");
        BookmarkId folder = model.addFolder(mobile, 1, "Folder");
        model.addBookmark(folder, 0, "Inside", "http://inside.example/");
        // The phone bookmarks folder is added at index 2 but must get no chip, as the next
        // assertions show.
        model.addFolder(mobile, 2, BookmarkManager.PHONE_BOOKMARKS_FOLDER_NAME);
        idle(1500);

        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(Arrays.asList("Site", "Folder"), chips());
        // Child 1 is the "Folder" chip. Clicking it opens a popup that lists that folder's one
        // bookmark, not the bar's items.
        bar().getChildAt(1).performClick();
        idle(0);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup items = popup.getContentView().findViewById(R.id.bookmarks_container);
        assertEquals(1, items.getChildCount());
    }

    @Test
    public void itemsThatDoNotFitGoBehindTheMoreButton() {
        for (int i = 0; i < 40; i++) {
            // Forty long titles are more than the bar can fit, forcing the overflow path.
            model.addBookmark(mobile, i, "A rather long bookmark title " + i, "http://site" + i + ".example/");
        }
        idle(1500);

        View more = activity.findViewById(R.id.bookmarksbar_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Fewer than 40 chips fit on the bar, yet the popup from the more button lists all 40
        // bookmarks.
        assertTrue(bar().getChildCount() < 40);
        more.performClick();
        idle(0);
        ViewGroup items = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bookmarks_container);
        assertEquals(40, items.getChildCount());
    }
}
