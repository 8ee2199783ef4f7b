/*
 * Records page visits in a history table and reads history rows, bookmark titles, favicons and
 * touch icons through a ContentResolver, using URIs from the browser provider contract. A visit
 * goes through updateVisitedHistory. It looks up an existing row by several scheme and www
 * variants of the URL, then either bumps that row's visit count and title, or trims the oldest
 * rows and inserts a new one. Icon lookups narrow candidates with a LIKE pattern on the host and
 * then confirm the host in Java. Most readers close their cursor in finally and pass exceptions to
 * AppUtils.handleCaughtException, returning null or false instead.
 */
package com.melsavio.browser_lite.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserProviderContract.BookmarksContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.HistoryContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.ImagesContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.TouchIconContract;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;
import com.melsavio.browser_lite.util.StringUtils;
import com.melsavio.browser_lite.util.UrlUtils;

import java.util.Date;

public class HistoryDao {

    /**
     * Position of _id in TRUNCATE_HISTORY_PROJECTION; it must follow that array's column order.
     */
    public static final int TRUNCATE_HISTORY_PROJECTION_ID_INDEX = 0;
    /**
     * Maximum number of oldest rows truncateHistory deletes in one call once the table holds 250
     * or more rows.
     */
    public static final int TRUNCATE_N_OLDEST = 5;

    /**
     * Taken once when the class loads, so the day boundaries below stay fixed for the life of the
     * process, even after midnight passes.
     */
    private static final long classLoadTime = new Date().getTime();

    /**
     * Epoch millis rounded down to a multiple of one day, which is midnight UTC rather than local
     * midnight; e.g. 90000000 becomes 90000000 - 3600000 = 86400000. The next two constants step
     * back one and two days from it.
     */
    public static final long TODAY_TIME = classLoadTime - classLoadTime % 86400000L;
    public static final long YESTODAY_TIME = TODAY_TIME - 86400000L;
    public static final long MORE_TIME = YESTODAY_TIME - 86400000L;

    /**
     * Only the id and timestamp are needed, since truncateHistory sorts by created and deletes by
     * _id.
     */
    public static final String[] TRUNCATE_HISTORY_PROJECTION = new String[]{"_id", "created"};


    /**
     * Skips empty URLs, local file URLs and about:blank, so those pages never appear in history.
     * Every other URL either updates the first matching row or inserts a new one after trimming.
     */
    public static final void updateVisitedHistory(ContentResolver cr, String curUrl, String origUrl, String title, boolean isReLoad) {
        if (TextUtils.isEmpty(origUrl) || origUrl.contains("file:///") || origUrl.equalsIgnoreCase("about:blank")) {
            return;
        }
        // A title equal to the URL is treated as missing. The stored title then comes from the URL
        // without its protocol, and title_is_url is set to 1.
        title = origUrl.equals(title) ? "" : title;

        ContentValues v = new ContentValues();
        // Every path stamps created with the current time, which truncateHistory and
        // getLastestHisInfo later order by.
        Long now = System.currentTimeMillis();
        v.put("created", now);
        Cursor c = null;
        try {
            c = queryHistoryByUrl(cr, origUrl);
            // Only the first row matched by queryHistoryByUrl is updated, even if several URL
            // variants matched.
            if (c != null && c.moveToNext()) {
                v.put("visit", c.getInt(HistoryContract.COLUMN_VISIT) + 1);
                if (!TextUtils.isEmpty(title)) {
                    if (c.getInt(HistoryContract.COLUMN_TITLE_IS_URL) == 1) {
                        v.put("title_is_url", 0);
                    }
                    v.put("title", title);
                } else if (c.getInt(HistoryContract.COLUMN_TITLE_IS_URL) == 1) {
                    title = StringUtils.stripUrlProtocolHeader(origUrl);
                    v.put("title_is_url", 1);
                    v.put("title", title);
                }
                cr.update(HistoryContract.CONTENT_URI, v, "_id" + " = ?", new String[]{c.getString(HistoryContract.COLUMN_ID)});
            } else {
                // Trimming runs before the insert, so the new row is never among the oldest rows
                // deleted.
                HistoryDao.truncateHistory(cr);
                v.put("url", origUrl);

                if (!TextUtils.isEmpty(title)) {
                    v.put("title_is_url", 0);
                } else {
                    title = StringUtils.stripUrlProtocolHeader(origUrl);
                    v.put("title_is_url", 1);
                }
                v.put("title", title);
                v.put("visit", "1");
                cr.insert(HistoryContract.CONTENT_URI, v);

            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(c);
        }
        v.clear();
    }


    private static final Cursor queryHistoryByUrl(ContentResolver cr, String url) {
        boolean https = false;
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            https = true;
        }
        if (url.startsWith("www.")) {
            url = url.substring(4);
        }
        StringBuilder where = new StringBuilder("url").append(" = ");
        if (https) {
            DatabaseUtils.appendEscapedSQLString(where, "https://" + url);
            appendUrlOrClause(where);
            DatabaseUtils.appendEscapedSQLString(where, "https://www." + url);
        } else {
            DatabaseUtils.appendEscapedSQLString(where, url);
            appendUrlOrClause(where);
            DatabaseUtils.appendEscapedSQLString(where, "www." + url);
            appendUrlOrClause(where);
            DatabaseUtils.appendEscapedSQLString(where, "http://" + url);
            appendUrlOrClause(where);
            DatabaseUtils.appendEscapedSQLString(where, "http://www." + url);
        }
        // The result can be null, which updateVisitedHistory checks before reading.
        return cr.query(HistoryContract.CONTENT_URI, HistoryContract.PROJECTION,
                where.toString(), null, null);
    }

    private static final void appendUrlOrClause(StringBuilder where) {
        where.append(" OR ").append("url").append(" = ");
    }

