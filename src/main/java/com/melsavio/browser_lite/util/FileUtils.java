/*
 * File and stream helpers for reading text, copying files and choosing download destinations.
 * copyFile opens the source and hands it to copyToFile. copyToFile creates missing parent folders,
 * writes in 4 KB chunks and deletes a half-written target on any failure. The readers return null
 * on failure instead of throwing. downloadFilepath works in the app's external downloads folder
 * and checks FileDownloader temp files as well as finished files.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.os.Environment;

import com.melsavio.browser_lite.BrowserApplication;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Reads the whole file through FileReader, which decodes with the platform default charset. A
     * missing or unreadable file is logged and gives null, while an empty file gives "".
     */
    public static String readFile(String filePath) {
        String result = null;
        FileReader fread = null;
        try {
            fread = new FileReader(filePath);
            StringBuffer sb = new StringBuffer();
            char[] buffer = new char[4096];
            int read = 0;
            // The loop stops at -1, the end of the stream; a read into a non-empty buffer waits
            // for at least one char, so 0 does not end it mid-file.
            while ((read = fread.read(buffer)) > 0) {
                sb.append(buffer, 0, read);
            }
            result = sb.toString();
        } catch (IOException e) {
            AppUtils.handleCaughtException(e);
        } finally {
            if (fread != null) {
                try {
                    fread.close();
                } catch (IOException e) {
                    AppUtils.handleCaughtException(e);
                }
            }
        }
        return result;
    }

    /**
     * Reads the asset byte by byte and decodes it as UTF-8, closing the stream in finally. Any
     * failure, such as a missing asset, gives null.
     */
    public static String readFromAssets(Context context, String fileName) {
        String result = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                bytes.write(ch);
            }
            byte[] buffer = bytes.toByteArray();
            bytes.close();
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 复制单个文件。
     *
     * @param oldFile 原文件
     * @param newFile 复制后的目标文件
     * @return 是否复制成功
     */
    public static boolean copyFile(File oldFile, File newFile) {
        // A null or missing source returns false without touching newFile. Otherwise the result is
        // copyToFile's, and the source stream is closed whether the copy worked or not.
        if (oldFile != null && oldFile.exists()) { //文件存在时
            InputStream in = null;
            try {
                in = new FileInputStream(oldFile); //读入原文件
                return copyToFile(in, newFile);
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e){
                        AppUtils.handleCaughtException(e);
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Does not close inputStream; the caller owns it. Returns true only if writing, flushing and
     * closing all succeed, and any failure deletes target so no partial file is left.
     */
    public static boolean copyToFile(InputStream inputStream, File target) {
        boolean success = true;
        OutputStream outputStream = null;
        //目标目录不存在则创建，目标已经存在则先删除
        try {
            // If the parent folder is missing, it is created and the target cannot exist yet;
            // otherwise an existing target is deleted before being rewritten.
            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            } else if (target.exists()) {
                target.delete();
            }

            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[4096];
            int read = 0;
            // Because the test is >= 0, a zero-length read keeps the loop going; only -1 at the
            // end of the stream ends it.
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
            success = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                    success = false;
                }
                try {
                    outputStream.close();
                } catch ( Exception e) {
                    AppUtils.handleCaughtException(e);
                    success = false;
                }
            }
        }
        if (!success) {
            // Removes the partial or empty file that a failed write, flush or close leaves behind.
            target.delete();
        }
        return success;
    }

    /**
     * Returns a path in the app's external downloads directory. If makeUnique is false, the name is
     * used as is even if the file exists. If true, -1, -2, … is inserted before the extension
     * until neither the file nor its FileDownloader temp file exists: "a.txt", then "a-1.txt",
     * then "a-2.txt".
     */
    public static File downloadFilepath(String filename, boolean makeUnique) {
        // Creates the downloads folder if needed. Every candidate File is built from a fresh
        // getExternalFilesDir call rather than from downloadpath.
        File downloadpath = BrowserApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadpath.exists()) {
            downloadpath.mkdirs();
        }
        File file = new File(BrowserApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if (!makeUnique)
            return file;
        int count = 1;
        while (file.exists()
                || new File(FileDownloadUtils.getTempPath(file.getAbsolutePath())).exists()) {
            // The split always uses the original filename, so suffixes never stack into
            // "a-1-2.txt". A name with no dot, or only a leading dot (point 0), gets the counter
            // at the end: ".bashrc" becomes ".bashrc-1".
            int point = filename.lastIndexOf('.');
            String newName;
            if (point > 0 && point < filename.length()) {
                String e = filename.substring(0, point);
                String ex = filename.substring(point + 1);
                newName = e + "-" + count + "." + ex;
            } else {
                newName = filename + "-" + count;
            }
            file = new File(BrowserApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), newName);
            ++count;
        }
        return file;
    }
}
