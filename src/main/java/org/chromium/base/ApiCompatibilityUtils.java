package org.chromium.base;

import android.view.ViewGroup.MarginLayoutParams;

/**
 * Start and end margins of layout params, which follow the layout direction.
 */
public class ApiCompatibilityUtils {

    public static void setMarginStart(MarginLayoutParams layoutParams, int start) {
        layoutParams.setMarginStart(start);
    }

    public static int getMarginStart(MarginLayoutParams layoutParams) {
        return layoutParams.getMarginStart();
    }

    public static void setMarginEnd(MarginLayoutParams layoutParams, int end) {
        layoutParams.setMarginEnd(end);
    }
}
