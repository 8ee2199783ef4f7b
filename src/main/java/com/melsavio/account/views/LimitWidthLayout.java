/*
 * A LinearLayout that replaces the incoming width measure spec before measuring its children. On
 * every pass onMeasure builds an EXACTLY spec from the limit_layout_max_width dimension. When the
 * incoming width spec compares greater as a raw int, it hands that spec to the superclass instead.
 */
package com.melsavio.account.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melsavio.account.ResourceIds;

public class LimitWidthLayout extends LinearLayout {

    private Context context;

    public LimitWidthLayout(Context context) {
        this(context, null);
    }

    public LimitWidthLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LimitWidthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max_width =View.MeasureSpec.makeMeasureSpec((int)getResources().getDimensionPixelSize(ResourceIds.DimenRes.limit_layout_max_width),View.MeasureSpec.EXACTLY);
        if(widthMeasureSpec>max_width)
            widthMeasureSpec = max_width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
