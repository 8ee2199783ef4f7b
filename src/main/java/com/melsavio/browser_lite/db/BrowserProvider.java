/*
 * Serves the browser's SQLite tables through one ContentProvider. getTable maps the first path
 * segment to a table name and rejects any name outside TABLES and the history group name. query,
 * insert, update and delete all go through it before touching the database that BrowserDbHelper
 * opens. Writes that change rows notify the URI they were made on, and icons saved from a history
 * update also notify their own icon table's URI. Query cursors register a URI so their owners
 * learn of later changes.
 */
package com.melsavio.browser_lite.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.BrowserProviderContract.HistoryContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.HistoryGroupContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.ImagesContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.TouchIconContract;
import com.melsavio.browser_lite.db.BrowserProviderContract.UaSwitchContract;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The browser's one content provider: each table is reached at content://AUTHORITY/<table>, and
 * "historygroup" gives the history rows grouped by day under head rows.
 */
public class BrowserProvider extends ContentProvider {

    /**
     * Tables reachable by path. "historygroup" is accepted besides these, but only query gives it
     * its own handling.
     */
    private static final List<String> TABLES = Arrays.asList(
            BrowserProviderContract.BookmarksContract.TABLE_NAME, HistoryContract.TABLE_NAME,
            BrowserProviderContract.SearchesContract.TABLE_NAME, ImagesContract.TABLE_NAME,
            TouchIconContract.TABLE_NAME, BrowserProviderContract.DownloadContract.TABLE_NAME,
            BrowserProviderContract.NtpContract.TABLE_NAME, UaSwitchContract.TABLE_NAME);

    /**
     * Touch-icon columns a history update may carry. The history table has no such columns, so
     * they are moved into the touchicon table before the history row is written.
     */
    private static final String[] TOUCH_ICON_COLUMNS = {"url_key", "touch_icon_url", "touch_icon", "touch_icon_size"};

    private BrowserDbHelper mDbHelper;

    public static class BrowserDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "browser_lite.db";
        /**
         * onCreate builds all the tables once, on the first open of the database file at this
         * version.
         */
        private static final int DATABASE_VERSION = 1;

