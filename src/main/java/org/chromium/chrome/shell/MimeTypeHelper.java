/*
 * Looks up MIME types from a fixed table of lower-case file extensions, filled once in a static
 * initializer. A lookup takes the text after the last dot of the path, lower-cases it and returns
 * the table entry, or null.
 */
package org.chromium.chrome.shell;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of common file extensions, for when the platform's MimeTypeMap has no entry.
 */
public class MimeTypeHelper {
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        // Flat list of extension and type pairs, which must keep an even length because the loop
        // reads pairs[i + 1] for each even i.
        String[] pairs = {
                "apk", "application/vnd.android.package-archive",
                "txt", "text/plain", "htm", "text/html", "html", "text/html", "xml", "text/xml",
                "pdf", "application/pdf", "doc", "application/msword", "xls", "application/vnd.ms-excel",
                "ppt", "application/vnd.ms-powerpoint", "zip", "application/zip", "rar", "application/x-rar-compressed",
                "7z", "application/x-7z-compressed", "gz", "application/gzip", "tar", "application/x-tar",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "mp3", "audio/mpeg", "wav", "audio/x-wav",
                "ogg", "audio/ogg", "m4a", "audio/mp4", "mp4", "video/mp4", "3gp", "video/3gpp",
                "mkv", "video/x-matroska", "avi", "video/x-msvideo", "webm", "video/webm",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * The type of the path's extension, or null when it has none or an unknown one.
     */
    public static String getFileTypeByName(String path) {
        // A null path is treated as having no dot, so it gives null instead of throwing.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Example: "Photo.JPG" has its dot at 5, so "JPG" lower-cases to "jpg" and maps to
        // image/jpeg, and "a.tar.gz" maps through "gz". Locale.US keeps lower-casing independent
        // of the device locale. A trailing dot, or a dot inside a directory name such as
        // "dir.v2/file", yields an extension with no entry, so the result is null.
        return dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
