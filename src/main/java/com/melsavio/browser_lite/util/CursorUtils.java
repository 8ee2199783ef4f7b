package com.melsavio.browser_lite.util;

import android.database.Cursor;

public class CursorUtils {
    /**
     * Closes the cursor; a null or already closed cursor is left alone.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
