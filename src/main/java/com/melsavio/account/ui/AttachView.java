/*
 * On detach, removes its children, then sets the LoginManager singleton's custom view and its
 * activity-result, back-pressed and permission listeners to null, so the singleton no longer keeps
 * the views installed for it.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.melsavio.account.login.LoginManager;

public class AttachView extends FrameLayout {

    public AttachView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.removeAllViews();
        super.onDetachedFromWindow();
        LoginManager.getInstance().setCustomView(null);
        LoginManager.getInstance().mActivityResultListener = null;
        LoginManager.getInstance().mBackPressedListener = null;
        LoginManager.getInstance().mPermissionsResultListener = null;
    }
}
