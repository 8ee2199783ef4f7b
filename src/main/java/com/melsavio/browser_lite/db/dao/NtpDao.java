/*
 * Keeps site entries in the provider at NtpContract.CONTENT_URI, one row per URL holding a title
 * and an order_number. initNtpDb seeds rows from PrepopulatedNtp once, guarded by the
 * "has_init_ntp" preference. On later runs it makes a one-time URL change to a prepopulated row
 * instead. Inserts and deletes first look the URL up with isNtpExist. insertNtpItem takes a new
 * order from the "ntp_max_order" preference when the item has none, and updateNtpDbOrderNumber
 * renumbers the rows and resets that preference. Both list readers skip empty URLs, native pages
 * and URLs that AutocompleteMatcher.smartUrlFilter turns into an empty string.
 */
package com.melsavio.browser_lite.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.pref.PrefsUtils;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;
import com.melsavio.browser_lite.view.ntp.PrepopulatedNtp;
import com.melsavio.browser_lite.view.ntp.SiteInfo;

import java.util.ArrayList;
import java.util.List;

public class NtpDao {
    /**
     * Serves both as the replacement URL in initNtpDb and as the preference key recording that the
     * replacement was done.
     */
    public static final String NEW_BAIDU_RUL = "https://www.baidu.com/index.php?tn=93419407_hao_pg";

    /**
     * Rows read from the provider set mAdded to true. An item built by translateSiteInfo keeps
     * mOrderNumber at 0, so insertNtpItem assigns it the next order.
     */
    public static class NtpItem{
        public String mUrl;

        public String mTitle;

        public int mOrderNumber;

        public boolean mAdded;
    }

    /**
     * The readers depend on this order: index 0 is url, 1 is title and 2 is order_number.
     */
    private static final String[] NTP_PROJECTION = {
            "url",
            "title",
            "order_number"
    };


    public static NtpItem translateSiteInfo(SiteInfo site){
        NtpItem ntpItem = new NtpItem();
        ntpItem.mTitle = site.title;
        ntpItem.mUrl = site.url;
        return ntpItem;
    }

