/*
 * Hands a URL to the browser app this code is packaged into, with no compile-time link to it. Each
 * load method finds a class in that app by its full name through reflection. It reaches an
 * instance through a static field or a static getInstance factory and calls a URL-loading method
 * on it. The three isFrom checks compare the context's package name with fixed names, so a caller
 * can pick the matching load method first. Each load method wraps its reflective steps in a try
 * block, so a missing class, field or method ends the call without an exception reaching the
 * caller.
 */
package com.melsavio.aboutpage.browser;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BrowserLauncher {
    // 通过反射调用宿主浏览器中的方法
    public static void loadCurrentTab(String url) {
        try {
            Class<?> c = Class.forName("org.chromium.chrome.shell.ui.MelsaVioActivity");
            Field field = c.getField("mTabManager");
            field.setAccessible(true);
            Object obj = field.get(null);
            Method method = obj.getClass().getDeclaredMethod("loadCurrentTab", String.class);
            method.setAccessible(true);
            method.invoke(obj, url);
        } catch (Exception e) {
        }
    }

    /**
     * Gets the console instance from the static getInstance(Context), then passes the URL to
     * loadUrlInNewTab with true as its boolean argument. Failures are logged under the browserdev
     * tag.
     */
    public static void loadCurrentTabBrowserPad(Context context, String url) {
        try {
            Object browserConsoleObj = null;
            Class<?> browserConsoleClass = Class.forName("com.melsavio.browser_lite.BrowserConsole");
            if (browserConsoleClass != null) {
                Method method = browserConsoleClass.getMethod("getInstance", Context.class);
                if (method != null)
                    browserConsoleObj = method.invoke(null, context);
                Method methodLoadUrlInNewTab = browserConsoleClass.getMethod("loadUrlInNewTab", String.class, boolean.class);
                if (methodLoadUrlInNewTab != null)
                    methodLoadUrlInNewTab.invoke(browserConsoleObj, url, true);
            }
        } catch (Exception e) {
            Log.e("browserdev", "loadCurrentTabBrowserPad: ", e);
        }
    }

    /**
     * Uses the same field-then-method steps as loadCurrentTab, but reads the lite build's static
     * console field and calls loadUrlInCurrentTab. It prints any failure's stack trace.
     */
    public static void loadCurrentTab2BrowserLite(String url) {
        try {
            Class<?> c = Class.forName("com.melsavio.browser_lite.MainActivity");
            Field field = c.getField("mBrowserConsole");
            field.setAccessible(true);
            Object obj = field.get(null);
            Method method = obj.getClass().getDeclaredMethod("loadUrlInCurrentTab", String.class);
            method.setAccessible(true);
            method.invoke(obj, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isFromBrowserPhone(Context context) {
        if (context.getPackageName().equals("com.melsavio.browser_phone")) {
            return true;
        }
        return false;
    }

    public static boolean isFromBrowserPhoneLite(Context context) {
        if (context.getPackageName().equals("com.melsavio.browser_lite")) {
            return true;
        }
        return false;
    }

    /**
     * Two package names count as the pad build: the base name and its x86 variant.
     */
    public static boolean isFromBrowserPad(Context context) {
        if (context.getPackageName().equals("com.melsavio.browser")
                || context.getPackageName().equals("com.melsavio.browser.x86")) {
            return true;
        }
        return false;
    }
}
