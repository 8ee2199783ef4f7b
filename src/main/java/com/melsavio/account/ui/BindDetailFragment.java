/*
 * Builds the screen for binding or replacing either a phone number or an email on the stored user
 * account, with the choice made by the fromPhone flag. When the view is attached, it reads the
 * saved user info, inflates the layout and shows only the phone or the email section. That section
 * is titled as bind or replace according to whether the stored user already has that value.
 * Sending a code checks the input, asks for confirmation, then posts to the mobile or email token
 * endpoint with the user's token. On success the response's rate limit and the entered details go
 * to the listener's onSendCode, while back hides the keyboard and calls onBack after a short
 * delay.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.account.ResourceIds.DrawableRes;
import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.ResourceIds.LayoutRes;
import com.melsavio.account.ResourceIds.StringRes;
import com.melsavio.account.dialog.ConfirmDialogListener;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.Country;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.views.LimitWidthLayout;
import com.melsavio.json.JsonBuilder;

import org.json.JSONObject;

public class BindDetailFragment extends BaseFragment implements View.OnClickListener{

    //界面基本元素
    private Context context;
    private FrameLayout baseLayout;
    private LimitWidthLayout phoneLayout;
    private LimitWidthLayout emailLayout;
    private TextView backTitleView;


    private UserInfo userInfo;
    /**
     * Read only in initViews, so it must be set before the view is attached; it defaults to the
     * email section.
     */
    private boolean fromPhone = false;

    /**
     * Changed in place by showCountry; its countryCode and isoCode are what the phone request
     * sends. It is created only in initPhoneViews, so it stays null in email mode.
     */
    private Country selectedCountry;//当前选择的国家信息
    // PHONE BIND
    private EditText phoneEdit;
    private RelativeLayout countryLayout;
    private TextView countryCodeView;
    private TextView countryNameView;
    private TextView phoneStatusView;
    // EMAIL BIND
    private EditText emailEdit;
    private TextView emailStatusView;
    /**
     * Receives the back and code-sent events; it may be null, and each call site checks it first.
     */
    private DetailListener listener;

    public BindDetailFragment(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Has effect only if called before onAttachedToWindow, because that is where the section is
     * chosen.
     */
    public void setFromPhone(boolean fromPhone){
        this.fromPhone = fromPhone;
    }

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        // The stored user is reloaded on every attach before inflating, because initPhoneViews and
        // initEmailViews read its phone, email and country code and need it to be non-null.
        super.onAttachedToWindow();
        userInfo = (UserInfo) UserInfoStore.readUserInfo(context);
        LayoutInflater.from(context).inflate(LayoutRes.bind_detail_fragment, this, true);

        initViews(this);
    }

    private void initViews(View v) {
        baseLayout = (FrameLayout) v.findViewById(IdRes.bind_detail_fragment_base_layout);
        phoneLayout = (LimitWidthLayout) v.findViewById(IdRes.bind_detail_fragment_phone_layout);
        emailLayout = (LimitWidthLayout) v.findViewById(IdRes.bind_detail_fragment_email_layout);

        backTitleView = (TextView) findViewById(IdRes.bind_detail_fragment_back_title);
        // Game assistant builds tint the top bar with their theme color.
        if (AccountUtils.isGameAssistant(context)) {
            v.findViewById(IdRes.bind_top_layout).setBackgroundColor(AccountUtils.getGameAssistantThemeColor(context));

        }
        // Only one section is set up, so the other section's fields (emailEdit or phoneEdit, the
        // country views, selectedCountry) stay null. onClick uses a null emailEdit to tell that
        // phone mode is active.
        if (fromPhone) {
            phoneLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            initPhoneViews(v);
        } else {
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            initEmailViews(v);
        }
        backTitleView.setOnClickListener(this);
    }

    private void initPhoneViews(View v) {
        phoneEdit = (EditText) v.findViewById(IdRes.bind_detail_fragment_phone_num_edit);

        countryLayout = (RelativeLayout) v.findViewById(IdRes.bind_detail_fragment_country_layout);
        countryCodeView = (TextView) v.findViewById(IdRes.bind_detail_fragment_country_code);
        countryNameView = (TextView) v.findViewById(IdRes.bind_detail_fragment_country_name);
        AccountUtils.setEditBg(phoneEdit, countryNameView);


        phoneStatusView = (TextView) v.findViewById(IdRes.bind_detail_fragment_phone_status);
        v.findViewById(IdRes.bind_detail_fragment_phone_send_identify_code).setOnClickListener(this);
        v.findViewById(IdRes.bind_detail_fragment_phone_send_identify_code).setBackgroundResource(
                AccountUtils.isGameAssistant(context)
                        ? DrawableRes.gameassistant_cz_blue_btn : DrawableRes.cz_blue_btn);
        // Pressing the keyboard's done action sends the code the same way the button does.
        AccountUtils.setEditTextActionDone(context, phoneEdit, new Runnable() {
            @Override
            public void run() {
                sendIdentifyCode(true);
            }
        });

        // Each tap fetches the country list from the server and then opens a picker whose choice
        // replaces the shown country and code. A failed request or an unreadable response is
        // dropped, and no picker opens.
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.url = "/v1/user/countries";
                params.sendData = new JsonBuilder().toJsonString(context).getBytes();
                new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The countries array is handed to the dialog as a JSON string for it
                            // to parse.
                            final String countriesJson = json.getJSONArray("countries").toString();
                            new CountryDialog(context, countriesJson, new CountryDialog.CountryPickerListener() {
                                @Override
                                public void onSelected(Country country) {
                                    setSelectCountry(country);
                                }
                            }).show();
                        } catch (Exception e) {

                        }
                    }
                    @Override
                    public void onFail(String error) {

                    }
                });
            }
        });

        // 设置默认国家和区号
        selectedCountry = new Country();
        setSelectCountry(AccountUtils.getDefaultSupportCountry(context));
        AccountUtils.setEditFilterSpace(phoneEdit);
        AccountUtils.setRequestFocus(phoneEdit);

        // An empty stored phone means a first binding. Otherwise the title says replace and the
        // status line shows the current number as "+", the code, a space, then the divided number.
        String bindPhone = userInfo.phone;
        if (TextUtils.isEmpty(bindPhone)) {
            backTitleView.setText(getResources().getString(StringRes.bind_phone));
            phoneStatusView.setVisibility(View.GONE);
        } else {
            backTitleView.setText(getResources().getString(StringRes.replace_phone));
            phoneStatusView.setVisibility(View.VISIBLE);
            String phoneStartTip = AccountUtils.getString(context, StringRes.bind_current_phone_tip);
            bindPhone = "+" + userInfo.countryCode + " " + AccountUtils.devidePhoneNum(bindPhone);
            phoneStatusView.setText(String.format(phoneStartTip, bindPhone));
        }

    }

    private void initEmailViews(View v) {
        emailEdit = (EditText) v.findViewById(IdRes.bind_detail_fragment_email_edit);
        AccountUtils.setEditBg(emailEdit);

        emailStatusView = (TextView) v.findViewById(IdRes.bind_detail_fragment_email_status);
        v.findViewById(IdRes.bind_detail_fragment_email_send_identify_code).setOnClickListener(this);
        v.findViewById(IdRes.bind_detail_fragment_email_send_identify_code).setBackgroundResource(
                (AccountUtils.isGameAssistant(context))
                        ? DrawableRes.gameassistant_cz_blue_btn : DrawableRes.cz_blue_btn);
        AccountUtils.setEditTextActionDone(context, emailEdit, new Runnable() {
            @Override
            public void run() {
                sendIdentifyCode(false);
            }
        });
        AccountUtils.setEditFilterSpace(emailEdit);
        AccountUtils.setRequestFocus(emailEdit);

        // Same bind-or-replace choice as the phone section, with the stored email shown unchanged.
        String bindEmail = userInfo.email;
        if (TextUtils.isEmpty(bindEmail)) {
            backTitleView.setText(getResources().getString(StringRes.bind_email));
            emailStatusView.setVisibility(View.GONE);
        } else {
            backTitleView.setText(getResources().getString(StringRes.replace_email));
            emailStatusView.setVisibility(View.VISIBLE);
            String emailStartTip = AccountUtils.getString(context, StringRes.bind_current_email_tip);
            emailStatusView.setText(String.format(emailStartTip, bindEmail));
        }
    }

    @Override
    public void onClick(View v) {
        // Back hides the keyboard from whichever edit exists; emailEdit is non-null only in email
        // mode.
        int id = v.getId();
        if (id == IdRes.bind_detail_fragment_phone_send_identify_code) {
            sendIdentifyCode(true);
        } else if (id == IdRes.bind_detail_fragment_email_send_identify_code) {
            sendIdentifyCode(false);
        } else if (id == IdRes.bind_detail_fragment_back_title) {
            if (emailEdit != null) {
                AccountUtils.setKeyboardVisibility(context, emailEdit, false);
            } else {
                AccountUtils.setKeyboardVisibility(context, phoneEdit, false);
            }
            if (listener != null) {
                // onBack is posted 150 ms after the keyboard hide request instead of being called
                // at once; without a listener, back only hides the keyboard.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBack();
                    }
                }, 150);
            }
        }
    }

    /**
     * Copies the three values into the existing selectedCountry and shows the code with a plus
     * sign, so a countryCode of "86" displays as "+86".
     */
    private void showCountry(String newCountry, String isoCode, String countryCode) {
        selectedCountry.countryName = newCountry;
        selectedCountry.isoCode = isoCode;
        selectedCountry.countryCode = countryCode;
        countryCodeView.setText("+" + countryCode);
        countryNameView.setText(newCountry);
    }


    private void setSelectCountry(Country country) {
        showCountry(country.countryName, country.isoCode, country.countryCode);
    }


    /**
     * Returns with no dialog when AccountUtils rejects the phone or email. Otherwise it shows a
     * dialog with the phone formatted as in the status line, or the email as typed. The request is
     * sent only if the user confirms.
     */
    private void sendIdentifyCode(final boolean isPhone) {
        String phoneNum = null;
        String countryCode = null;
        String emailNum = null;
        String showNum = null;
        String dialogTitle = null;
        String dialogTip = null;
        if (isPhone) {
            phoneNum = phoneEdit.getText().toString().trim();
            countryCode = selectedCountry.countryCode;
            if (!AccountUtils.checkPhoneNum(context, phoneNum)) {
                return;
            }
            dialogTitle = AccountUtils.getString(context, StringRes.varify_dialog_phone_title);
            dialogTip = AccountUtils.getString(context, StringRes.varify_dialog_phone_tip);
            showNum = "+" + countryCode + " " + AccountUtils.devidePhoneNum(phoneNum);
        } else {
            emailNum = emailEdit.getText().toString().trim();
            if (!AccountUtils.checkEmailNum(context, emailNum)) {
                return;
            }
            dialogTitle = AccountUtils.getString(context, StringRes.varify_dialog_email_title);
            dialogTip = AccountUtils.getString(context, StringRes.varify_dialog_email_tip);
            showNum = emailNum;
        }

        // Final copies let the anonymous listener capture the values; in email mode the phone and
        // country code stay null, and in phone mode the email does.
        final String finalPhoneNum = phoneNum;
        final String finalCountryCode = countryCode;
        final String finalEmailNum = emailNum;
        VerifyCodeDialog dialog = new VerifyCodeDialog(context, dialogTitle, dialogTip,
                showNum, true, new ConfirmDialogListener() {
            @Override
            public void confirm() {
                // Carries the mode, the entered contact and the token on to the listener; flag is
                // fixed at 3 in this flow.
                final AccountParams accountParams = new AccountParams();
                accountParams.flag = 3;
                accountParams.fromPhone = isPhone;
                accountParams.emailNum = finalEmailNum;
                accountParams.phoneNum = finalPhoneNum;
                accountParams.countryCode = finalCountryCode;
                accountParams.token = userInfo.token;

                RequestParams params = new RequestParams();
                params.headerToken = userInfo.token;
                params.url = isPhone ? "/v1/user/mobile_token"
                        : "/v1/user/email_token";
                // The body holds the ISO code, country code and mobile for phone, or the email for
                // email, plus scenario "bind". JsonBuilder then wraps it with the context; an
                // error while building is only printed.
                final JSONObject object = new JSONObject();
                try {
                    if (isPhone) {
                        object.put("country_iso_code", selectedCountry.isoCode);
                        object.put("country_code", finalCountryCode);
                        object.put("mobile", finalPhoneNum);
                    } else {
                        object.put("email", finalEmailNum);
                    }
                    object.put("scenario", "bind");
                    params.sendData = new JsonBuilder().toJsonString(context, object.toString()).getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.isShouldDismissDialog = true;
                new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // rate_limit becomes the timeout, and jsonInfo keeps the same body
                            // that was sent. A response without rate_limit throws here and is
                            // printed, so onSendCode is not called.
                            accountParams.timeout = json.getInt("rate_limit");
                            accountParams.jsonInfo = object.toString();
                            if (listener != null) {
                                listener.onSendCode(accountParams);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail(String error) {
                        // Server errors are passed to AccountUtils.classifyError to handle.
                        AccountUtils.classifyError(context, error);
                    }
                });

            }

            @Override
            public void cancel() {

            }
        });
        dialog.show();
    }
    /**
     * Callbacks the host uses to leave this screen or go on once the code request succeeds.
     */
    public interface DetailListener {
        void onBack();
        void onSendCode(final AccountParams accountParams);
    }
}
