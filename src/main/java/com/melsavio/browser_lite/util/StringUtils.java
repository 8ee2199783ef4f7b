package com.melsavio.browser_lite.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.melsavio.utils.format.SizeFormatter;

import java.util.Locale;

public class StringUtils {

    /**
     * The file name for a download: from the Content-Disposition, else from the url, with an
     * extension that fits a specific mime type (a generic type keeps the name's own extension).
     * Never null ("downloadfile" when nothing gives a name).
     */
    public static String fileName(String url, String mimeType, String contentDisposition) {
        return URLUtil.guessFileName(url, contentDisposition, isGenericMimeType(mimeType) ? null : mimeType);
    }

    private static boolean isGenericMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) || "text/plain".equals(mimeType)
                || "application/octet-stream".equals(mimeType);
    }

    /**
     * A generic or missing type (text/plain, application/octet-stream) is replaced by the type of
     * the file's extension, when the extension has one.
     */
    public static String remapGenericMimeType(String mimeType, String url, String fileName) {
        if (!isGenericMimeType(mimeType)) {
            return mimeType;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(url);
        }
        String type = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return TextUtils.isEmpty(type) ? mimeType : type;
    }

    /**
     * A size as "512 B", "1.5 KB" or "2.3 MB"; a negative (unknown) size gives "0 B".
     */
    public static String getHumanReadableSizeMore(long bytes) {
        return SizeFormatter.getHumanReadableSize(Math.max(bytes, 0));
    }

    /**
     * Drops a leading "http://" or "https://".
     */
    public static String stripUrlProtocolHeader(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http://")) {
            return url.substring(7);
        }
        if (url.startsWith("https://")) {
            return url.substring(8);
        }
        return url;
    }
}
