/*
 * Reaches Phoenix OS window, cursor, display and package APIs through reflection, so on platforms
 * without them the calls return defaults such as false, 0 or null instead of failing. getInstance
 * hands out a shared helper only when the build brand, the branch system property or a platform
 * utility reports Phoenix OS, and returns null otherwise, so callers must null-check it first.
 * Each window method looks up a method by name on the Activity's or Dialog's runtime Window class
 * and invokes it. Window events reach a caller's WindowListener through a dynamic proxy backed by
 * WindowCallbackProxy, and install and delete outcomes reach the observer interfaces through
 * callbacks passed to the package manager.
 */
package com.miterix.window;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PhoenixOsHelper {

    //borderless window mode
    public static final int FLAG_WINDOW_FRAME_HIDE_FRAME_MASK = 1 << 31;

    //phoenix custom system flags of setWindowFrame
    public static final int FLAG_WINDOW_FRAME_BACK_BTN_DISABLE = 1 << 8;
    /**
     * The four button-disable flags use bits 8 to 11 and can be ORed into one setWindowFrame
     * argument; for example, back plus close disabled gives 256 | 2048 = 2304.
     */
    public static final int FLAG_WINDOW_FRAME_MIN_BTN_DISABLE = 1 << 9;
    public static final int FLAG_WINDOW_FRAME_MAX_BTN_DISABLE = 1 << 10;
    public static final int FLAG_WINDOW_FRAME_CLOSE_BTN_DISABLE = 1 << 11;

    /**
     * Bit 24 stays clear of the button bits, so it can be combined with them. The hide-frame flag
     * uses bit 31, the sign bit, so 1 << 31 equals Integer.MIN_VALUE and any combination
     * containing it is negative.
     */
    public static final int FLAG_WINDOW_FRAME_TOPMOST_WINDOW_MASK = 1 << 24;

    //phoenix custom flags of WINDOW_FRAME_FLAGS
    public static final int FLAG_WINDOW_FRAME_BACK_BTN_MASK = 1 << 0;
    /**
     * These masks use bits 0 to 4 and are tested with (flags & mask) != 0 against a flags value
     * such as the one getWindowFrameFlags returns.
     */
    public static final int FLAG_WINDOW_FRAME_TITLE_VIEW_MASK = 1 << 1;
    public static final int FLAG_WINDOW_FRAME_MIN_BTN_MASK = 1 << 2;
    public static final int FLAG_WINDOW_FRAME_MAX_BTN_MASK = 1 << 3;
    public static final int FLAG_WINDOW_FRAME_EXPANDABLE_MASK = 1 << 4;

    //define sytem button
    public static final int SYSTEM_BUTTON_MIN = 1;
    /**
     * Ids 1 to 6 are the first argument of setSystemButtonDrawable.
     */
    public static final int SYSTEM_BUTTON_MAX = 2;
    public static final int SYSTEM_BUTTON_RESTORE = 3;
    public static final int SYSTEM_BUTTON_EXIT = 4;
    public static final int SYSTEM_BUTTON_BACK = 5;
    public static final int SYSTEM_BUTTON_STRETCH = 6;

    //cursor
    public static final int CURSOR_ARROW_NOMAL = 0;
    /**
     * Ids 0 to 7 are passed to updateCursor(Context, int), and resetCursor sends 0.
     */
    public static final int CURSOR_ARROW_LEFT_RIGHT = 1;
    public static final int CURSOR_ARROW_UP_DOWN = 2;
    public static final int CURSOR_ARROW_LEFTTOP_RIGHTDOWN = 3;
    public static final int CURSOR_ARROW_LEFTDOWN_RIGHTTOP = 4;
    public static final int CURSOR_DRAG = 5;
    public static final int CURSOR_LINK = 6;
    public static final int CURSOR_INPUT = 7;

    //for phoenix check
    public static String PHOENIXOS_BRANCH_KEY = "ro.phoenix.os.branch";
    /**
     * getInstance accepts an exact Build.BRAND match on this name or a branch property that starts
     * with it, so a branch such as Phoenix.Pro also passes.
     */
    public static String PHOENIXOS_BRAND_NAME = "Phoenix";

    /**
     * Set lazily by getInstance, and left null on devices that fail every Phoenix check.
     */
    private static PhoenixOsHelper instance = null;

    public static PhoenixOsHelper getInstance() {

        // On a non-Phoenix device instance stays null, so every call repeats the checks and
        // returns null again.
        if(instance == null) {
            // The checks run in order and stop at the first match. getSystemProperty returns an
            // empty string rather than null on failure, so startsWith cannot throw here.
            if (
                PHOENIXOS_BRAND_NAME.equals(android.os.Build.BRAND) ||
                getSystemProperty(PHOENIXOS_BRANCH_KEY).startsWith(
                        PHOENIXOS_BRAND_NAME) ||
                isPhoenixOsFromUtils()) {

                instance = new PhoenixOsHelper();
            }
        }
        return instance;
    }

    /**
     * Reads a system property through the platform's SystemProperties.get(String). It returns the
     * empty string when the class or method is missing, the call fails or the value is null, so
     * callers never receive null.
     */
    public static String getSystemProperty(String key) {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            if (systemProperties != null) {
                Method get = systemProperties.getDeclaredMethod("get", String.class);
                if (get != null) {
                    // get is static, so the receiver passed to invoke is ignored.
                    String value = (String) get.invoke(get, key);
                    if (value != null) {
                        return value;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return "";
    }

    /**
     * Asks a platform utility class for its static isPhoenixOS answer, and returns false when the
     * class, the method or the call is unavailable.
     */
    private static boolean isPhoenixOsFromUtils() {
        try {
            Class utilsClass = Class.forName("android.util.MelsaVioUtils");
            if (utilsClass != null) {
                Method isPhoenixOS = utilsClass.getMethod("isPhoenixOS");
                if(isPhoenixOS != null) {
                    return (boolean)isPhoenixOS.invoke(null);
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

    /**
     * Returns the static main-switch state. It tries the switch manager in the system package
     * first and then the one under android.util.
     */
    public boolean isPhoenixMainSwitchOn(){
        try {
            Class switchManager = Class.forName("com.melsavio.system.CZSwitchManager");
            if (switchManager != null) {
                Method isMainSwitchOnStatically = switchManager.getMethod("isMainSwitchOnStatically");
                if(isMainSwitchOnStatically != null) {
                    return (boolean)isMainSwitchOnStatically.invoke(null);
                }
            }
        } catch (ClassNotFoundException e1) {
            // try the switch manager under android.util instead
            try {
                // Only a missing first class leads here. A missing method or a failed call on the
                // first class skips this lookup and falls through to the final return.
                Class switchManager = Class.forName("android.util.CZSwitchManager");
                if (switchManager != null) {
                    Method isMainSwitchOnStatically = switchManager.getMethod("isMainSwitchOnStatically");
                    if(isMainSwitchOnStatically != null) {
                        return (boolean)isMainSwitchOnStatically.invoke(null);
                    }
                }
            } catch (ClassNotFoundException e2) {
            } catch (NoSuchMethodException e2) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e2) {
            }


        } catch (NoSuchMethodException e1) {
        } catch (IllegalArgumentException e1) {
        } catch (IllegalAccessException e1) {
        } catch (InvocationTargetException e1) {
        }

        // Reached when neither class gave an answer, in which case the switch counts as on.
        return true;
    }

    /**
     * Calls the platform-specific TextView.setAdvancedTextDraggingSupported(boolean) on tv. Where
     * it does not exist, the reflection failure is swallowed and nothing changes.
     */
    public void setAdvancedTextDraggingSupported(TextView tv, boolean val) {
        try {
            Class textView = Class.forName("android.widget.TextView");
            if (textView != null) {
                Method setAdvancedTextDraggingSupported = textView.getMethod("setAdvancedTextDraggingSupported",
                                                                            Boolean.TYPE);
                if(setAdvancedTextDraggingSupported != null) {
                    setAdvancedTextDraggingSupported.invoke(tv, val);
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    // system_mode 2 means multi-window mode
    public boolean isMultiWindowMode(Activity activity) {
        boolean res = false;
        try {
            Configuration config = activity.getResources().getConfiguration();
            // system_mode is looked up on the runtime Configuration class. If it is absent, the
            // exception is printed and the result stays false.
            Field f_system_mode = config.getClass().getDeclaredField("system_mode");
            int iSystem_mode = (int) f_system_mode.get(config);
            if(iSystem_mode == 2)
                res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Passes frameFlag, for example FLAG_WINDOW_FRAME_MAX_BTN_DISABLE, to the window's
     * setWindowFrame and returns its boolean result. It returns false when the method is missing
     * or throws.
     */
    public boolean setWindowFrame(Activity activity, int frameFlag) {
        boolean res = false;
        try {
            Window window = activity.getWindow();
            // getMethod searches the concrete Window subclass and its public supertypes, so a
            // public method added by the platform's Window implementation is found.
            Method setWindowFrame = window.getClass().getMethod("setWindowFrame",
                    int.class);
            // The cast unboxes the result. A null return would throw inside the try, leaving res
            // false.
            res = (boolean)setWindowFrame.invoke(window, frameFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the window's current frame flags, or 0 when they are unsupported. Unlike
     * setWindowFrame, the failure is not printed.
     */
    public int getWindowFrameFlags(Activity activity) {
        int res = 0;
        try {
            Window window = activity.getWindow();
            Method getWindowFrameFlags = window.getClass().getMethod("getWindowFrameFlags");
            res = (int)getWindowFrameFlags.invoke(window);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Base class whose methods a caller overrides to receive window events. By default onResize
     * returns true, a move does nothing and onWindowCloseClicked returns false.
     */
    public static abstract class WindowListener {
        public boolean onResize(Rect rect) {
            return true;
        }
        public void onWindowMoved(int x, int y) {
        }
        public boolean onWindowCloseClicked(boolean byUser) {
            return false;
        }
    }

    /**
     * Registers listener as the window's platform callback. It builds a dynamic proxy for the
     * nested Window$PhoenixCallback interface whose calls go to WindowCallbackProxy, which passes
     * onResize, onWindowMoved and onWindowCloseClicked on to listener. Failures are printed.
     */
    public void setPhoenixWindowCallback(Activity activity, WindowListener listener) {
        try {
            Window window = activity.getWindow();
            Class phoenixCallback = Class.forName("android.view.Window$PhoenixCallback");
            Method setPhoenixCallback = window.getClass().getMethod("setPhoenixCallback", phoenixCallback);
            // The proxy is defined in the interface's own class loader, which can resolve the
            // platform interface type.
            setPhoenixCallback.invoke(window, Proxy.newProxyInstance(
                    phoenixCallback.getClassLoader(),
                    new Class<?>[]{phoenixCallback},
                    new WindowCallbackProxy(listener)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the drawable of one frame button, chosen by a SYSTEM_BUTTON_* id such as
     * SYSTEM_BUTTON_EXIT (4). It returns the platform's boolean result, or false on any failure.
     */
    public boolean setSystemButtonDrawable(Activity activity, int SystemButton, Drawable drawable) {
        boolean res = false;
        try {
            Window window = activity.getWindow();
            Method setSystemButtonDrawable = window.getClass().getMethod("setSystemButtonDrawable",
                                                                         int.class, Drawable.class );
            res = (boolean)setSystemButtonDrawable.invoke(window, SystemButton, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public Rect getActivityWindowPos(Activity activity) {
        //not supported
        return null;
    }

    /**
     * Hands rect to the window's setWindowPos and returns its result. It returns false when the
     * method is unsupported, and the exception is not printed.
     */
    public boolean setActivityWindowPos(Activity activity, Rect rect) {
        boolean res = false;
        try {
            Window window = activity.getWindow();
            Method setWindowPos = window.getClass().getMethod("setWindowPos",
                                                              Rect.class);
            res = (boolean)setWindowPos.invoke(window, rect);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Dialog overload of setWindowFrame, doing the same reflection on the dialog's own Window.
     */
    public boolean setWindowFrame(Dialog dialog, int frameFlag) {
        boolean res = false;
        try {
            Window window = dialog.getWindow();
            Method setWindowFrame = window.getClass().getMethod("setWindowFrame",
                    int.class);
            res = (boolean)setWindowFrame.invoke(window, frameFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Hands titleView to the window's addCustomFrameTitleView; missing support is ignored without
     * logging.
     */
    public void addCustomFrameTitleView(Activity activity, View titleView) {
        try {
            Window window = activity.getWindow();
            Method addCustomFrameTitleView = window.getClass().getMethod("addCustomFrameTitleView",
                    View.class);
            addCustomFrameTitleView.invoke(window, titleView);
        } catch (Exception e) {
        }
     }

    /**
     * Passes drawable to the window's setFrameHeaderBgDrawable; failures are printed and otherwise
     * ignored.
     */
    public void setFrameHeaderBgDrawable(Activity activity, Drawable drawable) {
        try {
            Window window = activity.getWindow();
            Method setFrameHeaderBgDrawable = window.getClass().getMethod("setFrameHeaderBgDrawable",
                    Drawable.class);
            setFrameHeaderBgDrawable.invoke(window, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the pointer icon through InputManager.updatePointerIcon(Context, int) with a CURSOR_*
     * id. The manager comes from the INPUT_SERVICE system service, and any failure is ignored.
     */
    public void updateCursor(Context context, int cursor) {
        try {
            Class<?> inputManagerCls = Class.forName("android.hardware.input.InputManager");
            Object im = context.getSystemService(Context.INPUT_SERVICE);
            Method updatePointerIcon = inputManagerCls.getMethod("updatePointerIcon", Context.class, int.class);
            updatePointerIcon.invoke(im, context, cursor);
        } catch (Exception e) {
        }
    }

    /**
     * Bitmap overload that passes the bitmap and the two hot-spot coordinates to
     * updatePointerIcon(Bitmap, float, float); failures are ignored.
     */
    public void updateCursor(Context context, Bitmap drawable, float hotSpotX, float hotSpotY) {
        try {
            Class<?> inputManagerCls=Class.forName("android.hardware.input.InputManager");
            Object im = context.getSystemService(Context.INPUT_SERVICE);
            Method updatePointerIcon = inputManagerCls.getMethod("updatePointerIcon", Bitmap.class, float.class, float.class);
            updatePointerIcon.invoke(im, drawable, hotSpotX, hotSpotY);
        } catch (Exception e) {
        }
    }

    /**
     * Sends CURSOR_ARROW_NOMAL (0) through updateCursor, which already swallows its own failures.
     */
    public void resetCursor(Context context) {
        try {
            updateCursor(context, CURSOR_ARROW_NOMAL);
        } catch (Exception e) {
        }
    }

    /**
     * Static cache shared by all callers, with index 0 for the portrait size and index 1 for the
     * landscape size. It is filled on the first call from that activity's metrics and never
     * recomputed.
     */
    private static Point[] screenSizes = null;
    /**
     * Returns the size for the activity's current orientation, deriving the other orientation from
     * the first measurement instead of measuring again.
     */
    public static Point getScreenSizeFromPhoenix(Activity activity) {
        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if( screenSizes == null ){
            screenSizes = new Point[]{ null, null };
            DisplayMetrics metrics = new DisplayMetrics();
            try {
                Resources resources = activity.getResources();
                // Prefers the platform's full-screen metrics. On any failure the catch fills the
                // same metrics object in place from the default display instead.
                Method getFullScreenDisplayMetrics = resources.getClass().getMethod("getFullScreenDisplayMetrics");
                metrics = (DisplayMetrics)getFullScreenDisplayMetrics.invoke(resources);
            } catch (Exception e) {
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }
            // If the reflective call returns null, both entries stay null, and because the array
            // is already set, later calls return null as well.
            if (metrics != null) {
                // the other orientation swaps the sides and moves the navigation bar height across
                int naviBarHeight = PhoenixOsHelper.getNavigationBarHeight(activity);

                // For example, portrait metrics of 1080 x 1920 with a 96 px navigation bar store
                // (1080, 1920) at index 0 and (2016, 984) at index 1, so the bar's height moves
                // from the height to the width.
                if(isPortrait) {
                    screenSizes[0] = new Point(metrics.widthPixels, metrics.heightPixels);
                    screenSizes[1] = new Point(metrics.heightPixels + naviBarHeight, metrics.widthPixels - naviBarHeight);
                } else {
                    screenSizes[1] = new Point(metrics.widthPixels, metrics.heightPixels);
                    screenSizes[0] = new Point(metrics.heightPixels + naviBarHeight, metrics.widthPixels - naviBarHeight);
                }
            }
        }
        // Orientation is read on every call, while the sizes come from the cache.
        if( isPortrait ){
            return screenSizes[0];
        } else {
            return screenSizes[1];
        }
    }

    /**
     * Reads the framework dimension navigation_bar_height by reflecting on
     * com.android.internal.R$dimen, then converts it to pixels with the caller's resources. It
     * returns 0 when the field or the resource cannot be read.
     */
    public static int getNavigationBarHeight(Context context) {
        int res = 0;
        try {
            Class clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            // The field value is the resource id, and it is parsed back from its string form
            // before the pixel lookup.
            int resId = Integer.parseInt(clazz.getField("navigation_bar_height").get(object).toString());
            res = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
        }

        return res;
    }

    public void setLayoutInScreenEnabled(PopupWindow popupWindow, boolean val) {
        // Delegates to an external reflection helper that calls the PopupWindow's
        // setLayoutInScreenEnabled(boolean) with val.
        com.melsavio.feedbacklib.phoenix.ReflectUtils.invokeMethod(popupWindow, "setLayoutInScreenEnabled", new Class[] {boolean.class}, new Object[] { val });
    }

    /**
     * Asks the window's isWindowMaximized and returns false when it is unsupported, after printing
     * the exception.
     */
    public boolean isWindowMaximized(Activity activity) {
        boolean res = false;
        try {
            Window window = activity.getWindow();
            Method isWindowMaximized = window.getClass().getMethod("isWindowMaximized");
            res = (boolean)isWindowMaximized.invoke(window);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean isPhoenixOSX86() {
        // The ENGLISH locale keeps lowercasing independent of the device locale, so locale rules
        // such as Turkish dotless i cannot change the prefix test.
        return android.os.Build.PRODUCT.toLowerCase(java.util.Locale.ENGLISH)   .startsWith(
                "android_x86");
    }

    /**
     * Starts removal of deletePackageName through PackageManager.deletePackage(String, callback,
     * int). It returns 0 once that call has been made and -1 when it could not be made. Each -1
     * path calls the observer, if any, once with return code 0 and a null message, and on success
     * the result comes only from the callback.
     */
    public int deleteApp(final Activity activity, String deletePackageName, final PackageDeleteObserver observer) {
        if( activity == null || TextUtils.isEmpty(deletePackageName) ){
            if( observer != null ){
                observer.onPackageDeleted("", 0, null);
            }
            return -1;
        }
        final String packageName = deletePackageName;
        try {
            Class packageParser = Class.forName( "android.content.pm.PackageManager" );
            if(packageParser == null){
                if( observer != null ){
                    observer.onPackageDeleted(packageName, 0, null);
                }
                return -1;
            }
            // deletePackage is looked up with this class as its second parameter type. If the
            // class cannot be loaded, control goes to the catch block.
            Class aCls =  Class.forName( "android.content.pm.a" );
            if( aCls == null ){
                if( observer != null ){
                    observer.onPackageDeleted(packageName, 0, null);
                }
                return -1;
            }
            Method package_deletePackage = packageParser.getDeclaredMethod(
                    "deletePackage", String.class, aCls, int.class );
            if( package_deletePackage == null ){
                if( observer != null ){
                    observer.onPackageDeleted(packageName, 0, null);
                }
                return -1;
            }
            PackageManager pm = activity.getPackageManager();
            if(pm == null){
                if( observer != null ){
                    observer.onPackageDeleted(packageName, 0, null);
                }
                return -1;
            }
            // getDeclaredMethod finds only methods declared on PackageManager itself, and
            // setAccessible allows a non-public one to be invoked.
            package_deletePackage.setAccessible(true);
            // The callback reports the name the platform passes back, or the requested name when
            // that is empty, with the platform's return code; its message is always null.
            package_deletePackage.invoke(pm, packageName, new android.content.pm.IPackageDeleteObserver.Stub() {
                @Override
                public void packageDeleted(String s, int i) {
                    if( observer != null ){
                        if( !TextUtils.isEmpty(s) ){
                            observer.onPackageDeleted(s, i, null);
                        } else {
                            observer.onPackageDeleted(packageName, i, null);
                        }
                    }
                }
            }, 0);
        } catch ( Exception e ) {
            // Any reflection or invocation failure ends here: the stack trace is printed, the
            // observer gets code 0 and -1 is returned.
            e.printStackTrace();
            if( observer != null ){
                observer.onPackageDeleted(packageName, 0, null);
            }
            return -1;
        }
        return 0;
    }

    /**
     * Installs an APK in two stages: PackageParser first reads the package name from apkFile, then
     * PackageManager.installPackage(Uri, callback, int, String) is called with a file Uri. It
     * returns 0 once installPackage has been invoked and -1 otherwise. Each -1 path calls
     * onPackageInstalled once with result 0.
     */
    public int installApp(final Activity activity, File apkFile, final PackageInstallObserver observer){
        if( activity == null || apkFile == null || !apkFile.exists() || !apkFile.isFile()){
            if( observer != null ){
                observer.onPackageInstalled("", 0);
            }
            return -1;
        }
        String apkRealPath = apkFile.getName();
        // Only the file name is checked. Lowercasing makes the test ignore case, so App.APK passes
        // while app.zip or a name without an extension returns -1.
        if( !apkRealPath.toLowerCase().endsWith(".apk") ){
            if( observer != null ){
                observer.onPackageInstalled("", 0);
            }
            return -1;
        }
        String packageName = "";
        try{
            Class packageParser = Class.forName( "android.content.pm.PackageParser" );
            if(packageParser == null){
                if( observer != null ){
                    observer.onPackageInstalled("", 0);
                }
                return -1;
            }
            Constructor constructor = packageParser.getConstructor();
            if(constructor == null){
                if( observer != null ){
                    observer.onPackageInstalled("", 0);
                }
                return -1;
            }
            Object instance = constructor.newInstance();
            if(instance == null){
                if( observer != null ){
                    observer.onPackageInstalled("", 0);
                }
                return -1;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            Method packageParser_parsePackage = packageParser.getDeclaredMethod(
                    "parsePackage", File.class, int.class);
            if(packageParser_parsePackage == null){
                if( observer != null ){
                    observer.onPackageInstalled("", 0);
                }
                return -1;
            }
            packageParser_parsePackage.setAccessible(true);
            // A null parse result or an empty packageName field aborts with -1 and an empty name.
            Object packageInfo = packageParser_parsePackage.invoke(
                    instance, apkFile, 0);
            if(packageInfo == null){
                if( observer != null ){
                    observer.onPackageInstalled("", 0);
                }
                return -1;
            }
            // The name is read reflectively from the parsed object's declared packageName field.
            packageName = (String) packageInfo.getClass().getDeclaredField("packageName").get(packageInfo);
            if(TextUtils.isEmpty(packageName)){
                if( observer != null ){
                    observer.onPackageInstalled("", 0);
                }
                return -1;
            }
            // packageName is reassigned, so a final copy is needed for the anonymous callback
            // below to capture it.
            final String packageNameForInstall = packageName;
            Class packageManager = Class.forName( "android.content.pm.PackageManager" );
            if(packageManager == null){
                if( observer != null ){
                    observer.onPackageInstalled(packageNameForInstall, 0);
                }
                return -1;
            }
            // installPackage is looked up with this class as its second parameter type.
            Class bCls = Class.forName( "android.content.pm.b" );
            Method package_installPackage = packageManager.getDeclaredMethod(
                    "installPackage", Uri.class, bCls, int.class, String.class );
            if( package_installPackage == null ){
                if( observer != null ){
                    observer.onPackageInstalled(packageNameForInstall, 0);
                }
                return -1;
            }
            PackageManager pm = activity.getPackageManager();
            if(pm == null){
                if( observer != null ){
                    observer.onPackageInstalled(packageNameForInstall, 0);
                }
                return -1;
            }
            package_installPackage.setAccessible(true);
            // Both methods report the name the platform supplies and fall back to the parsed name
            // when it is empty. Results and progress values pass through unchanged.
            android.content.pm.b.a_2 ret = new android.content.pm.b.a_2() {
                @Override
                public void packageInstalled(String s, int i) {
                    if( observer != null ){
                        if( !TextUtils.isEmpty(s) ){
                            observer.onPackageInstalled(s, i);
                        } else {
                            observer.onPackageInstalled(packageNameForInstall, i);
                        }
                    }
                }

                @Override
                public void onPackageInstallProgress(String packageName, int progress) {
                    if( observer != null ){
                        if( !TextUtils.isEmpty(packageName) ){
                            observer.onPackageInstallProgress(packageName, progress);
                        } else {
                            observer.onPackageInstallProgress(packageNameForInstall, progress);
                        }
                    }
                }
            };
            // Passes the file Uri, the callback, the constant 2 and the parsed package name; the
            // outcome is reported through ret.
            package_installPackage.invoke(pm, Uri.fromFile(apkFile), ret, 2, packageNameForInstall);
        } catch ( Exception e ) {
            e.printStackTrace();
            // packageName still holds "" if the failure came before parsing finished, and the
            // parsed name otherwise.
            if( observer != null ){
                observer.onPackageInstalled(packageName, 0);
            }
            return -1;
        }
        return 0;
    }

    //is PhoenixOS Pro branch
    public boolean isPro() {
        // Needs an exact match, unlike the prefix test in getInstance. For example, branch
        // Phoenix.Pro makes isPro true while isTCL and isDouble stay false.
        String branch = getSystemProperty(PHOENIXOS_BRANCH_KEY);
        // getSystemProperty returns an empty branch on any failure, and that gives false.
        if (TextUtils.isEmpty(branch)) {
            return false;
        } else {
            return "Phoenix.Pro".equals(branch);
        }
    }

    public boolean isTCL() {
        // Same exact-match rule as isPro, against a different branch string.
        String branch = getSystemProperty(PHOENIXOS_BRANCH_KEY);
        if (TextUtils.isEmpty(branch)) {
            return false;
        } else {
            return "Phoenix.TCL".equals(branch);
        }
    }

    public boolean isDouble() {
        // Same exact-match rule as isPro, against a different branch string.
        String branch = getSystemProperty(PHOENIXOS_BRANCH_KEY);
        if (TextUtils.isEmpty(branch)) {
            return false;
        } else {
            return "Phoenix.Double".equals(branch);
        }
    }

}
