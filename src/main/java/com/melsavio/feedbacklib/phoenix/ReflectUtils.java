/*
 * Calls methods and reads boolean fields by name through reflection, returning null or false
 * instead of throwing when anything fails. The convenience overloads derive parameter types from
 * each argument's runtime class and then defer to the overloads that take explicit types.
 * getMethod only finds public methods, including inherited ones.
 */
package com.melsavio.feedbacklib.phoenix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
    public static Object invokeMethod(Object receiver, String methodName) {
        return invokeMethod(receiver, methodName, null);
    }

    public static Object invokeMethod(Object receiver, String methodName, Object[] arguments) {
        if (arguments == null || arguments.length == 0) {
            // A null parameter-type array tells getMethod to look for a method with no parameters.
            return invokeMethod(receiver, methodName, null, null);
        } else {
            Class[] paramTypes = new Class[arguments.length];

            for (int i = 0; i < arguments.length; ++i) {
                // getClass gives the boxed or concrete type. An Integer argument searches for an
                // Integer parameter, not int, and a subclass instance does not match a parameter
                // declared as its supertype. A null element throws NullPointerException here,
                // outside any catch.
                paramTypes[i] = arguments[i].getClass();
            }

            return invokeMethod(receiver, methodName, paramTypes, arguments);
        }
    }

    /**
     * Returns null both for a void or null-returning method and for any failed lookup or call, so
     * callers cannot tell these apart.
     */
    public static Object invokeMethod(Object receiver, String methodName, Class<?>[] paramTypes, Object[] args) {
        Object ret = null;

        try {
            Class<?> c = receiver.getClass();
            Method method = c.getMethod(methodName, paramTypes);
            ret = method.invoke(receiver, args);
        } catch (Exception e) {
        }

        return ret;
    }

    public static Object invokeStaticMethod(String classname, String methodName, Object[] arguments) {
        if (arguments == null || arguments.length == 0) {
            return invokeStaticMethod(classname, methodName, null, null);
        } else {
            Class[] paramTypes = new Class[arguments.length];

            for (int i = 0; i < arguments.length; ++i) {
                paramTypes[i] = arguments[i].getClass();
            }

            return invokeStaticMethod(classname, methodName, paramTypes, arguments);
        }
    }

    public static Object invokeStaticMethod(String classname, String methodName, Class<?>[] paramTypes, Object[] args) {
        Object ret = null;

        try {
            Class<?> c = Class.forName(classname);
            Method method = c.getMethod(methodName, paramTypes);
            // The receiver is null because only static methods are expected here.
            ret = method.invoke((Object) null, args);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * and setAccessible lets private fields be read. Returns false on any failure.
     */
    public static boolean getBooleanFieldValue(Object object, String fieldName) {
        boolean value = false;
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.getBoolean(object);
        } catch (Exception e) {
        }
        return value;
    }

}
