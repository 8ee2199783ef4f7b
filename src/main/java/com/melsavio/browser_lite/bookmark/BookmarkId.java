package com.melsavio.browser_lite.bookmark;

/**
 * Identifies one row of the bookmarks table. Ids compare by value, and toString() gives the bare
 * row number, which BookmarkDbUtils puts straight into its selections.
 */
public class BookmarkId {
    private final int id;
    private final int type;

    public BookmarkId(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BookmarkId)) {
            return false;
        }
        BookmarkId other = (BookmarkId) o;
        return id == other.id && type == other.type;
    }

    @Override
    public int hashCode() {
        return 31 * id + type;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
