package org.chromium.chrome.shell;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Touch gestures through a GestureDetector, plus mouse clicks: a primary click is offered to
 * onSingleTapUpMouseLeft first and is otherwise a tap; secondary and tertiary clicks go to
 * onSingleTapUpMouseRight and onSingleTapUpMouseMiddle and never count as taps.
 */
public class GestureHandler {

    /**
     * Every callback is optional. The mouse callbacks return true when they consumed the click.
     */
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapUpMouseLeft(MotionEvent event) {
            return false;
        }

        public boolean onSingleTapUpMouseRight(MotionEvent event) {
            return false;
        }

        public boolean onSingleTapUpMouseMiddle(MotionEvent event) {
            return false;
        }
    }

    private final GestureDetector detector;
    private final GestureListener listener;
    private boolean secondaryMouseDown;

    public GestureHandler(Context context, GestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, listener);
        detector.setOnDoubleTapListener(listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean mouse = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
        int action = event.getActionMasked();
        if (mouse && action == MotionEvent.ACTION_DOWN) {
            // Only the primary button may become a tap; the others are handled as button releases.
            secondaryMouseDown = (event.getButtonState() & MotionEvent.BUTTON_PRIMARY) == 0
                    && event.getButtonState() != 0;
        }
        if (mouse && secondaryMouseDown) {
            return false;
        }
        if (mouse && action == MotionEvent.ACTION_UP && listener.onSingleTapUpMouseLeft(event)) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return detector.onTouchEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_BUTTON_RELEASE) {
            return false;
        }
        switch (event.getActionButton()) {
            case MotionEvent.BUTTON_SECONDARY:
                return listener.onSingleTapUpMouseRight(event);
            case MotionEvent.BUTTON_TERTIARY:
                return listener.onSingleTapUpMouseMiddle(event);
            default:
                return false;
        }
    }
}
