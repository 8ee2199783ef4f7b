/*
 * Exercises HistoryDao and the history provider URIs under Robolectric. It covers visits recorded
 * with counts and titles, the day-grouped cursor the history panel loads, and icon storage with
 * lookup by host and size. It also covers single and full deletes and trimming once the table
 * reaches 250 rows. visit goes through updateVisitedHistory, while insertVisit writes a row
 * straight through the provider with a chosen created time, so tests can place rows in the past.
 */
package com.melsavio.browser_lite.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melsavio.browser_lite.db.BrowserProviderContract.HistoryContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.HistoryGroupContract;
import com.melsavio.browser_lite.model.BrowseRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private void visit(String url, String title) {
        // The same url is passed for both url arguments.
        HistoryDao.updateVisitedHistory(resolver, url, url, title, false);
    }

    private void insertVisit(String url, long created) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", url);
        values.put("created", created);
        resolver.insert(HistoryContract.CONTENT_URI, values);
    }

    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Header rows, those with COLUMN_HEAD equal to 1, get a "# " prefix, so expected lists
            // can show group titles and visits together.
            rows.add((cursor.getInt(HistoryGroupContract.COLUMN_HEAD) == 1 ? "# " : "")
                    + cursor.getString(HistoryGroupContract.COLUMN_TITLE));
        }
        cursor.close();
        return rows;
    }

    private String storedTitle(String url) {
        Cursor cursor = resolver.query(HistoryContract.CONTENT_URI, HistoryContract.PROJECTION, "url = ?",
                new String[]{url}, null);
        // The cursor is read without checking moveToFirst, so callers must ask only for urls
        // already stored.
        cursor.moveToFirst();
        String title = cursor.getString(HistoryContract.COLUMN_TITLE);
        cursor.close();
        return title;
    }

    private int historyCount() {
        Cursor cursor = resolver.query(HistoryContract.CONTENT_URI, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void visitsAreRecordedCountedAndGroupedByDayForTheHistoryPanel() throws InterruptedException {
        visit("https://a.example/", "Page A");
        // A second visit to the same url bumps its visit count to 2 instead of adding a row.
        visit("https://a.example/", "Page A");
        // The short sleep gives the b.example visit a later timestamp, so it is the newest row and
        // tops the Today group.
        Thread.sleep(5); // the newest visit comes a few milliseconds later
        // A title equal to the url is stored as "b.example/x", with the scheme dropped, as the
        // assertion below shows.
        visit("http://b.example/x", "http://b.example/x");
        BrowseRecord latest = HistoryDao.getLastestHisInfo(context);
        Cursor newest = resolver.query(HistoryContract.CONTENT_URI, HistoryContract.PROJECTION, null, null,
                HistoryContract.DEFAULT_SORT_ORDER);
        newest.moveToFirst();
        // 3 × 86,400,000 = 259,200,000 ms, three days before the newest visit, which places this
        // row in the "Earlier" group.
        insertVisit("https://old.example/", newest.getLong(HistoryContract.COLUMN_DATE) - 3 * 86400000L);
        newest.close();

        Cursor a = resolver.query(HistoryContract.CONTENT_URI, HistoryContract.PROJECTION, "url = ?",
                new String[]{"https://a.example/"}, null);
        a.moveToFirst();
        assertEquals(2, a.getInt(HistoryContract.COLUMN_VISIT));
        a.close();
        assertEquals("b.example/x", latest.getTitle());

        // What the history panel loads, then what its search box asks for.
        assertEquals(List.of("# Today", "b.example/x", "Page A", "# Earlier", "https://old.example/"),
                rows(resolver.query(HistoryGroupContract.CONTENT_URI, null, null, null, null)));
        // With is_head=0 the grouped URI returns visit rows only. Only a.example contains "a.ex"
        // in its url or title, so just "Page A" matches.
        Uri rowsOnly = HistoryGroupContract.CONTENT_URI.buildUpon().appendQueryParameter("is_head", "0").build();
        assertEquals(List.of("Page A"), rows(resolver.query(rowsOnly, null,
                "url LIKE '%a.ex%' OR title LIKE '%a.ex%'", null, null)));
    }

    @Test
    public void aRevisitBeforeTheTitleLoadsKeepsTheTitleAndANewTitleReplacesIt() {
        visit("https://t.example/", "Real title");
        // Revisiting with the url as the title, as before a page's title has loaded, keeps the
        // real title. A different title replaces it.
        visit("https://t.example/", "https://t.example/");
        assertEquals("Real title", storedTitle("https://t.example/"));

        visit("https://t.example/", "Newer title");
        assertEquals("Newer title", storedTitle("https://t.example/"));
    }

    @Test
    public void iconsWrittenWithHistoryAreReadBackForTheSiteHost() {
        String url = "https://www.site.example/page";
        visit(url, "Site");
        byte[] favicon = {1, 2, 3};
        byte[] touchIcon = {4, 5, 6};

        // As the tab stores them: the favicon and the touch icon as updates of the history row.
        ContentValues values = new ContentValues();
        values.put("fav_icon", favicon);
        values.put("url", url);
        // The favicon is written as an update of the history row, matched by its url.
        resolver.update(HistoryContract.CONTENT_URI, values, "url=? OR url=?", new String[]{url, url});
        values = new ContentValues();
        // Touch icons are keyed by url_key with their own url and pixel size, separate from the
        // favicon.
        values.put("url_key", url);
        values.put("touch_icon_url", "https://www.site.example/apple-touch-icon.png");
        values.put("touch_icon", touchIcon);
        values.put("touch_icon_size", 57);
        resolver.update(HistoryContract.CONTENT_URI, values, "url=?", new String[]{url});

        // A different page on the same host gets the stored favicon. A host with no icon gets
        // null.
        assertArrayEquals(favicon, HistoryDao.getFavicon(context, "https://www.site.example/other"));
        // Asking for 48 returns the single 57-pixel touch icon, which is not smaller than asked.
        assertArrayEquals(touchIcon, HistoryDao.getTouchIcon(context, url, 48));
        assertNull(HistoryDao.getFavicon(context, "https://site2.example/"));
        Cursor group = resolver.query(HistoryGroupContract.CONTENT_URI, null, "url = ?", new String[]{url}, null);
        // The last row of the grouped cursor is the visit row, so the favicon is also exposed
        // through the history panel's query.
        group.moveToLast();
        assertArrayEquals(favicon, group.getBlob(HistoryGroupContract.COLUMN_FAV_ICON));
        group.close();
    }

    @Test
    public void touchIconLookupPrefersTheClosestSizeNotSmallerThanAskedElseTheClosest() {
        for (int size : new int[]{32, 180, 120}) {
            ContentValues values = new ContentValues();
            values.put("url_key", "https://icons.example/" + size);
            values.put("touch_icon", new byte[]{(byte) size});
            values.put("touch_icon_size", size);
            // The selection url=? "none" matches no history row, yet the icons are still stored
            // under their url_key. Each blob's one byte is its size.
            resolver.update(HistoryContract.CONTENT_URI, values, "url=?", new String[]{"none"});
        }

        // For 100 the candidates not smaller are 120 and 180, and 120 is closest. For 200 none is
        // large enough, so 180, the closest, is returned. (byte) 180 wraps to −76, hence the cast.
        assertArrayEquals(new byte[]{120}, HistoryDao.getTouchIcon(context, "https://icons.example/", 100));
        assertArrayEquals(new byte[]{(byte) 180}, HistoryDao.getTouchIcon(context, "https://icons.example/", 200));
    }

    @Test
    public void rowsAndAllHistoryAreDeleted() {
        visit("https://a.example/", "A");
        visit("https://b.example/", "B");
        // The latest row is the b.example visit. Deleting it succeeds once, and the second call
        // finds no row and returns false.
        int id = HistoryDao.getLastestHisInfo(context).getId();

        assertEquals(true, HistoryDao.deleteHistoryById(context, id));
        assertEquals(false, HistoryDao.deleteHistoryById(context, id));
        assertEquals(1, historyCount());
        HistoryDao.clearAllHistories(context);
        assertEquals(0, historyCount());
    }

    @Test
    public void aNewUrlDropsTheFiveOldestRowsOnceThereAre250() {
        for (int i = 0; i < 250; i++) {
            // Created times of −1000000 + i make site0 the oldest and put every row before any
            // real visit.
            insertVisit("https://site" + i + ".example/", i - 1000000L);
        }

        // A url already stored doesn't trigger trimming, so the count stays at 250.
        visit("https://site0.example/", "known url: nothing dropped");
        assertEquals(250, historyCount());
        visit("https://new.example/", "New");

        // 250 − 5 + 1 = 246. site0, just revisited, survives, while site5 is dropped and site6
        // remains.
        assertEquals(246, historyCount());
        assertEquals(true, HistoryDao.isHistoryUrlExist("url = 'https://site0.example/'", context));
        assertEquals(false, HistoryDao.isHistoryUrlExist("url = 'https://site5.example/'", context));
        assertEquals(true, HistoryDao.isHistoryUrlExist("url = 'https://site6.example/'", context));
    }
}
