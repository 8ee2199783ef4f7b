package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid that NewTabGridView builds on. No header or footer is ever added to it, so it is a
 * plain GridView.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
