/*
 * Replacement for the barcode scanner library's view finder (that library isn't served): a dark
 * mask around a centred square frame.
 */
package com.melsavio.browser_lite.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ViewFinderView extends View implements ViewFinder {

    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final Rect framingRect = new Rect();

    public ViewFinderView(Context context) {
        super(context);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.GREEN);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int side = Math.min(w, h) * 5 / 8;
        framingRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
    }

    @Override
    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * Draws only the mask and a plain green frame, with no moving laser line, unlike the library's
     * view finder, which draws one by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        Rect f = framingRect;
        canvas.drawRect(0, 0, w, f.top, maskPaint);
        canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
        canvas.drawRect(f.right, f.top, w, f.bottom, maskPaint);
        canvas.drawRect(0, f.bottom, w, h, maskPaint);
        canvas.drawRect(f, framePaint);
    }
}
