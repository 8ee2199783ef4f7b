package com.melsavio.browser_lite.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

/**
 * The web view of a tab.
 */
public class CZWebView extends GenericWebView {

    /** True while the view is a throw-away used to create a new window: its clients ignore it. */
    public boolean creatingWindow = false;

    private String defaultTitle;
    private long allowDrawTime = 0;

    public CZWebView(Context context) {
        super(context);
    }

    /** Lets the view draw only after the given delay in ms from now (0 draws at once). */
    public void setAllowDrawDelay(int delay) {
        allowDrawTime = System.currentTimeMillis() + delay;
        if (delay > 0) {
            postInvalidateDelayed(delay);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (System.currentTimeMillis() < allowDrawTime) {
            return;
        }
        super.onDraw(canvas);
    }

    /** The title shown while the page has none of its own; "" clears it. */
    public void setDefaultTitle(String title) {
        defaultTitle = title;
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        return TextUtils.isEmpty(title) ? defaultTitle : title;
    }

    /** Night styling: the page is drawn with inverted colours. */
    public void setNightMode(boolean night) {
        if (night) {
            ColorMatrix invert = new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(invert));
            setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
}
