/*
 * Manages two overlay ad windows, one anchored bottom-right and one centered, which are attached
 * straight to the WindowManager rather than to an activity layout. All state is static and shared
 * by every caller. Each show method builds its window only when none exists and reuses layout
 * params built on first use. Each close method removes the view and nulls the reference, so the
 * next show builds a fresh window. A single isShowing flag covers both windows, and ShowAdActivity
 * reads it together with isNeedShowAD before showing anything.
 */
package com.melsavio.browser_lite.ad;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class AdHelper {

    /**
     * Passed to AdViewInstlManager by both ad windows when they start their ad request.
     */
    public static final String APPID = "YOUR_ADVIEW_APP_ID";

    /**
     * One flag for both windows: either show sets it and either close clears it, so it does not
     * track each window on its own.
     */
    public static boolean isShowing;



    /**
     * Read first thing in ShowAdActivity; when false that activity finishes without showing an ad.
     * Nothing in this class assigns it.
     */
    public static boolean isNeedShowAD;

    /**
     * Taken from the first context passed to any method and reused for every later call, whatever
     * context those calls pass.
     */
    private static WindowManager mWindowManager;
    private static PostAdWindow postAdWindow;
    private static CenterAdWindow centerAdWindow;
    private static WindowManager.LayoutParams sPostWindowParams;
    private static WindowManager.LayoutParams sCenterWindowParams;

    /**
     * A second call while the bottom-right window exists does nothing, so the same view is never
     * added twice.
     */
    public static void showAdRightBottomWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        if (postAdWindow == null) {
            postAdWindow = new PostAdWindow(context);
            if (sPostWindowParams == null) {
                sPostWindowParams = new WindowManager.LayoutParams();
                // Overlay type with FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL, so the ad never
                // takes key focus and touches outside it reach the windows behind.
                sPostWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                sPostWindowParams.format = PixelFormat.RGBA_8888;
                sPostWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                sPostWindowParams.gravity = Gravity.END | Gravity.BOTTOM;
                sPostWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                sPostWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            windowManager.addView(postAdWindow, sPostWindowParams);
            isShowing = true;
        }
    }


    /**
     * Must follow a matching show call, because it removes whatever postAdWindow currently holds.
     * Nulling the field afterwards lets the next show build a new PostAdWindow with a new ad
     * request.
     */
    public static void closeAdRightBottomWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        windowManager.removeView(postAdWindow);
        postAdWindow = null;
        isShowing = false;
    }

    /**
     * Same flow as the bottom-right window, but with its own view, its own cached params and
     * centered gravity.
     */
    public static void showAdCenterWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        if (centerAdWindow == null) {
            centerAdWindow = new CenterAdWindow(context);
            if (sCenterWindowParams == null) {
                sCenterWindowParams = new WindowManager.LayoutParams();
                sCenterWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                sCenterWindowParams.format = PixelFormat.RGBA_8888;
                sCenterWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                sCenterWindowParams.gravity = Gravity.CENTER;
                sCenterWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                sCenterWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            windowManager.addView(centerAdWindow, sCenterWindowParams);
            isShowing = true;
        }
    }

    /**
     * Clears the shared isShowing flag even if the bottom-right window is still attached.
     */
    public static void closeAdCenterWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        windowManager.removeView(centerAdWindow);
        centerAdWindow = null;
        isShowing = false;
    }

    public static boolean isShowing(){
        return  isShowing;
    }

    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

}
