/*
 * Reads and writes bookmark rows through the content resolver at BookmarksContract.CONTENT_URI,
 * where folders and links share one table and differ by type_marks and form a tree through
 * parent_id. initBookmarkDb inserts the root folder with parent_id -1, and getMobileFolderId later
 * finds it by that value, so initialisation must come first. Query helpers turn cursor rows into
 * BookmarkNode or BookmarkId values and close each cursor in finally. Most read helpers report
 * errors to AppUtils and fall back to null, false, 0 or -1, while several update, insert and
 * bulk-delete helpers let resolver exceptions reach the caller.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserProviderContract.BookmarksContract;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookmarkDbUtils {

    /**
     * Stored in type_marks to mark a row as a folder; isForlder compares against it.
     */
    public static final String FOLDER_TYPE = "folder";
    /**
     * Stored in type_marks to mark a row as a plain link.
     */
    public static final String URL_TYPE = "url";

    /**
     *判断当前数据库记录的url
     *@param selection  表记录
     *@param context  上下文
     *@return true 存在，false 不存在
     */
    public static boolean isUrlExist(String selection, Context context) {
        // The selection is passed as raw SQL with no arguments, so callers must quote values
        // themselves, as updateBookmarkByUrl does with sqlEscapeString; any error yields false.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BookmarksContract.CONTENT_URI, new String[]{"_id"}, selection, null, null);
            return cursor != null && cursor.getCount() > 0;

        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return false;
    }

    public static BookmarkNode getBookmarkById(Context context, BookmarkId bookmarkId) {
        Cursor cursor = null;
        try {
            int id = bookmarkId.getId();
            cursor = context.getContentResolver().query(
                    BookmarksContract.CONTENT_URI, BookmarksContract.PROJECTION, "_id = " + id, null, null);
            if (cursor == null) {
                return null;
            }

            // On an empty result moveToFirst fails, but getBookmarkItemByCursor sees a count of 0
            // and returns null, so a missing id gives null.
            cursor.moveToFirst();
            return getBookmarkItemByCursor(cursor);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }

        return null;
    }

    public static List<BookmarkNode> getBookmarksByURL(Context context, String webUrl) {
        // Empty or null URLs return null; a URL with no matches returns an empty list instead.
        if (TextUtils.isEmpty(webUrl)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The URL is bound as an argument, so it is matched exactly and needs no escaping.
            cursor = context.getContentResolver().query(BookmarksContract.CONTENT_URI, BookmarksContract.PROJECTION,
                    "url = ?", new String[]{webUrl}, null);
            if (cursor == null) {
                return null;
            }

            List<BookmarkNode> nodes = new ArrayList<>();
            while (cursor.moveToNext()) {
                nodes.add(getBookmarkItemByCursor(cursor));
            }
            return nodes;
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return null;
    }

    public static BookmarkId getMobileFolderId(Context context) {
        // The root folder is the only row initBookmarkDb creates with parent_id -1; if several
        // exist, the first row returned wins.
        final String sql = "parent_id = " + "(-1)";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BookmarksContract.CONTENT_URI,
                    BookmarksContract.PROJECTION, sql, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            // Takes the first projected column as the id; the second constructor argument is
            // always 0 throughout this class.
            return new BookmarkId(cursor.getInt(0), 0);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }


        return null;
    }


    /**
     * 批量查询对应文件夹下所有子文件ID
     *
     * @param context 上下文信息
     * @param rootId  ID列表对应的父文件夹ID
     * @return 返回指定文件夹对应子文件集合
     */
    public static List<BookmarkId> getChildIDs(Context context, BookmarkId rootId, boolean isFileInclude, boolean isFolderInclude) {
        Cursor cursor = null;
        List<BookmarkId> tempArryList = new ArrayList<>();
        try {
            StringBuilder where = new StringBuilder();
            where.append("parent_id" + " = " + rootId + " ");
            // With isFileInclude false only url rows are kept; otherwise, with isFolderInclude
            // false, only folder rows; with both true there is no type filter.
            if (!isFileInclude) {
                where.append(" and " + "type_marks" + " = " + "'" + URL_TYPE + "'" + " ");
            } else if (!isFolderInclude) {
                where.append(" and " + "type_marks" + " = " + "'" + FOLDER_TYPE + "'" + " ");

            }
            cursor = context.getContentResolver().query(BookmarksContract.CONTENT_URI,
                    new String[]{"_id"}, where.toString(), null,
                    "_id" + " ASC");
            HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
            int id = -1;
            // A null cursor throws here, and the catch then returns null rather than an empty
            // list.
            while (cursor.moveToNext()) {
                id = cursor.getInt(0);
                // The map drops any repeated _id, so each child appears once, in ascending id
                // order.
                if (!ids.containsKey(id)) {
                    ids.put(id, id);
                    tempArryList.add(new BookmarkId(id, 0));
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
            return null;
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return tempArryList;
    }


    /**
     * 更新对应ID的书签标题
     */
    public static int setBookmarkTitle(Context context, BookmarkId bookmarkId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Resolver exceptions are not caught; a count of 0 (no such id) maps to STATE_FAILURE.
        int count = context.getContentResolver().update(BookmarksContract.CONTENT_URI, values,
                "_id" + " = " + bookmarkId.getId(), null);
        return count > 0 ? STATE_SUCCESS : STATE_FAILURE;
    }

    /**
     * 更新对应ID的书签URL
     */
    public static int setBookmarkUrl(Context context, BookmarkId bookmarkId, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        int count = context.getContentResolver().update(BookmarksContract.CONTENT_URI, values,
                "_id" + " = " + bookmarkId.getId(), null);
        return count > 0 ? STATE_SUCCESS : STATE_FAILURE;
    }

    /**
     * 删除使用传入URL的书签，返回删除的条数，出错时返回-1.
     */
    public static int deleteBookmarkByUrl(Context context, String url) {
        try {
            // String.valueOf turns a null url into the text "null", so null deletes rows whose url
            // is literally that string.
            return context.getContentResolver().delete(BookmarksContract.CONTENT_URI, "url = ?", new String[]{String.valueOf(url)});
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return -1;
    }

    public static int deleteBookmarkById(Context context, int id) {
        try {
            // Matches the row and its direct children only; rows nested deeper under those
            // children are left in place. Returns -1 on error.
            return context.getContentResolver().delete(BookmarksContract.CONTENT_URI, "_id" + "=" + id + " or " + "parent_id" + "=" + id, null);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return -1;
    }

    /***
     * 批量删除
     */
    public static final void deleteBookmarkByIds(Context context, List<BookmarkId> bookIds) {
        if (bookIds == null || bookIds.size() == 0) {
            return;
        }
        int size = bookIds.size();
        StringBuilder selection = new StringBuilder();
        int count = 0;

        for (BookmarkId bookmarkId : bookIds) {
            int id = bookmarkId.getId();
            // For ids 3 and 5 the loop builds "_id=3 or parent_id=3 or _id=5 or parent_id=5",
            // joined with " or " except after the last id.
            selection.append("_id").append("=").append(id).append(" or ").append("parent_id").append("=").append(id);
            count++;

            if (count < size) {
                selection.append(" or ");
            }
        }

        // All rows go in one delete call; exceptions are not caught here.
        context.getContentResolver().delete(BookmarksContract.CONTENT_URI, selection.toString(), null);
    }

    public static void deleteAllBookmarks(Context activity) {
        // No selection, so every row, root folder included, is removed; getMobileFolderId then
        // returns null until initBookmarkDb runs again.
        activity.getContentResolver().delete(BookmarksContract.CONTENT_URI, null, null);
    }

    /**
     * 将书签移动到指定的父文件夹下
     */
    public static int moveBookmark(Context context, BookmarkId bookmarkId, BookmarkId parent) {
        ContentValues values = new ContentValues();
        // Only parent_id changes; the target parent is not checked to exist or to be a folder.
        values.put("parent_id", parent.getId());
        int count = context.getContentResolver().update(BookmarksContract.CONTENT_URI, values,
                "_id" + " = " + bookmarkId.getId(), null);
        return count > 0 ? STATE_SUCCESS : STATE_FAILURE;
    }

    /**
     * 添加一个文件夹，成功返回新文件夹的ID，失败返回null
     */
    public static synchronized BookmarkId addFolder(Context context, BookmarkId parent, String title) {
        //设置将要保存到SQLite中的的数据
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("created", System.currentTimeMillis());
        cv.put("type_marks", FOLDER_TYPE);
        cv.put("parent_id", parent.getId());
        // The method is synchronized on the class, so it never runs at the same time as
        // addBookmark.
        Uri uri = context.getContentResolver().insert(BookmarksContract.CONTENT_URI, cv);
        if (uri != null) {
            // parseId reads the trailing numeric segment of the returned URI; the long is narrowed
            // to int.
            long id = ContentUris.parseId(uri);
            return new BookmarkId((int) id, 0);
        } else {
            return null;
        }
    }

    public static void initBookmarkDb(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("title", "移动设备书签");
        cv.put("created", System.currentTimeMillis());
        cv.put("type_marks", FOLDER_TYPE);
        // parent_id -1 is the marker getMobileFolderId searches for; calling this twice inserts a
        // second root.
        cv.put("parent_id", -1);
        context.getContentResolver().insert(BookmarksContract.CONTENT_URI, cv);
    }

    /**
     * 添加书签并返回书签ID，失败返回null
     *
     * @param parent 父文件夹ID
     * @param title  标题
     * @param url    网址
     */
    public static synchronized BookmarkId addBookmark(Context context, BookmarkId parent, String title, String url) {
        //设置将要保存到SQLite中的的数据
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("url", url);
        cv.put("created", System.currentTimeMillis());
        cv.put("type_marks", URL_TYPE);
        cv.put("parent_id", parent.getId());
        Uri uri = context.getContentResolver().insert(BookmarksContract.CONTENT_URI, cv);
        if (uri != null) {
            long id = ContentUris.parseId(uri);
            // As in addFolder, the new row id comes from the inserted URI and null means the
            // provider returned no URI.
            return new BookmarkId((int) id, 0);
        } else {
            return null;
        }
    }

    /**
     * 从cursor中获取BookmarkNode
     */
    public static BookmarkNode getBookmarkItemByCursor(Cursor cursor) {
        // Reads the row the cursor is already on; callers must position it first, and an empty
        // cursor gives null.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        // The date column is read but its value is not used.
        int id = cursor.getInt(BookmarksContract.COLUMN_ID);
        String title = cursor.getString(BookmarksContract.COLUMN_TITLE);
        String url = cursor.getString(BookmarksContract.COLUMN_URL);
        cursor.getLong(BookmarksContract.COLUMN_DATE);
        byte[] favIcon = cursor.getBlob(BookmarksContract.COLUMN_FAV_ICON);
        String mime = cursor.getString(BookmarksContract.COLUMN_TYPE_MARKS);
        int parentId = cursor.getInt(BookmarksContract.COLUMN_PARENT_ID);
        BookmarkId bookmarkId = new BookmarkId(id, 0);
        BookmarkId parentBookmarkId = new BookmarkId(parentId, 0);
        // Folder status comes only from type_marks equalling FOLDER_TYPE.
        return new BookmarkNode(bookmarkId, title, url, isForlder(mime), parentBookmarkId, true, true, favIcon);
    }

    public static boolean isForlder(String mime) {
        // TextUtils.equals is null-safe, so a null type_marks value counts as not a folder.
        return TextUtils.equals(mime, FOLDER_TYPE);
    }

    /**
     * 查询所有的url类型的书签项
     *
     * @param context 上下文信息
     */
    public static ArrayList<BookmarkNode> getAllUrlBookmarks(Context context) {
        Cursor cursor = null;
        final ArrayList<BookmarkNode> allBookmarks = new ArrayList<BookmarkNode>();
        try {
            cursor = context.getContentResolver().query(
                    BookmarksContract.CONTENT_URI, BookmarksContract.PROJECTION, "type_marks" + " = " + "'" + URL_TYPE + "'", null, "created" + " DESC");
            if (cursor == null) {
                return allBookmarks;
            }
            while (cursor.moveToNext()) {
                // Rows are converted by BookmarkNode.getBookmarkItemFromCursor, not by this
                // class's getBookmarkItemByCursor.
                BookmarkNode item = BookmarkNode.getBookmarkItemFromCursor(cursor);
                allBookmarks.add(item);
            }
        } catch (Exception e) {
            // An error partway through keeps the nodes already added, so the list may be partial
            // but is never null.
            AppUtils.handleCaughtException(e);
        } finally {
            /*关闭数据库游标，防止内存泄露*/
            CursorUtils.closeCursor(cursor);
        }
        return allBookmarks;
    }

    /**
     * 更新url对应的标题和url
     *
     * @param previousUrl    原有的URL
     * @param newUrl         新的URL,若已被其他书签使用，则不更新标题
     * @param isUrlExistEver 为true时记录类型为文件夹，否则为url
     * @param parentID       父文件夹ID
     */
    public static final void updateBookmarkByUrl(Context context, BookmarkId bookmarkId, String previousUrl, String newUrl, String newTitle, boolean isUrlExistEver, int parentID) {
        // Either URL empty means nothing is written.
        if (TextUtils.isEmpty(previousUrl) || TextUtils.isEmpty(newUrl)) {
            return;
        }
        boolean result = false;
        // The lookup runs only when the URL actually changes, so keeping the same URL never counts
        // as a clash with the row itself.
        boolean isNewUrlExist = (!TextUtils.equals(previousUrl, newUrl)) && isUrlExist("url=" + DatabaseUtils.sqlEscapeString(newUrl), context);

        if (isNewUrlExist) {
            result = false;
        } else {
            result = true;
        }

        ContentValues values = new ContentValues();
        values.put("url", newUrl);
        values.put("created", System.currentTimeMillis());
        // The URL is always written, but the title only when the new URL is unused elsewhere and
        // newTitle is non-null; for example, changing "a" to an existing "b" stores "b" and keeps
        // the old title.
        if (result && newTitle != null) {
            values.put("title", newTitle);
        }
        // The row type is set from isUrlExistEver, not from the row's previous type_marks value.
        values.put("type_marks", isUrlExistEver ? FOLDER_TYPE : URL_TYPE);
        values.put("parent_id", parentID);
        // The row is found by _id alone; previousUrl serves only the clash check above.
        context.getContentResolver().update(BookmarksContract.CONTENT_URI, values, "_id" + "=?", new String[]{bookmarkId.getId() + ""});

    }

    /*获取书签表中有多少条数据*/
    public static int getBookmarksCount(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BookmarksContract.CONTENT_URI, BookmarksContract.PROJECTION, null, null, "created" + " DESC");
            if (cursor == null) {
                return 0;
            } else {
                return cursor.getCount();
            }

        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            //关闭数据库游标，防止内存泄露
            CursorUtils.closeCursor(cursor);
        }

        return 0;
    }

    /**
     * 成功
     */
    public static final int STATE_SUCCESS = 1;

    /**
     * 失败
     */
    public static final int STATE_FAILURE = 2;

    /**
     * 已经存在
     */
    public static final int STATE_EXIST = 3;
}
