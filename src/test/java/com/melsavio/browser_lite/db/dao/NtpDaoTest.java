/*
 * Robolectric tests of the new-tab tile table, driven through NtpDao's static calls: first-run
 * seeding from the prepopulated site list, renumbering, the order a tile gets when it is inserted
 * with order 0, and keeping one row per URL. Each test reads the table back through tiles(), so
 * one list comparison checks every row's order number, its URL and the order the rows come back
 * in.
 */
package com.melsavio.browser_lite.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.melsavio.browser_lite.prefs.BrowserPrefs;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.view.ntp.PrepopulatedNtp;
import com.melsavio.browser_lite.view.ntp.SiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NtpDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> tiles() {
        List<String> tiles = new ArrayList<String>();
        for (NtpDao.NtpItem item : NtpDao.getNtpList(context)) {
            tiles.add(item.mOrderNumber + " " + item.mUrl);
        }
        return tiles;
    }

    /**
     * The title is set to the URL only so that the row is complete; the assertions read only the
     * URL and the order number.
     */
    private static NtpDao.NtpItem item(String url, int order) {
        NtpDao.NtpItem item = new NtpDao.NtpItem();
        item.mUrl = url;
        item.mTitle = url;
        item.mOrderNumber = order;
        return item;
    }

    @Test
    public void firstRunSeedsThePrepopulatedSitesOnceInTheirOrder() {
        // The expected list is built from the same prepopulated list that initNtpDb seeds from, so
        // the test does not depend on which sites it holds.
        List<SiteInfo> sites = PrepopulatedNtp.getPrepopulatedPages(context);

        NtpDao.initNtpDb(context);
        NtpDao.insertNtpItem(context, item("https://mine.example/", 50));
        // A second init after a user tile was added must not seed the sites again; the expected
        // list below has each site once, followed by the user tile.
        NtpDao.initNtpDb(context);

        List<String> expected = new ArrayList<String>();
        // Seeded sites are numbered from 1 in list order: the first site is "1 url", the second is
        // "2 url", and so on.
        for (int i = 0; i < sites.size(); i++) {
            expected.add((i + 1) + " " + sites.get(i).url);
        }
        expected.add("50 https://mine.example/");
        assertEquals(expected, tiles());
    }

    @Test
    public void renumberingCountsFromZeroInInsertOrderAndNewTilesGoLast() {
        NtpDao.insertNtpItem(context, item("https://b.example/", 7));
        NtpDao.insertNtpItem(context, item("https://a.example/", 3));
        // Before renumbering, rows come back sorted by order number, not by insert order: a (3) is
        // listed before b (7).
        assertEquals(List.of("3 https://a.example/", "7 https://b.example/"), tiles());

        // Renumbering counts from 0 in insert order, so b, inserted first, gets 0 and a gets 1.
        NtpDao.updateNtpDbOrderNumber(context);
        // A tile added without an order (sync, import) takes the next one after the maximum.
        NtpDao.insertNtpItem(context, item("https://c.example/", 0));

        // c goes last with order 3, and the "ntp_max_order" preference below reads 3 to match.
        assertEquals(List.of("0 https://b.example/", "1 https://a.example/", "3 https://c.example/"), tiles());
        // The "order_number == 0" flag is read with a default of true, so false here means it was
        // written during the calls above.
        assertFalse(BrowserPrefs.getBoolean(context, "order_number == 0", true));
        assertEquals(3, PrefsUtils.getInt(context, "ntp_max_order", 0));
    }

    @Test
    public void aUrlIsStoredOnceAndDeletedByUrl() {
        NtpDao.insertNtpItem(context, item("https://a.example/", 1));
        NtpDao.insertNtpItem(context, item("https://a.example/", 2));
        // The second insert of the same URL is dropped: the first row keeps its order 1.
        assertEquals(List.of("1 https://a.example/"), tiles());

        // The item passed carries order 0, so the delete matches on the URL alone.
        NtpDao.deleteNtp(context, item("https://a.example/", 0));
        assertEquals(List.of(), tiles());
    }
}
