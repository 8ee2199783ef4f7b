/*
 * Base for a folder tree controller that keeps a lookup of its items by bookmark id and leaves
 * gesture handling, selection, focus and enablement to subclasses. The map is created lazily by
 * putToMap or removeFromMap, so getMap returns null until one of them has been called.
 */
package com.melsavio.browser_lite.bookmark;

import android.view.MotionEvent;

import java.util.HashMap;

public abstract class FolderTreeBase {
    private HashMap<BookmarkId, FolderTreeItem> itemMap;

    public void putToMap(FolderTreeItem item) {
        if (itemMap == null) {
            itemMap = new HashMap<BookmarkId, FolderTreeItem>();
        }
        // A second item with the same id replaces the first.
        itemMap.put(item.getBookmarkId(), item);
    }

    public void removeFromMap(FolderTreeItem item) {
        if (itemMap == null) {
            itemMap = new HashMap<BookmarkId, FolderTreeItem>();
        }
        itemMap.remove(item.getBookmarkId());
    }

    public HashMap<BookmarkId, FolderTreeItem> getMap() {
        return itemMap;
    }

    public abstract boolean onSingleTabUp(MotionEvent e, FolderTreeItem item);

    public abstract boolean onSingleTapUpMouseRight(MotionEvent e, FolderTreeItem item);

    public abstract void onLongPress(MotionEvent e, FolderTreeItem item);

    public abstract void onSelected(FolderTreeItem item);

    public abstract void clearFocus();

    public abstract boolean enabled(FolderTreeItem item);
}