    /**
     * The rows come oldest first, ordered by created. Once there are 250 or more, up to
     * TRUNCATE_N_OLDEST rows are deleted one by one by _id. For example, 252 rows drop to 247.
     */
    public static final void truncateHistory(ContentResolver cr) {

        Cursor cursor = null;
        try {
            cursor = cr.query(HistoryContract.CONTENT_URI, TRUNCATE_HISTORY_PROJECTION, null, null,
                    "created");
            if (cursor.moveToFirst() && cursor.getCount() >= 250) {
                for (int i = 0; i < TRUNCATE_N_OLDEST; i++) {
                    cr.delete(HistoryContract.CONTENT_URI,
                            "_id" + " = "
                                    + cursor.getInt(TRUNCATE_HISTORY_PROJECTION_ID_INDEX), null);
                    // Stops early if the cursor runs out before five deletions.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
    }

    /**
     * 清除所有浏览记录
     */
    public static final void clearAllHistories(Context context) {

        ContentResolver resolver = context.getContentResolver();
        // "1 > 0" matches every row. This method has no catch, so provider exceptions reach the
        // caller.
        resolver.delete(HistoryContract.CONTENT_URI, "1 > 0", null);
    }

    /**
     * 删除id对应的浏览记录
     */
    public static final boolean deleteHistoryById(Context context, int id) {

        ContentResolver resolver = context.getContentResolver();
        // Returns true only if the provider reports at least one deleted row.
        if (resolver.delete(HistoryContract.CONTENT_URI, "_id" + "=" + id, null) > 0) {
            return true;
        }
        return false;
    }

    public static final BrowseRecord getLastestHisInfo(Context context) {

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        BrowseRecord browseRecord = null;

        try {
            // Newest created first, so the first row becomes the record. The result is null if
            // nothing matches or an exception is caught.
            cursor = resolver.query(HistoryContract.CONTENT_URI, HistoryContract.PROJECTION, "visit" + " >= 0 AND " + "created" + " > 0", null, "created" + " DESC");
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                browseRecord = new BrowseRecord();
                browseRecord.setId(cursor.getInt(HistoryContract.COLUMN_ID));
                browseRecord.setTitle(cursor.getString(HistoryContract.COLUMN_TITLE));
                browseRecord.setUrl(cursor.getString(HistoryContract.COLUMN_URL));
                browseRecord.setFavicon(cursor.getBlob(HistoryContract.COLUMN_FAV_ICON));
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }

        return browseRecord;
    }

    /**
     * Checks the bookmarks table, not history, for an exact title match, passing the title as a
     * bound argument.
     */
    public static boolean isTitleExist(String title, Context context) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(BookmarksContract.CONTENT_URI, new String[]{"_id"},
                    "title" + "=?", new String[]{title}, null);
            if (cursor != null) {
                return cursor.getCount() > 0;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * The caller supplies the whole selection string, which is used without arguments. The result
     * is true if any history row matches it.
     */
    public static boolean isHistoryUrlExist(String where, Context context) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(HistoryContract.CONTENT_URI, new String[]{"_id"},
                    where, null, null);
            if (cursor != null) {
                return cursor.getCount() > 0;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Returns the stored favicon whose url_key has the same host as the given url.
     */
    public static byte[] getFavicon(Context context, String url) {
        String host = UrlUtils.getHost(url, false);
        final String selection = "url_key" + " LIKE ?";
        // LIKE with surrounding wildcards only narrows candidates: host "a.com" also matches a
        // url_key for "ba.com". The loop below therefore compares the hosts exactly, ignoring
        // case.
        final String[] selectionArgs = new String[]{"%" + host + "%"};
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    ImagesContract.CONTENT_URI,
                    new String[]{"fav_icon", "url_key"}, selection, selectionArgs, null);

            // Returns null when no row matches the pattern at all.
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }

            // Returns the icon of the first row whose host matches, and null if none does.
            while (cursor.moveToNext()) {
                String urlKey = cursor.getString(1);
                String cursorHost = UrlUtils.getHost(urlKey, false);
                if (host.equalsIgnoreCase(cursorHost)) {
                    return cursor.getBlob(0);
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return null;
    }

    public static byte[] getTouchIcon(Context context, String url, int requestSize) {
        // Only the non-precomposed lookup is made, and its result is returned as it is, null
        // included.
        byte[] data = queryTouchIcon(context, url, requestSize, false);
        if (data != null) {
            return data;
        }
        return null;
    }

    private static byte[] queryTouchIcon(Context context, String url, int requestSize, boolean precomposed) {
        String[] selectionArgs = new String[]{"%" + UrlUtils.getHost(url, precomposed) + "%"};
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // The requested size and a limit of 1 are passed to the provider as query parameters
            // on the URI, not in the selection.
            Uri uri = TouchIconContract.CONTENT_URI.buildUpon().appendQueryParameter("touch_icon_size", requestSize + "")
                    .appendQueryParameter("limit", 1 + "")
                    .build();
            c = resolver.query(uri, new String[]{
                            "url_key", "touch_icon"},
                    "url_key" + " LIKE ?", selectionArgs, null);
            // Only the first row is examined. Unlike getFavicon, the host comparison here is
            // case-sensitive, and a mismatch returns null.
            if (c != null && c.moveToFirst()) {
                String dbUrlHost = UrlUtils.getHost(c.getString(c.getColumnIndex("url_key")), precomposed);
                String host = UrlUtils.getHost(url, precomposed);
                if (host.equals(dbUrlHost)) {
                    // Columns are found by name, so the position of the projection entries does
                    // not matter here.
                    byte[] data = c.getBlob(c.getColumnIndex("touch_icon"));
                    return data;
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(c);
        }
        return null;
    }

}
