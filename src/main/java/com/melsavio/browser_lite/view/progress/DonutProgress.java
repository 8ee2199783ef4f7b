/*
 * A custom View that draws a circular progress ring with a state sign in its centre. The setters
 * store state, max and progress and call invalidate; onDraw reads those fields on each pass and
 * clamps them there, not in the setters. The ring colour is chosen by state. State 0 gets two
 * pause bars, states 1 and 2 get a triangle, and any other state gets no sign.
 */
package com.melsavio.browser_lite.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows a download's progress, with a sign in its middle for what a tap does. The
 * state is 0 downloading (pause bars), 1 paused or 2 error (a play sign) and 3 complete or deleted
 * (a full ring, no sign); each state has its own ring colour.
 */
public class DonutProgress extends View {
    /**
     * One colour per state, indexed by the state values 0 to 3.
     */
    private static final int[] STATE_COLORS = {0xff1e88e5, 0xfffb8c00, 0xffe53935, 0xff43a047};

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Path sign = new Path();
    private int state;
    private int max = 100;
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp, converted to pixels; the track and the arc share this width.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        signPaint.setStyle(Paint.Style.FILL);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * The file the ring stands for, read out by accessibility services.
     */
    public void setDownloadFile(String fileName) {
        setContentDescription(fileName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the whole ring inside the view's bounds.
        float inset = trackPaint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A state outside 0 to 3 falls back to the first colour.
        int color = STATE_COLORS[state >= 0 && state < STATE_COLORS.length ? state : 0];
        arcPaint.setColor(color);
        signPaint.setColor(color);
        canvas.drawOval(arcBounds, trackPaint);
        // Progress is capped at max; max of 0 or less draws no arc. For example, 25 of 100 gives a
        // 90-degree sweep.
        float sweep = max > 0 ? 360f * Math.min(progress, max) / max : 0;
        // Starting at -90 degrees begins the arc at 12 o'clock and sweeps clockwise.
        canvas.drawArc(arcBounds, -90, sweep, false, arcPaint);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The sign's half-size is a sixth of the shorter side; for example, a 60 px view gives r =
        // 10.
        float r = Math.min(getWidth(), getHeight()) / 6f;
        if (state == 0) {
            // Each bar is 2r/3 wide, leaving a 2r/3 gap around the centre.
            canvas.drawRect(cx - r, cy - r, cx - r / 3, cy + r, signPaint);
            canvas.drawRect(cx + r / 3, cy - r, cx + r, cy + r, signPaint);
        } else if (state == 1 || state == 2) {
            sign.reset();
            // A triangle pointing right, running from 0.7r left of the centre to r right of it.
            sign.moveTo(cx - r * 0.7f, cy - r);
            sign.lineTo(cx + r, cy);
            sign.lineTo(cx - r * 0.7f, cy + r);
            sign.close();
            canvas.drawPath(sign, signPaint);
        }
    }
}
