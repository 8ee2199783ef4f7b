/*
 * A modal two-button dialog built on the density-switch layout, which tapping outside cannot
 * close. Callers attach listeners to the left and right buttons, and onKeyDown replays those same
 * listeners for Back/Escape and Enter/D-pad-center. show and dismiss are guarded so that repeated
 * calls do nothing and exceptions are reported instead of thrown.
 */
package com.melsavio.browser_lite.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

public class DensityDialog extends Dialog {

    /**
     * Kept so that onKeyDown can invoke the same listeners the buttons use.
     */
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    private TextView leftButton;
    private TextView rightButton;
    private View contentView;

    public DensityDialog(Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.switch_density_dlg_layout);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        leftButton = (TextView) findViewById(R.id.btn_left);
        rightButton = (TextView) findViewById(R.id.btn_right);
        contentView = findViewById(R.id.common_ll_content);
    }

    public void setLeftBtnClickListener(View.OnClickListener l) {
        this.leftClickListener = l;
        leftButton.setOnClickListener(leftClickListener);
    }

    public void setRightBtnClickListener(View.OnClickListener l) {
        this.rightClickListener = l;
        rightButton.setOnClickListener(rightClickListener);
    }

    @Override
    public void show() {
        try {

            // Showing an already visible dialog does nothing; any exception from showing is passed
            // to the app's handler rather than propagating.
            if (isShowing()) {
                return;
            }
            super.show();
        } catch (Throwable th) {
            AppUtils.handleCaughtException(th);
        }
    }

    @Override
    public void dismiss() {
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Throwable th) {
            AppUtils.handleCaughtException(th);
            Log.e("dialog dismiss error", th.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
            // Back and Escape act like the left button and then always dismiss, even when no left
            // listener is set.
            case KeyEvent.KEYCODE_BACK:
                if (leftClickListener != null) leftClickListener.onClick(leftButton);
                dismiss();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // With no right listener the key falls through to default and gets the standard
                // Dialog handling.
                if (rightClickListener != null) {
                    rightClickListener.onClick(rightButton);
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
