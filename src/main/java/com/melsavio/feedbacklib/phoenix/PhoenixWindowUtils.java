/*
 * Reaches non-standard window, cursor and screen features that exist only on some system builds,
 * always through reflection, so the code compiles and runs on stock Android. getInstance hands out
 * a shared instance only when the device brand matches or a system marker class reports true.
 * Otherwise it returns null, so callers must check for null. Most methods look up a method by name
 * on the runtime class of an Activity's Window on each call, invoke it, and fall back to false, 0
 * or doing nothing when that fails. The static screenSizes cache is filled once and reused.
 */
package com.melsavio.feedbacklib.phoenix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

public class PhoenixWindowUtils {

    /**
     * Compared against Build.BRAND in getInstance. The field is public and not final, so a change
     * made before the first successful getInstance call alters that check.
     */
    public static String PHOENIXOS_BRAND_NAME = "Phoenix";

    /* frame flags of 'int getWindowFrameFlags'*/
    public static final int FLAG_WINDOW_FRAME_BACK_BTN_MASK = 0x01;
    public static final int FLAG_WINDOW_FRAME_TITLE_VIEW_MASK = 0x02;
    public static final int FLAG_WINDOW_FRAME_MIN_BTN_MASK = 0x04;
    public static final int FLAG_WINDOW_FRAME_MAX_BTN_MASK = 0x08;
    public static final int FLAG_WINDOW_FRAME_EXPANDABLE_MASK = 0x10;
    /**
     * Only the top bit is set, so as an int this is negative (Integer.MIN_VALUE). Test it with
     * (flags & mask) != 0, not flags > 0.
     */
    public static final int FLAG_WINDOW_FRAME_HIDE_FRAME_MASK = 0x80000000;
    public static final int FLAG_WINDOW_FRAME_TOPMOST_WINDOW_MASK = 0x1000000;

    /**
     * The disable bits sit in 0x100 to 0x800, apart from the mask bits. For example,
     * FLAG_WINDOW_FRAME_MIN_BTN_MASK | FLAG_WINDOW_FRAME_MIN_BTN_DISABLE is 0x204 and carries both
     * bits.
     */
    public static final int FLAG_WINDOW_FRAME_BACK_BTN_DISABLE = 0x100;
    public static final int FLAG_WINDOW_FRAME_MIN_BTN_DISABLE = 0x200;
    public static final int FLAG_WINDOW_FRAME_MAX_BTN_DISABLE = 0x400;
    public static final int FLAG_WINDOW_FRAME_CLOSE_BTN_DISABLE = 0x800;

    /* which button to redraw as custom drawable*/
    public static final int SYSTEM_BUTTON_MIN = 1;
    public static final int SYSTEM_BUTTON_MAX = 2;
    public static final int SYSTEM_BUTTON_RESTORE = 3;
    public static final int SYSTEM_BUTTON_EXIT = 4;
    public static final int SYSTEM_BUTTON_BACK = 5;
    public static final int SYSTEM_BUTTON_STRETCH = 6;

    /** The mouse cursor appearance. */
    public static final int CURSOR_ARROW_NOMAL = 0;
    public static final int CURSOR_ARROW_LEFT_RIGHT = 1;
    public static final int CURSOR_ARROW_UP_DOWN = 2;
    public static final int CURSOR_ARROW_LEFTTOP_RIGHTDOWN = 3;
    public static final int CURSOR_ARROW_LEFTDOWN_RIGHTTOP = 4;
    public static final int CURSOR_DRAG = 5;
    public static final int CURSOR_LINK = 6;
    public static final int CURSOR_INPUT = 7;

    /**
     * Created lazily and stays null on devices that fail both checks. The checks run again on
     * every getInstance call until one of them passes.
     */
    private static PhoenixWindowUtils instance;
    /**
     * Filled by the first getScreenSizeFromPhoenix call and never refreshed. Index 0 holds the
     * portrait size and index 1 the landscape size.
     */
    private static Point[] screenSizes;

    public static PhoenixWindowUtils getInstance() {
        if (instance == null && (PHOENIXOS_BRAND_NAME.equals(Build.BRAND) || checkPhoenixOS())) {
            instance = new PhoenixWindowUtils();
        }
        return instance;
    }

