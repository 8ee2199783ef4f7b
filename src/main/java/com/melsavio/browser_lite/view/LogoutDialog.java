/*
 * A modal dialog on the logout layout with a checkbox and two buttons, which tapping outside
 * cannot close. Tapping the content row toggles the checkbox, which reaches any listener set
 * through setCheckBoxChangeListener. onKeyDown replays the left and right button listeners for
 * Back/Escape and Enter/D-pad-center. show and dismiss do nothing while the owning activity is
 * finishing or when the dialog is already in the requested state. Both report exceptions instead
 * of throwing them.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

public class LogoutDialog extends Dialog {

    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    private TextView leftButton;
    private TextView rightButton;
    private CheckBox checkBox;
    private CompoundButton.OnCheckedChangeListener checkBoxListener;
    private View contentView;

    public LogoutDialog(Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.logout_dlg_layout);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        checkBox = (CheckBox)findViewById(R.id.checkbox_common_ll_content);
        leftButton = (TextView) findViewById(R.id.btn_left);
        rightButton = (TextView) findViewById(R.id.btn_right);
        contentView = findViewById(R.id.common_ll_content);
        // The whole content row acts as the checkbox's tap area. Each tap flips it, and setChecked
        // fires the checked-change listener whenever the state changes.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = checkBox.isChecked();
                checkBox.setChecked(!isChecked);
            }
        };
        contentView.setOnClickListener(clickListener);
    }

    public void setCheckBoxChangeListener(CompoundButton.OnCheckedChangeListener l) {
        this.checkBoxListener = l;
        checkBox.setOnCheckedChangeListener(checkBoxListener);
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
            Context context = getContext();
            // Skipped while the owning activity is finishing; a context that is not an Activity
            // goes straight on to the isShowing check.
            if (context != null && context instanceof Activity) {
                if(((Activity) context).isFinishing()){
                    return;
                }
            }

            if (isShowing()) {
                return;
            }
            super.show();
        } catch (Throwable th) {
            AppUtils.handleCaughtException(th);
            Log.e("dialog show error", th.getMessage());
        }
    }

    @Override
    public void dismiss() {
        try {
            Context context = getContext();
            // Dismiss is also skipped while the owning activity is finishing, so in that case the
            // dialog is left as it is.
            if (context != null && context instanceof Activity) {
                if(((Activity) context).isFinishing()){
                    return;
                }
            }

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
            case KeyEvent.KEYCODE_BACK:
                // Back and Escape act like the left button and then call dismiss, which is still
                // skipped if the activity is finishing.
                if (leftClickListener != null) leftClickListener.onClick(leftButton);
                dismiss();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Without a right listener the key falls through to default and gets the standard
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
