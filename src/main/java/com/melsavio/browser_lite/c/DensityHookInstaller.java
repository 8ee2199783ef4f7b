/*
 * Makes the app's own process render at the density saved in preferences instead of the device
 * density, by editing Android framework internals through reflection. startHook first copies the
 * setting into DensityMessageHook.sSettingDensityDpi. Every later patch writes that static into
 * configuration objects. It returns straight away when the setting equals the device density.
 * Otherwise it patches the ResourcesManager and context resources, and puts a callback in front of
 * the ActivityThread main handler. It then overwrites the thread's stored configurations and wraps
 * the display manager service in a proxy that rewrites display info. The reflective steps throw on
 * a missing class, field or method. The only exception is hookDisplayMananger, which catches and
 * prints its own failures.
 */
package com.melsavio.browser_lite.c;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DensityHookInstaller {

    public static final boolean DEBUG = false;
    public static final String TAG = "HookHelper";

    public static final String BROWSER_DENSITY = "BrowserDensity";
    public static final String KEY_SETTING_DENSITY = "setting_density_dpi";

    public static void startHook(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        int defaultDensity = DensityHelper.getDefaultDensity(context);
        // This must run before any hook, because the patches and installed callbacks read this
        // static rather than the preferences.
        DensityMessageHook.sSettingDensityDpi = DensityHelper.getSettingDensity(context);
        if (defaultDensity == DensityMessageHook.sSettingDensityDpi) return;

        // 先调整显示尺寸
        hookResConfiguration(context);

        hookActivityThreadHandler();
        hookConfiguration();
        hookDisplayMananger();
    }


    /**
     * Sets Handler's private mCallback on the main thread's mH handler, replacing any callback
     * already there. Handler.dispatchMessage then offers every message to DensityMessageHook
     * before the handler's own handleMessage.
     */
    public static void hookActivityThreadHandler() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Get the original mH
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
        currentActivityThreadMethod.setAccessible(true);
        Object activityThread = currentActivityThreadMethod.invoke(null);

        Field mhField = activityThreadClass.getDeclaredField("mH");
        mhField.setAccessible(true);
        Handler mh = (Handler) mhField.get(activityThread);
        // Hook
        Field mCallBackField = Handler.class.getDeclaredField("mCallback");
        mCallBackField.setAccessible(true);
        mCallBackField.set(mh, new DensityMessageHook(mh));
    }

    /**
     * Writes the setting into both mConfiguration and mCompatConfiguration of the current
     * ActivityThread. DensityMessageHook runs this again after each message with what 100, so the
     * values stay in place after the framework replaces them.
     */
    public static void hookConfiguration() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
        currentActivityThreadMethod.setAccessible(true);
        Object activityThread = currentActivityThreadMethod.invoke(null);

        Field mConfiguration = activityThreadClass.getDeclaredField("mConfiguration");
        mConfiguration.setAccessible(true);
        ((Configuration) mConfiguration.get(activityThread)).densityDpi = DensityMessageHook.sSettingDensityDpi;

        Field mCompatConfiguration = activityThreadClass.getDeclaredField("mCompatConfiguration");
        mCompatConfiguration.setAccessible(true);
        ((Configuration) mCompatConfiguration.get(activityThread)).densityDpi = DensityMessageHook.sSettingDensityDpi;
    }


    /**
     * Patches the configuration object returned by ResourcesManager.getConfiguration in place,
     * then patches the given context's DisplayMetrics and Configuration.
     */
    public static void hookResConfiguration(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> resourcesManagerClass = Class.forName("android.app.ResourcesManager");
        Method getInstance = resourcesManagerClass.getDeclaredMethod("getInstance");
        Object resourcesManager = getInstance.invoke(null);
        // 调整ResourcesManager的配置
        Method mGetConfiguration = resourcesManagerClass.getDeclaredMethod("getConfiguration");
        Configuration mConfiguration = (Configuration) mGetConfiguration.invoke(resourcesManager);
        mConfiguration.densityDpi = DensityMessageHook.sSettingDensityDpi;

        // 调整具体资源的配置
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The scale factor is dpi divided by DENSITY_DEFAULT (160). A setting of 240 gives 1.5,
        // and 320 gives 2.0.
        displayMetrics.density = (float) DensityMessageHook.sSettingDensityDpi / DisplayMetrics.DENSITY_DEFAULT;
        displayMetrics.densityDpi = DensityMessageHook.sSettingDensityDpi;
        // xdpi and ydpi take the same value as the logical density, so physical-size calculations
        // agree with the chosen setting.
        displayMetrics.xdpi = DensityMessageHook.sSettingDensityDpi;
        displayMetrics.ydpi = DensityMessageHook.sSettingDensityDpi;
        Configuration configuration = context.getResources().getConfiguration();
        configuration.densityDpi = DensityMessageHook.sSettingDensityDpi;
        // updateConfiguration pushes the patched configuration and metrics into the Resources
        // object, so later resource lookups resolve against the new density.
        context.getResources().updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Replaces DisplayManagerGlobal's mDm service object with a dynamic proxy implementing
     * IDisplayManager. The proxy forwards calls through DisplayInfoProxyHandler, which rewrites
     * getDisplayInfo results.
     */
    public static void hookDisplayMananger() {

        try {

            final Class<?> displayManagerGlobalClass=Class.forName("android.hardware.display.DisplayManagerGlobal");
            final Object displayManagerGlobal = displayManagerGlobalClass.getDeclaredMethod("getInstance").invoke(null);

            Field field = displayManagerGlobalClass.getDeclaredField("mDm");
            field.setAccessible(true);

            final Class mServiceClass=Class.forName("android.hardware.display.IDisplayManager");
            final Object mService=field.get(displayManagerGlobal);
            // The proxy uses the framework class's loader and implements only the IDisplayManager
            // interface, so it can be assigned back into the mDm field.
            Object proxyInterface = Proxy.newProxyInstance(displayManagerGlobalClass.getClassLoader(),
                    new Class<?>[]{mServiceClass},
                    new DisplayInfoProxyHandler(mService));

            field.set(displayManagerGlobal,proxyInterface);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
