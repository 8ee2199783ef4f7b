/*
 * Animates an integer from a start value to an end value over a duration, using the x axis of a
 * Scroller. Call start, then poll getCurrProgress each frame. It gives -1 when the scroller is
 * finished, which includes before start and after the end. finish stops the animation early.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.widget.Scroller;

public class ProgressScroller {
    private int startValue = 0;
    private int endValue = 0;
    private int duration = 0;
    private Scroller scroller = null;

    public ProgressScroller(Context ctx, int startVal, int endVal, int mduration) {
        scroller = new Scroller(ctx);
        startValue = startVal;
        endValue = endVal;
        duration = mduration;
    }

    public void start() {
        // dx may be negative, so the value can count down: going from 100 to 40 scrolls by -60.
        int dx = endValue - startValue;
        scroller.startScroll(startValue, 0, dx, 0, duration);
    }

    public int getCurrProgress() {
        int result = -1;
        // computeScrollOffset moves the animation to the current time. The call that passes the
        // duration returns endValue and marks the scroller finished, so later calls give -1.
        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                result = scroller.getCurrX();
            }
        }
        return result;
    }

    public void finish() {
        // Jumps the scroller to its final position and marks it finished, so getCurrProgress
        // returns -1 from then on.
        scroller.abortAnimation();
    }
}