    /**
     * Matches on mUrl as a bound argument. A URL with no row returns true without calling delete.
     */
    public static boolean deleteNtp(Context ctx, NtpItem item) {
        assert item != null;
        if (!isNtpExist(ctx, item)) {
            return true;
        }
        String selection = "url"
                + "=?";
        int deleteNum = 0;
        try {
            deleteNum = ctx.getContentResolver().delete(
                    BrowserProviderContract.NtpContract.CONTENT_URI, selection, new String[]{item.mUrl});
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        return deleteNum > 0;
    }

    /**
     * Sorted by order_number ascending, which is the display order these rows carry.
     */
    public static List<NtpItem> getNtpList(Context ctx) {
        List<NtpItem> list = new ArrayList<NtpItem>();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    BrowserProviderContract.NtpContract.CONTENT_URI, NTP_PROJECTION, null, null,
                    "order_number" + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Inside a do-while, continue jumps to the moveToNext test, so a skipped row
                    // does not end the loop.
                    String url = cursor.getString(0);
                    if (TextUtils.isEmpty(url) || AppUtils.isNativePage(url) || TextUtils.isEmpty(AutocompleteMatcher.smartUrlFilter(url))) {
                        continue;
                    }
                    String title = cursor.getString(1);
                    int order = cursor.getInt(2);
                    NtpItem item = new NtpItem();
                    item.mUrl = url;
                    item.mTitle = title;
                    item.mAdded = true;
                    item.mOrderNumber = order;
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return list;
    }

    public static boolean insertNtpItem(Context ctx, NtpItem item) {
        assert item != null;
        // An existing URL returns true without changing its stored title or order.
        if (isNtpExist(ctx, item)) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("url", item.mUrl);
        values.put("title", item.mTitle);
        if (item.mOrderNumber <= 0){
            // No order given: take the next one after the stored maximum
            item.mOrderNumber = PrefsUtils.getInt(ctx, "ntp_max_order", 15) + 1;
            // The preference is saved before the insert, so a failed insert still uses up that
            // number.
            PrefsUtils.putInt(ctx,"ntp_max_order",item.mOrderNumber);
        }
        values.put("order_number", item.mOrderNumber);
        Uri uri = null;
        try {
            uri = ctx.getContentResolver().insert(
                    BrowserProviderContract.NtpContract.CONTENT_URI, values);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        return uri != null;
    }

    /**
     * Returns the first row whose URL matches exactly, or null when there is none or the query
     * throws.
     */
    public static NtpItem queryNtpItem(Context ctx, String url) {
        Cursor cursor = null;
        String selection = "url"
                + "=?";
        try {
            cursor = ctx.getContentResolver().query(
                    BrowserProviderContract.NtpContract.CONTENT_URI, NTP_PROJECTION, selection, new String[]{url},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                // A new cursor sits before the first row, so it must be moved before reading.
                cursor.moveToFirst();
                String linkUrl = cursor.getString(0);
                String title = cursor.getString(1);
                int order = cursor.getInt(2);
                NtpItem item = new NtpItem();
                item.mUrl = linkUrl;
                item.mTitle = title;
                item.mAdded = true;
                item.mOrderNumber = order;
                return item;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return null;
    }

    public static boolean isNtpExist(Context ctx, NtpItem item) {
        Cursor cursor = null;
        try {
            String selection = "url"
                    + "=?";
            // A null projection requests all columns, but only the row count is used.
            cursor = ctx.getContentResolver().query(
                    BrowserProviderContract.NtpContract.CONTENT_URI, null, selection, new String[]{item.mUrl},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * The row is found by mUrl, so this can change the title and order but not the URL. Returns
     * true when at least one row was updated.
     */
    public static boolean updateNtpItem(Context ctx, NtpItem item) {
        assert item != null;
        String selection = "url"
                + "=?";
        ContentValues values = new ContentValues();
        values.put("url", item.mUrl);
        values.put("title", item.mTitle);
        values.put("order_number",item.mOrderNumber);
        int updateNum = 0;
        try {
            updateNum = ctx.getContentResolver().update(BrowserProviderContract.NtpContract.CONTENT_URI, values, selection, new String[]{item.mUrl});
        }catch (Exception e){
            AppUtils.handleCaughtException(e);
        }
        return updateNum>0;
    }

    /**
     * Looks only at rows with _id below 12 that carry the given title. It reads the order of the
     * first match and writes the new URL with that order. The update uses the same selection, so
     * every matching row gets the new URL.
     */
    public static void updatePreNtp(Context context,String title,String url){
        String selection = "title"
                + "=?" + " AND _id<12";
        String[] selectionArgs = new String[]{title};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BrowserProviderContract.NtpContract.CONTENT_URI, NTP_PROJECTION, selection, selectionArgs, null);
            // On a new cursor, moveToNext moves to the first row, so this checks that a match
            // exists.
            if (cursor.moveToNext()){
                int order = cursor.getInt(2);
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("title", title);
                values.put("order_number", order);
                context.getContentResolver().update(BrowserProviderContract.NtpContract.CONTENT_URI, values, selection, selectionArgs);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
    }
    
    public static void initNtpDb(Context ctx) {
        // After the first seeding, only the one-time URL replacement runs. Its own flag stops it
        // from repeating.
        if(PrefsUtils.getBoolean(ctx, "has_init_ntp", false)) {
            if (!PrefsUtils.getBoolean(ctx,NEW_BAIDU_RUL,false)) {
                updatePreNtp(ctx,"百度",NEW_BAIDU_RUL);
                PrefsUtils.putBoolean(ctx,NEW_BAIDU_RUL,true);
            }
            return;
        }
        List<SiteInfo> siteInfoList = PrepopulatedNtp.getPrepopulatedPages(ctx);
        int orderNumber = 0;
        for (int i = 0; i < siteInfoList.size(); i++) {
            SiteInfo site = siteInfoList.get(i);
            NtpItem item = new NtpItem();
            item.mUrl = site.url;
            item.mTitle = site.title;
            // Pre-increment numbers the sites 1 to n in list order. These values are positive, so
            // insertNtpItem keeps them and does not touch "ntp_max_order".
            item.mOrderNumber = ++orderNumber;
            NtpDao.insertNtpItem(ctx, item);
        }
        // The flag is set after the loop whatever the insert results were. Any failed inserts are
        // not retried on a later start.
        PrefsUtils.putBoolean(ctx, "has_init_ntp", true);
    }

    /**
     * Renumbers the filtered rows in _id order to 0 through n-1, updating each by URL. It then
     * sets "ntp_max_order" to n. Example: three rows get 0, 1 and 2, the preference becomes 3, and
     * the next insert without an order gets 4. Rows the filter skips keep their old order.
     */
    public static void updateNtpDbOrderNumber(Context ctx) {
        List<NtpItem> list = NtpDao.getNtpListById(ctx);
        for (int i = 0; i < list.size(); i++) {
            NtpItem item = list.get(i);
            item.mOrderNumber = i;
            NtpDao.updateNtpItem(ctx, item);
        }
        PrefsUtils.putBoolean(ctx, "order_number == 0", false);
        PrefsUtils.putInt(ctx, "ntp_max_order",  list.size());
    }

    /**
     * Same filtering and row mapping as getNtpList, but sorted by _id ascending, the order in
     * which rows were inserted.
     */
    public static List<NtpItem> getNtpListById(Context ctx) {
        List<NtpItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    BrowserProviderContract.NtpContract.CONTENT_URI, NTP_PROJECTION, null, null,
                    "_id" + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String url = cursor.getString(0);
                    if (TextUtils.isEmpty(url) || AppUtils.isNativePage(url) || TextUtils.isEmpty(AutocompleteMatcher.smartUrlFilter(url))) {
                        continue;
                    }
                    String title = cursor.getString(1);
                    int order = cursor.getInt(2);
                    NtpItem item = new NtpItem();
                    item.mUrl = url;
                    item.mTitle = title;
                    item.mAdded = true;
                    item.mOrderNumber = order;
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return list;
    }
}
