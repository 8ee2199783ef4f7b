/*
 * Lets a signed-in user change their password. On attach it inflates its layout, binds the inputs
 * and loads the head photo; submitPasswordChange then validates the three fields and posts the
 * change with the account token. A successful request leads, once the keyboard is hidden, to a
 * confirmation dialog whose confirm button reports to the OnFinishAlterListener. setBundleInfo
 * must be called before attach, because bindViews reads the user name from it and the submit reads
 * the token.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.dialog.ConfirmDialogListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.account.util.StatsHelper;
import com.melsavio.json.JsonBuilder;

import org.json.JSONObject;

/**
 * 修改密码页面.
 */
public class AlterPasswordFragment extends BaseFragment {
    private Context context;
    /**
     * Supplies the shown user name and the request token; when it is null at attach, nothing is
     * bound.
     */
    private AccountParams bundleInfo;
    private TextView usernameView;
    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * Notified after the success dialog is confirmed; when it is null, no dialog is shown at all.
     */
    private OnFinishAlterListener listener;
    private LinearLayout photoLayout;
    private ImageView headImage;

    public void setListener(OnFinishAlterListener listener) {
        this.listener = listener;
    }

    public void setBundleInfo(AccountParams bundleInfo) {
        this.bundleInfo = bundleInfo;
    }

