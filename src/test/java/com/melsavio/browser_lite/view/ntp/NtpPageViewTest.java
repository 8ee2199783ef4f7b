/*
 * Robolectric tests of the new-tab page grid. The grid is a RecyclerView whose NtpAdapter list
 * holds the sites from the NtpDao table, followed by two special tiles: an add tile and then a
 * modify tile. Tests click tiles, type into dialogs, write to the table directly or feed
 * NtpChangeRecorder a finished sync, and then check both the adapter's list and the table. The
 * idle helper lets the main looper run and then forces a measure and layout at 1080 px wide, so
 * view holders exist for the positions the tests click.
 */
package com.melsavio.browser_lite.view.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.bookmark.NtpChangeRecorder;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.util.BrowserUtils;
import com.melsavio.browser_lite.view.urlbar.UrlField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NtpPageViewTest {

    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    /**
     * Looked up once per test; idle checks it for null so it can run even if the page has no grid.
     */
    private RecyclerView grid;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowser() {
        window = BrowserWindows.open(null);
        activity = window.get();
        grid = activity.findViewById(R.id.newtab_nativepage_gridview);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (grid != null) {
            // Width exactly 1080 and height unspecified, so the grid measures its full content
            // height and lays out every row, not just one screen's worth.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        }
    }

    private List<String> tileUrls() {
        List<String> urls = new ArrayList<>();
        // Reads the adapter's list field directly, which works because the test shares the
        // adapter's package.
        for (SiteInfo site : ((NtpAdapter) grid.getAdapter()).mSiteInfoList) {
            urls.add(site.url);
        }
        return urls;
    }

    private View tile(int position) {
        idle(0);
        // Lays out first so the holder exists; if the position still has no holder, this throws a
        // NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridShowsTheSeededSitesThenAddAndModifyAndOpensATile() {
        List<SiteInfo> seeded = PrepopulatedNtp.getPrepopulatedPages(activity);
        List<String> urls = tileUrls();
        // Seeded sites come first, in order, and the add and modify tiles are the last two
        // entries.
        assertEquals(seeded.size() + 2, urls.size());
        assertEquals(seeded.get(0).url, urls.get(0));
        assertEquals("chrome-native://add_ntp/", urls.get(urls.size() - 2));
        assertEquals("chrome-native://modify_ntp/", urls.get(urls.size() - 1));

        tile(0).performClick();
        idle(0);
        // Clicking a site tile loads its URL in the current tab.
        assertEquals(seeded.get(0).url, BrowserConsole.getInstance(activity).getUrlInCurrentTab());
    }

    @Test
    public void editModeDeletesATileFromTheTable() {
        int count = grid.getAdapter().getItemCount();
        String first = tileUrls().get(0);
        // The last tile, the modify one, switches to edit mode, which shows a close icon on each
        // site tile.
        tile(count - 1).performClick();
        View close = tile(0).findViewById(R.id.ntp_item_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        idle(100);
        assertFalse(tileUrls().contains(first));
        // Deletion must reach the table as well as the adapter list, so no stored row keeps the
        // deleted URL.
        for (NtpDao.NtpItem item : NtpDao.getNtpList(activity)) {
            assertFalse(first.equals(item.mUrl));
        }
    }

    @Test
    public void aTileThatShowedTheModifyIconGetsItsSiteIconBackWhenRebound() {
        NtpAdapter adapter = (NtpAdapter) grid.getAdapter();
        // A holder is created outside the grid and rebound by hand: first to a site, then to the
        // modify tile, then back, and assertSame requires the very same bitmap object as before.
        NtpAdapter.NtpViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        ImageView icon = holder.itemView.findViewById(R.id.ntp_item_favicon);
        adapter.onBindViewHolder(holder, 0);
        Bitmap siteIcon = ((RoundedBitmapDrawable) icon.getDrawable()).getBitmap();
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        adapter.onBindViewHolder(holder, 0);
        assertSame(siteIcon, ((RoundedBitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void addDialogAddsATileOnceAndRefusesTheSameUrl() {
        // A new tile's order number is the stored maximum order plus one; 15 is used when nothing
        // is stored, giving 16.
        int order = PrefsUtils.getInt(activity, "ntp_max_order", 15) + 1;
        int count = grid.getAdapter().getItemCount();
        // Position count minus 2 is the add tile, which opens the add dialog.
        tile(count - 2).performClick();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText title = dialog.findViewById(R.id.bookmark_popup_title);
        EditText url = dialog.findViewById(R.id.bookmark_popup_url);
        title.setText("Example");
        url.setText("http://example.org/");
        dialog.findViewById(R.id.btn_add).performClick();
        NtpDao.NtpItem added = NtpDao.queryNtpItem(activity, "http://example.org/");
        assertEquals(order, added.mOrderNumber);

        title.setText("Example again");
        url.setText("http://example.org/");
        // The same URL with a different title is refused with the already-exists toast, leaving
        // the single row added above.
        dialog.findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast());

        dialog.dismiss();
        idle(100);
        // After the dialog is dismissed and idled, the grid lists the new URL.
        assertTrue(tileUrls().contains("http://example.org/"));
    }

    @Test
    public void recentTabListsOnlyTheLastTenDays() {
        long now = System.currentTimeMillis();
        addHistory("http://recent.example/", now - 60 * 1000L);
        // The recent row is one minute old and the old row is 20 days old, which is 1,728,000,000
        // ms; the long literal makes the final multiplication long.
        addHistory("http://old.example/", now - 20 * 24 * 3600 * 1000L);
        tile(grid.getAdapter().getItemCount() - 2).performClick();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.common_viewpager);
        // Pages are indexed from 0, so this selects the dialog's third page, which is expected to
        // list recent history.
        pager.setCurrentItem(2);
        idle(0);
        List<String> listed = new ArrayList<>();
        collectTexts(pager, listed);
        assertTrue(listed.toString(), listed.contains("recent"));
        assertFalse(listed.toString(), listed.contains("old"));
    }

    private void addHistory(String url, long created) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", url.substring(7, url.indexOf('.')));
        values.put("created", created);
        activity.getContentResolver().insert(BrowserProviderContract.HistoryContract.CONTENT_URI, values);
    }

    /**
     * Walks the view tree depth-first and collects every TextView's text, buttons included, since
     * they are TextViews.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void searchBoxGoLoadsTheTypedSiteInTheCurrentTab() {
        TextView field = activity.findViewById(R.id.ntp_search_field);
        field.requestFocus();
        field.setText("example.net");
        // Waits 500 ms of virtual time after typing, so any delayed work the field starts has run
        // before Go is clicked.
        idle(500);
        activity.findViewById(R.id.ntp_search_go).performClick();
        idle(0);
        String url = BrowserConsole.getInstance(activity).getUrlInCurrentTab();
        assertTrue(url, url.contains("example.net"));
    }

    @Test
    public void pasteAndGoFromTheSearchFieldMenuOpensTheCopiedAddress() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "example.net/pasted"));
        ((UrlField) activity.findViewById(R.id.ntp_search_field)).onPopItemSelected(1, null);
        idle(0);
        assertEquals("http://example.net/pasted", BrowserConsole.getInstance(activity).getUrlInCurrentTab());
    }

    @Test
    public void newsFeedSitsUnderTheGridAndLoadsTheFeedUrl() {
        ViewGroup page = (ViewGroup) grid.getParent();
        WebView news = null;
        // Scans only the siblings after the grid and keeps the last WebView found; if none exists,
        // news stays null and the shadow lookup fails.
        for (int i = page.indexOfChild(grid) + 1; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof WebView) {
                news = (WebView) page.getChildAt(i);
            }
        }
        assertEquals(BrowserUtils.getNews(), shadowOf(news).getLastLoadedUrl());
    }

    @Test
    public void gridFollowsChangesToTheTableAndDrawsAnIconForASiteWithout() {
        NtpDao.NtpItem item = new NtpDao.NtpItem();
        item.mTitle = "Elsewhere";
        item.mUrl = "http://elsewhere.example/";
        // Inserted straight into the table with no icon, so after idling the grid must pick the
        // row up without any click.
        NtpDao.insertNtpItem(activity, item);
        idle(100);
        int position = tileUrls().indexOf("http://elsewhere.example/");
        assertTrue(position >= 0);
        ImageView icon = tile(position).findViewById(R.id.ntp_item_favicon);
        // A site with no icon gets a plain BitmapDrawable as wide as the most-visited icon size,
        // unlike the rounded drawable used for seeded sites.
        Bitmap generated = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.icon_most_visited_icon_size),
                generated.getWidth());
    }

    private static String syncedList(String title, String url) throws Exception {
        return new JSONArray().put(new JSONObject().put("title", title).put("url", url).toString()).toString();
    }

    @Test
    public void aTileDeletedBeforeTheWindowClosesStaysDeletedWhenASyncFinishesLater() throws Exception {
        int count = grid.getAdapter().getItemCount();
        SiteInfo first = ((NtpAdapter) grid.getAdapter()).mSiteInfoList.get(0);
        tile(count - 1).performClick();
        tile(0).findViewById(R.id.ntp_item_close).performClick();
        idle(100);
        // The deletion is made and idled before the window closes; a sync that finishes afterwards
        // and still lists the site must not bring its row back.
        BrowserWindows.close(window);

        NtpChangeRecorder.getInstance(activity).onDownloadFinished(syncedList(first.title, first.url), "");
        assertNull(NtpDao.queryNtpItem(activity, first.url));
    }

    @Test
    public void aClosedWindowsGridNoLongerFollowsTheTableOrTheSync() throws Exception {
        // The grid reference is kept after closing, so its list can be read after a sync adds a
        // new site, and it must not contain that site.
        BrowserWindows.close(window);
        NtpChangeRecorder.getInstance(activity).onDownloadFinished(
                syncedList("Later", "http://later.example/"), "");
        idle(100);
        assertFalse(tileUrls().contains("http://later.example/"));
    }
}
