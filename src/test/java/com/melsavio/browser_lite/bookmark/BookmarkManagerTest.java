/*
 * Exercises BookmarkManager over the browser content provider: adding, moving, renaming and
 * deleting folders and bookmarks, observer notification, sibling-unique folder titles, and the
 * change journal kept by BookmarkChangeTracker. setUp registers the provider, gets the manager for
 * the application context and initialises the database, and tearDown destroys the manager. titles
 * lists a folder's children by title, with the flags choosing folders, bookmarks or both.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.db.BrowserProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
    private Context context;
    private BookmarkManager model;
    private BookmarkId mobile;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BrowserProvider.class, BrowserProviderContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        model = BookmarkManager.getInstance(context);
        model.initBookmarkDb();
        mobile = model.getMobileFolderId();
    }

    @After
    public void tearDown() {
        model.destroy();
    }

    private List<String> titles(BookmarkId folder, boolean folders, boolean bookmarks) {
        List<String> titles = new ArrayList<String>();
        for (BookmarkId id : model.getChildIDs(folder, folders, bookmarks)) {
            titles.add(model.getBookmarkById(id).getTitle());
        }
        return titles;
    }

    @Test
    public void addsFoldersAndBookmarksUnderTheMobileFolder() {
        // setUp already initialised the database, so this second call returns false.
        assertTrue(!model.initBookmarkDb());
        BookmarkId news = model.addFolder(mobile, 0, "News");
        // A second folder with the same title under the same parent gets a numeric suffix: "News"
        // is stored as "News1".
        model.addFolder(mobile, 1, "News");
        BookmarkId site = model.addBookmark(news, 0, "Example", "http://example.com/");

        assertEquals(Arrays.asList("News", "News1"), titles(mobile, true, false));
        assertEquals(Arrays.asList("Example"), titles(news, true, true));
        BookmarkNode node = model.getBookmarkByURL("http://example.com/").get(0);
        assertEquals(site, node.getId());
        assertEquals(news, node.getParentId());
        // The path runs from the mobile folder's own title down to the bookmark itself.
        assertEquals(Arrays.asList("移动设备书签", "News", "Example"),
                BookmarkManager.getBookmarkPathIncludeSelf(model, site));
    }

    @Test
    public void deletingAFolderRemovesEverythingInIt() {
        BookmarkId outer = model.addFolder(mobile, 0, "Outer");
        BookmarkId inner = model.addFolder(outer, 0, "Inner");
        BookmarkId deep = model.addBookmark(inner, 0, "Deep", "http://deep.example/");
        BookmarkId kept = model.addBookmark(mobile, 0, "Kept", "http://kept.example/");

        // Deleting the outer folder also removes the folder and bookmark nested inside it, while
        // its sibling stays.
        model.deleteBookmarks(Arrays.asList(outer));

        assertNull(model.getBookmarkById(inner));
        assertNull(model.getBookmarkById(deep));
        assertEquals(Arrays.asList(kept), model.getChildIDs(mobile, true, true));
    }

    @Test
    public void deletingByUrlRemovesEveryCopy() {
        BookmarkId folder = model.addFolder(mobile, 0, "Folder");
        model.addBookmark(mobile, 0, "One", "http://same.example/");
        model.addBookmark(folder, 0, "Two", "http://same.example/");

        // Both copies go although they live in different folders; the folder that held one of them
        // stays, now empty.
        model.deleteBookmarksByURL("http://same.example/");

        assertEquals(0, model.getBookmarkByURL("http://same.example/").size());
        assertEquals(Arrays.asList(folder), model.getChildIDs(mobile, true, true));
    }

    @Test
    public void movesAndRenamesReachObserversOnce() {
        final List<String> events = new ArrayList<String>();
        BookmarkManager.BookmarkObserver observer = new BookmarkManager.BookmarkObserver() {
            @Override
            public void bookmarkModelChanged() {
                events.add("changed");
            }
        };
        model.addObserver(observer);
        // Registering twice still gives one call per change: addFolder, addBookmark, the move and
        // the rename make four events, and the URL change after removal adds none.
        model.addObserver(observer);
        BookmarkId target = model.addFolder(mobile, 0, "Target");
        BookmarkId site = model.addBookmark(mobile, 0, "Site", "http://site.example/");
        model.moveBookmark(site, target, 0);
        model.setBookmarkTitle(site, "Renamed");
        model.removeObserver(observer);
        model.removeObserver(observer);
        // A removed observer no longer hears changes, but the change itself is still applied.
        model.setBookmarkUrl(site, "http://other.example/");

        assertEquals(4, events.size());
        assertEquals(Arrays.asList("Renamed"), titles(target, true, true));
        assertEquals("http://other.example/", model.getBookmarkById(site).getUrl());
    }

    @Test
    public void folderTitlesMustDifferFromTheirSiblings() {
        BookmarkId first = model.addFolder(mobile, 0, "First");
        model.addFolder(mobile, 1, "Second");

        // A folder may keep its own title, but a sibling's title or an empty one is rejected.
        assertTrue(model.isValidTitle(first, "First"));
        assertTrue(!model.isValidTitle(first, "Second"));
        assertTrue(!model.isValidTitle(first, ""));
    }

    @Test
    public void theChangeJournalRecordsOnlyWhileLoggedInAndSurvivesARestart() {
        BookmarkChangeTracker tracker = BookmarkChangeTracker.getInstance(context, model);
        model.setMelsaVioBookmarksChangeRecorder(tracker);
        // The journal starts empty, and a change made while logged out is not recorded.
        tracker.clear();
        model.addBookmark(mobile, 0, "Before", "http://before.example/");
        assertTrue(!tracker.hasChanged());

        // After login the add and the rename are both journalled.
        tracker.updateLoginState(true);
        BookmarkId site = model.addBookmark(mobile, 0, "Site", "http://site.example/");
        model.setBookmarkTitle(site, "Renamed");
        model.destroy();

        // Destroying the manager and getting fresh instances reads the journal back, showing it
        // was persisted.
        BookmarkChangeTracker reloaded = BookmarkChangeTracker.getInstance(context, BookmarkManager.getInstance(context));
        List<BookmarkChange> changes = reloaded.getList();
        assertEquals(2, changes.size());
        assertEquals(BookmarkChange.CHANGE_TYPE_ADD, changes.get(0).mType);
        assertEquals(BookmarkChange.CHANGE_TYPE_MODIFY_TITLE, changes.get(1).mType);
        assertEquals("Renamed", changes.get(1).mTitle);
        // The rename entry keeps both the new and the old title.
        assertEquals("Site", changes.get(1).mOldTitle);
        reloaded.onLogOut();
        reloaded.onDestroy();
        // model is reassigned so tearDown destroys the current manager instance rather than the
        // one already destroyed.
        model = BookmarkManager.getInstance(context);
    }
}
