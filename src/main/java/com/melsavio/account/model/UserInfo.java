package com.melsavio.account.model;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melsavio.account.login.LoginListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.network.UserInfoLoader;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.ui.AccountView;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.account.util.PreferenceHelper;

import java.io.Serializable;

/**
 * The logged-in user as UserInfoStore keeps it (serialized into preferences), and the entry points
 * to the account pages for the other modules.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The stored profile is fetched again in the background at most once per this interval.
     */
    private static final long CHECK_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

    public String account;
    public String userId;
    public String phone;
    public String countryCode;
    public String countryIsoCode;
    public String userName;
    public String email;
    public String headPhotoUrl;
    public String loginType;
    public String token;
    public String refreshToken;
    /**
     * expires_in as the server sent it, in seconds, counted from loginTimeMillis.
     */
    public long tokenExpireTime;
    public long loginTimeMillis;

    public UserInfo() {
    }

    /**
     * Puts a new page stack into the shared base view of LoginManager: the login page when
     * isFromLogin, else the user center.
     */
    public static void addAcccountView(Context context, boolean isFromLogin) {
        AccountView accountView = new AccountView(context);
        // AccountView picks its first page when it is attached, so the flag goes first.
        accountView.setIsFromLogin(isFromLogin);
        FrameLayout baseView = LoginManager.getInstance().getBaseView(context);
        baseView.removeAllViews();
        baseView.addView(accountView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isTokenExpire() {
        return System.currentTimeMillis() > loginTimeMillis + tokenExpireTime * 1000;
    }

    public void gotoUserCenter(Activity activity) {
        addAcccountView(activity, false);
    }

    public void reLogin(Context context, LoginListener listener) {
        LoginManager.getInstance().startLogin(context, listener);
    }

    public void logout(Context context) {
        UserInfoStore.clearUserInfo(context);
        HeadPhotoManager.deleteLocalImg(context);
    }

    /**
     * Refreshes the stored profile in the background once the interval has passed since the last
     * fetch, renewing the token first when it has expired.
     */
    public void checkForUpdate(Context context) {
        long lastCheck = PreferenceHelper.getLong(context, PreferenceHelper.SHAREPRE_CHECK_UPDATE_USERINFO_TIME, 0);
        if (Math.abs(System.currentTimeMillis() - lastCheck) < CHECK_UPDATE_INTERVAL) {
            return;
        }
        UserInfoLoader.loadUserInfo(context, this, isTokenExpire(), true, null);
    }
}
