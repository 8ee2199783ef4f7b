/*
 * Copies data from an older Chromium-based profile, kept in the app's private "chromeshell"
 * directory, into this browser's own tables. shouldUpdateVersion and init both set the static
 * profile paths from the Context and check a shared-preferences flag. init then clears the target
 * tables and, on a background thread, imports favicons, bookmarks, history, downloads and
 * new-tab-page entries in sequence. Each import reads a SQLite or JSON file from the profile,
 * converts profile timestamps with toJavaTime, writes through the content provider or a DAO, and
 * passes any exception to AppUtils.handleCaughtException. The completion flag is stored only if
 * hasDestory is still false at the end, so an import stopped that way runs again next time.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melsavio.account.network.UserInfoStore;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.DownloadDao;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DirectoryUtils;
import com.melsavio.browser_lite.util.FileUtils;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumDataImporter {
    /**
     * Fallback profile paths. shouldUpdateVersion and init overwrite them whenever they get a
     * non-null Context, and every import method reads them, so one of those two must run first.
     */
    private static String profileRoot = "/data/data/com.melsavio.browser/";
    private static String defaultProfileDir = profileRoot + "app_chromeshell/Default/";
    /**
     * Read by the import thread after all steps have run; if it is true then, the has_import flag
     * and the listener callback are skipped. It is public so other code can set it, and init
     * resets it to false before each run.
     */
    public static volatile boolean hasDestory = false;

    /**
     * Returns true only when the profile's Default directory exists and the has_import flag has
     * not yet been stored. As a side effect it also updates the static paths.
     */
    public static boolean shouldUpdateVersion(Context context) {
        if (context != null) {
            // getDir prefixes "app_", so this resolves to the same app_chromeshell/Default/ layout
            // as the fallback, but under the real data directory.
            profileRoot = context.getDir("chromeshell", Context.MODE_PRIVATE).getAbsolutePath();
            defaultProfileDir = profileRoot + "/Default/";
        }
        if (!(new File(defaultProfileDir)).exists()) return false;

        SharedPreferences sp = context.getSharedPreferences("import_chromium", Context.MODE_PRIVATE);
        boolean hasImport = sp.getBoolean("has_import", false);
        return !hasImport;
    }

    public static void init(final Context context, final ImportListener listener) {
        if (context != null) {
            profileRoot = context.getDir("chromeshell", Context.MODE_PRIVATE).getAbsolutePath();
            defaultProfileDir = profileRoot + "/Default/";
        }
        if (!(new File(defaultProfileDir)).exists()) return;
        final SharedPreferences sp = context.getSharedPreferences("import_chromium", Context.MODE_PRIVATE);
        boolean has = sp.getBoolean("has_import", false);
        if (has) return;

        // Cleared before the thread starts, so a stop request from an earlier run does not cancel
        // this one.
        hasDestory = false;
        new Thread(new Runnable() {
            @Override
            public void run() {

                File pre = new File(profileRoot + "/prepopulated_ua_new");
                if (pre.exists()) {
                    FileUtils.copyFile(pre, new File(DirectoryUtils.getDataDirectory(context) + "/prepopulated_ua_new"));
                }
                BrowserProvider.BrowserDbHelper dbHelper = new BrowserProvider.BrowserDbHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Target tables are emptied first because the flag is saved only after a full run;
                // a repeated import therefore starts clean instead of adding duplicate rows.
                db.execSQL("delete from images");
                db.execSQL("delete from bookmarks");
                db.execSQL("delete from history");
                db.execSQL("delete from download");
                db.execSQL("delete from ntp");
                db.close();

                // Order matters: bookmarks are inserted before initBookmarkDb runs on them, and
                // NTP rows before their order numbers are updated.
                insertFavicon(context);
                insertBookmarks(context);
                BookmarkManager.getInstance(context).initBookmarkDb();
                insertHistory(context);
                //下载数据
                insertDownLoad(context);
                insertNtp(context);
                NtpDao.updateNtpDbOrderNumber(context);
                UserInfoStore.clearUserInfo(context);
                if (hasDestory) return;
                // commit() writes synchronously, so the flag is on disk before the listener is
                // told the import finished.
                sp.edit().putBoolean("has_import", true).commit();
                if (null != listener) {
                    listener.onFinish();
                }
            }
        }).start();
    }

    /**
     * Reads the ntp table from useraction.db in the app's databases directory and inserts each row
     * through NtpDao.
     */
    public static void insertNtp(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            String path = context.getFilesDir().getAbsolutePath();
            String filePath = profileRoot;
            // For a files dir such as /data/data/pkg/files, this strips the trailing "files" to
            // leave /data/data/pkg/, giving /data/data/pkg/databases/useraction.db. Any other
            // layout falls back to profileRoot.
            if (path.endsWith("/files")) {
                filePath = path.substring(0, path.lastIndexOf("files"));
            }
            File file = new File(filePath, "databases/useraction.db");
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            cursor = db.rawQuery("select * from ntp", null);
            while (cursor.moveToNext()) {
                NtpDao.NtpItem item = new NtpDao.NtpItem();
                item.mUrl = cursor.getString(cursor.getColumnIndex("url"));
                // One stored URL is swapped for a fixed replacement before insertion; all other
                // URLs are copied unchanged.
                if (TextUtils.equals(item.mUrl, "http://www.baidu.com/?tn=39007152_dg")) {
                    item.mUrl = "https://www.baidu.com/index.php?tn=93419407_hao_pg";
                }
                item.mTitle = cursor.getString(cursor.getColumnIndex("title"));
                item.mOrderNumber = cursor.getInt(cursor.getColumnIndex("order_number"));
                NtpDao.insertNtpItem(context, item);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            // Set in finally, so NTP initialisation is marked done even when the database could
            // not be read.
            PrefsUtils.putBoolean(context, "has_init_ntp", true);
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads the whole file as characters in 4096-char chunks. It returns null on any IOException,
     * including a missing file; callers treat null like empty content.
     */
    public static String readFile(File file) {
        FileReader reader = null;
        try {
            reader = new FileReader(file);

            StringBuffer sb = new StringBuffer();
            char[] buf = new char[4096];
            int i;
            while ((i = reader.read(buf)) > 0) {
                sb.append(buf, 0, i);
            }
            reader.close();
            return sb.toString();

        } catch (IOException e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
            }
        }
        return null;
    }

    /**
     * Only the "synced" root of the Bookmarks JSON is imported. A missing file, roots or synced
     * object ends the import quietly with no rows.
     */
    public static void insertBookmarks(Context context) {

        String content = readFile(new File(defaultProfileDir, "Bookmarks"));
        if (TextUtils.isEmpty(content)) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        try {
            JSONObject root = new JSONObject(content);
            if (root.isNull("roots")) {
                return;
            }
            JSONObject roots = root.getJSONObject("roots");
            if (roots.isNull("synced")) {
                return;
            }
            JSONObject synced = roots.getJSONObject("synced");

            ArrayList<BookmarkItem> bookmarks = new ArrayList<>();
            // The synced folder itself is added with parent -1, making it the top of the imported
            // tree.
            collectBookmarks(bookmarks, synced, -1);

            for (BookmarkItem item : bookmarks) {
                ContentValues values = new ContentValues();
                // Original ids are kept so that the parent_id values written below still point at
                // the right rows.
                values.put("_id", item.id);
                values.put("title", item.name);
                values.put("url", item.url);
                // date_added is a numeric string in profile microseconds. A non-numeric value
                // throws, and the catch below ends the loop, keeping rows already inserted.
                values.put("created", toJavaTime(Long.parseLong(item.dateAdded)));
                values.put("type_marks", item.type);
                values.put("parent_id", item.parentId);
                cr.insert(BrowserProviderContract.BookmarksContract.CONTENT_URI, values);
            }

        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Walks the tree depth-first and adds each parent before its children, each child getting its
     * parent's id. Example: synced folder 3 holding url 4 and folder 5, which holds 6, yields
     * 3(-1), 4(3), 5(3), 6(5).
     */
    private static void collectBookmarks(ArrayList<BookmarkItem> out, JSONObject jsonObject, int parentId) throws JSONException {
        if (out == null) return;
        BookmarkItem item = new BookmarkItem(jsonObject, parentId);
        out.add(item);
        // A node without "type" throws JSONException, which aborts the whole bookmark import.
        if (TextUtils.equals(jsonObject.getString("type"), "folder")) {
            JSONArray array = jsonObject.getJSONArray("children");
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject j = array.getJSONObject(i);
                collectBookmarks(out, j, jsonObject.getInt("id"));
            }
        }
    }

    public static void insertFavicon(Context context) {
        ContentResolver cr = context.getContentResolver();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(new File(defaultProfileDir, "Favicons"), null);
            // The LEFT OUTER JOIN keeps page mappings that have no bitmap, so their image_data is
            // null.
            cursor = db.rawQuery("select favicon_bitmaps.image_data, icon_mapping.page_url from icon_mapping LEFT OUTER JOIN " +
                    "favicon_bitmaps ON icon_mapping.icon_id = favicon_bitmaps.icon_id", null);

            HashMap<String, String> urls = new HashMap<>();
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex("page_url"));
                // The map acts as a set: only the first row per page URL is inserted. The query
                // has no ORDER BY, so which bitmap wins is up to SQLite.
                if (urls.containsKey(url)) {
                    continue;
                }
                urls.put(url, url);
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("image_data"));
                ContentValues values = new ContentValues();
                values.put("url_key", url);
                values.put("fav_icon", blob);
                cr.insert(BrowserProviderContract.ImagesContract.CONTENT_URI, values);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public static void insertHistory(Context context) {
        ContentResolver cr = context.getContentResolver();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(new File(defaultProfileDir, "History").getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
            // Grouping by last_visit_time yields one row per distinct timestamp; when several URLs
            // share one, SQLite picks which row is returned.
            cursor = db.rawQuery("select * from urls group by last_visit_time", null);
            String url;
            String title;
            int visitCount;
            long lastTime;
            while (cursor.moveToNext()) {
                url = cursor.getString(cursor.getColumnIndex("url"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                visitCount = cursor.getInt(cursor.getColumnIndex("visit_count"));
                lastTime = cursor.getLong(cursor.getColumnIndex("last_visit_time"));
                // Rows with an empty title are skipped entirely.
                if (TextUtils.isEmpty(title)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("url", url);
                // Only values later than the current time in milliseconds are converted from the
                // profile's microseconds since 1601.
                if (lastTime > System.currentTimeMillis()) {
                    lastTime = toJavaTime(lastTime);
                }
                values.put("created", lastTime);
                values.put("visit", visitCount);
                if (!TextUtils.isEmpty(title)) {
                    values.put("title", title);
                    values.put("title_is_url", 0);
                } else {
                    values.put("title", "");
                    values.put("title_is_url", 1);
                }
                cr.insert(BrowserProviderContract.HistoryContract.CONTENT_URI, values);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads the downloads table from the same History database. Only rows with state 1 and a
     * non-empty current_path are written through DownloadDao.
     */
    public static void insertDownLoad(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(new File(defaultProfileDir, "History").getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
            cursor = db.rawQuery("select * from downloads", null);

            String currentPath, url, mimeType;
            long startTime, totalSize;
            int state;
            while (cursor.moveToNext()) {
                currentPath = cursor.getString(cursor.getColumnIndex("current_path"));
                cursor.getString(cursor.getColumnIndex("target_path"));
                // The stored URL is taken from the referrer column.
                url = cursor.getString(cursor.getColumnIndex("referrer"));
                mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                startTime = toJavaTime(cursor.getLong(cursor.getColumnIndex("start_time")));
                totalSize = cursor.getLong(cursor.getColumnIndex("total_bytes"));
                state = cursor.getInt(cursor.getColumnIndex("state"));
                if (TextUtils.isEmpty(currentPath) || state != 1) {
                    continue;
                }
                String fileName = "";
                // The file name is the last path segment, e.g. "/sdcard/Download/a.apk" gives
                // "a.apk". split drops trailing empty parts, so "/a/b/" gives "b". A path with no
                // slash leaves the name empty.
                if (currentPath.contains("/")) {
                    String[] paths = currentPath.split("/");
                    fileName = paths[paths.length - 1];
                }
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setFileName(fileName);
                downloadInfo.setUrl(url);
                downloadInfo.setFilePath(currentPath);
                downloadInfo.setTotalSize(totalSize);
                // The id is derived from the URL and path, so the same pair always maps to the
                // same download id.
                downloadInfo.setDownloadId(FileDownloadUtils.generateId(url, currentPath));
                downloadInfo.setMediaType(mimeType);
                downloadInfo.setCreatTime(startTime);
                DownloadDao.insertDownLoadInfo(context, downloadInfo);

            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The old profile stores times as microseconds since 1601-01-01 UTC; this gives milliseconds
     * since 1970.
     */
    private static long toJavaTime(long profileTime) {
        // Integer division drops sub-millisecond digits; the constant is the gap between the two
        // epochs in milliseconds. Example: 13300000000000000 becomes 13300000000000 −
        // 11644473600000 = 1655526400000.
        return profileTime / 1000 - 11644473600000L;
    }

    /**
     * One node of the Bookmarks JSON tree, a folder or a URL entry, with its parent id assigned
     * during the walk. Dates stay as the raw strings from the file.
     */
    public static class BookmarkItem {
        int id;
        int parentId;
        String dateAdded;
        String dateModified;
        String url;
        String name;
        String type;

        public BookmarkItem(JSONObject j, int pId) throws JSONException {
            id = j.getInt("id");
            parentId = pId;
            dateAdded = j.getString("date_added");
            // date_modified and url are optional, as folders carry no url. id, date_added, name
            // and type are required, and a missing one throws.
            if (!j.isNull("date_modified"))
                dateModified = j.getString("date_modified");

            if (!j.isNull("url"))
                url = j.getString("url");
            name = j.getString("name");
            type = j.getString("type");
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("id = " + this.id + ";  ");
            sb.append("parentId = " + this.parentId + ";  ");
            sb.append("date_added = " + this.dateAdded + ";  ");
            sb.append("date_modified = " + this.dateModified + ";  ");
            sb.append("name = " + this.name + ";  ");
            sb.append("type = " + this.type);
            return sb.toString();
        }
    }

    /**
     * onFinish is called on the import thread, not the main thread, and only after the has_import
     * flag has been committed.
     */
    public interface ImportListener {
        void onFinish();
    }
}
