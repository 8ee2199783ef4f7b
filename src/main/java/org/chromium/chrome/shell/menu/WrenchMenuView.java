/*
 * Builds the right-hand menu panel and switches one container between two screens: a settings list
 * and a user-center view supplied by LoginManager. The settings list holds a user header, a
 * bookmark-bar toggle, action rows and three text-scale choices. The constructor inflates
 * everything once and makes this object the click listener for most rows, and onClick dispatches
 * on the view id. getView refreshes the user header and resets the panel to the settings screen on
 * each call. LoginManager callbacks registered in initUserViews open the logout confirm dialog and
 * handle the return from the user center, and showingUserCenter records which screen is up so
 * handleBackKey can route the back key. Scale changes and logout both go through confirm dialogs,
 * and a confirmed scale change stores the density and restarts the app.
 */
package org.chromium.chrome.shell.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.account.login.BackHomeListener;
import com.melsavio.account.login.LoginListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.login.LogoutListener;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.AboutActivity;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.FeedbackActivity;
import com.melsavio.browser_lite.bookmark.BookmarkSyncManager;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.c.AppRestarter;
import com.melsavio.browser_lite.c.DensityHelper;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.LogoutDialog;
import com.melsavio.browser_lite.view.DensityDialog;
import com.melsavio.browser_lite.view.share.ShareUtils;

/**
 * 右边的扳手菜单界面
 */
public class WrenchMenuView implements View.OnClickListener {
    /**
     * Root view returned by getView. After construction it holds one child at a time, either
     * settingsView or userCenterView, swapped by showSettingsPanel and showUserCenter.
     */
    private ViewGroup container;
    private ViewGroup settingsView;
    private View userCenterView;
    private Context context;
    /**
     * Panel width in pixels, converted from 300 dp. It is applied to the container, the account
     * view and the settings view.
     */
    private int panelWidth;
    private SharedPreferences prefs;

    private BrowserUi browserController;

    //同步设置界面
    private View accountView;
    /**
     * Tapping this row only flips autosyncBookmarkCheckBox in onClick; the checkbox listener then
     * logs the event and stores the value.
     */
    private View autosyncBookmarkLayout;
    private CheckBox autosyncBookmarkCheckBox;
    /**
     * This row is hidden in the constructor, but its checkbox still loads and saves the
     * "autosync_ntp" flag.
     */
    private View autosyncNtpLayout;
    private CheckBox autosyncNtpCheckBox;
    private TextView lastSyncTimeView;
    private View manualSyncLayout;

    //设置按钮
    private View showBookmarksBarLayout;
    private CheckBox showBookmarksBarCheckBox;
    private View settingsMenuItem;
    private View findMenuItem;
    private View aboutMenuItem;
    private View shareMenuItem;
    private View feedbackMenuItem;
    private View exitMenuItem;
    private TextView scaleSmallText;
    private TextView scaleMiddleText;
    private TextView scaleLargeText;

    private LinearLayout userInfoLayout;
    private TextView userNameView;
    private TextView userEmailView;
    private ImageView userAvatarView;
    /**
     * True while userCenterView is the child of the container. Only showUserCenter sets it and
     * only showSettingsPanel clears it.
     */
    private boolean showingUserCenter = false;
    /**
     * Created lazily by the first showLogoutDialog call that finds a logged-in user, then reused.
     */
    private LogoutDialog logoutDialog = null;
    // The users of the latest logout request; the dialog's listeners outlive one request.
    private UserInfo logoutUserInfo, logoutCurrentUserInfo;
    /**
     * Created lazily and reused, but changeDensity installs a new click listener on each call, so
     * the buttons act on the density of the latest request.
     */
    private DensityDialog densityDialog = null;

