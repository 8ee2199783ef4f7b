/*
 * Computes lower-case hex MD5 digests of a string or of a file's content, with both paths sharing
 * toHex. A string is hashed from its UTF-8 bytes in one call, while a file is streamed through the
 * digest in 8 KB chunks. Any failure gives an empty string for the string form and null for the
 * file form.
 */
package com.melsavio.utils.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Lower-case hex MD5 of a string (its UTF-8 bytes) or of a file's content.
 */
public class HashUtils {

    /**
     * Returns an empty string when any exception is thrown.
     */
    public static String getMD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the file can't be read.
     */
    public static String getMD5(File file) {
        // try-with-resources closes the stream on both paths, and a missing or unreadable file
        // throws into the catch, giving null.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns how many bytes it actually filled, which can be fewer than 8192, so
            // only those n bytes are fed to the digest.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff widens the signed byte to 0..255, so -1 prints as "ff" rather than a
            // sign-extended value, and %02x pads 0x0a to "0a". Each byte therefore gives two
            // characters, 32 for MD5's 16 bytes.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
