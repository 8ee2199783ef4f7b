/*
 * Invocation handler behind the proxied display manager service. It forwards each call to the
 * wrapped service object. For getDisplayInfo it also overwrites the returned object's logical
 * density and both physical dpi fields with sSettingDensityDpi. Display queries in this process
 * then report the same density that the patched resources use.
 */
package com.melsavio.browser_lite.c;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayInfoProxyHandler implements InvocationHandler {
    Object target;

    public DisplayInfoProxyHandler(Object base) {
        target = base;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, InvocationTargetException {
        // Matching is by method name only, so every overload named getDisplayInfo is rewritten.
        if ("getDisplayInfo".equals(method.getName())) {
            Object displayInfo = method.invoke(target, args);
            // A null result from the service is returned as is, with no fields to patch.
            if (displayInfo == null) {
                return null;
            }
            Class<?> displayInfoClass = Class.forName("android.view.DisplayInfo");
            Field densityField = displayInfoClass.getDeclaredField("logicalDensityDpi");
            Field xDpiField = displayInfoClass.getDeclaredField("physicalXDpi");
            Field yDpiField = displayInfoClass.getDeclaredField("physicalYDpi");
            densityField.setAccessible(true);
            xDpiField.setAccessible(true);
            yDpiField.setAccessible(true);
            // The same dpi value goes into all three fields, so a setting of 240 makes logical, x
            // and y density all read 240.
            densityField.set(displayInfo, DensityMessageHook.sSettingDensityDpi);
            xDpiField.set(displayInfo, DensityMessageHook.sSettingDensityDpi);
            yDpiField.set(displayInfo, DensityMessageHook.sSettingDensityDpi);
            return displayInfo;
        }
        return method.invoke(target, args);
    }
}
