/*
 * Gzips a byte array in memory, or a whole file read fully into memory first, and returns the
 * compressed bytes, passing I/O errors to the caller.
 */
package com.melsavio.utils.compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of crash upload bodies; the server gunzips them.
 */
public class CompressUtils {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        // Read only after the try block has closed the gzip stream, because closing writes the
        // gzip trailer.
        return out.toByteArray();
    }

    public static byte[] compress(File file) throws IOException {
        return compress(Files.readAllBytes(file.toPath()));
    }
}
