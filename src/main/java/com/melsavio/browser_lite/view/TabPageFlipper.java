/*
 * ViewFlipper that records where each intercepted touch lands and can hand the interception
 * decision to an outside listener.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class TabPageFlipper extends ViewFlipper {

    private OnTouchListener touchInterceptor = null;
    private Point touchPoint = new Point();

    public TabPageFlipper(Context context) {
        super(context);
    }

    public TabPageFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInterceptor(OnTouchListener interceptor) {
        touchInterceptor = interceptor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stored before delegating, so getTouchPoint is current whichever path decides;
        // coordinates are relative to this view. When an interceptor is set, it alone decides and
        // the default logic is skipped.
        touchPoint.set((int)ev.getX(), (int)ev.getY());
        if (touchInterceptor != null) {
            return touchInterceptor.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns the same Point object each time, which later events overwrite.
     */
    public Point getTouchPoint() {
        return touchPoint;
    }
}
