/*
 * Runs BookmarkImporter on Netscape-format HTML files written to a temporary folder and checks the
 * resulting tree under the mobile folder. Each test registers the browser content provider and
 * initialises the bookmark database first, and destroys the manager afterwards. The importer
 * reports its outcome by toast, so importFile polls the main looper until a toast appears and ties
 * the confirm callback to the success message. tree renders a folder as its title followed by its
 * children's list, and a bookmark as its title and URL.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.db.BrowserProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkImporterTest {
    /**
     * A folder "Tools" holding one link with escaped ampersands, then one top-level link; the
     * tests expect the entities decoded.
     */
    private static final String EXPORTED = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
            + "<TITLE>Bookmarks</TITLE>\n"
            + "<H1>Bookmarks</H1>\n"
            + "<DL><p>\n"
            + "    <DT><H3 ADD_DATE=\"1\" FOLDED>Tools</H3>\n"
            + "    <DL><p>\n"
            + "        <DT><A HREF=\"http://search.example/?q=a&amp;lang=en\">Search &amp; find</A>\n"
            + "    </DL><p>\n"
            + "    <DT><A HREF=\"http://top.example/\">Top</A>\n"
            + "</DL><p>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private BookmarkManager model;
    private BookmarkId mobile;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BrowserProvider.class, BrowserProviderContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        model = BookmarkManager.getInstance(activity);
        model.initBookmarkDb();
        mobile = model.getMobileFolderId();
    }

    @After
    public void tearDown() {
        model.destroy();
    }

    private String importFile(String path, boolean merge) throws InterruptedException {
        // A one-element array lets the anonymous listener record the call.
        final boolean[] confirmed = {false};
        // Resetting keeps a toast from an earlier import in the same test from ending the wait at
        // once.
        ShadowToast.reset();
        new BookmarkImporter(activity, path, merge, new BookmarkImporter.ImportConfirmListener() {
            @Override
            public void onConfirm() {
                confirmed[0] = true;
            }
        });
        // Up to 200 rounds of 20 ms sleep and 20 ms of looper time, stopping once any toast is
        // shown.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // onConfirm must have run exactly when the toast is the success message, and never for an
        // error.
        assertEquals(ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.import_successed)),
                confirmed[0]);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private String write(String content) throws Exception {
        // newFile fails if the name already exists, so write can be called only once per test.
        File file = folder.newFile("bookmarks.html");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file.getPath();
    }

    private List<String> tree(BookmarkId folderId) {
        List<String> out = new ArrayList<String>();
        for (BookmarkId id : model.getChildIDs(folderId, true, true)) {
            BookmarkNode node = model.getBookmarkById(id);
            out.add(node.isFolder() ? node.getTitle() + tree(id) : node.getTitle() + " " + node.getUrl());
        }
        return out;
    }

    @Test
    public void importsAnExportedFileIntoANewFolder() throws Exception {
        model.addBookmark(mobile, 0, "Mine", "http://mine.example/");

        // With the flag false, existing bookmarks stay and the file's tree goes into a new folder
        // named bookmarks_imported-0 placed after them.
        assertEquals(activity.getString(R.string.import_successed), importFile(write(EXPORTED), false));

        assertEquals(Arrays.asList("Mine http://mine.example/",
                "bookmarks_imported-0[Tools[Search & find http://search.example/?q=a&lang=en], Top http://top.example/]"),
                tree(mobile));
    }

    @Test
    public void replacingKeepsOnlyTheSyncedFolders() throws Exception {
        model.addBookmark(mobile, 0, "Mine", "http://mine.example/");
        // A folder named PHONE_BOOKMARKS_FOLDER_NAME is the one kept when the flag is true.
        BookmarkId phone = model.addFolder(mobile, 1, BookmarkManager.PHONE_BOOKMARKS_FOLDER_NAME);

        importFile(write(EXPORTED), true);

        List<String> top = tree(mobile);
        // With the flag true, "Mine" is gone and three entries remain: the kept phone folder,
        // still first and empty, then the file's Tools folder and Top link at top level.
        assertEquals(3, top.size());
        assertTrue(top.contains("bookmarks_from_phone[]"));
        assertTrue(top.contains("Top http://top.example/"));
        assertEquals(phone, model.getChildIDs(mobile, true, true).get(0));
    }

    @Test
    public void replacingWithAFileWithoutBookmarksIsAnErrorAndKeepsTheBookmarks() throws Exception {
        model.addBookmark(mobile, 0, "Mine", "http://mine.example/");
        String headersOnly = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n"
                + "<H1>Bookmarks</H1>\n<DL><p>\n</DL><p>\n";

        // A file with headers and an empty list fails, and even with the flag true nothing
        // existing is removed.
        assertEquals(activity.getString(R.string.import_error), importFile(write(headersOnly), true));
        assertEquals(Arrays.asList("Mine http://mine.example/"), tree(mobile));
    }

    @Test
    public void aMissingOrTooLargeFileIsAnError() throws Exception {
        String error = activity.getString(R.string.import_error);
        // A path that does not exist fails.
        assertEquals(error, importFile(new File(folder.getRoot(), "none.html").getPath(), false));

        StringBuilder big = new StringBuilder(EXPORTED);
        // Filler lines push the file past 5 MiB; that file fails too and adds nothing to the
        // mobile folder.
        while (big.length() <= 5 * 1024 * 1024) {
            big.append("<DT><A HREF=\"http://filler.example/\">Filler</A>\n");
        }
        assertEquals(error, importFile(write(big.toString()), false));
        assertEquals(0, model.getChildIDs(mobile, true, true).size());
    }
}
