package com.melsavio.browser_lite.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes an icon blob; null for null, empty or undecodable data.
     */
    public static Bitmap decodeByte2Array(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Scales a bitmap of srcWidth x srcHeight to dstWidth x dstHeight; the same size is kept as is.
     */
    public static Bitmap changeBitmapToSuitable(Bitmap bitmap, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if (bitmap == null || dstWidth <= 0 || dstHeight <= 0
                || (srcWidth == dstWidth && srcHeight == dstHeight)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
    }

    /**
     * The size of an icon blob, stored as touch_icon_size: the larger side in pixels, read from
     * the image header; 0 when it is no image.
     */
    public static int decodeByte2BitmapSize(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return Math.max(Math.max(options.outWidth, options.outHeight), 0);
    }
}
