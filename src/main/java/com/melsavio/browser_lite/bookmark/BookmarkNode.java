package com.melsavio.browser_lite.bookmark;

import android.database.Cursor;

/**
 * One bookmark or folder as read from the bookmarks table. The two flags the reader passes are
 * always true and nothing reads them back.
 */
public class BookmarkNode {
    private final BookmarkId id;
    private final String title;
    private final String url;
    private final boolean isFolder;
    private final BookmarkId parentId;
    private final byte[] favicon;

    public BookmarkNode(BookmarkId id, String title, String url, boolean isFolder, BookmarkId parentId,
                        boolean editable, boolean managed, byte[] favicon) {
        this.id = id;
        this.title = title;
        // A folder row has no url; its node carries an empty one, which the sync file needs.
        this.url = isFolder && url == null ? "" : url;
        this.isFolder = isFolder;
        this.parentId = parentId;
        this.favicon = favicon;
    }

    public static BookmarkNode getBookmarkItemFromCursor(Cursor cursor) {
        return BookmarkDbUtils.getBookmarkItemByCursor(cursor);
    }

    public BookmarkId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public BookmarkId getParentId() {
        return parentId;
    }

    public byte[] getFavicon() {
        return favicon;
    }
}
