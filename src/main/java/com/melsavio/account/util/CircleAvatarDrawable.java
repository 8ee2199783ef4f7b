/*
 * Renders a bitmap as a circular avatar with a ring around it. The constructor does the costly
 * work once: it crops the source's centered square and masks it into a circle inset by half the
 * stroke width plus the shadow radius. The result is cached in a new square ARGB bitmap of side
 * size. draw then only scales that cached bitmap about its center and strokes a ring inside the
 * scaled bounds, coloured by the pressed flag. The getInstance factories read colours and
 * dimensions from resources, taking the larger of the avatar dimension and the bitmap's width as
 * the size.
 */
package com.melsavio.account.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.melsavio.account.ResourceIds;

public class CircleAvatarDrawable extends Drawable {

    /**
     * The circular image built in the constructor, not the caller's bitmap.
     */
    private final Bitmap bitmap;
    /**
     * Side in pixels of the cached bitmap, which is also the intrinsic width and height.
     */
    private final int size;
    private final int frameColor;
    private final int shadowColor;
    private final float strokeWidth;
    private final float shadowRadius;
    private final Paint paint;
    /**
     * Selects the ring colour at the next draw; setPressed does not request a redraw.
     */
    private boolean pressed;
    private final int pressedColor;

    /**
     * Fraction of size that draw uses; 1 fills the bounds.
     */
    private float scale;
    private Path path;
    private RectF dstRect;
    private RectF innerRect;
    private Rect srcRect;

    /**
     * Applied only to the constructor's canvas, where it turns on anti-aliasing and bitmap
     * filtering.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

    /**
     * Stroke width and shadow radius are 0, so the circle touches the square's edges; Android
     * strokes a 0-width path as a hairline.
     */
    public static CircleAvatarDrawable getInstance(Context context, Bitmap bitmap) {
        Resources resources = context.getResources();
        // Only the width is compared: with a 96px dimension and a 200×120 bitmap, size is 200.
        float size = Math.max(resources.getDimension(ResourceIds.DimenRes.circle_avatar_size), bitmap.getWidth());
        int frameColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_color);
        int shadowColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_shadow_color);
        int pressedColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_pressed_color);
        return new CircleAvatarDrawable(bitmap, (int) size, frameColor, 0, shadowColor, 0, pressedColor);
    }

    public static CircleAvatarDrawable getInstance(Context context, Bitmap bitmap, int frameColor) {
        Resources resources = context.getResources();
        float size = Math.max(resources.getDimension(ResourceIds.DimenRes.circle_avatar_size), bitmap.getWidth());
        // Rounded to whole pixels, unlike shadowRadius, which keeps its fractional value.
        float strokeWidth = resources.getDimensionPixelSize(ResourceIds.DimenRes.circle_avatar_frame_stroke_width);
        float shadowRadius = resources.getDimension(ResourceIds.DimenRes.circle_avatar_frame_shadow_radius);
        int shadowColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_shadow_color);
        int pressedColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_pressed_color);
        return new CircleAvatarDrawable(bitmap, (int) size, frameColor, strokeWidth, shadowColor, shadowRadius, pressedColor);
    }

    public static CircleAvatarDrawable getInstance(Context context, Bitmap bitmap, int frameColor, int strokeWidth) {
        Resources resources = context.getResources();
        float size = Math.max(resources.getDimension(ResourceIds.DimenRes.circle_avatar_size), bitmap.getWidth());
        float strokeWidthNew = resources.getDimensionPixelSize(ResourceIds.DimenRes.circle_avatar_frame_stroke_width);
        // -1 keeps the resource width; any other value, including 0, replaces it.
        if (strokeWidth != -1) {
            strokeWidthNew = strokeWidth;
        }
        float shadowRadius = resources.getDimension(ResourceIds.DimenRes.circle_avatar_frame_shadow_radius);
        int shadowColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_shadow_color);
        int pressedColor = resources.getColor(ResourceIds.ColorRes.circle_avatar_frame_pressed_color);
        return new CircleAvatarDrawable(bitmap, (int) size, frameColor, strokeWidthNew, shadowColor, shadowRadius, pressedColor);
    }

    public CircleAvatarDrawable(Bitmap bitmap, int size, int frameColor, float strokeWidth, int shadowColor, float shadowRadius, int pressedColor) {
        this.size = size;
        this.shadowRadius = shadowRadius;
        this.frameColor = frameColor;
        this.shadowColor = shadowColor;
        this.strokeWidth = strokeWidth;
        this.pressedColor = pressedColor;
        // size must be positive, or createBitmap throws IllegalArgumentException.
        this.bitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);

        // Draw the centered square of the image clipped to a circle
        Canvas canvas = new Canvas(this.bitmap);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int cropSize = Math.min(bitmapWidth, bitmapHeight);
        // For a 300×200 source, cropSize is 200 and srcRect is (50,0,250,200).
        Rect srcRect = new Rect((bitmapWidth - cropSize) / 2, (bitmapHeight - cropSize) / 2, (bitmapWidth + cropSize) / 2, (bitmapHeight + cropSize) / 2);
        RectF dstRect = new RectF(0, 0, this.size, this.size);
        dstRect.inset(this.strokeWidth / 2, this.strokeWidth / 2);
        // With size 200, stroke 4 and shadow 3, dstRect becomes (5,5,195,195), a circle of
        // diameter 190.
        dstRect.inset(this.shadowRadius, this.shadowRadius);
        Path path = new Path();
        path.addArc(dstRect, 0, 360);
        // Fill the circle first, then mask the image into it with the SRC_IN xfermode
        canvas.setDrawFilter(drawFilter);
        // Clears to transparent so the area outside the circle stays see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.paint = new Paint();
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.FILL);
        // The black only supplies alpha; SRC_IN replaces it with image pixels, so it never shows.
        canvas.drawPath(path, this.paint);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, dstRect, this.paint);
        // Reset because draw reuses this paint for the ring.
        this.paint.setXfermode(null);

        // These reusable fields let draw run without allocating objects on each frame.
        this.scale = 1.0f;
        this.srcRect = new Rect(0, 0, this.size, this.size);
        this.dstRect = new RectF(0, 0, this.size, this.size);
        this.innerRect = new RectF(this.dstRect);
        this.path = new Path();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Corners outside the circle are transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        float size = this.scale * this.size;
        float padding = (this.size - size) / 2;
        // With size 200 and scale 0.8, size is 160, padding 20, and dstRect is (20,20,180,180); a
        // scale above 1 gives negative padding and draws past the bounds.
        this.dstRect.set(padding, padding, this.size - padding, this.size - padding);
        canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, null);

        this.innerRect.set(dstRect);
        this.innerRect.inset(this.strokeWidth / 2, this.strokeWidth / 2);
        // Same inset as the mask, so the stroke straddles the image's edge by half its width on
        // each side.
        this.innerRect.inset(this.shadowRadius, this.shadowRadius);
        this.path.reset();
        this.path.addArc(this.innerRect, 0, 360);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(pressed ? this.pressedColor : this.frameColor);
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the unscaled size, whatever the scale.
        return this.size;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.size;
    }
}
