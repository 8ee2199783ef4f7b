/*
 * Process-wide singleton that holds the login flow's configuration and callbacks. startLogin
 * records the listener and then asks UserInfo to add the account view. Theme, custom view, file
 * provider authority and listeners are plain fields that other code reads back through getters.
 * One lazily created AttachView is shared, and bindView and unBindView move it between parents.
 * Activity results, permission results, back presses and nickname-change success are forwarded to
 * the matching public listener field, and nothing happens when that field is null.
 */
package com.melsavio.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.ui.AttachView;

public class LoginManager {
    public static final boolean DEBUG = false;
    private LoginListener loginListener;
    private LogoutListener logoutListener;
    private View customView;
    /**
     * Stays -1 until setThemeColor runs; as an ARGB int, -1 is opaque white.
     */
    private int themeColor = -1;
    private Drawable themeDrawable = null;
    private BackHomeListener backListener;
    private AttachView baseView;
    private static LoginManager instance;
    private String fileProvider;

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void startLogin(Context context, LoginListener listener) {
        loginListener = listener;
        // The field was already overwritten, so a null listener also clears any earlier one; a
        // toast is shown and the account view is not added.
        if (loginListener == null) {
            Toast.makeText(context, "CZLoginListener can't be null", Toast.LENGTH_LONG).show();
            return;
        }

        loginListener = listener;
        // Reached only with a non-null listener, which is then available through getLoginListener.
        UserInfo.addAcccountView(context, true);
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public void setLogoutClickListener(LogoutListener listener) {
        logoutListener = listener;
    }

    public LogoutListener getLogoutListener() {
        return logoutListener;
    }

    public UserInfo getCurrentUserInfo(Context context) {
        // The stored record is cast to UserInfo; a record of another type would throw
        // ClassCastException.
        return (UserInfo) UserInfoStore.readUserInfo(context);
    }

    public void setCustomView(View view) {
        customView = view;
    }

    public View getCustomView() {
        return customView;
    }

    public void setThemeColor(int color) {
        this.themeColor = color;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeDrawable(Drawable mThemeDrawable) {
        this.themeDrawable = mThemeDrawable;
    }

    public Drawable getThemeDrawable() {
        return themeDrawable;
    }

    public void setBackHomeListener(BackHomeListener listener) {
        backListener = listener;
    }

    public BackHomeListener getBackListener() {
        return backListener;
    }

    /**
     * Built once with the first caller's context and reused afterwards; later contexts are
     * ignored. It fills its parent and has a white background.
     */
    public synchronized FrameLayout getBaseView(Context context) {
        if (baseView == null) {
            baseView = new AttachView(context);
            baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            baseView.setBackgroundColor(Color.WHITE);
        }
        return baseView;
    }

    public void bindView(Context context, ViewGroup parent) {
        FrameLayout baseView = getBaseView(context);
        // Old content is cleared, and the view is detached first because Android's addView throws
        // IllegalStateException for a view that still has a parent.
        baseView.removeAllViews();
        if (baseView.getParent() != null) {
            ((ViewGroup) baseView.getParent()).removeView(baseView);
        }
        parent.addView(baseView);
    }

    /**
     * Empties and detaches the shared view; it creates the view if none exists yet.
     */
    public void unBindView(Context context) {
        ViewGroup baseView = getBaseView(context);
        baseView.removeAllViews();
        if (baseView.getParent() != null) {
            ((ViewGroup) baseView.getParent()).removeView(baseView);
        }
    }

    /**
     * activity的回调结果
     */
    public ActivityResultListener mActivityResultListener = null;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivityResultListener != null) {
            mActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * activity回调结果的接口
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Permission的回调结果
     */
    public PermissionsResultListener mPermissionsResultListener = null;

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mPermissionsResultListener != null) {
            mPermissionsResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * permission回调的结果接口
     */
    public interface PermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * 修改昵称成功的接口
     */
    public AlterUserNameListener mAlterUerNameListener = null;

    /**
     * 修改昵称时，接口回调
     */
    public interface AlterUserNameListener {

        void onAlterUerNameSuccess();
    }

    /**
     * 返回键的监听
     */
    public BackPressedListener mBackPressedListener = null;

    /**
     * Returns the listener's answer, or false when no listener is set.
     */
    public boolean onBackPressed() {
        if (mBackPressedListener != null) {
            return mBackPressedListener.onBackPressed();
        }
        return false;
    }

    /**
     * 返回键点击事件的接口
     */
    public interface BackPressedListener {
        boolean onBackPressed();
    }

    public void setAlterUerNameListener(AlterUserNameListener listener) {
        mAlterUerNameListener = listener;
    }

    public void onAlterUerNameSuccess() {
        if (mAlterUerNameListener != null) {
            mAlterUerNameListener.onAlterUerNameSuccess();
        }
    }

    /**
     * Only stored here for later reads through getFileProvider.
     */
    public void setFileProvider(String authority) {
        fileProvider = authority;
    }

    public String getFileProvider() {
        return fileProvider;
    }
}
