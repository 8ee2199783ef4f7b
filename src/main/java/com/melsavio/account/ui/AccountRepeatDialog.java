/*
 * Shows a title-less dialog telling the user that the given account already exists, with two
 * buttons that each close the dialog and report back through a ConfirmDialogListener. The
 * constructor only stores the account and listener. The views are looked up and wired in onCreate.
 * The login button maps to confirm and the reset-password button maps to cancel.
 */
package com.melsavio.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melsavio.account.ResourceIds.DrawableRes;
import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.ResourceIds.LayoutRes;
import com.melsavio.account.ResourceIds.StringRes;
import com.melsavio.account.dialog.ConfirmDialogListener;
import com.melsavio.account.util.AccountUtils;

public class AccountRepeatDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String repeatAccount;
    private ConfirmDialogListener listener;

    public AccountRepeatDialog(Context context, String repeatAccount, ConfirmDialogListener listener) {
        super(context);
        // The no-title feature has to be requested before setContentView. Doing it in the
        // constructor guarantees it runs before onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
        this.repeatAccount = repeatAccount;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.account_repeat_dialog);
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(IdRes.accont_repeat_title);
        String tip = context.getResources().getString(StringRes.account);
        // An account containing "@" goes into the format string unchanged. Any other value is
        // passed through AccountUtils.devidePhoneNum first. The string resource is used as a
        // format pattern with one argument.
        if (repeatAccount.contains("@")) {
            title.setText(String.format(tip, repeatAccount));
        } else {
            title.setText(String.format(tip, AccountUtils.devidePhoneNum(repeatAccount)));
        }

        // The login button background depends on AccountUtils.isGameAssistant, which picks between
        // the two blue button drawables.
        findViewById(IdRes.accont_repeat_to_login).setBackgroundResource(AccountUtils.isGameAssistant(context)
                ? DrawableRes.gameassistant_cz_blue_btn : DrawableRes.cz_blue_btn);
        findViewById(IdRes.accont_repeat_to_login).setOnClickListener(this);
        findViewById(IdRes.accont_repeat_to_reset_pw).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The dialog is dismissed before the callback runs. With a null listener the click only
        // closes the dialog.
        if (id == IdRes.accont_repeat_to_login) {
            dismiss();
            if (listener != null) {
                listener.confirm();
            }

        } else if (id == IdRes.accont_repeat_to_reset_pw) {
            dismiss();
            if (listener != null) {
                listener.cancel();
            }
        }
    }

}
