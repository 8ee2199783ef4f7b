/*
 * Small stateless helpers for joining strings, copying text to the clipboard, measuring the
 * physical screen size and choosing the news-feed URL. getNews reads a stored preference through
 * PrefsUtils and, when it is empty, picks a built-in feed using the x86 package check in AppUtils.
 */
package com.melsavio.browser_lite.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.melsavio.browser_lite.BrowserApplication;
import com.melsavio.browser_lite.prefs.PrefsUtils;

public class BrowserUtils {
    /**
     * Joins with no separator. A null or empty argument list gives null, while a null element is
     * appended as the text "null": ("a", null, "b") gives "anullb".
     */
    public static final String combineString(String... params) {
        if (params == null || params.length == 0) {
            return null;
        }
        int L = params.length;
        StringBuilder newPath = new StringBuilder();
        for (int i = 0; i < L; i++) {
            String s = params[i];
            newPath.append(s);
        }
        return newPath.toString();
    }

    public static final void copyTextToClipboard(Context ctx, String text) {
        ClipboardManager cbMgr = (ClipboardManager) ctx.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; the copied content is the plain text.
        ClipData clip = ClipData.newPlainText(
                "Copy from Startdust Browser", text);
        cbMgr.setPrimaryClip(clip);
    }

    /**
     * Returns the diagonal in inches. getRealSize gives the full pixel size, including system
     * bars, and each axis is divided by its own dpi: 1080x1920 at 420 dpi gives sqrt(2.571² +
     * 4.571²) ≈ 5.24.
     */
    public static double getDeviceSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Point realSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(realSize);
        double x = Math.pow(realSize.x / dm.xdpi, 2);
        double y = Math.pow(realSize.y / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        return screenInches;

    }

    public static String getNews() {
        // A non-empty "ad_feed" preference always wins; the built-in URLs apply only when it is
        // missing or empty.
        String ad_feed = PrefsUtils.getString(BrowserApplication.getAppContext(),
                "ad_feed", "");
        if (TextUtils.isEmpty(ad_feed)) {
            if (AppUtils.isPhoenixOSX86(BrowserApplication.getAppContext())) {
                ad_feed = "https://new.baizhan.net/sishi?neiron";
            } else {
                ad_feed = "https://mini.eastday.com?qid=YOUR_EASTDAY_QID";
            }
        }
        return ad_feed;
    }
}
