/*
 * Runs the first step of both registration and password recovery: the user chooses phone or email,
 * enters a user name when registering, and asks for a verification code. Call setRegisterByEmail,
 * setIsFromeForgetPw, setAccount and setListener before attachment, because onAttachedToWindow
 * inflates the layout and bindViews and updateTabs read those flags once. A send-code button or
 * the keyboard's done action calls requestCode, which validates the input and opens a
 * VerifyCodeDialog. Confirming posts to the mobile or email token endpoint; on success, the filled
 * AccountParams goes to RegisterListener.onSendCode. During registration, an already-registered
 * error offers login or password reset instead. Tapping the country row fetches the country list
 * from the server each time.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melsavio.account.R;
import com.melsavio.account.dialog.ConfirmDialogListener;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.Country;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.views.TabLineLayout;
import com.melsavio.json.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds two forms: phone first, email next. Tabs move between them with showNext and
     * showPrevious.
     */
    private ViewAnimator viewAnimator;
    private LinearLayout photoLayout;
    private ImageView headPhotoImg;
    private TabLineLayout phoneTab;
    private TabLineLayout emailTab;
    private RelativeLayout phoneUsernameLayout;
    private EditText phoneNumEdit;
    private EditText phoneUsernameEdit;
    private RelativeLayout countryLayout;
    private TextView countryNameText;
    private TextView countryCodeText;

    private RelativeLayout emailUsernameLayout;
    private EditText emailUsernameEdit;
    private EditText emailEdit;

    /**
     * The current country. setCountry writes it; requestCode and buildRequestJson read it.
     * bindViews creates it before the first write.
     */
    private Country selectedCountry;

    /**
     * At most one verification dialog is tracked; dismissVerifyDialog closes it and clears the
     * reference.
     */
    private VerifyCodeDialog verifyDialog;

    /**
     * Sets only the starting tab and prefill target. Later tab clicks do not change it;
     * requestCode takes the channel from its argument.
     */
    private boolean registerByEmail = false;
    /**
     * Prefilled into the email or phone field, whichever matches the starting tab, when not empty.
     */
    private String account;
    /**
     * In recovery mode the user name rows are hidden, the user name check is skipped, the flag is
     * 2 and the request scenario is "recover".
     */
    private boolean fromForgetPw = false;

    private Context context;

    private RegisterListener listener;

    public void setListener(RegisterListener listener) {
        this.listener = listener;
    }

    public RegisterFragment(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LayoutInflater.from(context).inflate(R.layout.register, this, true);
        bindViews(this);
    }

    public void setRegisterByEmail(boolean registerByEmail) {
        this.registerByEmail = registerByEmail;
    }

    public void setIsFromeForgetPw(boolean fromForgetPw) {
        this.fromForgetPw = fromForgetPw;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    private void bindViews(View view) {
        viewAnimator = (ViewAnimator) view.findViewById(R.id.register_view_animator);
        headPhotoImg = (ImageView) view.findViewById(R.id.register_head_photo_img);
        phoneTab = (TabLineLayout) view.findViewById(R.id.register_phone_tab);
        emailTab = (TabLineLayout) view.findViewById(R.id.register_email_tab);
        phoneTab.setOnClickListener(this);
        emailTab.setOnClickListener(this);

        phoneUsernameLayout = (RelativeLayout) view.findViewById(R.id.register_phone_username_layout);
        phoneNumEdit = (EditText) view.findViewById(R.id.register_phone_num_edit);
        phoneUsernameEdit = (EditText) view.findViewById(R.id.register_phone_username);
        countryLayout = (RelativeLayout) view.findViewById(R.id.register_country_layout);
        countryNameText = (TextView) view.findViewById(R.id.register_country_name);
        countryCodeText = (TextView) view.findViewById(R.id.register_country_code);

        photoLayout = (LinearLayout) view.findViewById(R.id.register_head_photo_layout);

        emailUsernameLayout = (RelativeLayout) view.findViewById(R.id.register_email_username_layout);
        emailEdit = (EditText) view.findViewById(R.id.register_email_edit);
        emailUsernameEdit =  (EditText) view.findViewById(R.id.register_email_username);

        AccountUtils.setEditBg(phoneUsernameEdit, phoneNumEdit, countryNameText, emailEdit, emailUsernameEdit);

        // Both send-code buttons route through onClick to requestCode, with the channel fixed by
        // the button.
        view.findViewById(R.id.register_phone_send_identify_code).setOnClickListener(this);
        view.findViewById(R.id.register_phone_send_identify_code).setBackgroundResource(AccountUtils.isGameAssistant(context) ? R.drawable.gameassistant_cz_blue_btn : R.drawable.cz_blue_btn);

        view.findViewById(R.id.register_email_send_identify_code).setOnClickListener(this);
        view.findViewById(R.id.register_email_send_identify_code).setBackgroundResource(AccountUtils.isGameAssistant(context) ? R.drawable.gameassistant_cz_blue_btn : R.drawable.cz_blue_btn);

        AccountUtils.moveEditToLast(phoneNumEdit);

        // The done action on the phone or email field sends a code for that channel, just as its
        // button does.
        AccountUtils.setEditTextActionDone(context, phoneNumEdit, new Runnable() {
            @Override
            public void run() {
                requestCode(true);
            }
        });
        AccountUtils.setEditTextActionDone(context, emailEdit, new Runnable() {
            @Override
            public void run() {
                requestCode(false);
            }
        });

        AccountUtils.setEditTextActionNext(context, phoneUsernameEdit, new Runnable() {
            @Override
            public void run() {
                phoneNumEdit.requestFocus();
            }
        });

        // Each tap fetches the countries array and hands it as a JSON string to CountryDialog; the
        // picked entry updates the field and labels through setSelectCountry. If the response
        // lacks the array, no dialog appears.
        countryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.url = "/v1/user/countries";
                params.isShouldDismissDialog = true;
                params.sendData = new JsonBuilder().toJsonString(context).getBytes();

                new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String countries = json.getJSONArray("countries").toString();

                            CountryDialog dialog = new CountryDialog(context, countries, new CountryDialog.CountryPickerListener() {
                                @Override
                                public void onSelected(Country country) {
                                    setSelectCountry(country);
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFail(String error) {

                    }
                });
            }
        });

        // Must exist before setSelectCountry, because setCountry writes into it; the starting
        // choice comes from AccountUtils.getDefaultSupportCountry.
        selectedCountry = new Country();
        setSelectCountry(AccountUtils.getDefaultSupportCountry(context));
        AccountUtils.updateHeadPhotoLayout(0, headPhotoImg, photoLayout, -1, -1);
        updateTabs();

        AccountUtils.setEditFilterSpace(emailEdit);
        AccountUtils.setEditFilterSpace(emailUsernameEdit);
        AccountUtils.setEditFilterSpace(phoneNumEdit);
        AccountUtils.setEditFilterSpace(phoneUsernameEdit);

        // Recovery mode hides the user name rows, so focus goes straight to the phone or email
        // field; registration starts at the user name.
        if (registerByEmail)
            AccountUtils.setRequestFocus(fromForgetPw ? emailEdit : emailUsernameEdit);
        else
            AccountUtils.setRequestFocus(fromForgetPw ? phoneNumEdit : phoneUsernameEdit);
    }

    /**
     * Called once from bindViews. For email it advances the animator one child, which assumes the
     * phone form is still showing. It then applies tab labels and user name row visibility for the
     * current mode.
     */
    private void updateTabs() {
        if (registerByEmail) {
            phoneTab.setTabSelected(false);
            emailTab.setTabSelected(true);
            viewAnimator.showNext();
            if(!TextUtils.isEmpty(account))
                emailEdit.setText(account);
        } else {
            phoneTab.setTabSelected(true);
            emailTab.setTabSelected(false);
            if(!TextUtils.isEmpty(account))
                phoneNumEdit.setText(account);
        }
        if (fromForgetPw) {
            phoneTab.setText(AccountUtils.getString(context, R.string.forget_pw_for_phone));
            emailTab.setText(AccountUtils.getString(context, R.string.forget_pw_for_email));
            emailUsernameLayout.setVisibility(View.GONE);
            phoneUsernameLayout.setVisibility(View.GONE);
        } else {
            phoneTab.setText(AccountUtils.getString(context, R.string.register_for_phone));
            emailTab.setText(AccountUtils.getString(context, R.string.register_for_email));
            emailUsernameLayout.setVisibility(View.VISIBLE);
            phoneUsernameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the three values into selectedCountry and refreshes both labels; country code "1"
     * shows as "+1".
     */
    private void setCountry(String countryName, String suppourtedCoutryCode, String countryCode) {
        selectedCountry.countryName = countryName;
        selectedCountry.isoCode = suppourtedCoutryCode;
        selectedCountry.countryCode = countryCode;
        countryCodeText.setText("+" + countryCode);
        countryNameText.setText(countryName);
    }

    private void setSelectCountry(Country country) {
        setCountry(country.countryName, country.isoCode, country.countryCode);
    }

    /**
     * Validates in order: user name (registration only), then phone number or email. It builds the
     * dialog's title, tip and display account, then prepares AccountParams for the next step. Any
     * failed check returns without a dialog or request.
     */
    private void requestCode(final boolean byPhone) {

        final String phoneNum = phoneNumEdit.getText().toString().trim();
        String phoneUserName = phoneUsernameEdit.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        final String emailUserName = emailUsernameEdit.getText().toString().trim();
        String title;
        String tip;
        String account;
        if (byPhone) {
            if (!fromForgetPw) {
                if (!AccountUtils.checkUserName(context, phoneUserName))
                    return;
            }
            if (!AccountUtils.checkPhoneNum(context, phoneNum))
                return;
            title = AccountUtils.getString(context, R.string.varify_dialog_phone_title);
            tip = AccountUtils.getString(context, R.string.varify_dialog_phone_tip);
            // countryCodeText already starts with '+', so country code 1 gives "+1 " followed by
            // the formatted number.
            account = countryCodeText.getText().toString().trim() + " " + AccountUtils.devidePhoneNum(phoneNumEdit.getText().toString().trim());
        } else {
            if (!fromForgetPw) {
                if (!AccountUtils.checkUserName(context, emailUserName))
                    return;
            }
            if (!AccountUtils.checkEmailNum(context, email))
                return;
            title = AccountUtils.getString(context, R.string.varify_dialog_email_title);
            tip = AccountUtils.getString(context, R.string.varify_dialog_email_tip);
            account = email;
        }

        // Closes any earlier dialog before a new one replaces the reference.
        dismissVerifyDialog();

        // Both phone and email values are stored whatever the channel; fromPhone tells the next
        // step which one applies. The callbacks below capture this object and complete it.
        final AccountParams params = new AccountParams();
        params.countryCode = selectedCountry.countryCode;
        params.emailNum = email;
        params.userName = byPhone ? phoneUserName : emailUserName;
        params.fromPhone = byPhone;
        params.phoneNum = phoneNum;
        params.countryIsoCode = selectedCountry.isoCode;
        // 2: password recovery, 1: registration
        params.flag =  fromForgetPw ? 2 : 1;

        // Confirming the dialog sends the code request; cancelling only closes it.
        verifyDialog = new VerifyCodeDialog(context, title, tip, account, true, new ConfirmDialogListener() {
            @Override
            public void confirm() {
                dismissVerifyDialog();

                RequestParams p = new RequestParams();
                // The endpoint follows the channel; the body comes from buildRequestJson.
                p.url = byPhone ? "/v1/user/mobile_token" : "/v1/user/email_token";
                try {
                    p.sendData = new JsonBuilder().toJsonString(context, buildRequestJson(byPhone)).getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                p.isShouldDismissDialog = true;
                p.sendCodeFlag = RequestParams.SEND_CODE_FLAG_FOR_REGISTER;

                new AccountRequestTask(context, p, new AccountRequestTask.ResultListener() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject json = new JSONObject(s);
                            // rate_limit from the response is stored as the timeout. jsonInfo is
                            // rebuilt from the fields and selected country as they are when the
                            // response arrives.
                            params.timeout = json.getInt("rate_limit");
                            params.jsonInfo = buildRequestJson(byPhone);
                            if (listener != null)
                                listener.onSendCode(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        // Only the two already-registered codes during registration (flag 1) get a
                        // dialog; other errors, and any error during recovery, get no handling
                        // here.
                        if((errorMsg.equals("user.email_registered") || errorMsg.equals("user.mobile_registered")) && params.flag == 1) {
                            // The error code picks which entered value is offered: the email for
                            // an email conflict, otherwise the phone number.
                            final String account = errorMsg.equals("user.email_registered") ? email : phoneNum;
                            // Confirming leads to login with that account; cancelling leads to
                            // password reset for it. Both pass through the listener when one is
                            // set.
                            AccountRepeatDialog dialog = new AccountRepeatDialog(context, account, new ConfirmDialogListener() {
                                @Override
                                public void confirm() {
                                    if (listener != null) {
                                        listener.toLogin(account);
                                    }
                                }

                                @Override
                                public void cancel() {
                                    if (listener != null)
                                        listener.toResetPassword(account);
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }

            @Override
            public void cancel() {
                dismissVerifyDialog();
            }
        });
        verifyDialog.show();
    }

    /**
     * Safe to call repeatedly; after the first call the reference is null and the rest do nothing.
     */
    private void dismissVerifyDialog() {
        if (verifyDialog != null) {
            verifyDialog.dismiss();
            verifyDialog = null;
        }
    }

    /**
     * Reads the live fields and selected country. For a phone registration the result has
     * country_iso_code, country_code, mobile and scenario "register"; for email it has email and
     * scenario.
     */
    private String buildRequestJson(boolean byPhone) throws JSONException {
        JSONObject json = new JSONObject();
        if (byPhone) {
            json.put("country_iso_code", selectedCountry.isoCode);
            json.put("country_code", selectedCountry.countryCode);
            json.put("mobile", phoneNumEdit.getText().toString().trim());
        } else {
            json.put("email", emailEdit.getText().toString().trim());
        }
        json.put("scenario", fromForgetPw ? "recover" : "register");
        return json.toString();
    }

    /**
     * A tab moves the animator only when it is not already selected, so repeated taps cannot step
     * past either form and the animator stays in step with the tab highlight.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.register_phone_tab) {
            if (!phoneTab.isSelected) {
                viewAnimator.showPrevious();
                phoneTab.setTabSelected(true);
                emailTab.setTabSelected(false);
            }

        } else if (i == R.id.register_email_tab) {
            if (!emailTab.isSelected) {
                viewAnimator.showNext();
                emailTab.setTabSelected(true);
                phoneTab.setTabSelected(false);
            }
        } else if (i == R.id.register_phone_send_identify_code) {
            requestCode(true);

        } else if (i == R.id.register_email_send_identify_code) {
            requestCode(false);

        }
    }

    /**
     * Implemented by the host to go to code entry with the filled AccountParams, to login, or to
     * password reset for an already-registered account.
     */
    public interface RegisterListener {
        void onSendCode(AccountParams params);

        void toLogin(String account);

        void toResetPassword(String account);
    }
}
