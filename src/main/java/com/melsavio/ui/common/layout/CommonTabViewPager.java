/*
 * Adds a horizontal title bar as the first child and links it to the ViewPager given through
 * setViewPager. setTitles rebuilds the bar with one equal-width title per page. setSelectedPage
 * marks one title as selected and turns the pager to that page when it is elsewhere. setViewPager
 * should be called before setTitles and is required before setOnPageChangedListener.
 */
package com.melsavio.ui.common.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;

import java.util.List;

/**
 * A row of tab titles above the ViewPager that the layout puts inside this view. A tap on a title
 * turns to its page; the selected title is shown selected.
 */
public class CommonTabViewPager extends LinearLayout {

    private final LinearLayout titleBar;
    private ViewPager viewPager;

    public CommonTabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleBar = new LinearLayout(context);
        titleBar.setOrientation(HORIZONTAL);
        // Added at index 0 so the bar stays above the pager, with its height from
        // common_tab_title_height.
        addView(titleBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.common_tab_title_height)));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setTitles(List<String> titles) {
        // Old titles are removed, so calling this again replaces the bar.
        titleBar.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            // Copied to a final local so that each listener keeps its own page.
            final int page = i;
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setGravity(Gravity.CENTER);
            title.setTextColor(getResources().getColorStateList(R.color.common_tab_title_color));
            title.setBackgroundResource(R.drawable.common_tab_title_bg);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPage(page);
                }
            });
            // Width 0 with weight 1 splits the bar evenly; three titles each get a third.
            titleBar.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // With no pager set, the first title is selected.
        setSelectedPage(viewPager != null ? viewPager.getCurrentItem() : 0);
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
        // Requires a pager set through setViewPager.
        viewPager.addOnPageChangeListener(listener);
    }

    public void setSelectedPage(int page) {
        for (int i = 0; i < titleBar.getChildCount(); i++) {
            titleBar.getChildAt(i).setSelected(i == page);
        }
        // The pager turns only when it is elsewhere. A page past the last title still turns the
        // pager, and then no title shows as selected.
        if (viewPager != null && viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page);
        }
    }
}
