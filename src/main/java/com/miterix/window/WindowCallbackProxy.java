/*
 * Handles calls made on the window-callback proxy that setPhoenixWindowCallback creates. invoke
 * matches three callback names with their argument types, unboxes the arguments and passes them to
 * the wrapped WindowListener.
 */
package com.miterix.window;

import android.graphics.Rect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class WindowCallbackProxy implements InvocationHandler{

    private final PhoenixOsHelper.WindowListener listener;

    public WindowCallbackProxy(PhoenixOsHelper.WindowListener listener){
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Calls without arguments arrive with args null. The name test comes first, so args.length
        // is read only for the three callback names.
        if(method.getName().equals("onResize") && args.length == 1 && args[0] instanceof Rect) {
            return onResize((Rect) args[0]);
        } else if(method.getName().equals("onWindowMoved") && args.length == 2 &&
                  args[0] instanceof Integer && args[1] instanceof Integer) {
            // The boxed coordinates are unboxed, and null is returned because the callback is
            // void.
            onWindowMoved((Integer)args[0], (Integer)args[1]);
            return null;
        } else if(method.getName().equals("onWindowCloseClicked") && args.length == 1 && args[0] instanceof Boolean) {
            return onWindowCloseClicked((Boolean) args[0]);
        }
        // Any other call, such as toString, is invoked reflectively on the listener. A failure is
        // printed and null is returned.
        try {
            return method.invoke(listener, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean onResize(Rect rect) {
        return listener.onResize(rect);
    }

    public void onWindowMoved(int x, int y) {
        listener.onWindowMoved(x, y);
    }

    public boolean onWindowCloseClicked(boolean buttonCStyle) {
        return listener.onWindowCloseClicked(buttonCStyle);
    }
}
