/*
 * Wraps BitmapFactory and Bitmap.compress for files and byte arrays, and always writes PNG. The
 * file helpers report failure as null or false rather than as exceptions, so callers only check
 * the return value.
 */
package com.melsavio.account.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the avatar and background images as PNG files.
 */
public class BitmapUtils {

    /**
     * Returns null when the path is empty, the file is missing or it doesn't decode.
     */
    public static Bitmap getimage(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Returns false for a null bitmap or an empty path, when the file can't be opened
     * (FileNotFoundException is an IOException), or when compress reports failure. The stream is
     * closed in the finally block on every path.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encodes in memory. The bitmap must not be null, because compress is called on it directly.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
