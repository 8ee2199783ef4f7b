/*
 * Image button that sends the current tab back or forward in its history, with the direction set
 * by init. Touch and generic (mouse) motion events go to a GestureHandler whose listener navigates
 * on a single tap. Enter or D-pad center key presses call that same listener directly.
 */
package org.chromium.chrome.shell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.webview.BrowserTab;

public class BackForwardButton extends ImageButton {
    /**
     * Set by init. Until init(true) is called it stays false, so taps go back.
     */
    private boolean forward;
    private GestureHandler gestureDetector;
    private GestureHandler.GestureListener tapListener = new GestureHandler.GestureListener() {
        @Override
        public boolean onSingleTapUpMouseLeft(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            BrowserTab tab = TabManager.getInstance(BackForwardButton.this.getContext()).getCurrentTab();

            // With no current tab the tap is still reported as handled, so nothing else reacts to
            // it.
            if (tab == null) {
                return true;
            }

           if (forward)
               tab.goForward();
            else
               tab.goBack();

            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        // A right mouse click is routed to the long-press handler and consumed.
        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent event) {
            onLongPress(event);

            return true;
        }
    };

    public BackForwardButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureHandler(context, tapListener);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets ImageButton keep its own touch handling, such as pressed
                // state and clicks, while the gesture handler only observes the events.
                return false;
            }
        });

        setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return gestureDetector.onGenericMotionEvent(event);
            }
        });
    }

    public void init(boolean forward) {
        this.forward = forward;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first ACTION_DOWN of Enter or D-pad center counts as a tap. Repeats from a held
        // key, and every other key, go to ImageButton.
        if ((event.getKeyCode() != KeyEvent.KEYCODE_ENTER && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) || event.getRepeatCount() != 0 || event.getAction() != KeyEvent.ACTION_DOWN)
            return super.onKeyDown(keyCode, event);

        // Passing null is fine because onSingleTapUp never reads its argument.
        tapListener.onSingleTapUp(null);

        return true;
    }
}
