/*
 * Callbacks an editable bookmark item sends for touch and mouse gestures, each carrying the
 * triggering MotionEvent and the item hit, plus a request to clear focus.
 */
package com.melsavio.browser_lite.bookmark;

import android.view.MotionEvent;

public interface BookmarkEditItemListener {
    void onLongPress(MotionEvent e, BookmarkEditItem folderTree);

    boolean onSingleTabUp(MotionEvent e, BookmarkEditItem folderTree);

    boolean onSingleTapUpMouseRight(MotionEvent e, BookmarkEditItem folderTree);

    boolean onSingleTapUpMouseLeft(MotionEvent e, BookmarkEditItem folderTree);

    boolean onMouseLeftDoubleTap(MotionEvent e, BookmarkEditItem folderTree);

    void clearFocus();
}
