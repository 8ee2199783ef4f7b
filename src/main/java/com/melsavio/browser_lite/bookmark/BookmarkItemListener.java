/*
 * Callback for bookmark list events: opening a URL item, entering a folder, and changing an item's
 * selection.
 */
package com.melsavio.browser_lite.bookmark;

public interface BookmarkItemListener {
    public void onItemClicked(ContentTreeUrlItem item);
    public void intoFolder(ContentTreeFolderItem item);
    public void onSelectItem(BookmarkId bookmarkId, boolean selected);
}
