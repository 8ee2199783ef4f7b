/*
 * Hosts tab page views, recording the position of each touch that reaches its interception step
 * and letting an optional listener decide whether to intercept it.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TabPageContainer extends FrameLayout {
    private OnTouchListener touchInterceptor = null;

    private Point touchPoint = new Point();

    public TabPageContainer(Context context) {
        super(context);
    }

    public TabPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInterceptor(OnTouchListener interceptor) {
        touchInterceptor = interceptor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        touchPoint.set((int) ev.getX(), (int) ev.getY());

        if (touchInterceptor != null) {
            return touchInterceptor.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns the same mutable Point every time, holding the last intercepted event's coordinates
     * truncated to ints, so callers see later updates.
     */
    public Point getTouchPoint() {
        return touchPoint;
    }
}