    /**
     * The context must be an Activity, because it is cast to Activity here and in several
     * handlers. settingsView must be inflated before initUserViews, and the scale text views must
     * be bound before highlightDensity, because both look up or use those views.
     */
    public WrenchMenuView(Context context) {
        this.context = context;
        browserController = BrowserUi.getInstance((Activity) context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        panelWidth = AppUtils.dp2px(context, 300.0F);
        // Inflated with a null parent, so layout params are set by hand further down rather than
        // taken from the layout's root.
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.melsavio_right_settings_container, null);

        accountView = LayoutInflater.from(this.context).inflate(R.layout.account_custom_layout, null);
        autosyncBookmarkLayout = accountView.findViewById(R.id.account_autosync_bookmark);
        autosyncBookmarkLayout.setOnClickListener(this);
        autosyncBookmarkCheckBox = (CheckBox) accountView.findViewById(R.id.account_autosync_bookmark_cb);
        // Defaults to checked when no value has been stored yet.
        autosyncBookmarkCheckBox.setChecked(PrefsUtils.getBoolean(this.context, "autosync_bookmark", true));
        autosyncBookmarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This fires both for direct taps on the box and for row taps that flip it in
                // onClick, so each toggle logs one event and stores the new state.
                EventLogger.onEvent(WrenchMenuView.this.context, "WrenchMenu_auto_sync_bookmark");
                PrefsUtils.putBoolean(WrenchMenuView.this.context, "autosync_bookmark", isChecked);
            }
        });
        autosyncNtpLayout = accountView.findViewById(R.id.account_autosync_ntp);
        autosyncNtpLayout.setVisibility(View.GONE);
        autosyncNtpLayout.setOnClickListener(this);
        autosyncNtpCheckBox = (CheckBox) accountView.findViewById(R.id.account_autosync_ntp_cb);
        autosyncNtpCheckBox.setChecked(PrefsUtils.getBoolean(this.context, "autosync_ntp", true));
        autosyncNtpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EventLogger.onEvent(WrenchMenuView.this.context, "WrenchMenu_auto_sync_ntp");
                PrefsUtils.putBoolean(WrenchMenuView.this.context, "autosync_ntp", isChecked);
            }
        });
        lastSyncTimeView = (TextView) accountView.findViewById(R.id.account_last_sync_time);
        manualSyncLayout = accountView.findViewById(R.id.account_manual_sync_layout);
        manualSyncLayout.setOnClickListener(this);

        // -1 is MATCH_PARENT, giving full height at panel width. The same params object is shared
        // by the container and accountView.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(panelWidth, -1);
        container.setLayoutParams(lp);
        accountView.setLayoutParams(lp);

        // Drops any children from the container's layout so that settingsView, added below, is its
        // only child.
        container.removeAllViews();
        settingsView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.melsavio_right_settings, null);
        // FrameLayout params with Gravity.RIGHT pin the settings list to the right edge at panel
        // width.
        settingsView.setLayoutParams(new FrameLayout.LayoutParams(panelWidth, -1, Gravity.RIGHT));
        showBookmarksBarLayout = settingsView.findViewById(R.id.show_bookmarksbar_layout);
        showBookmarksBarLayout.setOnClickListener(this);
        showBookmarksBarCheckBox = (CheckBox) settingsView.findViewById(R.id.show_bookmarksbar);
        // This flag lives in the default SharedPreferences under "show_bookmark_bar_key" and
        // defaults to true.
        showBookmarksBarCheckBox.setChecked(prefs.getBoolean("show_bookmark_bar_key", true));
        showBookmarksBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EventLogger.onEvent(WrenchMenuView.this.context, "WrenchMenu_bookmarkbar");
                SharedPreferences.Editor editor = WrenchMenuView.this.prefs.edit();
                editor.putBoolean("show_bookmark_bar_key", isChecked);
                // commit writes synchronously, so the new value is stored before
                // updateBookmarksbar is called on the next line.
                editor.commit();
                BrowserUi.getInstance((Activity) WrenchMenuView.this.context).updateBookmarksbar();
            }
        });
        settingsMenuItem = settingsView.findViewById(R.id.appmenu_settings);
        settingsMenuItem.setOnClickListener(this);
        findMenuItem = settingsView.findViewById(R.id.appmenu_find);
        findMenuItem.setOnClickListener(this);
        aboutMenuItem = settingsView.findViewById(R.id.appmenu_about);
        aboutMenuItem.setOnClickListener(this);
        shareMenuItem = settingsView.findViewById(R.id.appmenu_share);
        shareMenuItem.setOnClickListener(this);
        feedbackMenuItem = settingsView.findViewById(R.id.appmenu_feedback);
        feedbackMenuItem.setOnClickListener(this);
        exitMenuItem = settingsView.findViewById(R.id.appmenu_exit);
        exitMenuItem.setOnClickListener(this);
        // Binds the user header and registers the LoginManager logout and back-home callbacks.
        initUserViews();
        container.addView(settingsView);
        showingUserCenter = false;
        // Fetched once and reused each time showUserCenter runs.
        userCenterView = LoginManager.getInstance().getBaseView(context);
        scaleSmallText = (TextView) settingsView.findViewById(R.id.scale_small_text);
        scaleMiddleText = (TextView) settingsView.findViewById(R.id.scale_middle_text);
        scaleLargeText = (TextView) settingsView.findViewById(R.id.scale_large_text);
        scaleSmallText.setOnClickListener(this);
        scaleMiddleText.setOnClickListener(this);
        scaleLargeText.setOnClickListener(this);
        // Marks the currently stored density as selected when the panel is built.
        highlightDensity(DensityHelper.getSettingDensity(context));
    }

    /**
     * Resets all three scale labels to the transparent background and black text, then marks one
     * with a blue background and white text. Any value that is not the small or middle density
     * marks the large label, including values outside the three. For example, if density equals
     * getMiddleDensity, only the middle label turns blue.
     */
    private void highlightDensity(int density) {
        scaleSmallText.setBackgroundResource(R.drawable.transparent_bg_selector);
        scaleMiddleText.setBackgroundResource(R.drawable.transparent_bg_selector);
        scaleLargeText.setBackgroundResource(R.drawable.transparent_bg_selector);
        scaleSmallText.setTextColor(context.getResources().getColor(R.color.text_black));
        scaleMiddleText.setTextColor(context.getResources().getColor(R.color.text_black));
        scaleLargeText.setTextColor(context.getResources().getColor(R.color.text_black));
        if (density == DensityHelper.getSmallDensity(context)) {
            scaleSmallText.setBackgroundColor(context.getResources().getColor(R.color.text_blue_color));
            scaleSmallText.setTextColor(context.getResources().getColor(R.color.white));
        } else if (density == DensityHelper.getMiddleDensity(context)) {
            scaleMiddleText.setBackgroundColor(context.getResources().getColor(R.color.text_blue_color));
            scaleMiddleText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            scaleLargeText.setBackgroundColor(context.getResources().getColor(R.color.text_blue_color));
            scaleLargeText.setTextColor(context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Fills the user header from the current LoginManager user and wires the header click that
     * opens the user center. It also registers this view's logout and back-home callbacks with the
     * LoginManager singleton.
     */
    private void initUserViews() {
        userNameView = (TextView) settingsView.findViewById(R.id.user_textview);
        userEmailView = (TextView) settingsView.findViewById(R.id.user_email_phone);
        userAvatarView = (ImageView) settingsView.findViewById(R.id.user_imageview);

        userInfoLayout = (LinearLayout) settingsView.findViewById(R.id.user_layout);
        // Resource id 0 puts the avatar into its placeholder state before any fetch, whether or
        // not a user is logged in.
        AccountUtils.updateHeadPhotoLayout(0, userAvatarView, null);
        UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
        if (userInfo == null) {
            userNameView.setText(R.string.wrench_menu_user_empty_tip);
            userEmailView.setVisibility(View.GONE);
        } else {
            userNameView.setText(userInfo.userName);
            // The email is shown when non-empty and the phone number otherwise; with an empty
            // email and phone "123", the line reads "123".
            String email = TextUtils.isEmpty(userInfo.email) ? userInfo.phone : userInfo.email;
            userEmailView.setText(email);
            userEmailView.setVisibility(View.VISIBLE);

            // The callback reports either a fetched bitmap or a local resource id, and both paths
            // update the same avatar view.
            HeadPhotoManager.getHeadBitmap(context, userInfo.headPhotoUrl, new HeadPhotoManager.HeadPhotoCallback() {
                @Override
                public void getBitmapFromRemote(Bitmap bitmap) {
                    AccountUtils.updateHeadPhotoLayout(bitmap, userAvatarView, null);
                }

                @Override
                public void getBitmapFromLocal(int resId) {
                    AccountUtils.updateHeadPhotoLayout(resId, userAvatarView, null);
                }
            });
        }
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is read again at click time, so a login or logout since construction is
                // taken into account.
                UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
                if (userInfo == null) {
                    EventLogger.onEvent(WrenchMenuView.this.context, "WrenchMenu_enter_usercenter_not_login");
                    // The user center is shown before login starts, so a successful login opens it
                    // inside the panel that is already visible. On failure nothing happens and the
                    // user center stays shown.
                    showUserCenter();
                    LoginManager.getInstance().startLogin(context, new LoginListener() {
                        @Override
                        public void onLoginSuccess(UserInfo info) {
                            info.gotoUserCenter((Activity) context);
                            browserController.onLogin();
                        }

                        @Override
                        public void onLoginFail(String errorMsg) {

                        }
                    });
                } else {
                    showUserCenter();
                    userInfo.gotoUserCenter((Activity) context);
                }
                // Logged on both branches, in addition to the not-logged-in event above.
                EventLogger.onEvent(WrenchMenuView.this.context, "WrenchMenu_enter_usercenter");
            }
        });
        LoginManager.getInstance().setLogoutClickListener(new LogoutListener() {
            @Override
            public void onLogoutClick(UserInfo userInfo) {
                // A logout tap in the user center goes through the confirm dialog instead of
                // logging out at once.
                showLogoutDialog(userInfo);
            }
        });
        LoginManager.getInstance().setBackHomeListener(new BackHomeListener() {
            @Override
            public void onBack() {
                // The header is refreshed first, because login state may have changed in the user
                // center, and then the settings screen is restored.
                updateUser();
                showSettingsPanel();
            }
        });
    }

    public boolean isShownUserCentr() {
        return showingUserCenter;
    }

    /**
     * Returns whether the back key was consumed. Only while the user center is shown is the key
     * passed to LoginManager, whose result is returned; otherwise it returns false so the caller
     * handles it.
     */
    public boolean handleBackKey() {
        if (showingUserCenter) {
            return LoginManager.getInstance().onBackPressed();
        } else {
            return false;
        }
    }

    public void updateUser() {
        // Returns silently if the header views are not bound.
        if (userNameView == null || userAvatarView == null) {
            return;
        }
        UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
        if (userInfo == null) {
            userNameView.setText(R.string.wrench_menu_user_empty_tip);
            userEmailView.setVisibility(View.GONE);
            // Unlike the logged-in branch, the avatar is reset to the placeholder here; a
            // logged-in avatar keeps its old image until the fetch callback replaces it.
            AccountUtils.updateHeadPhotoLayout(0, userAvatarView, null);
        } else {
            userNameView.setText(userInfo.userName);
            String email = TextUtils.isEmpty(userInfo.email) ? userInfo.phone : userInfo.email;
            userEmailView.setText(email);
            userEmailView.setVisibility(View.VISIBLE);

            HeadPhotoManager.getHeadBitmap(context, userInfo.headPhotoUrl, new HeadPhotoManager.HeadPhotoCallback() {
                @Override
                public void getBitmapFromRemote(Bitmap bitmap) {
                    AccountUtils.updateHeadPhotoLayout(bitmap, userAvatarView, null);
                }

                @Override
                public void getBitmapFromLocal(int resId) {
                    AccountUtils.updateHeadPhotoLayout(resId, userAvatarView, null);
                }
            });
        }

    }

    /**
     * Each call refreshes the header and forces the settings screen, so the panel reopens on
     * settings even if it was last left on the user center.
     */
    public View getView() {
        updateUser();
        showSettingsPanel();
        return container;
    }

    /**
     * The dialog and its listeners are built only on the first call; later calls show the same
     * instance again. The listeners act on the users of the latest call.
     */
    private void showLogoutDialog(final UserInfo userInfo) {
        // No dialog is shown when no user is logged in.
        final UserInfo curUserInfo = LoginManager.getInstance().getCurrentUserInfo(context);
        if(curUserInfo == null){
            return;
        }
        // Stored in fields, not captured, because the button listeners are created only once and
        // must act on this request's users. The user from the callback goes to
        // browserController.onLogout, while logout is called on the current user.
        logoutUserInfo = userInfo;
        logoutCurrentUserInfo = curUserInfo;
        if (logoutDialog == null) {
            logoutDialog = new LogoutDialog(context);
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The keep-bookmarks flag is written on every change of the box, not only on
                    // confirm.
                    PrefsUtils.putBoolean(context, "keep_bookmark_after_logout", isChecked);
                    if (isChecked) {
                        EventLogger.onEvent(context, "WrenchMenu_keep_data_when_logout");
                    }
                }
            };
            logoutDialog.setCheckBoxChangeListener(listener);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.btn_left:
                            // Cancel also unticks the box and clears the keep-bookmarks flag, so a
                            // tick from an aborted logout does not carry over.
                            ((CompoundButton) logoutDialog.findViewById(R.id.checkbox_common_ll_content))
                                    .setChecked(false);
                            PrefsUtils.putBoolean(context, "keep_bookmark_after_logout", false);
                            logoutDialog.dismiss();
                            break;
                        case R.id.btn_right:
                            // Logs out the current user, closes the dialog, tells the browser
                            // which user logged out and then hides the right panel.
                            logoutCurrentUserInfo.logout(context);
                            logoutDialog.dismiss();
                            browserController.onLogout(logoutUserInfo);
                            RightPanelManager.getInstance(context).hideContent();
                            break;
                    }
                }
            };
            logoutDialog.setLeftBtnClickListener(clickListener);
            logoutDialog.setRightBtnClickListener(clickListener);
            // Clears the keep-bookmarks flag only when the dialog is first built; on later
            // openings it is cleared by a cancel tap instead.
            PrefsUtils.putBoolean(context, "keep_bookmark_after_logout", false);
        }
        logoutDialog.show();
    }

    /**
     * Does nothing when the chosen density equals the stored one. Otherwise it marks the choice at
     * once as a preview and asks for confirmation. Cancel restores the mark of the stored density;
     * confirm hides the panel, stores the density and restarts the app. For example, with middle
     * stored, tapping large marks large, and cancelling marks middle again.
     */
    private void changeDensity(final int density) {
        if (density == DensityHelper.getSettingDensity(context)) {
            return;
        }
        highlightDensity(density);
        if(densityDialog == null) {
            densityDialog = new DensityDialog(context);
        }
        // A new listener is built on each call so that it captures this call's density and
        // replaces the one set by an earlier call.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_left:
                        densityDialog.dismiss();
                        highlightDensity(DensityHelper.getSettingDensity(context));
                        break;
                    case R.id.btn_right:
                        RightPanelManager.getInstance(context).hideContent();
                        densityDialog.dismiss();
                        // The density is stored before the restart so that the restarted app reads
                        // the new value.
                        DensityHelper.setSettingDensity(context, density);
                        AppRestarter.restartApp(context);
                        break;
                }
            }
        };
        densityDialog.setLeftBtnClickListener(clickListener);
        densityDialog.setRightBtnClickListener(clickListener);
        densityDialog.show();
        // Tab states are saved as soon as the dialog is shown, whether or not the user later
        // confirms the restart.
        BrowserConsole.getInstance(context).saveAllTabStates();
    }

    /**
     * Public refresh of the last-sync label. Any exception from reading or formatting the time is
     * caught and passed to AppUtils.handleCaughtException instead of reaching the caller.
     */
    public void updateViewAfterSync() {
        try {
            String syncTime = BookmarkSyncManager.getLastCheckTimeBookmark(context);
            String text = context.getString(R.string.account_last_sync_time, syncTime);
            lastSyncTimeView.setText(text);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

    }

    /**
     * Sets the same label without catching exceptions and also hands accountView to LoginManager
     * as its custom view. showUserCenter runs it each time the user center is shown.
     */
    private void refreshSyncTime() {
        String syncTime = BookmarkSyncManager.getLastCheckTimeBookmark(context);
        String text = context.getString(R.string.account_last_sync_time, syncTime);
        lastSyncTimeView.setText(text);
        LoginManager.getInstance().setCustomView(accountView);
    }

    private void showUserCenter() {
        showingUserCenter = true;
        refreshSyncTime();
        container.removeAllViews();
        // A view that still has a parent cannot be added to another ViewGroup; Android throws
        // IllegalStateException, so it is detached first.
        if (userCenterView.getParent() != null) {
            ((ViewGroup) userCenterView.getParent()).removeView(userCenterView);
        }
        container.addView(userCenterView);
    }

    private void showSettingsPanel() {
        showingUserCenter = false;
        container.removeAllViews();
        // Same detach step as in showUserCenter, for the settings view.
        if (settingsView.getParent() != null) {
            ((ViewGroup) settingsView.getParent()).removeView(settingsView);
        }
        container.addView(settingsView);
    }

    /**
     * Dispatches row clicks by view id, and ids not listed are ignored. Checkbox rows only flip
     * their box, leaving storing and logging to the box's listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_autosync_bookmark:
                autosyncBookmarkCheckBox.setChecked(!autosyncBookmarkCheckBox.isChecked());
                break;
            case R.id.account_autosync_ntp:
                autosyncNtpCheckBox.setChecked(!autosyncNtpCheckBox.isChecked());
                break;
            case R.id.account_manual_sync_layout:
                // Starts a bookmark sync at once through the browser controller.
                browserController.forceCheckWithUI();
                EventLogger.onEvent(context, "WrenchMenu_manualsync_bookmark");
                break;
            case R.id.show_bookmarksbar_layout:
                showBookmarksBarCheckBox.setChecked(!showBookmarksBarCheckBox.isChecked());
                break;
            case R.id.appmenu_find:
                // The find bar is shown first, and then the panel is hidden.
                BrowserUi.getInstance((Activity) context).showFindView();
                RightPanelManager.getInstance(context).hideContent();
                EventLogger.onEvent(context, "WrenchMenu_find");
                break;
            case R.id.appmenu_about:
                // The panel is hidden before the about screen starts.
                RightPanelManager.getInstance(context).hideContent();
                context.startActivity(new Intent(context, AboutActivity.class));
                EventLogger.onEvent(context, "WrenchMenu_about");
                break;
            case R.id.appmenu_feedback:
                EventLogger.onEvent(context, "WrenchMenu_feedback");
                RightPanelManager.getInstance(context).hideContent();
                FeedbackActivity.start(context);
                break;
            case R.id.appmenu_settings:
                RightPanelManager.getInstance(context).hideContent();
                BrowserUi.getInstance((Activity) context).showSettingsPage();
                EventLogger.onEvent(context, "WrenchMenu_settings");
                break;
            case R.id.appmenu_share:
                String title = BrowserConsole.getInstance(context).getTitleInCurrentTab();
                String url = BrowserConsole.getInstance(context).getUrlInCurrentTab();
                // The shared text is the URL, a space and the title; with URL "u" and title "T" it
                // is "u T".
                ShareUtils.share(false, (Activity) context, title, url + " " + title, null);
                EventLogger.onEvent(context, "WrenchMenu_share");
                break;
            case R.id.appmenu_exit:
                // Any exception, including a failed cast when the context is a different Activity
                // type, is handled there, and the exit event is logged regardless.
                try {
                    ((MelsaVioActivity) context).finishMelsaVioActivity();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
                EventLogger.onEvent(context, "WrenchMenu_exit");
                break;
            // Each scale label passes its density to changeDensity, which ignores a choice equal
            // to the stored value.
            case R.id.scale_small_text:
                changeDensity(DensityHelper.getSmallDensity(context));
                break;
            case R.id.scale_middle_text:
                changeDensity(DensityHelper.getMiddleDensity(context));
                break;
            case R.id.scale_large_text:
                changeDensity(DensityHelper.getLargeDensity(context));
                break;
        }
    }
}
