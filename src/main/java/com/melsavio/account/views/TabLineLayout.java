/*
 * A vertical tab item: a white 14dip label centred above a yellow indicator bar whose width
 * follows the label's measured width. The constructor builds both children in code, and setText
 * keeps the bar width in step with new text. setTabSelected switches between full and half label
 * opacity, with the bar shown or hidden.
 */
package com.melsavio.account.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.account.ResourceIds;

public class TabLineLayout extends LinearLayout {

    private View indicatorView;

    private TextView labelView;

    /**
     * Mirrors the last setTabSelected call. It starts false while the label is opaque and the bar
     * is visible, so call setTabSelected once to bring the look in line.
     */
    public boolean isSelected;

    public TabLineLayout(Context context) {
        this(context, null);
    }

    public TabLineLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // The label is taken from the tag, which at this point holds only what the superclass
        // constructor set; a tag that is not a String throws ClassCastException here.
        String lable = (String)getTag();
        labelView = new TextView(context);
        LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutP.gravity = Gravity.CENTER;
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        labelView.setTextColor(0xffffffff);
        if(!TextUtils.isEmpty(lable))
             labelView.setText(lable);
        addView(labelView,layoutP);
        labelView.measure(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bar is as wide as the label measured just above, so with no tag text it starts at
        // the empty label's width until setText is called.
        layoutP = new LinearLayout.LayoutParams(labelView.getMeasuredWidth(),context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.tab_line_height));
        layoutP.gravity = Gravity.CENTER;
        layoutP.topMargin = context.getResources().getDimensionPixelSize(ResourceIds.DimenRes.tab_line_space);
        indicatorView = new View(context);
        indicatorView.setBackgroundColor(0xffffe169);
        addView(indicatorView,layoutP);

    }


    public void setTabSelected(boolean isSelect) {
        this.isSelected = isSelect;
        if(isSelect){
            labelView.setAlpha(1f);
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            labelView.setAlpha(0.5F);
            // INVISIBLE rather than GONE keeps the bar's space, so the tab's height stays the same
            // when selection changes.
            indicatorView.setVisibility(View.INVISIBLE);
        }

    }

    public void setText(String name){
        labelView.setText(name);
        labelView.measure(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // Relies on the indicator's params being the LinearLayout.LayoutParams set in the
        // constructor; setLayoutParams then asks for a new layout with the new width.
        LinearLayout.LayoutParams layoutP = (LayoutParams) indicatorView.getLayoutParams();
        layoutP.width = labelView.getMeasuredWidth();
        indicatorView.setLayoutParams(layoutP);
    }
}
