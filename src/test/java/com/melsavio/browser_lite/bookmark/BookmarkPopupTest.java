/*
 * Uses a full browser window, loads a page in the current tab, and works the bookmark popup
 * reached from the toolbar's bookmarks panel. openPopup opens the panel, clicks its add button and
 * returns the content of the latest popup window; whether that popup adds or removes depends on
 * whether the page is already bookmarked. idle advances the main looper 300 ms after each step so
 * posted UI work runs before the next check. The window is opened before each test and closed
 * after it.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BookmarkPopupTest {
    private static final String PAGE = "http://page.example/";
    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    private BookmarkManager model;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowserOnAPage() {
        // The window opens with no intent, and the page is then loaded through BrowserConsole so
        // the popup picks up its URL.
        window = BrowserWindows.open(null);
        activity = window.get();
        idle();
        model = BookmarkManager.getInstance(activity);
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab(PAGE);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The panel's "+" button, which opens the add or the remove popup for the current page. */
    private View openPopup() {
        activity.findViewById(R.id.toolbar_bookmarks).performClick();
        idle();
        activity.findViewById(R.id.main_view).findViewById(R.id.bookmarks_add).performClick();
        idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void addsThePageThenRemovesIt() {
        View add = openPopup();
        // The URL field is filled in from the current page.
        assertEquals(PAGE, ((EditText) add.findViewById(R.id.bookmark_popup_url)).getText().toString());
        ((EditText) add.findViewById(R.id.bookmark_popup_title)).setText("Page");
        add.findViewById(R.id.bookmark_popup_save).performClick();
        idle();
        assertEquals(1, model.getBookmarkByURL(PAGE).size());
        assertEquals("Page", model.getBookmarkByURL(PAGE).get(0).getTitle());

        View remove = openPopup();
        // In remove mode the folder field shows the parent's path ending in a slash, and deleting
        // removes the page's only bookmark.
        assertEquals("移动设备书签/", ((EditText) remove.findViewById(R.id.bookmark_popup_folder)).getText().toString());
        remove.findViewById(R.id.bookmark_popup_del).performClick();
        idle();
        assertEquals(0, model.getBookmarkByURL(PAGE).size());
    }

    @Test
    public void anEmptyTitleIsNotSavedAndANewFolderIsNamedByEnter() {
        View add = openPopup();
        ((EditText) add.findViewById(R.id.bookmark_popup_title)).setText("");
        // Saving with an empty title stores nothing.
        add.findViewById(R.id.bookmark_popup_save).performClick();
        idle();
        assertEquals(0, model.getBookmarkByURL(PAGE).size());

        // New folder adds a folder with the default name at index 0 of the mobile folder and shows
        // its inline editor.
        add.findViewById(R.id.bookmark_popup_newfolder).performClick();
        idle();
        BookmarkId folder = model.getChildAt(model.getMobileFolderId(), 0);
        assertEquals(activity.getString(R.string.string_newfolder), model.getBookmarkById(folder).getTitle());
        EditText editor = (EditText) findEditor(add, folder);
        assertEquals(View.VISIBLE, editor.getVisibility());

        editor.setText("Trips");
        // The IME done action commits the typed name and hides the editor.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals("Trips", model.getBookmarkById(folder).getTitle());
    }

    private View findEditor(View popup, BookmarkId folder) {
        // The root item is the first child of the popup's container; only its direct child folders
        // are searched, and null is returned when none matches.
        FolderTreeItem root = (FolderTreeItem) ((ViewGroup) popup.findViewById(R.id.bookmark_popup_container)).getChildAt(0);
        ViewGroup children = root.findViewById(R.id.folder_container);
        for (int i = 0; i < children.getChildCount(); i++) {
            FolderTreeItem item = (FolderTreeItem) children.getChildAt(i);
            if (item.getBookmarkId().equals(folder)) {
                return item.findViewById(R.id.folder_edit_text);
            }
        }
        return null;
    }
}
