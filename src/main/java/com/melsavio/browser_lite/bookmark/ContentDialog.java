/*
 * Builds a modal dialog from a shared layout with a title, a text body and up to three text
 * buttons, each button hidden until a setter gives it text. Click listeners are kept in fields as
 * well as on the buttons, so that Back or Escape can run the left action and Enter or D-pad center
 * the right one. show and dismiss do nothing while the owning activity is finishing, and show also
 * does nothing for a dialog already on screen.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

public class ContentDialog extends Dialog {

    private TextView titleText;
    protected TextView contentText;
    protected LinearLayout contentLayout;

    private TextView leftButton;
    private TextView middleButton;
    private TextView rightButton;

    /**
     * Null-checked before each use, so the setters that touch them do nothing when the layout has
     * no such view.
     */
    private View titleLayout;
    private View titleDivider;
    private View contentImage;

    /**
     * Kept so onKeyDown can call the same handler the matching button would run.
     */
    private View.OnClickListener leftClickListener;
    private View.OnClickListener middleClickListener;
    private View.OnClickListener rightClickListener;

    public ContentDialog(Context context) {
        super(context, R.style.common_dialog);

        setContentView(R.layout.common_dlg);

        titleLayout = findViewById(R.id.common_ll_title);
        titleDivider = findViewById(R.id.common_ll_title_diver);
        contentImage = findViewById(R.id.common_img_content);
        // Touches outside the window do not close it; it closes through Back or Escape in
        // onKeyDown or through code that calls dismiss.
        setCanceledOnTouchOutside(false);

        // Must run after setContentView, since every lookup searches that layout; the second
        // constructor's setText calls rely on it having run.
        initViews();

    }

    public ContentDialog(Context context, CharSequence title, CharSequence content) {
        this(context);
        titleText.setText(title);
        contentText.setText(content);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.common_txt_title);
        contentText = (TextView) findViewById(R.id.common_txt_content);
        contentLayout = (LinearLayout) findViewById(R.id.common_ll_content);
        leftButton = (TextView) findViewById(R.id.btn_left);
        // Buttons start hidden, and each setXButton both sets the text and shows the button, so
        // the dialog shows only the buttons that were given a label.
        leftButton.setVisibility(View.GONE);
        middleButton = (TextView) findViewById(R.id.btn_m);
        middleButton.setVisibility(View.GONE);
        rightButton = (TextView) findViewById(R.id.btn_right);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Calls through to Dialog so the window title matches, then writes the custom title view
        // and shows its container again in case hideTitle hid it.
        super.setTitle(title);
        titleText.setText(title);
        if (titleLayout != null) {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setContent(int id) {
        contentText.setText(id);
    }

    public void setContent(String content) {
        contentText.setText(content);
    }

    public void setLeftButton(String button) {
        leftButton.setText(button);
        leftButton.setVisibility(View.VISIBLE);
    }

    public void setMiddleButton(String button) {
        middleButton.setText(button);
        middleButton.setVisibility(View.VISIBLE);
    }

    public void setRightButton(String button) {
        rightButton.setText(button);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        if (titleLayout != null) {
            titleLayout.setVisibility(View.GONE);
        }
        // The divider under the title is hidden along with it.
        hideDriver();
    }

    public void hideImge() {
        if (contentImage != null) {
            contentImage.setVisibility(View.GONE);
        }
    }

    public void hideDriver() {
        if (titleDivider != null) {
            titleDivider.setVisibility(View.GONE);
        }
    }

    public void setLeftBtnClickListener(View.OnClickListener listener) {
        leftClickListener = listener;
        leftButton.setOnClickListener(listener);
    }

    public void setMiddleBtnClickListener(View.OnClickListener listener) {
        middleClickListener = listener;
        middleButton.setOnClickListener(listener);
    }

    public void setRightBtnClickListener(View.OnClickListener listener) {
        rightClickListener = listener;
        rightButton.setOnClickListener(listener);
    }

    /**
     * Empty hook that show calls right before the dialog appears; a subclass may override it.
     */
    public void setRightSelect() {
    }

    @Override
    public void show() {

        try {
            Context context = getContext();
            // Showing a dialog for an activity that is finishing is skipped rather than attempted.
            if (context != null && context instanceof Activity &&
                    ((Activity) context).isFinishing()) {
                return;
            }

            // A second show on a visible dialog returns without running the hook again.
            if (isShowing()) {
                return;
            }
            setRightSelect();
            super.show();
        } catch (Throwable e) {
            // Any Throwable, errors included, goes to the app's handler instead of propagating to
            // the caller.
            AppUtils.handleCaughtException(e);
        }

    }

    @Override
    public void dismiss() {
        try {
            Context context = getContext();
            // Same finishing-activity guard as show; in that case the dialog is left as it is.
            if (context != null && context instanceof Activity &&
                    ((Activity) context).isFinishing()) {
                return;
            }
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            // Only Exceptions are caught here, whereas show catches every Throwable.
            Log.e("dialog dismiss error", e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back or Escape acts like pressing the left button when it has a listener, then
            // always closes the dialog and consumes the key.
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                if (leftClickListener != null) {
                    leftClickListener.onClick(leftButton);
                }
                dismiss();
                return true;
            // Enter or D-pad center runs the right button's listener and consumes the key; with no
            // listener it falls through to the default handling.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (rightClickListener != null) {
                    rightClickListener.onClick(rightButton);
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


}
