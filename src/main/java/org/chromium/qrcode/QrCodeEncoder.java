/*
 * Renders a string as a square QR code bitmap with ZXing. It asks for UTF-8 only when the text
 * needs it, and paints set modules black and the rest white.
 */
package org.chromium.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsavio.browser_lite.util.AppUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeEncoder {
    /**
     * Returns UTF-8 as soon as any char is above 0xFF, and otherwise null so ZXing keeps its
     * default charset. For example, "café" gets no hint, while "€" (0x20AC) forces UTF-8.
     */
    private static String getCharacterSetHint(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) return "UTF-8";
        }
        return null;
    }

    public static Bitmap encodeAsBitmap(String contents, int widthAndHeight) throws WriterException {
        BarcodeFormat format = BarcodeFormat.QR_CODE;

        if (contents == null)
            return null;

        Map<EncodeHintType, Object> hints = null;
        String encoding = getCharacterSetHint(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }


        BitMatrix result;
        try {
            // An IllegalArgumentException from the writer is logged and turned into a null return,
            // while a WriterException reaches the caller.
            result = new MultiFormatWriter().encode(contents, format, widthAndHeight, widthAndHeight, hints);
        } catch (IllegalArgumentException iae) {
            AppUtils.handleCaughtException(iae);
            return null;
        }

        // Size is read from the matrix rather than the request, because ZXing may return a size
        // other than the one asked for.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row. In a 3-wide matrix, module (1, 2) lands at 2 * 3 + 1 =
            // 7.
            int offset = y * width;

            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
}
