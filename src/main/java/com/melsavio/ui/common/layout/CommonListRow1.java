/*
 * Builds a list row by inflating common_list_row1 into itself and holding references to its parts.
 * Callers fill the title, summary, status and the three images through setters, or style the views
 * directly through the getters. The summary and status setters make those views visible and
 * nothing here hides them again. setHeight sizes only the content line, so a visible top divider
 * adds to the row's total height.
 */
package com.melsavio.ui.common.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;

/**
 * A list row: a top divider over a line of left image, title with summary, status text and two
 * right images (common_img_right0, then common_img_right). The summary and the status show once
 * they are given a text.
 */
public class CommonListRow1 extends LinearLayout {
    private final View dividerTop;
    /**
     * The line under the divider; setHeight changes its layout height.
     */
    private final View content;
    private final ImageView imageLeft;
    private final TextView titleView;
    private final TextView summaryView;
    private final TextView statusView;
    private final ImageView imageRight0;
    private final ImageView imageRight;

    public CommonListRow1(Context context) {
        super(context);
        // Vertical orientation stacks the inflated views top to bottom.
        setOrientation(VERTICAL);
        // Attached to this view, so the findViewById calls below search the inflated views.
        LayoutInflater.from(context).inflate(R.layout.common_list_row1, this, true);
        dividerTop = findViewById(R.id.common_divider_top);
        content = findViewById(R.id.common_row_content);
        imageLeft = (ImageView) findViewById(R.id.common_img_left);
        titleView = (TextView) findViewById(R.id.common_title);
        summaryView = (TextView) findViewById(R.id.common_summary);
        statusView = (TextView) findViewById(R.id.common_status);
        imageRight0 = (ImageView) findViewById(R.id.common_img_right0);
        imageRight = (ImageView) findViewById(R.id.common_img_right);
    }

    /**
     * The getters give direct access for styling beyond what the setters cover.
     */
    public ImageView getImageLeft() {
        return imageLeft;
    }

    public ImageView getImageRight() {
        return imageRight;
    }

    public ImageView getImageRight0() {
        return imageRight0;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSummaryView() {
        return summaryView;
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setSummaryText(CharSequence text) {
        summaryView.setText(text);
        // Shown from the first call, even for empty text.
        summaryView.setVisibility(VISIBLE);
    }

    /**
     * Status takes only a string resource, and becomes visible once it is set.
     */
    public void setStatusText(int resId) {
        statusView.setText(resId);
        statusView.setVisibility(VISIBLE);
    }

    public void setImageLeft(Drawable drawable) {
        imageLeft.setImageDrawable(drawable);
    }

    public void setImageLeft(int resId) {
        imageLeft.setImageResource(resId);
    }

    public void setImageRight(int resId) {
        imageRight.setImageResource(resId);
    }

    public void setImageRight0(int resId) {
        imageRight0.setImageResource(resId);
    }

    public void setDividerTopVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden divider takes no space.
        dividerTop.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The height of the row's line, in pixels; the divider comes on top of it.
     */
    public void setHeight(int height) {
        // The cast to LinearLayout.LayoutParams requires the content's parent in the layout to be
        // a LinearLayout.
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        params.height = height;
        // Setting the params back requests a new layout, so the height takes effect.
        content.setLayoutParams(params);
    }
}
