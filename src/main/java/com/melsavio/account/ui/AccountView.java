/*
 * Hosts the account screens as a stack of child views in one FrameLayout, where the last child
 * added sits on top and is the active page. On attach it clears itself, pushes a root page (login
 * or user center, chosen by setIsFromLogin) and installs handleBackPressed as the back handler in
 * the LoginManager singleton. Each page reports through one of the listener fields here, which
 * push the next page with addView or pop pages by index. The isFromForgetPw flag is shared state
 * carried from the login and register steps into the later code and password pages.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.dialog.ConfirmDialogListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.StatsHelper;

public class AccountView extends FrameLayout {

    /**
     * Read only in onAttachedToWindow, so it must be set before the view is attached to choose the
     * root page.
     */
    private boolean isFromLogin;
    private Context context;
    /**
     * True after the forgot-password or reset path and false after plain register; it is passed to
     * each later RegisterFragment and PasswordFragment so they run in the same mode.
     */
    private boolean isFromForgetPw = false;

    /**
     * Handles events from the root login page; register and forgot password both push a
     * RegisterFragment over it and differ only in the flag and a stats event.
     */
    private LoginFragment.LoginListener loginListener = new LoginFragment.LoginListener() {

        @Override
        public void onRegister() {
            isFromForgetPw = false;
            RegisterFragment fragment = new RegisterFragment(context);
            fragment.setListener(registerListener);
            addView(fragment);
        }

        @Override
        public void onLoginSuccess(UserInfo userinfo) {
            // Login success is forwarded to the LoginManager listener when one is set, otherwise
            // it is dropped; the stack here is left unchanged.
            if (LoginManager.getInstance().getLoginListener() != null) {
                LoginManager.getInstance().getLoginListener().onLoginSuccess(userinfo);
            }
        }

        @Override
        public void onForgetPassword() {
            StatsHelper.onEvent(context, "account_forget_password");
            isFromForgetPw = true;
            RegisterFragment fragment = new RegisterFragment(context);
            fragment.setIsFromeForgetPw(isFromForgetPw);
            fragment.setListener(registerListener);
            addView(fragment);
        }

        @Override
        public void onLoginFail() {
        }
    };

    /**
     * Given to every RegisterFragment pushed in any flow, so later register pages report back here
     * as well.
     */
    private RegisterFragment.RegisterListener registerListener = new RegisterFragment.RegisterListener() {

        @Override
        public void onSendCode(AccountParams bundleInfo) {
            IdentifyCodeFragment fragment = new IdentifyCodeFragment(context);
            fragment.setBundleInfo(bundleInfo);
            fragment.setListener(identifyListener);
            addView(fragment);
        }

        @Override
        public void toLogin(String account) {
            // Walks from the top down to the nearest LoginFragment, hands it the account, then
            // removes every view above it. Example: children [Login, Register, Code, Password]
            // give i = 0, so removal starts at 1 with count 4 - 0 - 1 = 3. With no LoginFragment
            // in the stack nothing changes.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(i);
                if (view instanceof LoginFragment) {
                    ((LoginFragment) view).setInitAccount(account);
                    removeViewsInLayout(i + 1, getChildCount() - i - 1);
                    break;
                }
            }
        }

        @Override
        public void toResetPassword(String account) {
            // Replaces the top page with a new forget-password RegisterFragment prefilled with the
            // account; an account containing "@" selects the email form.
            int count = getChildCount();
            removeViewsInLayout(count - 1, 1);

            isFromForgetPw = true;
            RegisterFragment fragment = new RegisterFragment(context);
            fragment.setIsFromeForgetPw(isFromForgetPw);
            fragment.setRegisterByEmail(account.contains("@"));
            fragment.setListener(registerListener);
            fragment.setAccount(account);
            addView(fragment);
        }
    };

    /**
     * Shared by the register flow and the bind flow, since both push an IdentifyCodeFragment with
     * this listener.
     */
    private IdentifyCodeFragment.StepListener identifyListener = new IdentifyCodeFragment.StepListener() {

        @Override
        public void registerOtherMethod(boolean toPhone) {
            if (toPhone) {
                StatsHelper.onEvent(context, "account_change_register_method_for_phone");
            } else {
                StatsHelper.onEvent(context, "account_change_register_method_for_email");
            }
            // Pushes a fresh register page over the code page with the other method: toPhone true
            // selects the phone form, false the email form, keeping the current forget-password
            // mode.
            RegisterFragment fragment = new RegisterFragment(context);
            fragment.setIsFromeForgetPw(isFromForgetPw);
            fragment.setListener(registerListener);
            fragment.setRegisterByEmail(!toPhone);
            addView(fragment);
        }

        @Override
        public void onNextStep(AccountParams bundleInfo) {
            // A flag of 3 takes the bind branch. There the stack is [UserCenter, BindFragment,
            // IdentifyCode] because bindDetailListener swaps out the detail page, so removing from
            // index 2 leaves BindFragment on top; for example 3 children give
            // removeViewsInLayout(2, 1), and the top is then refreshed.
            if (bundleInfo.flag == 3) {
                if (bundleInfo.fromPhone) {
                    StatsHelper.onEvent(context, "account_bind_phone");
                } else {
                    StatsHelper.onEvent(context, "account_bind_email");
                }
                //绑定成功，关闭页面回到 BindFragment 页面执行刷新
                removeViewsInLayout(2, getChildCount() - 2);
                String str = getResources().getString(ResourceIds.StringRes.bind_success);
                AccountUtils.showToast(context, str);

                int childCount = getChildCount();
                View view = getChildAt(childCount - 1);
                if (view instanceof BindFragment) {
                    ((BindFragment) view).refresh();
                }
            } else {
                // Any other flag moves on to the password page, carrying the code-step params and
                // the forget-password mode.
                PasswordFragment fragment = new PasswordFragment(context);
                fragment.setListener(passwordListener);
                fragment.setIsFromeForgetPw(isFromForgetPw);
                fragment.setBundleInfo(bundleInfo);
                addView(fragment);
            }
        }
    };

    private PasswordFragment.PasswordListener passwordListener = new PasswordFragment.PasswordListener() {

        @Override
        public void onSuccess(UserInfo userInfo) {
            if (LoginManager.getInstance().getLoginListener() != null) {
                LoginManager.getInstance().getLoginListener().onLoginSuccess(userInfo);
            }
        }
    };

    /**
     * Handles the user center root; alter password and bind settings push pages over it, while
     * logout and back only report to LoginManager listeners.
     */
    private UserCenterFragment.OnUserCenterListener userCenterListener = new UserCenterFragment.OnUserCenterListener() {

        @Override
        public void onAlterPassword(AccountParams bundle) {
            AlterPasswordFragment fragment = new AlterPasswordFragment(context);
            fragment.setBundleInfo(bundle);
            fragment.setListener(alterPasswordListener);
            addView(fragment);
        }

        @Override
        public void onBindSetting(AccountParams bundle) {
            BindFragment fragment = new BindFragment(context);
            fragment.setListener(bindListener);
            addView(fragment);
        }

        @Override
        public void onLogout() {
            // The current user info is read first and handed to the logout listener; this view
            // does not change its own stack on logout.
            UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
            if (LoginManager.getInstance().getLogoutListener() != null) {
                LoginManager.getInstance().getLogoutListener().onLogoutClick(userInfo);
            }
        }

        @Override
        public void onBack() {
            if (LoginManager.getInstance().getBackListener() != null) {
                LoginManager.getInstance().getBackListener().onBack();
            }
        }
    };

    private AlterPasswordFragment.OnFinishAlterListener alterPasswordListener = new AlterPasswordFragment.OnFinishAlterListener() {

        // Pops the top child, which is the AlterPasswordFragment that sent the event.
        @Override
        public void onFinishAlter(AccountParams params) {
            int count = getChildCount();
            removeViewAt(count - 1);
        }
    };

    private BindFragment.BindListener bindListener = new BindFragment.BindListener() {

        @Override
        public void onSet(boolean fromPhone) {
            BindDetailFragment fragment = new BindDetailFragment(context);
            fragment.setFromPhone(fromPhone);
            fragment.setListener(bindDetailListener);
            addView(fragment);
        }

        @Override
        public void onBack() {
            int count = getChildCount();
            removeViewAt(count - 1);
        }
    };

    private BindDetailFragment.DetailListener bindDetailListener = new BindDetailFragment.DetailListener() {

        @Override
        public void onSendCode(AccountParams bundle) {
            IdentifyCodeFragment fragment = new IdentifyCodeFragment(context);
            fragment.setBundleInfo(bundle);
            fragment.setListener(identifyListener);

            // The detail page is removed before the code page is pushed, so the bind branch of
            // onNextStep finds BindFragment directly beneath it at index 1.
            int count = getChildCount();
            removeViewAt(count - 1);

            addView(fragment);
        }

        @Override
        public void onBack() {
            int count = getChildCount();
            removeViewAt(count - 1);
        }
    };

    public AccountView(Context context) {
        this(context, null);
    }

    public AccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Acts on the top child only and returns true when it handled the press. It returns false when
     * the top is of another type or the view is empty, since getChildAt(-1) returns null and fails
     * every instanceof check.
     */
    private boolean handleBackPressed() {
        int count = getChildCount();
        View view = getChildAt(count - 1);
        if (view instanceof IdentifyCodeFragment) {
            // On the code page the pop waits for the dialog's confirm, and cancel keeps the page;
            // count is captured when the dialog is built.
            VerifyCodeDialog dialog = new VerifyCodeDialog(context, null, context.getResources().getString(ResourceIds.StringRes.limit_one_minute_to_get_code), null, true, new ConfirmDialogListener() {
                @Override
                public void confirm() {
                    removeViewAt(count - 1);
                }

                @Override
                public void cancel() {
                }
            });
            dialog.show();
        } else if (view instanceof UserCenterFragment) {
            // The user center gets the first chance at the press, and the back listener is called
            // only when it returns false.
            if (!((UserCenterFragment) view).onBackPressed()) {
                LoginManager.getInstance().getBackListener().onBack();
            }
        } else if (view instanceof BindFragment) {
            removeViewAt(count - 1);
        } else if (view instanceof BindDetailFragment) {
            removeViewAt(count - 1);
        } else if (view instanceof RegisterFragment) {
            removeViewAt(count - 1);
        } else if (view instanceof AlterPasswordFragment) {
            removeViewAt(count - 1);
        } else if (view instanceof LoginFragment) {
            // On the login root nothing is popped; the press goes to the LoginManager back
            // listener.
            LoginManager.getInstance().getBackListener().onBack();
        } else if (view instanceof PasswordFragment) {
            removeViewAt(count - 1);
        } else {
            return false;
        }
        return true;
    }

    public void setIsFromLogin(boolean isFromLogin) {
        this.isFromLogin = isFromLogin;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setBackgroundColor(Color.WHITE);

        BaseFragment baseFragment;
        // Calling removeAllViews before addView makes each attach start with exactly one root page
        // and discards any stack left from an earlier attach.
        if (isFromLogin) {
            baseFragment = new LoginFragment(context);
            ((LoginFragment) baseFragment).setListener(loginListener);
            removeAllViews();
            addView(baseFragment);
        } else {
            baseFragment = new UserCenterFragment(context);
            ((UserCenterFragment) baseFragment).setListener(userCenterListener);
            removeAllViews();
            addView(baseFragment);
        }

        // The LoginManager singleton holds this handler, and through it this view, until
        // AttachView sets the field to null on detach.
        LoginManager.getInstance().mBackPressedListener = new LoginManager.BackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return handleBackPressed();
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
