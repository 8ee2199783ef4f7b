/*
 * Defines the content provider authority, content URIs, table names, column names, MIME types and
 * sort orders for the browser's stored data, with one nested class per table. Bookmarks, history
 * and history group each pair a PROJECTION array with int COLUMN_ constants. Those constants are
 * positions in the array, so a cursor queried with that projection can be read by index.
 */
package com.melsavio.browser_lite.db;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class BrowserProviderContract {
    /**
     * Every CONTENT_URI below is built on this authority, so changing it moves all of them. It
     * must match the authority the provider is registered under.
     */
    public static final String AUTHORITY = "com.melsavio.browser_pad.data.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String PARAM_LIMIT = "limit";



    /**
     * Each COLUMN_ constant is an index into PROJECTION: COLUMN_URL 2 picks "url" and
     * COLUMN_PARENT_ID 6 picks "parent_id". Reordering one requires reordering the other.
     */
    public static final class BookmarksContract {

        /**
         * 书签的主键
         */
        public static final int COLUMN_ID = 0;
        /**
         * 书签的标题
         */
        public static final int COLUMN_TITLE = 1;
        /**
         * 书签的 url
         */
        public static final int COLUMN_URL = 2;
        /**
         * 书签的创建日期
         */
        public static final int COLUMN_DATE = 3;
        /**
         * 书签的图标
         */
        public static final int COLUMN_FAV_ICON = 4;

        /**
         * 书签类型标记
         */
        public static final int COLUMN_TYPE_MARKS = 5;

        /**
         * 父收藏夹
         */
        public static final int COLUMN_PARENT_ID = 6;

        public static final String TABLE_NAME = "bookmarks";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bookmarks");
        /**
         * buildFolderUri appends a numeric id to this folder URI, so id 7 gives the bookmarks URI
         * followed by /folder/7.
         */
        public static final Uri CONTENT_URI_DEFAULT_FOLDER = Uri.withAppendedPath(
                CONTENT_URI, "folder");
        //项目和类型
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/bookmark";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/bookmark";
        public static final String[] PROJECTION = new String[]{
                ("_id"),
                "title",
                "url",
                "created",
                "fav_icon",
                "type_marks",
                "parent_id"
        };
        //字段数据
        public static final String LAST_MODIFY_TIME = "last_modify_time";
        //排序方式
        public static final String DEFAULT_SORT_ORDER = "created DESC";


        /**
         * 获取指定id的folder的Uri
         */
        public static final Uri buildFolderUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI_DEFAULT_FOLDER, id);
        }
    }






    /**
     * Implementing BaseColumns brings in _ID ("_id") and _COUNT, and DEFAULT_SORT_ORDER sorts on
     * that inherited _id column, newest first.
     */
    public static final class NtpContract implements BaseColumns {

        public static final String TABLE_NAME = "ntp";
        public static final String TITLE = "title";
        public static final String URL = "url";
        public static final String ORDER_NUMBER = "order_number";
        public static final String TIMESTAMP = "timestamp";

        /**
         * Built by string concatenation, this gives the same form as the withAppendedPath URIs:
         * the authority URI followed by /ntp.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ntp");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.melsavio.browser_lite.ntp";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.melsavio.browser_lite.ntp.ntpitem";
        public static final String DEFAULT_SORT_ORDER = "_id DESC";

    }

    public static final class SearchesContract {
        public static final String TABLE_NAME = "searches";
        /**
         * The constant names differ from the stored column names: KEYWORD maps to "title" and
         * LAST_VISITED maps to "created".
         */
        public static final String KEYWORD = "title";

        public static final String LAST_VISITED = "created";
        public static final String DEFAULT_SORT_ORDER = "created DESC";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/searches");
    }

    public static final class TouchIconContract {
        public static final String TABLE_NAME = "touchicon";
        /**
         * Touch icons and images both key rows by a "url_key" column.
         */
        public static final String URL = "url_key";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "touchicon");
    }

    public static final class ImagesContract {
        public static final String TABLE_NAME = "images";
        public static final String URL = "url_key";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "images");
    }


    public static final class DownloadContract {
        public static final String TABLE_NAME = "download";
        public static final String ID = "download_id";
        public static final String PATH = "path";
        public static final String MIMETYPE = "mimetype";
        public static final String SIZE = "size";

        //排序方式
        public static final String DEFAULT_SORT_ORDER = "created DESC";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "download");
    }

    public static final class UaSwitchContract {
        public static final String TABLE_NAME = "uaswich";
        public static final String URL = "url_key";
        public static final String FROM_URL = "from_url";
        public static final String TO_URL = "to_url";
        public static final String DEFAULT_UA = "default_ua";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "uaswich");
    }


    /**
     * PROJECTION holds eight columns and the COLUMN_ constants index them 0 to 7. COLUMN_VISIT 5
     * picks "visit" and COLUMN_FAV_ICON 7 picks "fav_icon".
     */
    public static final class HistoryContract {

        /**
         * 历史纪录的主键
         */
        public static final int COLUMN_ID = 0;
        /**
         * 历史纪录的标题
         */
        public static final int COLUMN_TITLE = 1;
        /**
         * 历史纪录的 url
         */
        public static final int COLUMN_URL = 2;
        /**
         * 历史纪录的访问时间
         */
        public static final int COLUMN_DATE = 3;
        /**
         * 历史纪录的类型
         */
        public static final int COLUMN_TYPE = 4;
        /**
         * 历史纪录的访问计数
         */
        public static final int COLUMN_VISIT = 5;
        /**
         * 历史纪录的是否采用 url 显示
         */
        public static final int COLUMN_TITLE_IS_URL = 6;
        /**
         * 历史记录的图标
         */
        public static final int COLUMN_FAV_ICON = 7;

        public static final String TABLE_NAME = "history";
        /**
         * The URI path is the table name itself, so renaming the table also changes the URI.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        //项目和类型
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/browser-history";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/browser-history";
        public static final String[] PROJECTION = new String[]{
                ("_id"),
                "title",
                "url",
                "created",
                "type",
                "visit",
                "title_is_url",
                "fav_icon"
        };
        //排序方式
        public static final String DEFAULT_SORT_ORDER = "created DESC";
    }

    /**
     * PROJECTION has six columns indexed 0 to 5. The last is IS_HAED, which COLUMN_HEAD points to.
     */
    public static final class HistoryGroupContract {

        /*
         *  主键
         */
        public static final int COLUMN_ID = 0;
        /*
         *  标题
         */
        public static final int COLUMN_TITLE = 1;
        /*
         *  url
         */
        public static final int COLUMN_URL = 2;
        /**
         * 历史记录的访问时间
         */
        public static final int COLUMN_DATE = 3;


        /**
         * 历史记录的图标
         */
        public static final int COLUMN_FAV_ICON = 4;

        /**
         * 是否为表头
         **/
        public static final int COLUMN_HEAD = 5;
        /**
         * PROJECTION refers to this constant rather than repeating the literal, so the column name
         * is defined once.
         */
        public static final String IS_HAED = "is_head";

        /**
         * Values for the header flag column: a header row is marked 1 and a data row 0.
         */
        public static final int TYPE_HEAD = 1;
        public static final int TYPE_DATA = 0;


        public static final String TABLE_NAME = "historygroup";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String[] PROJECTION = new String[]{
                ("_id"),
                "title",
                "url",
                "created",
                "fav_icon",
                IS_HAED
        };
        //排序方式
        public static final String DEFAULT_SORT_ORDER = "created DESC";
    }
}
