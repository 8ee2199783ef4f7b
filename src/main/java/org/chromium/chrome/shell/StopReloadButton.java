/*
 * A toolbar button that stops or reloads the page on a tap or on Enter/D-pad center, and opens a
 * drop-down menu with reload-all and stop-all entries on a long press or right mouse click. Touch
 * and generic motion events go to a GestureHandler, whose listener calls the UrlBarController.
 * initialize must run before any gesture, since the listener and the menu read urlBar and toolbar.
 * The popup and its inflated menu view are built on first use and reused afterwards.
 */
package org.chromium.chrome.shell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.view.urlbar.UrlBarController;

public class StopReloadButton extends ImageButton {
    private View menuView;
    private PopupController popupMenu;
    private UrlBarController urlBar;
    private Toolbar toolbar;

    public StopReloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureHandler(context, gestureListener);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the ImageButton still handle the touch itself after the
                // detector has seen it.
                return false;
            }
        });
        this.setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {
                // Mouse events are consumed only when the detector reports them handled.
                return gestureDetector.onGenericMotionEvent(event);
            }
        });
    }

    private GestureHandler gestureDetector;
    private GestureHandler.GestureListener gestureListener = new GestureHandler.GestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            urlBar.stopReload();
            return true;
        }

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent e) {
            // A right mouse click opens the same menu as a long press.
            onLongPress(e);
            return true;
        }

        @Override
        public boolean onSingleTapUpMouseLeft(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The popup is created once and kept for later presses.
            if (popupMenu == null) {
                popupMenu = new PopupController();
                popupMenu.createPopup(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            }


            // The menu is inflated and wired once; each entry runs its action on the controller
            // and then closes the popup.
            if (menuView == null) {
                menuView = LayoutInflater.from(getContext()).inflate(R.layout.contextmenu_reload_stop, null);
                menuView.findViewById(R.id.contextmenu_reload_all).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        urlBar.reloadAll();
                        popupMenu.hidePopup();
                    }
                });
                menuView.findViewById(R.id.contextmenu_stop_all).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        urlBar.stopAll();
                        popupMenu.hidePopup();
                    }
                });
            }


            // The popup hangs from the toolbar, shifted by this button's left edge. Dismissing it
            // clears the activated state set just below.
            popupMenu.showAsDropDown(toolbar, menuView, getLeft(), 0, null, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setActivated(false);
                }
            });
            setActivated(true);
        }
    };

    public void initialize(UrlBarController urlBar) {
        this.urlBar = urlBar;
        // The toolbar is kept as the anchor for the popup.
        this.toolbar = urlBar.getToolbar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A null event is safe here because onSingleTapUp ignores its argument. The
            // repeat-count check makes a held key fire only once.
            gestureListener.onSingleTapUp(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
