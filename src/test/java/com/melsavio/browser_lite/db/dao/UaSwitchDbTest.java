/*
 * Tests of the per-site user-agent code: prepopulated lists give sites the codes 1, 2 or 3, and 0
 * for an unlisted host. A choice saved with saveUaAndUrl is found before the lists, and deleting
 * it brings back the listed code. Before each test, the data directory suffix is set and the
 * prepopulated lists are loaded, in that order.
 */
package com.melsavio.browser_lite.db.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melsavio.browser_lite.util.DataPathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UaSwitchDbTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set before initPrepopulatedUA, so the lists are loaded with the suffix already in place.
        DataPathUtils.setPrivateDataDirectorySuffix("browserlite", context);
        UaSwitchDb.initPrepopulatedUA(context);
    }

    @Test
    public void prepopulatedListsGiveTheUserAgentOfASite() {
        // Full URLs with paths and query strings are looked up by their host; the path and the
        // query do not change the code.
        assertEquals(1, UaSwitchDb.getDefualtUA(context, "https://www.taobao.com/item"));
        assertEquals(1, UaSwitchDb.getDefualtUA(context, "https://m.baidu.com/s?wd=x"));
        assertEquals(2, UaSwitchDb.getDefualtUA(context, "https://www.youku.com/"));
        assertEquals(3, UaSwitchDb.getDefualtUA(context, "https://www.apple.com/"));
        assertEquals(0, UaSwitchDb.getDefualtUA(context, "https://unknown.example/"));
    }

    @Test
    public void aSavedChoiceIsLookedUpBeforeTheListsAndDeleted() {
        // Saves code 1 for the www host, with the m host as its pair; the lists give youku 2.
        UaSwitchDb.saveUaAndUrl(context, "www.youku.com", "m.youku.com", 1);

        assertEquals(1, UaSwitchDb.getDefualtUA(context, "https://www.youku.com/"));
        // The m host leads back to the www host it was saved with.
        assertEquals("www.youku.com", UaSwitchDb.getUrlFromAutoDB(context, "m.youku.com"));

        UaSwitchDb.deleteUAItem(context, "m.youku.com", 1);
        // Once the choice is deleted, the lookup returns an empty string, not null, and the site
        // falls back to its listed code 2.
        assertEquals("", UaSwitchDb.getUrlFromAutoDB(context, "m.youku.com"));
        assertEquals(2, UaSwitchDb.getDefualtUA(context, "https://www.youku.com/"));
    }

    @Test
    public void deletingOnTheMobileHostRemovesTheChoiceSavedForTheWwwHost() {
        // The paired host can be null; the choice is still stored under the www host.
        UaSwitchDb.saveUaAndUrl(context, "www.news.example.com.cn", null, 1);
        assertEquals(1, UaSwitchDb.getDbDefualtUA(context, "www.news.example.com.cn"));

        // The delete is given the m host, yet it removes the choice saved under the matching www
        // host.
        UaSwitchDb.deleteUAItem(context, "m.news.example.com.cn", 0);
        assertEquals(0, UaSwitchDb.getDbDefualtUA(context, "www.news.example.com.cn"));
    }

    @Test
    public void nativePagesUseTheUserAgentSetting() {
        // A chrome-native page is in none of the lists, yet it gets 2 rather than the 0 of an
        // unknown host.
        assertEquals(2, UaSwitchDb.getDefualtUA(context, "chrome-native://settings/"));
    }
}
