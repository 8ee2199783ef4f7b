/*
 * Tests QrCodeEncoder by reading its bitmaps back with ZXing's reader. A plain URL and one with
 * non-Latin characters must both decode unchanged, the bitmap must have the requested width, and
 * null input must give null.
 */
package org.chromium.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeEncoderTest {

    /**
     * Copies the bitmap's ARGB pixels into an array, turns them into luminance, binarizes them
     * with HybridBinarizer, and lets MultiFormatReader find the code. If no code is found, decode
     * throws and the test fails.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void pageUrlReadsBackFromItsCode() throws Exception {
        String url = "https://example.com/search?q=melsavio";
        Bitmap bitmap = QrCodeEncoder.encodeAsBitmap(url, 240);
        assertEquals(240, bitmap.getWidth());
        assertEquals(url, decode(bitmap));

        // Characters above 0xFF need the UTF-8 hint to survive.
        String wide = "https://例子.测试/路径";
        assertEquals(wide, decode(QrCodeEncoder.encodeAsBitmap(wide, 240)));

        assertNull(QrCodeEncoder.encodeAsBitmap(null, 240));
    }
}