    /**
     * Calls a static no-argument isPhoenixOS on a system class found by name. A missing class or
     * method, or an exception thrown inside the call, makes this return false.
     */
    private static boolean checkPhoenixOS() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.util.MelsaVioUtils");
            if (clazz != null) {
                Method method = clazz.getMethod("isPhoenixOS");
                if (method != null) {
                    return (boolean) method.invoke(null);
                }
            }

        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }

    public boolean isPhoenixOSX86() {
        String phoenix_device = "android_x86";
        if (phoenix_device.equals(Build.PRODUCT.toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Unlike checkPhoenixOS, a reflection failure here returns true, so a device without the
     * switch class is treated as switched on.
     */
    public boolean isPhoenixMainSwitchOn() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("com.melsavio.system.CZSwitchManager");
            if (clazz != null) {
                Method method = clazz.getMethod("isMainSwitchOnStatically");
                if (method != null) {
                    return (Boolean) method.invoke(null);
                }
            }

        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return true;
    }

    public boolean isMultiWindowMode(Activity activity) {
        boolean value = false;
        try {
            Configuration config = activity.getResources().getConfiguration();
            // getDeclaredField finds only fields declared on the configuration's own runtime
            // class. Without setAccessible, a non-public field throws, which is caught and leaves
            // the result false.
            Field field = config.getClass().getDeclaredField("system_mode");
            int phoenixMode = (int) field.get(config);
            // 2 is the multi-window system mode
            if (phoenixMode == 2) {
                value = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Calls setWindowFrame(int) on the window's runtime class and returns its boolean. flags
     * combines FLAG_WINDOW_FRAME_* bits. Any lookup or call failure is printed and reported as
     * false.
     */
    public boolean setWindowFrame(Activity activity, int flags) {
        boolean ret = false;

        try {
            Window window = activity.getWindow();
            Method method = window.getClass().getMethod("setWindowFrame", int.class);
            ret = ((Boolean) method.invoke(window, flags)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same lookup and fallback as the Activity overload, applied to the Dialog's window.
     */
    public boolean setWindowFrame(Dialog dialog, int flags) {
        boolean ret = false;

        try {
            Window window = dialog.getWindow();
            Method method = window.getClass().getMethod("setWindowFrame", int.class);
            ret = ((Boolean) method.invoke(window, flags)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns 0 on any failure without logging, so a failure cannot be told apart from a window
     * that reports no flags.
     */
    public int getWindowFrameFlags(Activity activity) {
        int flag = 0;
        Method method;
        try {
            Window window = activity.getWindow();
            method = window.getClass().getMethod("getWindowFrameFlags");
            flag = ((Integer) method.invoke(window)).intValue();
        } catch (Exception e) {
            flag = 0;
        }
        return flag;
    }

    /* Receives window resize and move events from the system window frame */
    public interface ResizeListener {
        void onWindowMoved(int x, int y);

        /**
         * Its boolean is passed back through PhoenixCallbackHandler to whoever called the proxy.
         */
        boolean onResize(Rect bounds);
    }

    /**
     * Builds a dynamic proxy for the nested Window$PhoenixCallback interface, backed by
     * PhoenixCallbackHandler, so the listener never has to implement that interface at compile
     * time. The proxy is registered through setPhoenixCallback on the window. Failures are only
     * printed, so the listener may never be called, and the caller gets no signal of this.
     */
    public void setPhoenixWindowCallback(Activity activity, ResizeListener listener) {
        try {
            Window window = activity.getWindow();
            Class<?> clazz = Class.forName("android.view.Window$PhoenixCallback");

            Method m = window.getClass().getMethod("setPhoenixCallback",
                    new Class[]{clazz});
            m.invoke(window, Proxy.newProxyInstance(clazz
                            .getClassLoader(), new Class[]{clazz},
                    new PhoenixCallbackHandler(listener)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type is one of the SYSTEM_BUTTON_* values. Returns the window's boolean, or false after
     * printing the error.
     */
    public boolean setSystemButtonDrawable(Activity activity, int type, Drawable drawable) {
        boolean ret = false;

        try {
            Window window = activity.getWindow();
            Method method
                    = window.getClass().getMethod("setSystemButtonDrawable", int.class, Drawable.class);
            ret = ((Boolean) method.invoke(window, type, drawable)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Unlike setWindowFrame, failures here are dropped without logging and reported as false.
     */
    public boolean setActivityWindowPos(Activity activity, Rect pos) {
        boolean ret = false;

        try {
            Window window = activity.getWindow();
            Method method = window.getClass().getMethod("setWindowPos", Rect.class);
            ret = ((Boolean) method.invoke(window, pos)).booleanValue();
        } catch (Exception e) {
        }

        return ret;
    }

    public Rect getActivityWindowPos(Activity activity) {
        return null;
    }

    /**
     * Any failure is dropped silently and the title view is simply not added.
     */
    public void addCustomFrameTitleView(Activity activity, View titleView) {
        try {
            Window window = activity.getWindow();

            Method method
                    = window.getClass().getMethod("addCustomFrameTitleView", View.class);
            method.invoke(window, titleView);
        } catch (Exception e) {
        }
    }

    public void setFrameHeaderBgDrawable(Activity activity, Drawable drawable) {
        try {
            Window window = activity.getWindow();
            Method method
                    = window.getClass().getMethod("setFrameHeaderBgDrawable", Drawable.class);
            method.invoke(window, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves updatePointerIcon(Context, int) on InputManager and calls it on the service
     * registered under the name input. Every failure is ignored, including a null service, which
     * makes invoke throw.
     */
    public void updateCursor(Context context, int cursorType) {
        try {
            Class<?> clazz = Class.forName("android.hardware.input.InputManager");
            Object inputManager = context.getSystemService("input");
            Method method = clazz.getMethod("updatePointerIcon", Context.class, int.class);

            method.invoke(inputManager, context, cursorType);
        } catch (Exception e) {
        }
    }

    /**
     * Same path as the int overload. hot_x and hot_y are passed through unchanged as floats.
     */
    public void updateCursor(Context context, Bitmap bmp, float hot_x, float hot_y) {
        try {
            Class<?> clazz = Class.forName("android.hardware.input.InputManager");
            Object inputManager = context.getSystemService("input");
            Method method = clazz.getMethod("updatePointerIcon", Bitmap.class, float.class, float.class);

            method.invoke(inputManager, bmp, hot_x, hot_y);
        } catch (Exception e) {
        }
    }

    public void resetCursor(Context context) {
        try {
            // updateCursor already catches everything, so this outer catch only guards a second
            // time.
            updateCursor(context, CURSOR_ARROW_NOMAL);
        } catch (Exception e) {
        }
    }

    /**
     * The first call works out both orientation sizes from the activity it receives and caches
     * them. Later calls only pick an entry by the current orientation. Metrics come from a
     * reflective getFullScreenDisplayMetrics on Resources, or from the default display if that
     * call throws. The other orientation swaps width and height, adds the navigation bar height to
     * the new width and subtracts it from the new height. Example: portrait 1080x1920 with a 96 px
     * bar caches (1080, 1920) and (2016, 984).
     */
    public static Point getScreenSizeFromPhoenix(Activity activity) {
        boolean isPortrait = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        int portrait = isPortrait ? 1 : 0;

        if (screenSizes == null) {
            screenSizes = new Point[2];
            screenSizes[0] = null;
            screenSizes[1] = null;

            DisplayMetrics dm = new DisplayMetrics();
            try {
                Resources res = activity.getResources();
                Method fullScreenDisplayMetrics = res.getClass().getMethod("getFullScreenDisplayMetrics");
                dm = (DisplayMetrics) fullScreenDisplayMetrics.invoke(res);
            } catch (Exception e) {
                dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            // If the reflective call returns null, both entries stay null. Because the array
            // already exists, every later call then returns null as well.
            if (dm != null) {
                int navigationBarHeight = getNavigationBarHeight(activity);
                if (portrait != 0) {
                    screenSizes[0] = new Point(dm.widthPixels, dm.heightPixels);
                    screenSizes[1] = new Point(dm.heightPixels + navigationBarHeight, dm.widthPixels - navigationBarHeight);
                } else {
                    screenSizes[1] = new Point(dm.widthPixels, dm.heightPixels);
                    screenSizes[0] = new Point(dm.heightPixels + navigationBarHeight, dm.widthPixels - navigationBarHeight);
                }

            }
        }
        return portrait != 0 ? screenSizes[0] : screenSizes[1];
    }

    /**
     * Reads the navigation_bar_height id from the internal dimen class, converts it to pixels, and
     * returns 0 on any failure.
     */
    public static int getNavigationBarHeight(Context context) {
        int navigationBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("navigation_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            navigationBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
        }
        return navigationBarHeight;
    }

    public void setLayoutInScreenEnabled(PopupWindow popupWindow,boolean isEnabled){
        Class[] classes = new Class[]{boolean.class};
        Object[] objects = new Object[]{isEnabled};
        // The explicit boolean.class matters here: the Object[] overload of invokeMethod would
        // search for a Boolean parameter and find nothing. Failure is silent.
        ReflectUtils.invokeMethod(popupWindow,"setLayoutInScreenEnabled",classes,objects);
    }

    /**
     * Returns the window's answer, or false after printing when the method is missing or fails.
     */
    public boolean isWindowMaximized(Activity activity) {
        boolean ret = false;

        try {
            Window window = activity.getWindow();
            Method method = window.getClass().getMethod("isWindowMaximized");
            ret = ((Boolean) method.invoke(window)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
