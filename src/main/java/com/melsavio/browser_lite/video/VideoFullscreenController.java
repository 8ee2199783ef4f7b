/*
 * Supplies per-site JavaScript that fixes fullscreen video, returned as a single string. At
 * construction, reloadList reads the key list, one non-empty line per key. The list comes from a
 * stored config file when one exists, otherwise from the bundled assets. getJsFromUrl matches a
 * URL against those keys, turns the first matching key into a file name and reads that file
 * through the same stored-then-asset lookup.
 */
package com.melsavio.browser_lite.video;

import android.content.Context;
import android.text.TextUtils;

import com.melsavio.browser_lite.storage.ConfigFile;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a lazily created singleton. It keeps the application Context of its first caller and the host keys
 * read from the list file.
 */
public class VideoFullscreenController {
    public static final String TAG = "VideoFullscreenController";
    public static final String VIDEO_LIST_FILENAME = "fullscreen_list";
    private static VideoFullscreenController instance;
    private Context context;
    /**
     * Host keys in file order. The order matters because getJsFromUrl stops at the first key found
     * in the URL.
     */
    private List<String> supportList = new ArrayList<>();

    public static VideoFullscreenController getInstance(Context context) {
        if (instance == null) {
            instance = new VideoFullscreenController(context);
        }
        return instance;
    }

    private VideoFullscreenController(Context context) {
        this.context = context.getApplicationContext();
        reloadList();
    }

    public List<String> getSupportList() {
        return supportList;
    }

    /**
     * The old keys are cleared only after the stream opens, so an IOException while opening leaves
     * the previous list in place.
     */
    public void reloadList() {
        InputStream is = null;
        try {
            is = openVideoListStream(context);
            List<String> lines = readLines(context, is, true);
            supportList.clear();
            supportList.addAll(lines);
        } catch (IOException ignore) {
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Only the first key in list order that appears in the URL is used, and the loop stops after
     * it whether or not its file could be read. No match yields an empty string. For example, key
     * example.com maps to file example_com_vf.
     */
    public String getJsFromUrl(Context context, String url) {
        StringBuilder sb = new StringBuilder();
        for (String key : supportList) {
            if (url.contains(key)) {
                String filename = getFileNameFromHost(key);
                InputStream is = null;
                try {
                    is = openStream(context, filename);
                    // With skipNewLines false, each line is followed by a newline entry, so the
                    // joined script keeps its line breaks minus the blank lines.
                    List<String> lines = readLines(context, is, false);
                    if (lines != null && !lines.isEmpty()) {
                        for (String line : lines) {
                            sb.append(line);
                        }
                    }
                } catch (IOException ignore) {
                } finally {
                    closeQuietly(is);
                }
                break;
            }
        }
        return sb.toString();
    }


    private InputStream openVideoListStream(Context context) throws IOException {
        return openStream(context, VIDEO_LIST_FILENAME);
    }

    private InputStream openStream(Context context, String filename) throws IOException {
        // A stored config entry with this name takes priority over the copy bundled under the
        // video asset folder.
        final ConfigFile file = ConfigFile.getStoredConfigInfo(filename, false);
        if (file != null) {
            File f = new File(file.mFilePath);
            return new FileInputStream(f);
        } else {
            return context.getAssets().open("video" + File.separator + filename);
        }
    }

    /**
     * Empty lines are dropped and a null stream gives an empty list. A read error is logged and
     * the lines read so far are still returned.
     */
    private List<String> readLines(Context context, InputStream is, boolean skipNewLines) {
        List<String> list = new ArrayList<>();
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            if (is != null) {
                inputStreamReader = new InputStreamReader(is, "utf-8");
                reader = new BufferedReader(inputStreamReader);
                String tempStr = null;
                while ((tempStr = reader.readLine()) != null) {
                    if (!TextUtils.isEmpty(tempStr)) {
                        list.add(tempStr);
                        if (!skipNewLines) list.add("\n");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            closeQuietly(reader);
            closeQuietly(inputStreamReader);
        }
        return list;
    }

    /**
     * Dots become underscores and _vf is appended. A null or empty key comes back as is.
     */
    public static String getFileNameFromHost(String key) {
        if (!TextUtils.isEmpty(key)) {
            key = key.replace('.', '_') + "_vf";
        }
        return key;
    }

    /**
     * Close failures, even unchecked ones, go to the app's handler instead of propagating, so
     * cleanup in a finally block cannot replace the method's own result.
     */
    private static final void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
                AppUtils.handleCaughtException(t);
            }
        }
    }
}
