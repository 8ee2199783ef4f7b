/*
 * A GridView that measures itself tall enough to show every row, so it can sit inside a scrolling
 * parent that does the scrolling.
 */
package com.melsavio.aboutpage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewForScroll extends GridView {

    public GridViewForScroll(Context context) {
        super(context);
    }

    public GridViewForScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度按最大值测量, 使其在滚动容器中展开全部内容
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // The right shift keeps the requested size clear of the two high bits that MeasureSpec
        // uses for the mode, so the AT_MOST mode is not corrupted.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
