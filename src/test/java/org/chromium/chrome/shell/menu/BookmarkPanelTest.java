/*
 * Drives the bookmark panel of a new browser window against the BookmarkManager model, whose
 * mobile folder each test fills directly before the panel opens. The tests compare the panel's
 * rows with the model after expanding a folder, opening a bookmark, deleting behind a confirm
 * dialog, making and naming a folder, moving into a folder picked in a popup, importing an HTML
 * file, and switching panels. Clicks pair performClick with a run of the main looper, so work the
 * panel posts is done before the asserts.
 */
package org.chromium.chrome.shell.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.bookmark.BookmarkEditItem;
import com.melsavio.browser_lite.bookmark.BookmarkId;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.ContentTreeFolderItem;
import com.melsavio.browser_lite.bookmark.ContentTreeUrlItem;
import com.melsavio.browser_lite.bookmark.FolderTreeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkPanelTest {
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
        // The window opens with no intent; idling once runs its posted setup before the model is
        // read.
        window = BrowserWindows.open(null);
        activity = window.get();
        idle(0);
        model = BookmarkManager.getInstance(activity);
        mobile = model.getMobileFolderId();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that come due; with 0 it
        // runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View panel() {
        return activity.findViewById(R.id.main_view);
    }

    /**
     * Returns the container of the panel's top-level rows, read 300 ms after the toolbar button
     * opens the panel.
     */
    private ViewGroup openPanel() {
        activity.findViewById(R.id.toolbar_bookmarks).performClick();
        idle(300);
        return panel().findViewById(R.id.bookmarks_container);
    }

    private void click(int id) {
        panel().findViewById(id).performClick();
        idle(0);
    }

    private List<String> titles(BookmarkId folder) {
        List<String> titles = new ArrayList<String>();
        for (BookmarkId id : model.getChildIDs(folder, true, true)) {
            titles.add(model.getBookmarkById(id).getTitle());
        }
        return titles;
    }

    /**
     * Unlike performClick, a touch pair at 1,1 goes through the view's touch handling; no idle
     * follows because the caller's next click idles.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void listsFoldersFirstExpandsThemAndOpensABookmark() {
        // The bookmark is added before the folder, yet the panel lists the folder first.
        model.addBookmark(mobile, 0, "Top", "http://top.example/");
        BookmarkId news = model.addFolder(mobile, 1, "News");
        model.addBookmark(news, 0, "Inside", "http://inside.example/");

        ViewGroup list = openPanel();
        assertTrue(RightPanelManager.getInstance(activity).isShownContent(RightPanelManager.CONTENT_TYPE_BOOKMARKS));
        assertEquals(2, list.getChildCount());
        ContentTreeFolderItem folder = (ContentTreeFolderItem) list.getChildAt(0);
        assertEquals("News", folder.getTitle());
        assertTrue(list.getChildAt(1) instanceof ContentTreeUrlItem);
        // Clicking the folder's info row expands it, filling its child container with one row for
        // the bookmark inside.
        folder.findViewById(R.id.folder_info).performClick();
        ViewGroup children = folder.findViewById(R.id.folder_container);
        assertEquals(1, children.getChildCount());

        // Opening that row loads its URL in the current tab, and the panel is closed 300 ms later.
        children.getChildAt(0).performClick();
        idle(300);
        assertEquals("http://inside.example/", BrowserConsole.getInstance(activity).getUrlInCurrentTab());
        assertFalse(RightPanelManager.getInstance(activity).isShownContent());
    }

    @Test
    public void managerDeletesTheSelectionOnlyAfterConfirming() {
        BookmarkId keep = model.addBookmark(mobile, 0, "Keep", "http://keep.example/");
        model.addBookmark(mobile, 0, "Drop", "http://drop.example/");
        ViewGroup list = openPanel();
        click(R.id.bookmarks_manager);
        assertFalse(panel().findViewById(R.id.bookmark_delete).isEnabled());

        // The selected second row is the one deleted: only Keep is left after confirming.
        list.getChildAt(1).performClick();
        click(R.id.bookmark_delete);
        // The left dialog button cancels, so both bookmarks remain; the right one then confirms
        // the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertEquals(2, titles(mobile).size());
        click(R.id.bookmark_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();

        assertEquals(Arrays.asList(keep), model.getChildIDs(mobile, true, true));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void managerMakesANewFolderAndRenamesItInPlace() {
        ViewGroup list = openPanel();
        click(R.id.bookmarks_manager);
        // The new folder appears as an edit item at the end of the list, and its text field takes
        // the name.
        click(R.id.btn_newfolder);
        BookmarkEditItem edit = (BookmarkEditItem) list.getChildAt(list.getChildCount() - 1);
        ((EditText) edit.findViewById(R.id.folder_edit_text)).setText("Reading");

        // Done stores the name in the model, and the list then shows the folder, titled Reading,
        // as its first row.
        click(R.id.bookmark_done);

        assertEquals(Arrays.asList("Reading"), titles(mobile));
        assertEquals("Reading", ((ContentTreeFolderItem) list.getChildAt(0)).getTitle());
    }

    @Test
    public void movesTheSelectionIntoTheChosenFolder() {
        BookmarkId target = model.addFolder(mobile, 0, "Target");
        model.addBookmark(mobile, 1, "Site", "http://site.example/");
        ViewGroup list = openPanel();
        click(R.id.bookmarks_manager);
        // Folders are listed first, so row 1 is the Site bookmark.
        list.getChildAt(1).performClick();

        click(R.id.btn_moveto);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // The popup's folder tree starts from one root item, and the first folder under it must be
        // Target.
        FolderTreeItem root = (FolderTreeItem) ((ViewGroup) content.findViewById(R.id.bookmark_popup_container)).getChildAt(0);
        FolderTreeItem targetItem = (FolderTreeItem) ((ViewGroup) root.findViewById(R.id.folder_container)).getChildAt(0);
        assertEquals(target, targetItem.getBookmarkId());
        // A touch on the folder's info row picks it as the destination; the popup's select button
        // then moves Site into it.
        tap(targetItem.findViewById(R.id.folder_info));
        content.findViewById(R.id.bookmark_popup_select).performClick();
        idle(0);

        assertEquals(Arrays.asList("Target"), titles(mobile));
        assertEquals(Arrays.asList("Site"), titles(target));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void showsOnePanelAtATimeAndBackClosesIt() {
        RightPanelManager panels = RightPanelManager.getInstance(activity);
        openPanel();
        // Opening settings while bookmarks show replaces them, so the panel holds one child.
        activity.findViewById(R.id.toolbar_settings).performClick();
        idle(300);

        assertTrue(panels.isShownContent(RightPanelManager.CONTENT_TYPE_SETTINGS));
        assertEquals(1, ((ViewGroup) panel()).getChildCount());
        // Back is consumed while a panel shows and closes it; with none showing it returns false.
        assertTrue(panels.handleBackKey());
        idle(300);
        assertFalse(panels.isShownContent());
        assertFalse(panels.handleBackKey());
    }

    @Test
    public void importsTheFileNamedInTheImportDialogAsANewFolder() throws Exception {
        File file = new File(activity.getCacheDir(), "bookmarks.html");
        FileOutputStream out = new FileOutputStream(file);
        // A bookmark HTML file with one link, written to the cache dir so its path can be typed
        // into the import dialog.
        out.write("<DL><p>\n<DT><A HREF=\"http://imported.example/\">Imported</A>\n</DL><p>\n".getBytes("UTF-8"));
        out.close();
        ViewGroup list = openPanel();
        click(R.id.bookmarks_manager);

        click(R.id.btn_import);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog.findViewById(R.id.common_ll_content);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText(file.getPath());
        // The path goes in the dialog's last content field; confirming imports the file as a new
        // folder at index 0 of the mobile folder.
        dialog.findViewById(R.id.btn_right).performClick();
        idle(300);

        BookmarkId imported = model.getChildAt(mobile, 0);
        assertEquals("bookmarks_imported-0", model.getBookmarkById(imported).getTitle());
        assertEquals(Arrays.asList("Imported"), titles(imported));
        // The model stores the folder as bookmarks_imported-0, while its list row shows the
        // my_import string resource.
        assertEquals(activity.getString(R.string.my_import), ((ContentTreeFolderItem) list.getChildAt(0)).getTitle());
    }
}
