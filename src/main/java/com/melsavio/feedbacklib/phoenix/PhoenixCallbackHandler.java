/*
 * Acts as the invocation handler behind the dynamic proxy built in
 * PhoenixWindowUtils.setPhoenixWindowCallback. It routes calls to the ResizeListener by method
 * name and argument shape. An onResize call with one Rect goes to listener.onResize. An
 * onWindowMoved call with two Integers goes to listener.onWindowMoved with the values unboxed. Any
 * other call is sent to the listener through reflection.
 */
package com.melsavio.feedbacklib.phoenix;

import android.graphics.Rect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class PhoenixCallbackHandler implements InvocationHandler {
    private final PhoenixWindowUtils.ResizeListener listener;

    public PhoenixCallbackHandler(PhoenixWindowUtils.ResizeListener listener) {
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onResize")
                && args.length == 1 && args[0] instanceof Rect)
            return Boolean.valueOf(onResize((Rect) args[0]));

        if (method.getName().equals("onWindowMoved")
                && args.length == 2
                && args[0] instanceof Integer
                && args[1] instanceof Integer) {
            onWindowMoved(((Integer) args[0]).intValue(),
                    ((Integer) args[1]).intValue());
            return null;
        }

        // Other calls, such as toString or hashCode from Object, are replayed on the listener
        // itself. Any reflection failure is printed and answered with null.
        try {
            return method.invoke(listener, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean onResize(Rect bounds) {
        return listener.onResize(bounds);
    }

    public void onWindowMoved(int offset_x, int offset_y) {
        listener.onWindowMoved(offset_x, offset_y);
    }
}
