/*
 * Builds the signed-in user's account center view. It inflates its layout when attached to a
 * window and shows user info either at once or after a refresh. It also lets the user edit the
 * user name inline and change the head photo, and it hands password, binding, logout and back
 * actions to an OnUserCenterListener. User data goes from LoginManager through UserInfoLoader into
 * bindUserInfo, which fills userModel, the AccountParams later given to the listener. While
 * attached, the fragment installs result listeners on the LoginManager singleton so that activity
 * and permission results reach the EditUserPhotoController made by the last photo tap.
 */
package com.melsavio.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.ResourceIds.DimenRes;
import com.melsavio.account.ResourceIds.DrawableRes;
import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.ResourceIds.StringRes;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.AccountParams;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.network.UserInfoLoader;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.EditUserPhotoController;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.account.util.StatsHelper;
import com.melsavio.json.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends BaseFragment implements View.OnClickListener {
    private OnUserCenterListener listener;
    private ImageView headPhotoImg;
    private RelativeLayout photoLayout;
    /**
     * Replaced on each photo tap. The LoginManager result listeners forward to whichever instance
     * is current and do nothing while it is null.
     */
    private EditUserPhotoController photoHelper;
    private ViewGroup customContainer;
    private TextView usernameTextView;
    private ImageView editUsernameAction = null;
    private EditText usernameEditText = null;
    private Activity activity;
    /**
     * Assigned in initUsernameEditor, which runs from bindUserInfo. setEditTextState returns early
     * while this is null, so clicks that arrive before user info is bound leave the editor views
     * alone.
     */
    private LinearLayout editUsernameLayout;
    /**
     * Holds the phone, country, user name and token values copied from UserInfo by bindUserInfo.
     * This same instance is handed to onAlterPassword and onBindSetting.
     */
    private AccountParams userModel = new AccountParams();
    private UserInfo userInfo;

    public void setListener(OnUserCenterListener l) {
        listener = l;
    }

    public UserCenterFragment(Context context) {
        super(context);
        // The cast means the fragment must be built with an Activity context. Any other Context
        // throws ClassCastException here.
        activity = (Activity) context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Inflates the layout into this view with attachToRoot true, so it becomes a child of the
        // fragment. onBackPressed keeps child 0 and removes anything added after it.
        LayoutInflater.from(activity).inflate(ResourceIds.LayoutRes.user_center_fragment, this, true);
        initUserInfo(UserCenterFragment.this);
        // These listeners are fields on the shared LoginManager instance, so activity and
        // permission results go to the fragment that was attached most recently.
        LoginManager.getInstance().mActivityResultListener = new LoginManager.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (photoHelper != null) {
                    photoHelper.onActivityResult(requestCode, resultCode, data);
                }
            }
        };
        LoginManager.getInstance().mPermissionsResultListener = new LoginManager.PermissionsResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                if (photoHelper != null) {
                    photoHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        };
    }

    /**
     * Reads the cached user from LoginManager and takes one of two paths. With an expired token,
     * the view is bound only after UserInfoLoader supplies fresh info, and a failure is reported
     * to AccountUtils.classifyError as oauth.access_denied. Otherwise the cached data is shown at
     * once, a refresh rebinds on success, and failures are ignored. The title and logout clicks
     * are wired on both paths.
     */
    private void initUserInfo(final View view) {
        userInfo = LoginManager.getInstance().getCurrentUserInfo(activity);
        //token 过期了
        if (userInfo.isTokenExpire()) {
            UserInfoLoader.loadUserInfo(activity, userInfo, true, false, new UserInfoLoader.UserInfoCallback() {
                @Override
                public void onSuccess(UserInfo info) {
                    // The refreshed info replaces the field, so a later saveUsername sends its
                    // token.
                    userInfo = info;
                    bindUserInfo(view, userInfo);
                }

                @Override
                public void onFail() {
                    AccountUtils.classifyError(activity, "oauth.access_denied");
                }
            });
        } else {
            bindUserInfo(view, userInfo);
            UserInfoLoader.loadUserInfo(activity, userInfo, true, new UserInfoLoader.UserInfoCallback() {
                @Override
                public void onSuccess(UserInfo info) {
                    userInfo = info;
                    bindUserInfo(view, userInfo);
                }

                @Override
                public void onFail() {

                }
            });
        }
        view.findViewById(IdRes.user_center_my_account_title).setOnClickListener(this);
        view.findViewById(IdRes.user_center_logout_btn).setOnClickListener(this);
    }

    /**
     * This can run twice for one attach: once for the cached bind and again after the refresh.
     * Each step therefore tolerates a repeat call. Listeners are just reassigned, the name editor
     * is reset to display mode, and the custom container is emptied before the custom view is
     * added again.
     */
    private void bindUserInfo(View view, final UserInfo info) {
        // equals is called directly on info.loginType, so it must not be null. Only the exact
        // value "mobile" marks the account as phone-based.
        userModel.fromPhone = info.loginType.equals("mobile");
        userModel.phoneNum = info.phone;
        userModel.countryCode = info.countryCode;
        userModel.countryIsoCode = info.countryIsoCode;
        userModel.userName = info.userName;
        view.findViewById(IdRes.user_center_alter_password_btn).setOnClickListener(this);
        view.findViewById(IdRes.user_center_bind_settings_btn).setOnClickListener(this);
        initUsernameEditor(view);
        // Placed after initUsernameEditor because that method assigns usernameEditText.
        AccountUtils.setEditFilterSpace(usernameEditText);
        photoLayout = (RelativeLayout) view.findViewById(IdRes.user_center_photo_layout);
        photoLayout.setOnClickListener(this);
        headPhotoImg = (ImageView) view.findViewById(IdRes.user_center_head_photo_img);
        headPhotoImg.setOnClickListener(this);
        userModel.token = info.token;

        final int strokeWidth = activity.getResources().getDimensionPixelSize(DimenRes.circle_avatar_frame_stroke_more_width);
        // The first call passes resource 0 before HeadPhotoManager answers. Each callback, whether
        // it delivers a remote bitmap or a local resource id, redraws with the same -1 and stroke
        // arguments.
        AccountUtils.updateHeadPhotoLayout(0, headPhotoImg, photoLayout, -1, strokeWidth);
        HeadPhotoManager.getHeadBitmap(activity, info.headPhotoUrl, new HeadPhotoManager.HeadPhotoCallback() {
            @Override
            public void getBitmapFromRemote(Bitmap bitmap) {
                AccountUtils.updateHeadPhotoLayout(bitmap, headPhotoImg, photoLayout, -1, strokeWidth);
            }

            @Override
            public void getBitmapFromLocal(int resId) {
                AccountUtils.updateHeadPhotoLayout(resId, headPhotoImg, photoLayout, -1, strokeWidth);
            }
        });

        customContainer = (ViewGroup) view.findViewById(IdRes.custom_container);
        customContainer.removeAllViews();
        View customView = LoginManager.getInstance().getCustomView();
        if (customView != null) {
            // A View can have only one parent, and addView throws IllegalStateException for a view
            // that already has one. The shared custom view is therefore detached from any earlier
            // container, such as one from a previous bind, before it is added.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            customContainer.addView(customView);
        }
    }

    /**
     * Resets the name row to display mode. The TextView shows userInfo.userName, the EditText is
     * hidden, the row is clickable and the action icon is not. Tapping the row enters edit mode.
     * The action icon or the keyboard's done action saves. Releasing the back key leaves edit mode
     * without saving.
     */
    private void initUsernameEditor(View view) {
        editUsernameLayout = (LinearLayout) view.findViewById(IdRes.user_center_edit_username_layout);
        editUsernameAction = (ImageView) view.findViewById(IdRes.user_center_edit_username_action);
        usernameEditText = (EditText) view.findViewById(IdRes.user_center_username_edittext);
        usernameTextView = (TextView) view.findViewById(IdRes.user_center_username_textview);

        AccountUtils.setEditBg(usernameEditText, usernameTextView);
        usernameTextView.setText(userInfo.userName);
        usernameTextView.setBackgroundDrawable(null);
        usernameEditText.setVisibility(GONE);
        usernameTextView.setVisibility(VISIBLE);
        editUsernameLayout.setClickable(true);
        editUsernameAction.setImageResource(DrawableRes.user_center_edit_icon);
        AccountUtils.setEditTextActionDone(activity, usernameEditText, new Runnable() {
            @Override
            public void run() {
                saveUsername();
            }
        });
        editUsernameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row only starts editing when the EditText is hidden, so a second tap while
                // editing does not reset the typed text.
                if (usernameEditText.getVisibility() != VISIBLE) {
                    UserCenterFragment.this.setEditTextState(true);
                    usernameEditText.setText(usernameTextView.getText().toString().trim());
                    // The cursor index comes from the trimmed text just set, so it lands at the
                    // end. For example, a five-character name puts the cursor at 5.
                    usernameEditText.setSelection(usernameEditText.getText().toString().trim().length());
                    usernameEditText.requestFocus();
                    AccountUtils.setKeyboardVisibility(activity, usernameEditText, true);
                }
            }
        });
        editUsernameAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUsername();
            }
        });
        usernameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's ACTION_UP is consumed. The matching ACTION_DOWN returns
                // false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    UserCenterFragment.this.setEditTextState(false);
                    return true;
                }
                return false;
            }
        });
        // This must come after setOnClickListener, which makes a view clickable. The done icon
        // stays inert until setEditTextState(true) enables it.
        editUsernameAction.setClickable(false);
    }

    private void saveUsername() {
        // Every space is removed, not just the ends, so "  my name " becomes "myname".
        final String username = usernameEditText.getText().toString().trim().replace(" ", "");
        // If AccountUtils.checkUserName rejects the name, the method returns and the editor stays
        // open.
        if (!AccountUtils.checkUserName(activity, username)) {
            return;
        }
        // A name equal to the displayed text just leaves edit mode, with no request sent.
        if (TextUtils.equals(username, usernameTextView.getText().toString().trim())) {
            usernameTextView.setText(username);
            setEditTextState(false);
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", username);

                RequestParams requestParams = new RequestParams();
                requestParams.url = "/v1/user/profile/update";
                requestParams.headerToken = userInfo.token;
                // The JSON text {"name": ...} is passed through JsonBuilder.toJsonString with the
                // activity, and the resulting string's bytes become the request body.
                requestParams.sendData = new JsonBuilder().toJsonString(activity, jsonObject.toString()).getBytes();
                new AccountRequestTask(activity, requestParams, new AccountRequestTask.ResultListener() {
                    @Override
                    public void onSuccess(String data) {
                        StatsHelper.onEvent(activity, "account_modify_username");
                        // The current user is read from LoginManager again before the name is
                        // changed and saved. The update lands on that copy, and UserInfoStore
                        // persists it.
                        userInfo = LoginManager.getInstance().getCurrentUserInfo(activity);
                        usernameTextView.setText(username);
                        userInfo.userName = username;
                        UserInfoStore.saveUserInfo(activity, userInfo);
                        setEditTextState(false);
                        LoginManager.getInstance().onAlterUerNameSuccess();
                        Toast.makeText(activity, activity.getResources().getString(StringRes.alter_success), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFail(String errorCode) {
                        AccountUtils.classifyError(activity, errorCode);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the name row between edit mode and display mode. In edit mode the EditText shows,
     * the done icon is clickable and the row is not; display mode is the reverse. The two
     * clickable flags are always set opposite, so a tap either starts editing or saves.
     */
    private void setEditTextState(boolean isEditable) {
        if (editUsernameLayout == null) {
            return;
        }
        if (isEditable) {
            usernameEditText.setVisibility(VISIBLE);
            usernameTextView.setVisibility(GONE);
            editUsernameAction.setClickable(true);
            editUsernameLayout.setClickable(false);
            editUsernameAction.setImageResource(DrawableRes.user_center_done_icon);
        } else {
            // The keyboard is hidden only when the EditText holds focus.
            if (usernameEditText.isFocused()) {
                AccountUtils.setKeyboardVisibility(activity, usernameEditText, false);
            }
            usernameEditText.setVisibility(GONE);
            usernameTextView.setVisibility(VISIBLE);
            editUsernameAction.setClickable(false);
            editUsernameLayout.setClickable(true);
            editUsernameAction.setImageResource(DrawableRes.user_center_edit_icon);
        }
    }

    /**
     * Every branch except the title leaves edit mode before acting, which drops an unsaved name.
     * The two photo targets each build a new EditUserPhotoController, differing only in the last
     * boolean, and store it so later results are forwarded to it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == IdRes.user_center_alter_password_btn) {
            setEditTextState(false);
            if (listener != null) {
                listener.onAlterPassword(userModel);
            }
        } else if (id == IdRes.user_center_bind_settings_btn) {
            setEditTextState(false);
            if (listener != null) {
                listener.onBindSetting(userModel);
            }
        } else if (id == IdRes.user_center_logout_btn) {
            setEditTextState(false);
            if (listener != null) {
                listener.onLogout();
            }
        } else if (id == IdRes.user_center_head_photo_img) {
            setEditTextState(false);
            photoHelper = new EditUserPhotoController(activity, UserCenterFragment.this, headPhotoImg, photoLayout, false, true);

        } else if (id == IdRes.user_center_photo_layout) {
            setEditTextState(false);
            photoHelper = new EditUserPhotoController(activity, UserCenterFragment.this, headPhotoImg, photoLayout, false, false);

        } else if (id == IdRes.user_center_my_account_title) {
            if (listener != null) {
                // When the name field has focus, onBack is delayed by 120 ms. This lets
                // setEditTextState(false) below run first and hide the keyboard before the
                // listener acts.
                if (usernameEditText != null && usernameEditText.isFocused()) {
                    usernameEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBack();
                        }
                    }, 120);
                } else {
                    listener.onBack();
                }
            }
            setEditTextState(false);
        }
    }

    /**
     * Keeps child 0 and removes every child after it. For example, with three children
     * removeViews(1, 2) leaves one child and returns true, so the press counts as handled. With
     * one child or none it returns false.
     */
    public boolean onBackPressed() {
        if (getChildCount() > 1) {
            removeViews(1, getChildCount() - 1);
            return true;
        }
        return false;
    }

    /**
     * Implemented by the host to carry out the actions this view does not perform itself. The two
     * AccountParams methods receive the shared userModel filled by bindUserInfo.
     */
    public interface OnUserCenterListener {
        void onAlterPassword(AccountParams userModel);

        void onBindSetting(AccountParams userModel);

        void onLogout();

        void onBack();
    }
}
