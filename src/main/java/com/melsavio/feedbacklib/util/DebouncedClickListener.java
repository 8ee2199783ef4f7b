package com.melsavio.feedbacklib.util;

import android.view.View;

/**
 * A click listener that drops taps coming less than a second after the last one it passed on.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onThrottledClick(v);
        }
    }

    protected abstract void onThrottledClick(View v);
}
