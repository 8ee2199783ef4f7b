/*
 * Draws a placeholder site icon. The constructor turns the dp sizes into pixels using the display
 * density and sets up both paints once. generateIconForUrl then draws a fresh bitmap each time,
 * filling it with the current background colour and centring the letter from getMonogram.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Draws the icon of a site that has no icon of its own: a rounded square in the background colour
 * with the first letter of the site's host, "www." left out, in white.
 */
public class IconGenerator {

    private final int widthPx;
    private final int heightPx;
    private final float cornerRadiusPx;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconGenerator(Context context, int widthDp, int heightDp, int cornerRadiusDp, int backgroundColor,
                         int textSizeDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // dp times density, rounded to whole pixels; for example, 48 dp at density 2.0 gives 96
        // px.
        widthPx = Math.round(widthDp * metrics.density);
        heightPx = Math.round(heightDp * metrics.density);
        cornerRadiusPx = cornerRadiusDp * metrics.density;
        backgroundPaint.setColor(backgroundColor);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSizeDp * metrics.density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Affects only icons generated after the call.
     */
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    public Bitmap generateIconForUrl(String url) {
        Bitmap icon = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawRoundRect(new RectF(0, 0, widthPx, heightPx), cornerRadiusPx, cornerRadiusPx, backgroundPaint);
        String letter = getMonogram(url);
        // The ascent is negative, so this places the text's vertical middle at the centre of the
        // bitmap. For example, with height 96, ascent -30 and descent 8: (96 - 8 + 30) / 2 = 59.
        float baseline = (heightPx - textPaint.descent() - textPaint.ascent()) / 2f;
        canvas.drawText(letter, widthPx / 2f, baseline, textPaint);
        return icon;
    }

    /**
     * "https://www.example.com/a" gives "E"; a text that is no URL gives its own first letter.
     */
    static String getMonogram(String url) {
        // Null or empty input gives "", so the icon shows only the background.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        if (TextUtils.isEmpty(host)) {
            // When no host can be parsed, the whole text is used in its place.
            host = url;
        }
        if (host.startsWith("www.") && host.length() > 4) {
            host = host.substring(4);
        }
        return host.substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
