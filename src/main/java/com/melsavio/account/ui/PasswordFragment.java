/*
 * Runs the last step of registering or resetting a password: the user picks a new password for an
 * account that an earlier step has already verified, and the code submits it to the account
 * service. Call setBundleInfo, and optionally setIsFromeForgetPw and setListener, before the view
 * is attached, because onAttachedToWindow inflates the layout and bindViews reads those fields
 * once. submit checks the two inputs locally and posts name and password with the bundle's token.
 * On success it builds a UserInfo from the returned tokens, loads the profile through
 * UserInfoLoader, and passes the result to the listener once the keyboard is hidden.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.R;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.ProgressDialogs;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.network.UserInfoLoader;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.StatsHelper;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.SdkConfig;

import org.json.JSONObject;

public class PasswordFragment extends BaseFragment {

    private LinearLayout photoLayout;
    private ImageView photoImg;

    private TextView accountText;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Account data from the earlier step: user name, auth token, phone or email and country code.
     * It fills the account label, the request body and the request header.
     */
    private AccountParams bundleInfo;
    /**
     * Selects reset or registration wording for the button, hints and success toast, and selects
     * which stats event is logged.
     */
    private boolean fromForgetPw = false;

    private PasswordListener listener;

    private Context context;

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    public void setBundleInfo(AccountParams bundleInfo) {
        this.bundleInfo = bundleInfo;
    }

    public void setIsFromeForgetPw(boolean fromForgetPw) {
        this.fromForgetPw = fromForgetPw;
    }


    public PasswordFragment(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflates the password layout into this view and binds it, so the setters must already have
     * run when the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LayoutInflater.from(context).inflate(R.layout.password_fragment, this, true);
        bindViews(this);
    }

    private void bindViews(View view) {
        // Without bundle data nothing is looked up or wired, so the finish button and keyboard
        // actions never reach submit.
        if (bundleInfo == null) {
            return;
        }
        accountText = (TextView) view.findViewById(R.id.password_fragment_account);
        passwordEdit = (EditText) view.findViewById(R.id.password_fragment_input_pw);
        confirmPasswordEdit = (EditText) view.findViewById(R.id.password_fragment_input_confirm_pw);

        AccountUtils.setEditBg(passwordEdit, confirmPasswordEdit);

        if (bundleInfo.fromPhone) {
            // Phone accounts show '+', the country code, a space and the number formatted by
            // AccountUtils.devidePhoneNum; for example, country code 44 gives a label starting
            // "+44 ". Email accounts show the address as is.
            accountText.setText("+" + bundleInfo.countryCode + " " + AccountUtils.devidePhoneNum(bundleInfo.phoneNum));
        } else {
            accountText.setText(bundleInfo.emailNum);
        }

        TextView finishBtn = (TextView) view.findViewById(R.id.password_fragment_finish_btn);
        finishBtn.setBackgroundResource(AccountUtils.isGameAssistant(context) ? R.drawable.gameassistant_cz_blue_btn : R.drawable.cz_blue_btn);
        if (fromForgetPw) {
            finishBtn.setText(AccountUtils.getString(context, R.string.reset_password));
            passwordEdit.setHint(AccountUtils.getString(context, R.string.new_password_hint));
            confirmPasswordEdit.setHint(AccountUtils.getString(context, R.string.new_password_confirm_hint));
        } else {
            finishBtn.setText(AccountUtils.getString(context, R.string.finish_register));
            passwordEdit.setHint(AccountUtils.getString(context, R.string.password_hint));
            confirmPasswordEdit.setHint(AccountUtils.getString(context, R.string.password_confirm_hint));
        }
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The keyboard's next action moves focus to the confirmation field, and its done action
        // below submits, which is the same path as tapping the button.
        AccountUtils.setEditTextActionNext(context, passwordEdit, new Runnable() {
            @Override
            public void run() {
                confirmPasswordEdit.requestFocus();
            }
        });

        AccountUtils.setEditTextActionDone(context, confirmPasswordEdit, new Runnable() {
            @Override
            public void run() {
                submit();
            }
        });

        photoLayout = (LinearLayout) view.findViewById(R.id.password_fragment_photo_layout);
        photoImg = (ImageView) view.findViewById(R.id.password_fragment_photo_img);
        AccountUtils.updateHeadPhotoLayout(0, photoImg, photoLayout, -1, -1);
        AccountUtils.setEditFilterSpace(passwordEdit);
        AccountUtils.setEditFilterSpace(confirmPasswordEdit);
        AccountUtils.setRequestFocus(passwordEdit);
    }

    /**
     * Checks run in order: both fields filled, fields equal, no spaces, then
     * AccountUtils.checkPassword; the first failure stops with no request. For example, "abc1" and
     * "abd1" fail the equality check and show the mismatch toast.
     */
    private void submit() {
        String pw = passwordEdit.getText().toString();
        String confir_pw = confirmPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(pw) || TextUtils.isEmpty(confir_pw)) {
            Toast.makeText(context, AccountUtils.getString(context, R.string.input_field_cant_empty), Toast.LENGTH_LONG).show();
            return;
        }
        if (!pw.equals(confir_pw)) {
            Toast.makeText(context, AccountUtils.getString(context, R.string.password_compare_not_equal), Toast.LENGTH_LONG).show();
            return;
        }
        // The two strings are equal by this point, so a space in either means a space in both.
        if (pw.contains(" ") || confir_pw.contains(" ")) {
            Toast.makeText(context, AccountUtils.getString(context, R.string.password_not_contain_space), Toast.LENGTH_LONG).show();
            return;
        }

        if (!AccountUtils.checkPassword(context, pw))
            return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", bundleInfo.userName);
            jsonObject.put("password", pw);
            jsonObject.put("client_id", SdkConfig.getsInstance().getAPI_KEY());
            // client_id is the SDK API key and client_secret is produced by
            // AccountUtils.encryptCBC from the SDK secret key.
            jsonObject.put("client_secret", AccountUtils.encryptCBC(SdkConfig.getsInstance().getSECRET_KEY().getBytes(), SdkConfig.getsInstance().getSECRET_KEY()));
        } catch (Exception e) {

        }
        RequestParams params = new RequestParams();
        params.url = "/v1/user/password";
        // The token from the earlier verification step authorizes the password change.
        params.headerToken = bundleInfo.token;
        // Keeps the progress dialog open after the response so it also covers the profile load;
        // the parse-failure path dismisses it explicitly.
        params.isShouldDismissDialog = false;
        params.sendData = new JsonBuilder().toJsonString(context, jsonObject.toString()).getBytes();

        new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
            @Override
            public void onSuccess(String response) {
                // The response must hold access_token, expires_in and refresh_token; if any is
                // missing, the catch block runs, the dialog is dismissed and the listener is not
                // called.
                try {
                    JSONObject json = new JSONObject(response);
                    String token = json.getString("access_token");
                    long expTime = json.getLong("expires_in");
                    String refreshToken = json.getString("refresh_token");

                    final UserInfo userInfo = new UserInfo();
                    userInfo.token = token;
                    userInfo.refreshToken = refreshToken;
                    userInfo.tokenExpireTime = expTime;
                    // Stores the local time of receipt next to the relative expires_in value.
                    userInfo.loginTimeMillis = System.currentTimeMillis();

                    UserInfoLoader.loadUserInfo(context, userInfo, new UserInfoLoader.UserInfoCallback() {
                        @Override
                        public void onSuccess(final UserInfo u) {
                            if (fromForgetPw) {
                                AccountUtils.showToast(context, context.getResources().getString(R.string.reset_password_success));
                                StatsHelper.onEvent(context, "account_reset_password");
                            } else {
                                AccountUtils.showToast(context, context.getResources().getString(R.string.register_success));
                                StatsHelper.onEvent(context, "account_register_finish");
                            }
                            // Defers the listener until hideKeyboardCallback reports the keyboard
                            // is closed, so the next screen does not open under a visible
                            // keyboard.
                            if (listener != null) {
                                AccountUtils.hideKeyboardCallback(confirmPasswordEdit, new AccountUtils.Callback() {
                                    @Override
                                    public void onCallback() {
                                        listener.onSuccess(u);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail() {

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    ProgressDialogs.dismissProgressDialog();
                }
            }

            @Override
            public void onFail(String error) {

            }
        });
    }

    /**
     * Receives the profile-loaded UserInfo after the password has been set and the success toast
     * shown.
     */
    public interface PasswordListener {
        void onSuccess(UserInfo userInfo);
    }
}
