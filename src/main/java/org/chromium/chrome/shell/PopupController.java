/*
 * Wraps one Android PopupWindow that must be built with createPopup or createSuggestionPopup
 * before any show call, and each create call replaces the previous window. The show methods first
 * set the content view and then display it, either at a fixed location or as a drop-down under an
 * anchor. The hide and update methods do nothing when no window has been created yet.
 */
package org.chromium.chrome.shell;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupController {

    private android.widget.PopupWindow popupWindow;

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void showAtLocation(View anchorView, View contentView, int gravity, int x, int y) {
        popupWindow.setContentView(contentView);
        popupWindow.showAtLocation(anchorView, gravity, x, y);
    }

    public void showAsDropDown(View anchorView, View contentView, int x, int y) {
        assert (popupWindow != null);
        popupWindow.setContentView(contentView);
        // A drop-down needs the anchor's window token, so nothing is shown when the anchor is null
        // or detached, although the content view was already replaced.
        if (anchorView != null && anchorView.getWindowToken() != null) {
            popupWindow.showAsDropDown(anchorView, x, y);
        }
    }

    public void showAsDropDown(View anchorView, View contentView, int x, int y, View.OnTouchListener touchListener, PopupWindow.OnDismissListener dismissListener) {
        showAsDropDown(anchorView, contentView, x, y);
        // Listeners are attached after showing, and a null argument leaves any previously set
        // listener in place.
        if (touchListener != null) {
            popupWindow.setTouchInterceptor(touchListener);
        }
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
    }

    public void hidePopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void createPopup(int width, int height, boolean focusable) {
        popupWindow = new android.widget.PopupWindow(width, height);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(focusable);
        // Color 0 gives a fully transparent background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void createSuggestionPopup() {
        createPopup(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        // The popup stays non-focusable yet works with the input method, so typing can continue in
        // the field behind it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    public void updatePopup(View anchorView, int x, int y, int width, int height) {
        if (popupWindow != null) {
            // PopupWindow.update only affects a popup that is currently showing.
            popupWindow.update(anchorView, x, y, width, height);
        }
    }

    public void updatePopupHeight(int height) {
        if (popupWindow != null) {
            // The new height takes effect on the next show or update, not immediately.
            popupWindow.setHeight(height);
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }
}
