/*
 * Builds an old browser profile on disk and checks that ChromiumDataImporter detects it, imports
 * it once and reports onFinish. The profile has a Bookmarks JSON file, History and Favicons SQLite
 * databases, and an ntp table in the app's databases folder. The checks then go through the
 * content provider, BookmarkManager and NtpDao. They cover the bookmark tree, converted
 * timestamps, a large download size, the favicon blob and the new-tab tile.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.NtpDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChromiumDataImporterTest {
    /** 2020-06-01T00:00:00Z, in milliseconds since 1970 and as the old profile stores it. */
    private static final long JUNE_2020 = 1590969600000L;
    /**
     * Adds 11644473600000 ms, the gap between the profile's epoch and the Unix epoch, then scales
     * to microseconds. So 1590969600000 + 11644473600000 = 13235443200000 ms, giving
     * 13235443200000000.
     */
    private static final long JUNE_2020_PROFILE = (JUNE_2020 + 11644473600000L) * 1000;

    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BrowserProvider.class, BrowserProviderContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BookmarkManager.getInstance(context).destroy();
    }

    private File writeProfile() throws Exception {
        // Context.getDir adds the "app_" prefix, so the profile lives in app_chromeshell/Default
        // under the app's data folder.
        File profile = new File(context.getDir("chromeshell", Context.MODE_PRIVATE), "Default");
        profile.mkdirs();
        // One "synced" root folder named "Synced" holding one url. The times are written as quoted
        // strings, as in the profile's format.
        String bookmarks = "{\"roots\":{\"synced\":{\"id\":5,\"name\":\"Synced\",\"type\":\"folder\",\"date_added\":\""
                + JUNE_2020_PROFILE + "\",\"children\":[{\"id\":6,\"name\":\"Example\",\"type\":\"url\","
                + "\"url\":\"http://example.com/\",\"date_added\":\"" + JUNE_2020_PROFILE + "\"}]}}}";
        FileOutputStream out = new FileOutputStream(new File(profile, "Bookmarks"));
        out.write(bookmarks.getBytes("UTF-8"));
        out.close();
        SQLiteDatabase history = SQLiteDatabase.openOrCreateDatabase(new File(profile, "History"), null);
        history.execSQL("CREATE TABLE urls (url TEXT, title TEXT, visit_count INTEGER, last_visit_time INTEGER)");
        history.execSQL("INSERT INTO urls VALUES ('http://visited.example/', 'Visited', 3, " + JUNE_2020_PROFILE + ")");
        history.execSQL("CREATE TABLE downloads (current_path TEXT, target_path TEXT, referrer TEXT,"
                + " mime_type TEXT, start_time INTEGER, total_bytes INTEGER, state INTEGER)");
        // 3,000,000,000 bytes is above the int limit of 2,147,483,647, so the size check shows it
        // is kept as a long.
        history.execSQL("INSERT INTO downloads VALUES ('/sdcard/Download/big.iso', '/sdcard/Download/big.iso',"
                + " 'http://files.example/big.iso', 'application/x-iso9660-image', " + JUNE_2020_PROFILE + ", 3000000000, 1)");
        history.close();
        SQLiteDatabase favicons = SQLiteDatabase.openOrCreateDatabase(new File(profile, "Favicons"), null);
        favicons.execSQL("CREATE TABLE icon_mapping (page_url TEXT, icon_id INTEGER)");
        favicons.execSQL("CREATE TABLE favicon_bitmaps (icon_id INTEGER, image_data BLOB)");
        favicons.execSQL("INSERT INTO icon_mapping VALUES ('http://example.com/', 1)");
        // A four-byte blob; the test checks only that four bytes arrive in the images table for
        // this page's url.
        favicons.execSQL("INSERT INTO favicon_bitmaps VALUES (1, x'89504e47')");
        favicons.close();
        // The databases folder sits beside the files folder, which is where useraction.db with its
        // ntp table is placed.
        File databases = new File(context.getFilesDir().getParentFile(), "databases");
        databases.mkdirs();
        SQLiteDatabase tiles = SQLiteDatabase.openOrCreateDatabase(new File(databases, "useraction.db"), null);
        tiles.execSQL("CREATE TABLE ntp (url TEXT, title TEXT, order_number INTEGER)");
        tiles.execSQL("INSERT INTO ntp VALUES ('http://tile.example/', 'Tile', 0)");
        tiles.close();
        return profile;
    }

    private long longOf(android.net.Uri uri, String column) {
        // Reads the first row that has a url and returns the column as a long. It asserts that
        // such a row exists.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, "url IS NOT NULL", null, null);
        assertTrue(cursor.moveToFirst());
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    @Test
    public void upgradesAnOldProfileOnce() throws Exception {
        // With no profile on disk there is nothing to upgrade. The same check turns true after
        // writeProfile and false again after the import, so it runs once.
        assertTrue(!ChromiumDataImporter.shouldUpdateVersion(context));
        writeProfile();
        assertTrue(ChromiumDataImporter.shouldUpdateVersion(context));

        final CountDownLatch finished = new CountDownLatch(1);
        ChromiumDataImporter.init(context, new ChromiumDataImporter.ImportListener() {
            @Override
            public void onFinish() {
                finished.countDown();
            }
        });
        // The import finishes off the test thread, so this waits up to 20 s for onFinish and fails
        // if it never comes.
        assertTrue(finished.await(20, TimeUnit.SECONDS));

        assertTrue(!ChromiumDataImporter.shouldUpdateVersion(context));
        BookmarkManager model = BookmarkManager.getInstance(context);
        BookmarkId mobile = model.getMobileFolderId();
        // The profile's "Synced" root is imported as the mobile folder itself and keeps its name.
        assertEquals("Synced", model.getBookmarkById(mobile).getTitle());
        BookmarkNode example = model.getBookmarkById(model.getChildAt(mobile, 0));
        assertEquals("http://example.com/", example.getUrl());
        // Every created column must come back as JUNE_2020 in milliseconds, so the epoch shift and
        // the microsecond scale are both undone.
        assertEquals(JUNE_2020, longOf(BrowserProviderContract.BookmarksContract.CONTENT_URI, "created"));
        assertEquals(JUNE_2020, longOf(BrowserProviderContract.HistoryContract.CONTENT_URI, "created"));
        assertEquals(3000000000L, longOf(BrowserProviderContract.DownloadContract.CONTENT_URI, "size"));
        assertEquals(JUNE_2020, longOf(BrowserProviderContract.DownloadContract.CONTENT_URI, "created"));
        Cursor icon = context.getContentResolver().query(BrowserProviderContract.ImagesContract.CONTENT_URI,
                new String[]{"fav_icon"}, "url_key = ?", new String[]{"http://example.com/"}, null);
        assertTrue(icon.moveToFirst());
        assertEquals(4, icon.getBlob(0).length);
        icon.close();
        // The ntp row in useraction.db becomes the first tile NtpDao returns.
        assertEquals("http://tile.example/", NtpDao.getNtpList(context).get(0).mUrl);
    }
}
