/*
 * Shows the verification-code step for a phone or email account, runs the resend countdown and
 * submits the entered code. The bundleInfo set before the view is attached drives the whole
 * screen. Its fromPhone field picks the phone or email texts and endpoints. Flag 3 sends the code
 * to bind() with the stored token, while other flags exchange it for an access token in
 * getAccessToken(). Both paths pass bundleInfo to StepListener.onNextStep on success.
 * startCountDown() shares requestCount and one CountDownTimer with the resend handler, which stops
 * requesting codes once the count passes 5, and detaching cancels the timer.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.ProgressDialogs;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.network.UserInfoLoader;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.StatsHelper;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.SdkConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class IdentifyCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stays null until setBundleInfo is called, and setupViews binds nothing while it is null, so
     * it must be set before the view is attached.
     */
    private AccountParams bundleInfo = null;
    private Context context;
    private EditText codeInput;
    private TextView nextButton, retryText, otherMethodText, accountText;
    private CountDownTimer countDownTimer;
    private String retryHint;
    private StepListener listener;
    /**
     * Counts countdown starts, including the first one during setup, so after five successful
     * resends it holds 6.
     */
    private int requestCount = 0;

    /**
     * The host receives bundleInfo through onNextStep once the code is accepted, and receives
     * registerOtherMethod when the user switches between phone and email.
     */
    public interface StepListener {
        public void onNextStep(AccountParams accountParams);

        /**
         * @param toPhone true跳转到手机输入页
         */
        public void registerOtherMethod(boolean toPhone);
    }

    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    public IdentifyCodeFragment(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout inflation happens on attach rather than in the constructor, so every view field
        // stays null until the fragment is in a window.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.identify_code, this, true);
        setupViews(this);
    }

    public void setBundleInfo(AccountParams accountParams) {
        this.bundleInfo = accountParams;
    }

    private void setupViews(View view) {
        // Returning here leaves all view fields null and starts no timer, and later clicks or the
        // done action have nothing bound to them.
        if (bundleInfo == null) return;
        otherMethodText = (TextView) view.findViewById(ResourceIds.IdRes.identify_code_register_other_method);
        accountText = (TextView) view.findViewById(ResourceIds.IdRes.identify_code_account_num_text);
        retryText = (TextView) view.findViewById(ResourceIds.IdRes.identify_code_retry_get_code);
        if (AccountUtils.isGameAssistant(context)) {
            retryText.setTextColor(AccountUtils.getGameAssistantThemeColor(context));
            otherMethodText.setTextColor(AccountUtils.getGameAssistantThemeColor(context));
        } else {
            retryText.setTextColor(getResources().getColor(ResourceIds.ColorRes.count_down_retry_get));
            otherMethodText.setTextColor(getResources().getColor(ResourceIds.ColorRes.count_down_retry_get));
        }
        codeInput = (EditText) view.findViewById(ResourceIds.IdRes.identify_code_edittext);
        AccountUtils.setEditBg(codeInput);
        nextButton = (TextView) view.findViewById(ResourceIds.IdRes.identify_code_next_step_btn);
        nextButton.setBackgroundResource(AccountUtils.isGameAssistant(context) ?
                ResourceIds.DrawableRes.gameassistant_cz_blue_btn : ResourceIds.DrawableRes.cz_blue_btn);
        retryText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Flags 2 and 3 hide the switch-method link and never register its click listener, so only
        // other flags can reach registerOtherMethod.
        if (bundleInfo.flag == 3
                || bundleInfo.flag == 2) {
            otherMethodText.setVisibility(GONE);
        } else {
            otherMethodText.setVisibility(VISIBLE);
            otherMethodText.setOnClickListener(this);
        }

        // The keyboard done action on the code field runs the same path as the next button.
        AccountUtils.setEditTextActionDone(context, codeInput, new Runnable() {
            @Override
            public void run() {
                onNextClicked();
            }
        });

        // The first countdown starts as soon as the screen is set up, which moves requestCount
        // from 0 to 1.
        startCountDown();
        TextView tipText = (TextView) view.findViewById(ResourceIds.IdRes.identify_code_tip_text);
        if (AccountUtils.isGameAssistant(context)) {
            int drawablePadding = tipText.getCompoundDrawablePadding();
            Drawable drawable =
                    context.getResources().getDrawable(ResourceIds.DrawableRes.gameassistant_cz_right_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tipText.setCompoundDrawables(null, drawable, null, null);
            Log.e("IdentifyCodeFragment", "drawablePadding = " + drawablePadding);
        }

        // For example, country code 86 shows "+86 " followed by the number as formatted by
        // devidePhoneNum.
        if (bundleInfo.fromPhone) {
            accountText.setText("+" + bundleInfo.countryCode + " " +
                    AccountUtils.devidePhoneNum(bundleInfo.phoneNum));
            tipText.setText(AccountUtils.getString(context, ResourceIds.StringRes.send_phone_identify_code));
            otherMethodText.setText(AccountUtils.getString(context, ResourceIds.StringRes.use_email_register_method));
            retryHint = AccountUtils.getString(context, ResourceIds.StringRes.restart_get_phone_code_note);
        } else {
            accountText.setText(bundleInfo.emailNum);
            tipText.setText(AccountUtils.getString(context, ResourceIds.StringRes.send_email_identify_code));
            otherMethodText.setText(AccountUtils.getString(context, ResourceIds.StringRes.use_phone_register_method));
            retryHint = AccountUtils.getString(context, ResourceIds.StringRes.restart_get_email_code_note);
        }
        AccountUtils.setEditFilterSpace(codeInput);
        AccountUtils.setRequestFocus(codeInput);
    }

    private void getAccessToken() {
        HashMap<String, String> map = new HashMap<>();
        try {
            // Grant type and account follow the channel: the phone flow sends phoneNum with
            // mobile_token, and the email flow sends emailNum with email_token.
            map.put("grant_type", bundleInfo.fromPhone ? "mobile_token" : "email_token");
            map.put("token", codeInput.getText().toString());
            map.put("account", bundleInfo.fromPhone ? bundleInfo.phoneNum : bundleInfo.emailNum);
            // The scenario string is derived from flag by AccountParams.getPageFlag.
            map.put("scenario", AccountParams.getPageFlag(bundleInfo.flag));
            map.put("scope", bundleInfo.flag == 3 ?
                    "baseinfo" : "set_password");
            map.put("client_id", SdkConfig.getsInstance().getAPI_KEY());
            String serverKey = SdkConfig.getsInstance().getSECRET_KEY();
            // client_secret is the secret key encrypted with itself as the key through
            // AccountUtils.encryptCBC.
            map.put("client_secret", AccountUtils.encryptCBC(serverKey.getBytes(), serverKey));
        } catch (Exception e) {
        }
        RequestParams params = new RequestParams();
        params.url = "/oauth2/access_token";
        // The map is serialised by AccountUtils.getRequestData and, with encrypt off, sent to the
        // token endpoint as is.
        params.sendData = AccountUtils.getRequestData(map).getBytes();
        params.isShouldDismissDialog = !(bundleInfo.flag == 3);
        params.encrypt = false;
        new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
            @Override
            public void onSuccess(String resultInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(resultInfo);
                    // Only access_token is read, and it overwrites bundleInfo.token so the next
                    // step carries it; a missing key throws, shows the connection error toast and
                    // does not advance.
                    String accessToken = jsonObject.getString("access_token");
                    bundleInfo.token = accessToken;
                    if (listener != null) {
                        listener.onNextStep(bundleInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            getResources().getString(ResourceIds.StringRes.connect_request_error),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onFail(String errorInfo) {
                // Failure only closes the progress dialog and leaves the input and countdown as
                // they are, so the user can submit again.
                ProgressDialogs.dismissProgressDialog();
            }
        });
    }

    /**
     * 验证码倒计时
     */
    private void startCountDown() {
        // The timer is built once and reused by every later call, so a change to
        // bundleInfo.timeout after the first start has no effect.
        if (countDownTimer == null) {
            // timeout is in seconds, so a timeout of 60 gives a 60000 ms countdown ticking every
            // 1000 ms.
            int countDownTime = bundleInfo.timeout * 1000;
            countDownTimer = new CountDownTimer(countDownTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors the remainder, so 59400 ms left shows the hint
                    // followed by "59s".
                    String timeText = retryHint + " " + millisUntilFinished / 1000 + "s";
                    retryText.setText(timeText);
                }

                @Override
                public void onFinish() {
                    // After the first start plus five resends, requestCount is 6, so the link
                    // stays disabled and grey when that countdown ends; below that, the link is
                    // re-enabled in the theme colour.
                    if (requestCount > 5) {
                        retryText.setClickable(false);
                        retryText.setTextColor(context.getResources()
                                .getColor(ResourceIds.ColorRes.common_text_hint_color));
                    } else {
                        retryText.setText(retryHint);
                        retryText.setClickable(true);
                        if (AccountUtils.isGameAssistant(context)) {
                            retryText.setTextColor(AccountUtils.getGameAssistantThemeColor(context));
                        } else {
                            retryText.setTextColor(
                                    getResources().getColor(ResourceIds.ColorRes.count_down_retry_get));
                        }
                    }
                }
            };
        }
        // The link is disabled and greyed while the countdown runs, so no resend can be tapped
        // before it finishes.
        retryText.setClickable(false);
        retryText.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.common_text_hint_color));
        countDownTimer.start();
        // Incremented on every start, so the count includes the initial send made during setup.
        requestCount++;
    }

    private void onNextClicked() {
        // The cleaned string only gates the request, with empty input ignored silently; bind() and
        // getAccessToken() read the field again themselves.
        String codeStr = codeInput.getText().toString().trim().replace(" ", "");
        if (TextUtils.isEmpty(codeStr)) {
            return;
        }
        // Flag 3 binds the phone or email to the logged-in account, and every other flag goes
        // through the token exchange.
        if (bundleInfo.flag == 3) {
            bind();
        } else {
            getAccessToken();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.IdRes.identify_code_next_step_btn) {// 下一步按钮
            onNextClicked();
        } else if (id == ResourceIds.IdRes.identify_code_register_other_method) {// 用邮箱注册/用手机注册
            if (listener != null) {
                // Passes false when the current flow is phone, which leads to the email input page.
                listener.registerOtherMethod(!bundleInfo.fromPhone);
            }
        } else if (id == ResourceIds.IdRes.identify_code_retry_get_code) {// 重新获取验证码按钮
            if (requestCount > 5) {// 请求次数超过5次时只提示，不再请求验证码
                AccountUtils.showToast(context, context.getString(ResourceIds.StringRes.request_code_limit));
            } else {
                RequestParams params = new RequestParams();
                // The resend endpoint follows the channel, like the texts chosen in setupViews.
                params.url = bundleInfo.fromPhone ? "/v1/user/mobile_token" : "/v1/user/email_token";
                // The bind flow's code requests are made for the logged-in user.
                params.headerToken = bundleInfo.token;
                // The body is bundleInfo.jsonInfo passed through JsonBuilder.toJsonString.
                params.sendData = new JsonBuilder().toJsonString(context, bundleInfo.jsonInfo).getBytes();
                new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
                    @Override
                    public void onSuccess(String resultInfo) {
                        try {
                            if (bundleInfo.fromPhone) {
                                StatsHelper.onEvent(context, "account_resend_phone_code");
                            } else {
                                StatsHelper.onEvent(context, "account_resend_email_code");
                            }
                            // The countdown restarts, and requestCount grows, only after the
                            // server accepts the resend.
                            startCountDown();
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    getResources().getString(ResourceIds.StringRes.connect_request_error),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    // A failed resend changes nothing here, so the link stays as the last
                    // countdown left it.
                    @Override
                    public void onFail(String errorInfo) {
                    }
                });
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check is needed because the timer exists only if setupViews ran with bundleInfo
        // present.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Sends the phone or email together with the trimmed code to the binding endpoint, authorised
     * by bundleInfo.token. On success it updates the stored user info from the response, then
     * calls onNextStep only after the keyboard is hidden. Failure just hides the keyboard.
     */
    public void bind() {
        JSONObject json = new JSONObject();
        try {
            if (bundleInfo.fromPhone)
                json.put("mobile", bundleInfo.phoneNum);
            else
                json.put("email", bundleInfo.emailNum);
            json.put("token", codeInput.getText().toString().trim());
        } catch (Exception e) {
        }
        RequestParams params = new RequestParams();
        params.url = bundleInfo.fromPhone ? "/v1/user/mobile" : "/v1/user/email";
        params.headerToken = bundleInfo.token;
        // The JSON object is turned into a string and passed through JsonBuilder.toJsonString
        // before being sent as bytes.
        params.sendData = new JsonBuilder().toJsonString(context, json.toString()).getBytes();
        new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
            @Override
            public void onSuccess(String resultInfo) {
                try {
                    // The locally stored user info is read and updated from the response before
                    // onNextStep runs; any exception here is only logged, and the flow does not
                    // advance.
                    UserInfo userInfo = (UserInfo) UserInfoStore.readUserInfo(context);
                    UserInfoLoader.updateUserInfo(context, userInfo, resultInfo);
                    if (listener != null) {
                        AccountUtils.hideKeyboardCallback(codeInput, new AccountUtils.Callback() {
                            @Override
                            public void onCallback() {
                                listener.onNextStep(bundleInfo);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String errorInfo) {
                // Failure only hides the keyboard, and the code stays in the field for another
                // attempt.
                AccountUtils.setKeyboardVisibility(context, codeInput, false);
            }
        });
    }
}
