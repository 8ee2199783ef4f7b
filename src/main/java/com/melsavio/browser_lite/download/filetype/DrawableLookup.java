package com.melsavio.browser_lite.download.filetype;

import android.content.Context;

/**
 * Drawable ids looked up by resource name in the app's package.
 */
public class DrawableLookup {

    /**
     * Returns 0 when the app has no drawable of that name.
     */
    public static int getDrawableIdByVar(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
