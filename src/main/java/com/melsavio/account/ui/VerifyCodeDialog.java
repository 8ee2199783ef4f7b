/*
 * Shows a title-less dialog with an optional title, tip, account line and up to two buttons. The
 * right button is reported as confirm and the left as cancel to a ConfirmDialogListener. Every
 * constructor chains to the eight-argument one. The shorter forms default the labels to the
 * cancel_note and confirm_note strings, and the five-text form without a flag sets dismissOnClick
 * to false. A null or empty text hides its view, so a caller can drop a button by passing an empty
 * label.
 */
package com.melsavio.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.ResourceIds.LayoutRes;
import com.melsavio.account.ResourceIds.StringRes;
import com.melsavio.account.dialog.ConfirmDialogListener;
import com.melsavio.account.util.AccountUtils;

public class VerifyCodeDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String titleValue;
    private String tipValue;
    private String accountValue;
    private String leftText;
    private String rightText;
    private ConfirmDialogListener listener;
    private TextView titleText;
    private TextView tipText;
    private TextView accountText;
    private TextView leftButton;
    private View leftLayout;
    private TextView rightButton;
    private View rightLayout;
    /**
     * When true, each button click dismisses the dialog before the listener runs. When false, the
     * dialog stays showing, and closing it is left to the caller.
     */
    private boolean dismissOnClick = false;

    /**
     * The default labels are resolved through AccountUtils.getString from the given context when
     * the dialog is constructed.
     */
    public VerifyCodeDialog(Context context, String title, String tip, String account, boolean dismissOnClick, ConfirmDialogListener listener) {
        this(context, title, tip, account, AccountUtils.getString(context, StringRes.cancel_note),
                AccountUtils.getString(context, StringRes.confirm_note), dismissOnClick, listener);
    }

    public VerifyCodeDialog(Context context, String title, String tip, String account, ConfirmDialogListener listener) {
        this(context, title, tip, account, AccountUtils.getString(context, StringRes.cancel_note),
                AccountUtils.getString(context, StringRes.confirm_note), listener);
    }

    public VerifyCodeDialog(Context context, String title, String tip, String account, String leftText, String rightText, ConfirmDialogListener listener) {
        this(context, title, tip, account, leftText, rightText, false, listener);
    }

    /**
     * requestWindowFeature runs here because it must precede the setContentView call made in
     * onCreate.
     */
    public VerifyCodeDialog(Context context, String title, String tip, String account, String leftText, String rightText, boolean dismissOnClick, ConfirmDialogListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.listener = listener;
        this.titleValue = title;
        this.tipValue = tip;
        this.accountValue = account;
        this.leftText = leftText;
        this.rightText = rightText;
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.identify_code_note_dialog);
        initViews();
    }

    private void initViews() {
        titleText = (TextView) findViewById(IdRes.varify_dialog_title_text);
        accountText = (TextView) findViewById(IdRes.varify_dialog_account_text);
        tipText = (TextView) findViewById(IdRes.varify_dialog_tip_text);
        leftButton = (TextView) findViewById(IdRes.varify_dialog_left_btn);
        rightButton = (TextView) findViewById(IdRes.varify_dialog_right_btn);

        // In game-assistant mode, the right button and its divider line take the theme color
        // returned by AccountUtils.getGameAssistantThemeColor.
        if (AccountUtils.isGameAssistant(context)) {
            rightButton.setBackgroundColor(AccountUtils.getGameAssistantThemeColor(context));
            findViewById(IdRes.varify_dialog_right_line).setBackgroundColor(AccountUtils.getGameAssistantThemeColor(context));
        }
        leftLayout = findViewById(IdRes.varify_dialog_left_layout);
        rightLayout = findViewById(IdRes.varify_dialog_right_layout);
        // For an empty label the whole surrounding layout is hidden, not just the button, and no
        // click listener is attached, so onClick never receives that button's id.
        if (TextUtils.isEmpty(leftText)) {
            leftLayout.setVisibility(View.GONE);
        } else {
            leftButton.setText(leftText);
            leftButton.setOnClickListener(VerifyCodeDialog.this);
        }

        if (TextUtils.isEmpty(rightText)) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightButton.setText(rightText);
            rightButton.setOnClickListener(VerifyCodeDialog.this);
        }

        // The title, tip and account lines follow the same rule. A null or empty value hides the
        // view instead of showing blank text.
        if (TextUtils.isEmpty(titleValue)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(titleValue);
        }

        if (TextUtils.isEmpty(tipValue)) {
            tipText.setVisibility(View.GONE);
        } else {
            tipText.setText(tipValue);
        }

        if (TextUtils.isEmpty(accountValue)) {
            accountText.setVisibility(View.GONE);
        } else {
            accountText.setText(accountValue);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // When enabled, dismiss comes before the callback. With a null listener and dismissOnClick
        // false, a click has no effect.
        if (id == IdRes.varify_dialog_right_btn) {
            if (dismissOnClick) {
                dismiss();
            }
            if (listener != null) {
                listener.confirm();
            }
        } else if (id == IdRes.varify_dialog_left_btn) {
            if (dismissOnClick) {
                dismiss();
            }
            if (listener != null) {
                listener.cancel();
            }
        }
    }

}