    public AlterPasswordFragment(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Inflates on each attach with this view as the parent, then binds the inflated children.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.alter_password_fragment, this, true);
        bindViews(this);
    }

    private void bindViews(View view) {
        // With no params the method returns before any view lookup, leaving the inputs and the
        // button unbound.
        if (bundleInfo == null) {
            return;
        }
        //用户名控件
        usernameView = (TextView) view.findViewById(ResourceIds.IdRes.alter_password_fragment_username);
        //输入旧密码控件
        oldPasswordInput = (EditText) view.findViewById(ResourceIds.IdRes.alter_password_fragment_input_old_pw);
        // 输入新密码控件
        newPasswordInput = (EditText) view.findViewById(ResourceIds.IdRes.alter_password_fragment_input_new_pw);
        // 确认密码控件
        confirmPasswordInput = (EditText) view.findViewById(ResourceIds.IdRes.alter_password_fragment_input_confirm_new_pw);
        AccountUtils.setEditBg(oldPasswordInput, newPasswordInput, confirmPasswordInput);
        usernameView.setText(bundleInfo.userName);
        // The done key on the confirm field and the finish button both call submitPasswordChange,
        // so both go through the same checks.
        AccountUtils.setEditTextActionDone(context, confirmPasswordInput, new Runnable() {
            @Override
            public void run() {
                submitPasswordChange();
            }
        });
        TextView finishButton = (TextView) view.findViewById(ResourceIds.IdRes.alter_password_fragment_finish_btn);
        finishButton.setBackgroundResource(AccountUtils.isGameAssistant(context) ? ResourceIds.DrawableRes.gameassistant_cz_blue_btn : ResourceIds.DrawableRes.cz_blue_btn);

        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        //加载头像
        photoLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.alter_password_fragment_photo_layout);
        headImage = (ImageView) view.findViewById(ResourceIds.IdRes.alter_password_fragment_photo_img);
        UserInfo user = LoginManager.getInstance().getCurrentUserInfo(context);
        // Without a current user, the photo layout is set from resource value 0. Otherwise
        // HeadPhotoManager answers through one of two callbacks, with a downloaded bitmap or a
        // local resource id, and -1 is passed for both size arguments.
        if (user == null) {
            AccountUtils.updateHeadPhotoLayout(0, headImage, photoLayout);
        } else {
            HeadPhotoManager.getHeadBitmap(context, user.headPhotoUrl, new HeadPhotoManager.HeadPhotoCallback() {
                @Override
                public void getBitmapFromRemote(Bitmap bm) {
                    AccountUtils.updateHeadPhotoLayout(bm, headImage, photoLayout, -1, -1);
                }

                @Override
                public void getBitmapFromLocal(int resId) {
                    AccountUtils.updateHeadPhotoLayout(resId, headImage, photoLayout, -1, -1);
                }
            });
        }

        //不让输入空格
        AccountUtils.setEditFilterSpace(oldPasswordInput);
        AccountUtils.setEditFilterSpace(newPasswordInput);
        AccountUtils.setEditFilterSpace(confirmPasswordInput);
        AccountUtils.setRequestFocus(oldPasswordInput);
    }

    /**
     * Checks run in this order, and each failure stops the submit: any empty field, a space in the
     * new or confirm field, new and confirm differing, new equal to old, then
     * AccountUtils.checkPassword. Only the first three show a toast here. Example: old "abc1", new
     * "abc1" and confirm "abc1" pass the first three checks, then return at the old-equals-new
     * check with no message.
     */
    private void submitPasswordChange() {
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(oldPassword) ||
                TextUtils.isEmpty(newPassword) ||
                TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(
                    context,
                    AccountUtils.getString(context, ResourceIds.StringRes.input_field_cant_empty),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (newPassword.contains(" ") || confirmPassword.contains(" ")) {
            Toast.makeText(context,
                    AccountUtils.getString(context, ResourceIds.StringRes.password_not_contain_space),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(context, AccountUtils.getString(context, ResourceIds.StringRes.password_compare_not_equal), Toast.LENGTH_LONG).show();
            return;
        }
        // Comparing with confirm is the same as comparing with new, because the previous check
        // already made the two equal.
        if (oldPassword.equals(confirmPassword)) {
            return;
        }
        if (!AccountUtils.checkPassword(context, newPassword)) {
            return;
        }

        try {
            RequestParams requestParams = new RequestParams();
            // The body is a JSON object with old_password and new_password, turned into a string
            // by JsonBuilder.toJsonString and then into bytes. getBytes uses the platform default
            // charset, which is UTF-8 on Android, and the token travels in the header field.
            requestParams.url = "/v1/user/new_password";
            JSONObject object = new JSONObject();
            object.put("old_password", oldPassword);
            object.put("new_password", newPassword);
            JsonBuilder builder = new JsonBuilder();
            requestParams.sendData = builder.toJsonString(context, object.toString()).getBytes();
            requestParams.headerToken = bundleInfo.token;

            AccountRequestTask.ResultListener listener = new AccountRequestTask.ResultListener() {
                @Override
                public void onSuccess(final String json) {
                    // The dialog appears only when a finish listener is set, and only after the
                    // keyboard-hide callback runs; the stats event below is logged on every
                    // success.
                    if (AlterPasswordFragment.this.listener != null) {
                        AccountUtils.hideKeyboardCallback(confirmPasswordInput, new AccountUtils.Callback() {
                            @Override
                            public void onCallback() {
                                showSuccessDialog();
                            }
                        });
                    }
                    StatsHelper.onEvent(context, "account_modify_password");
                }

                @Override
                public void onFail(String errorJson) {
                    // The error body is passed to AccountUtils.classifyError, and the page stays
                    // open so the user can retry.
                    AccountUtils.classifyError(context, errorJson);
                }
            };

            new AccountRequestTask(context, requestParams, listener);

        } catch (Exception e) {
            // Any exception while building the request, such as a JSONException from put, is
            // printed, and the submit ends with no message.
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be closed by touching outside it; only its confirm calls the listener,
     * which in AccountView pops this page.
     */
    private void showSuccessDialog() {
        String title = AccountUtils.getString(context, ResourceIds.StringRes.alter_success);
        String message = AccountUtils.getString(context, ResourceIds.StringRes.remember_new_password);
        String note = AccountUtils.getString(context, ResourceIds.StringRes.confirm_note);
        VerifyCodeDialog dialog = new VerifyCodeDialog(context, title, message, null, null, note, true, new ConfirmDialogListener() {
            @Override
            public void confirm() {
                if (listener != null) {
                    listener.onFinishAlter(bundleInfo);
                }
            }

            @Override
            public void cancel() {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Implemented by the host to close the page; it receives the same params given to
     * setBundleInfo.
     */
    public interface OnFinishAlterListener {
        void onFinishAlter(AccountParams params);
    }
}
