/*
 * Chooses an icon name for a download from its file name. The part after the last dot is
 * lowercased and looked up in Android's MimeTypeMap. When that gives nothing, a second lookup by
 * the whole name is tried, and the MIME type found picks the first matching category below.
 */
package com.melsavio.browser_lite.download.filetype;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * Names the file-type icon of a download: filetype_apk, _image, _video, _audio, _text, _archive
 * or _other, by the MIME type of the file name's extension.
 */
public class MimeTypeHelper {

    public static String getDrawableForFile(String fileName, Context context) {
        String mime = null;
        // For "photo.JPG" the extension is "jpg", which maps to image/jpeg and gives
        // filetype_image. A name with no dot goes straight to the name lookup.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        if (TextUtils.isEmpty(mime)) {
            mime = org.chromium.chrome.shell.MimeTypeHelper.getFileTypeByName(fileName);
        }
        if (TextUtils.isEmpty(mime)) {
            return "filetype_other";
        }
        if (mime.equals("application/vnd.android.package-archive")) {
            return "filetype_apk";
        }
        if (mime.startsWith("image/")) {
            return "filetype_image";
        }
        if (mime.startsWith("video/")) {
            return "filetype_video";
        }
        if (mime.startsWith("audio/")) {
            return "filetype_audio";
        }
        if (mime.startsWith("text/")) {
            return "filetype_text";
        }
        // Matched as substrings, so application/zip counts as an archive.
        if (mime.contains("zip") || mime.contains("rar") || mime.contains("tar") || mime.contains("7z")) {
            return "filetype_archive";
        }
        return "filetype_other";
    }
}
