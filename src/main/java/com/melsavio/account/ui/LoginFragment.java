/*
 * Shows a username and password login form and exchanges the credentials for OAuth tokens at
 * /oauth2/access_token. Views are inflated when the fragment is attached, so setupViews, and any
 * setInitAccount call after it, depend on attachment. After the token response is parsed,
 * UserInfoLoader.loadUserInfo completes the user record. LoginListener then receives
 * onLoginSuccess once the keyboard is hidden, or onLoginFail. Register and forgot-password taps
 * are forwarded straight to the listener.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.ProgressDialogs;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.network.UserInfoLoader;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.json.SdkConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    public interface LoginListener {
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFail();

        void onForgetPassword();

        void onRegister();
    }

    private LoginListener listener;
    private Context context;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView loginButton;
    private TextView registerButton;
    private TextView forgetPasswordText;
    private ImageView headPhoto;

    public static final String INTENT_DATA_COUNTRY_CODE = "intent_data_country_code";
    public static final String INTENT_DATA_COUNTRY_ISO_CODE = "intent_data_country_iso_code";
    public static final String INTENT_DATA_COUNTRY_NAME = "intent_data_country_name";
    public static final String INTENT_DATA_JSON = "intent_data_json";
    public static final String INTENT_DATA_TIMEOUT = "intent_data_timeout";
    public static final String INTENT_DATA_PHONE_NUM = "intent_data_phone_num";
    public static final String INTENT_DATA_USER_NAME = "intent_data_user_name";
    public static final String INTENT_DATA_IS_FROM_REGISTER = "intent_data_isregister";
    public static final String INTENT_DATA_DRAWABLE_BTYE = "intent_data_drawable_btye";
    public static final String SAVE_INSTANCE_STATE = "save_intance_state";

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * accountInput is assigned only in setupViews on attach, so this must be called afterwards; an
     * empty or null account is ignored, otherwise the password is cleared and focused for entry.
     */
    public void setInitAccount(String account) {
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            passwordInput.setText("");
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.login, this, true);
        setupViews(this);
    }

    public LoginFragment(Context context) {
        super(context);
        this.context = context;
    }

    private void setupViews(View view) {
        accountInput = (EditText) view.findViewById(ResourceIds.IdRes.login_account);
        // The account field is prefilled with the account of the currently logged-in user, if
        // there is one.
        UserInfo userInfo=LoginManager.getInstance().getCurrentUserInfo(context);
        if(userInfo!=null){
            String current_account=userInfo.account;
            accountInput.setText(current_account);
        }
        passwordInput = (EditText) view.findViewById(ResourceIds.IdRes.login_password);
        AccountUtils.setEditBg(accountInput, passwordInput);
        forgetPasswordText = (TextView) view.findViewById(ResourceIds.IdRes.login_forget_password);
        // Only in game assistant mode does the account field take focus and the forgot-password
        // link use the theme colour.
        if (AccountUtils.isGameAssistant(context)) {
            accountInput.requestFocus();
            forgetPasswordText.setTextColor(AccountUtils.getGameAssistantThemeColor(context));
        }
        loginButton = (TextView) view.findViewById(ResourceIds.IdRes.login_btn);
        loginButton.setBackgroundResource(AccountUtils.isGameAssistant(context) ?
                ResourceIds.DrawableRes.gameassistant_cz_blue_btn : ResourceIds.DrawableRes.cz_blue_btn);
        registerButton = (TextView) view.findViewById(ResourceIds.IdRes.register_btn);
        headPhoto = (ImageView) view.findViewById(ResourceIds.IdRes.login_head_photo_img);

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);

        AccountUtils.updateHeadPhotoLayout(0, headPhoto, view.findViewById(ResourceIds.IdRes.login_head_photo_layout), -1, -1);

        // Pressing done on the password field logs in just like the login button.
        AccountUtils.setEditTextActionDone(context, passwordInput, new Runnable() {
            @Override
            public void run() {
                login();
            }
        });
        // Both fields get AccountUtils' space filter, and login() also strips spaces from what it
        // reads.
        AccountUtils.setEditFilterSpace(accountInput);
        AccountUtils.setEditFilterSpace(passwordInput);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The view ids are distinct, so at most one listener call runs per tap; setListener must
        // be called before the register or forgot-password links are tapped.
        if (id == ResourceIds.IdRes.login_btn) {
            login();
        } else if (id == ResourceIds.IdRes.register_btn) {
            listener.onRegister();
        }
        if (id == ResourceIds.IdRes.login_forget_password) {
            listener.onForgetPassword();
        }
    }

    /**
     * Trims and removes spaces from both fields, shows a toast and stops if either is empty, then
     * posts a password grant with scope baseinfo.
     */
    private void login() {
        String account = accountInput.getText().toString().trim().replace(" ", "");
        String password = passwordInput.getText().toString().trim().replace(" ", "");
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            Toast.makeText(context, AccountUtils.getString(context, ResourceIds.StringRes.input_field_cant_empty),
                    Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        try {
            map.put("grant_type", "password");
            map.put("username", account);
            map.put("password", password);
            map.put("scope", "baseinfo");
            map.put("client_id", SdkConfig.getsInstance().getAPI_KEY());
            String serverKey = SdkConfig.getsInstance().getSECRET_KEY();
            // client_secret is the secret key encrypted with itself as the key, the same
            // derivation used for the code-based token request.
            map.put("client_secret", AccountUtils.encryptCBC(serverKey.getBytes(), serverKey));
        } catch (Exception e) {
        }
        RequestParams params = new RequestParams();
        params.url = "/oauth2/access_token";
        params.sendData = AccountUtils.getRequestData(map).getBytes();
        // The progress dialog is kept open through the profile load; in this class it is closed
        // only on a parse error or a failed request.
        params.isShouldDismissDialog = false;
        params.encrypt = false;
        new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
            @Override
            public void onSuccess(final String resultInfo) {
                try {
                    JSONObject json = new JSONObject(resultInfo);
                    final String accessToken = json.getString("access_token");
                    // expires_in is read as a long; if it, access_token or refresh_token is
                    // missing, the parse throws and execution goes to the catch block.
                    long expiresIn = json.getLong("expires_in");
                    String refreshToken = json.getString("refresh_token");
                    UserInfo userInfo = new UserInfo();
                    userInfo.token = accessToken;
                    userInfo.refreshToken = refreshToken;
                    userInfo.tokenExpireTime = expiresIn;
                    // The token is stamped with the current wall-clock time alongside expiresIn.
                    userInfo.loginTimeMillis = System.currentTimeMillis();
                    // The partly filled UserInfo is handed to the loader, and its callback decides
                    // between success and failure.
                    UserInfoLoader.loadUserInfo(context, userInfo, new UserInfoLoader.UserInfoCallback() {
                        @Override
                        public void onSuccess(final UserInfo userInfo) {
                            if (listener != null) {
                                // Success is reported only after the keyboard is hidden, with the
                                // UserInfo the loader returned.
                                AccountUtils.hideKeyboardCallback(passwordInput, new AccountUtils.Callback() {
                                    @Override
                                    public void onCallback() {
                                        listener.onLoginSuccess(userInfo);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail() {
                            if (listener != null) {
                                listener.onLoginFail();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A malformed token response closes the dialog and reports onLoginFail.
                    e.printStackTrace();
                    ProgressDialogs.dismissProgressDialog();
                    if (listener != null) {
                        listener.onLoginFail();
                    }
                }
            }

            @Override
            public void onFail(String errorInfo) {
                // A failed request only closes the dialog, and the listener is not notified.
                ProgressDialogs.dismissProgressDialog();
            }
        });
    }
}
