/*
 * Stores and reads download records through the content provider at DownloadContract.CONTENT_URI,
 * one row per integer download id. Inserts and deletes first call isDownloadInfoExist. Deleting an
 * id that has no row therefore reports success, and inserting an id that already has a row is
 * skipped, except for OLD_CHROME_PAD_DOWNLOAD_ID. Provider exceptions are passed to
 * AppUtils.handleCaughtException and become a false result or a partly filled list.
 */
package com.melsavio.browser_lite.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;

import java.util.ArrayList;

public class DownloadDao {
    /**
     * The value is (1 << 30) - 1 = 1073741823. insertDownLoadInfo adds a new row for this id even
     * when a row with it already exists.
     */
    public static int OLD_CHROME_PAD_DOWNLOAD_ID = (1 << 30) - 1;

    /**
     * getDownloadInfoList reads these columns by name. The "created" column is written on insert
     * but is not read back here.
     */
    private static final String[] DOWNLOAD_PROJECTION = {
            "url",
            "title",
            "path",
            "download_id",
            "size",
            "mimetype"
    };

    /**
     * Returns true without calling delete when no row has the id, so nothing to delete counts as
     * success. Otherwise it returns true only if the provider reports at least one deleted row.
     * The id is written into the selection text as a number, with no bound arguments.
     */
    public static boolean deleteDownLoadInfo(Context ctx, int downLoadId) {
        if (!isDownloadInfoExist(ctx, downLoadId)) {
            return true;
        }
        String selection = "download_id"
                + " = " + downLoadId;
        int deleteNum = 0;
        try {
            deleteNum = ctx.getContentResolver().delete(
                    BrowserProviderContract.DownloadContract.CONTENT_URI, selection, null);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        // deleteNum stays 0 when delete throws, so a provider failure returns false.
        return deleteNum > 0;
    }

    /**
     * A null selection removes every row. Exceptions from the provider are not caught here and
     * reach the caller.
     */
    public static void deleteAllDownLoadInfo(Context ctx) {
        ctx.getContentResolver().delete(
                BrowserProviderContract.DownloadContract.CONTENT_URI, null, null);
    }


    /**
     * Lists rows newest first by sorting on _id descending. A null or empty cursor gives an empty
     * list, never null. An exception during the scan keeps the rows already added.
     */
    public static ArrayList<DownloadInfo> getDownloadInfoList(Context ctx) {
        ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(BrowserProviderContract.DownloadContract.CONTENT_URI,
                    DOWNLOAD_PROJECTION, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    int downloadId = cursor.getInt(cursor.getColumnIndex("download_id"));
                    long size = cursor.getLong(cursor.getColumnIndex("size"));
                    String mNativePath = cursor.getString(cursor.getColumnIndex("path"));
                    String mMediaType = cursor.getString(cursor.getColumnIndex("mimetype"));
                    DownloadInfo info = new DownloadInfo();
                    info.setUrl(url);
                    // The stored title becomes the file name of the DownloadInfo.
                    info.setFileName(title);
                    info.setDownloadId(downloadId);
                    info.setFilePath(mNativePath);
                    info.setTotalSize(size);
                    info.setMediaType(mMediaType);
                    list.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return list;
    }

    public static boolean insertDownLoadInfo(Context ctx, DownloadInfo info) {
        // The assert runs only when assertions are enabled. Otherwise a null info fails at
        // getDownloadId with a NullPointerException.
        assert info != null;
        // An existing id returns true without writing, so the stored row keeps its old values.
        if (isDownloadInfoExist(ctx, info.getDownloadId())&&info.getDownloadId()!=OLD_CHROME_PAD_DOWNLOAD_ID) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("title", info.getFileName());
        values.put("url", info.getUrl());
        values.put("download_id", info.getDownloadId());
        values.put("path", info.getFilePath());
        values.put("size", info.getTotalSize());
        values.put("mimetype", info.getMediaType());
        values.put("created", info.getCreatTime());
        Uri uri = null;
        try {
            uri = ctx.getContentResolver().insert(BrowserProviderContract.DownloadContract.CONTENT_URI, values);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        // The result is false both when insert throws and when the provider returns a null Uri.
        return uri != null;
    }

    /**
     * Only the row count matters, so just the path column is requested. Any provider exception
     * yields false.
     */
    public static boolean isDownloadInfoExist(Context ctx, int downloadId) {
        Cursor cursor = null;
        try {
            String selection = "download_id"
                    + " = " + downloadId;
            cursor = ctx.getContentResolver().query(BrowserProviderContract.DownloadContract.CONTENT_URI,
                    new String[]{"path"}, selection, null, null);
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


}