        public BrowserDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                    + " created INTEGER, fav_icon BLOB, type_marks TEXT, parent_id INTEGER, last_modify_time INTEGER)");
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                    + " created INTEGER, type INTEGER DEFAULT 0, visit INTEGER DEFAULT 0,"
                    + " title_is_url INTEGER DEFAULT 0, fav_icon BLOB)");
            db.execSQL("CREATE TABLE searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, created INTEGER)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_key TEXT UNIQUE, fav_icon BLOB)");
            db.execSQL("CREATE TABLE touchicon (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_key TEXT UNIQUE,"
                    + " touch_icon_url TEXT, touch_icon BLOB, touch_icon_size INTEGER)");
            db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER, url TEXT,"
                    + " title TEXT, path TEXT, size INTEGER, mimetype TEXT, created INTEGER)");
            db.execSQL("CREATE TABLE ntp (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                    + " order_number INTEGER, timestamp INTEGER)");
            db.execSQL("CREATE TABLE uaswich (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_key TEXT, from_url TEXT UNIQUE,"
                    + " to_url TEXT, default_ua INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new BrowserDbHelper(getContext());
        return true;
    }

    private static String getTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? null : segments.get(0);
        if (!TABLES.contains(table) && !HistoryGroupContract.TABLE_NAME.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        if (HistoryGroupContract.TABLE_NAME.equals(table)) {
            return queryHistoryGroup(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        if (UaSwitchContract.TABLE_NAME.equals(table) && selection != null
                && selection.trim().toLowerCase(Locale.ROOT).startsWith("select ")) {
            // The user-agent table's callers pass a whole statement as the selection.
            cursor = db.rawQuery(selection, selectionArgs);
        } else {
            String touchIconSize = uri.getQueryParameter("touch_icon_size");
            if (TouchIconContract.TABLE_NAME.equals(table) && touchIconSize != null) {
                // Icons at least the requested size first, the closest size first among them.
                sortOrder = "touch_icon_size < ?, abs(touch_icon_size - ?)";
                String[] args = selectionArgs == null ? new String[0] : selectionArgs;
                // The two size values are appended after any caller arguments, because the ORDER
                // BY placeholders follow the selection's in the statement. With size 96 and stored
                // sizes 64, 120 and 192, the sort keys are (1,32), (0,24) and (0,96), so the rows
                // come back as 120, 192, 64.
                selectionArgs = Arrays.copyOf(args, args.length + 2);
                selectionArgs[args.length] = touchIconSize;
                selectionArgs[args.length + 1] = touchIconSize;
            }
            // The limit comes from the URI's limit parameter; without that parameter no limit is
            // applied.
            cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder,
                    uri.getQueryParameter(BrowserProviderContract.PARAM_LIMIT));
        }
        // Observers notified on this URI by the write methods below reach the cursor, so its owner
        // can requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * History newest first, each day under a head row (is_head 1) that carries its label in
     * title: today, yesterday, then everything earlier. With is_head=0 only the history rows come.
     */
    private Cursor queryHistoryGroup(Uri uri, String selection, String[] selectionArgs) {
        // Head rows are left out only when the parameter is exactly "0"; an absent or other value
        // keeps them.
        boolean withHeads = !"0".equals(uri.getQueryParameter(HistoryGroupContract.IS_HAED));
        // Days start at UTC midnight, as in HistoryDao.
        long now = System.currentTimeMillis();
        // Example: with now at 129600000 (one and a half days), today is 86400000, and yesterday
        // starts at 0.
        long today = now - now % 86400000L;
        // Long.MIN_VALUE as the last start means the scan below always stops at the earlier
        // section, since no created time is below it.
        long[] sectionStarts = {today, today - 86400000L, Long.MIN_VALUE};
        int[] sectionLabels = {R.string.history_today, R.string.history_yesterday, R.string.history_earlier};
        MatrixCursor group = new MatrixCursor(HistoryGroupContract.PROJECTION);
        Cursor history = mDbHelper.getReadableDatabase().query(HistoryContract.TABLE_NAME,
                new String[]{"_id", "title", "url", "created", "fav_icon"}, selection, selectionArgs,
                null, null, HistoryGroupContract.DEFAULT_SORT_ORDER);
        try {
            int section = -1;
            while (history.moveToNext()) {
                // Column 3 is created, per the projection above.
                long created = history.getLong(3);
                int rowSection = 0;
                // Example: with today at 86400000, created 90000000 stays in section 0, created
                // 1000 moves to section 1, and created -5 goes on to section 2.
                while (created < sectionStarts[rowSection]) {
                    rowSection++;
                }
                // A head is added only when the section differs from the previous row's, so rows
                // must arrive newest first for each day to get a single head. Head ids are -1, -2
                // and -3, which cannot clash with the positive AUTOINCREMENT ids of history rows.
                if (withHeads && rowSection != section) {
                    group.addRow(new Object[]{-1 - rowSection, getContext().getString(sectionLabels[rowSection]),
                            null, created, null, HistoryGroupContract.TYPE_HEAD});
                }
                section = rowSection;
                group.addRow(new Object[]{history.getLong(0), history.getString(1), history.getString(2),
                        created, history.getBlob(4), HistoryGroupContract.TYPE_DATA});
            }
        } finally {
            history.close();
        }
        // Registered on the history content URI rather than the group URI, so change notifications
        // sent for history refresh this cursor.
        group.setNotificationUri(getContext().getContentResolver(), HistoryContract.CONTENT_URI);
        return group;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A site's new user agent choice replaces its old one, as a new icon does.
        long id = db.insertWithOnConflict(table, null, values,
                isIconTable(table) || UaSwitchContract.TABLE_NAME.equals(table)
                        ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        // insertWithOnConflict returns -1 on failure; then null is returned and no one is
        // notified. Under REPLACE, a row with the same unique key is deleted and a new row is
        // inserted, so the id returned is a new one.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        if (HistoryContract.TABLE_NAME.equals(table)) {
            // Icons sent with a history update are kept per page url, where HistoryDao reads them.
            if (values.containsKey("touch_icon")) {
                ContentValues touchIcon = new ContentValues();
                touchIcon.put("url_key", values.getAsString("url_key"));
                touchIcon.put("touch_icon_url", values.getAsString("touch_icon_url"));
                touchIcon.put("touch_icon", values.getAsByteArray("touch_icon"));
                touchIcon.put("touch_icon_size", values.getAsInteger("touch_icon_size"));
                for (String column : TOUCH_ICON_COLUMNS) {
                    values.remove(column);
                }
                // When the touch icon is stored, count becomes 1, so an update carrying only icon
                // columns still returns 1 and notifies.
                count = storeIcon(db, TouchIconContract.TABLE_NAME, touchIcon);
            }
            // The favicon is copied into images, keyed by page url. The fav_icon value also stays
            // in values, so the history row gets it too.
            if (values.containsKey("fav_icon") && values.containsKey("url")) {
                ContentValues favicon = new ContentValues();
                favicon.put("url_key", values.getAsString("url"));
                favicon.put("fav_icon", values.getAsByteArray("fav_icon"));
                storeIcon(db, ImagesContract.TABLE_NAME, favicon);
            }
        }
        // After the touch-icon columns are removed, values may be empty, and SQLiteDatabase.update
        // rejects empty values, so the row update is skipped then.
        if (values.size() > 0) {
            // The number of updated rows replaces any count set by the touch-icon store.
            count = db.update(table, values, selection, selectionArgs);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection removes every row of the table, as SQLiteDatabase.delete does with no
        // where clause.
        int count = mDbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static boolean isIconTable(String table) {
        return ImagesContract.TABLE_NAME.equals(table) || TouchIconContract.TABLE_NAME.equals(table);
    }

    /**
     * Returns 1 when the icon row was written and 0 when the insert failed; REPLACE drops any row
     * with the same url_key. It notifies the icon table's own URI, not the URI of the update that
     * carried the icon.
     */
    private int storeIcon(SQLiteDatabase db, String table, ContentValues icon) {
        if (db.insertWithOnConflict(table, null, icon, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            return 0;
        }
        notifyChange(Uri.withAppendedPath(BrowserProviderContract.AUTHORITY_URI, table));
        return 1;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
