/*
 * Keeps one shared controller for the browser window's UI. initUIConponents wires the tab strip,
 * toolbar, bookmarks bar and content container from a root view and starts the bookmark sync
 * check, and the show methods then change which child of the content container is visible. The
 * container holds the home view, the native settings page, web pages tagged ui_console_web_page,
 * and at most one background page tagged ui_console_background_web_page at index 0; the id tags
 * and visibility, not separate lists, record which page is current. Full-screen custom views from
 * WebChromeClient go in a frame placed over the window's decor view, which hides the toolbar and
 * later restores the saved orientation. destroy clears the references and the singleton, so the
 * next getInstance builds a new controller.
 */
package com.melsavio.browser_lite;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterix.window.PhoenixOsHelper;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.bookmark.Bookmarksbar;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.BookmarkSyncManager;
import com.melsavio.browser_lite.bookmark.BookmarkChangeTracker;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.ContentContainer;
import com.melsavio.browser_lite.view.FindBar;
import com.melsavio.browser_lite.view.HomeView;
import com.melsavio.browser_lite.view.InfoBarManager;
import com.melsavio.browser_lite.view.SettingNativePage;
import com.melsavio.browser_lite.webview.BrowserTab;

import org.chromium.chrome.shell.Tabstrip;
import org.chromium.chrome.shell.Toolbar;
import org.chromium.chrome.shell.menu.RightPanelManager;

public class BrowserUi  {

    private static final String LOG_TAG = "f";

    /**
     * Navigation kinds that callers pass as the navigation argument of showHomeView,
     * showNativeSettingView and showWebPageView.
     */
    public static final int PAGE_NAV_STAY = 0;
    public static final int PAGE_NAV_FORWARD = 1;
    public static final int PAGE_NAV_BACKWARD = 2;
    public static final int PAGE_NAV_SETTINGS = 3;

    /**
     * One shared match-parent params object, used both when the custom-view frame is added to the
     * decor view and when each custom view is added to that frame.
     */
    private static final FrameLayout.LayoutParams MATCH_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Created lazily in getInstance under instanceLock; destroy sets it back to null so a later
     * call builds a new controller for a new activity.
     */
    private static BrowserUi instance;
    private static Object instanceLock = new Object();

    private ViewGroup rootView = null;

    private ContentContainer contentContainer = null;
    private Toolbar toolBar = null;

    private HomeView homeView = null;
    private SettingNativePage nativeSettingPage = null;

    private FrameLayout customViewContainer = null;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private TextView bookmarksMoreText;
    private Bookmarksbar bookmarksBar;

    /**
     * Bound to the main looper, so hideSnackbarTask and other posted work run on the UI thread;
     * destroy removes everything still pending on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private View snackbarView;
    private ImageView downloadIcon;


    /**
     * Checks for null because the snackbar is only inflated on the first showSnackbar; it is
     * posted on an action click and again after the 5000 ms timeout.
     */
    private Runnable hideSnackbarTask = new Runnable() {
        @Override
        public void run() {
            if (snackbarView != null) {
                snackbarView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Id returned by InfoBarManager for the geolocation prompt, kept so the hide branch closes
     * that same info bar; only one id is held, so a second prompt shown before hiding overwrites
     * it.
     */
    private int geolocationPromptId;

    /**
     * Orientation the activity requested before a custom view took over; hideCustomView requests
     * it again.
     */
    private int savedOrientation;
    /**
     * Transition views read by cancelAnimations and resetAnimationViews; cancelAnimations returns
     * at once unless both are non-null.
     */
    private View incomingView = null;
    private View outgoingView = null;
    private FindBar findBar;
    /**
     * Registered on bookmarkSyncChecker only by onLogin and forceCheckWithUI, together with the
     * progress dialog. On a result it removes itself, so a later sync does not reach it until it
     * is added again, then closes the dialog, refreshes the right panel and shows a success or
     * failure toast.
     */
    private BookmarkSyncManager.SyncListener syncListener = new BookmarkSyncManager.SyncListener() {
        @Override
        public void onFinished(Boolean success, int errorCode, String errorMessage) {
            // destroy sets activity to null, so a result arriving afterwards is dropped without
            // touching resources, dialogs or the right panel.
            if (activity == null) {
                return;
            }
            bookmarkSyncChecker.removeListener(syncListener);
            dismissSyncProgressDialog();
            RightPanelManager.getInstance(activity).updateViewAfterSync();
            if (success) {
                Toast.makeText(activity, activity.getResources().getString(R.string.account_manual_sync_success), Toast.LENGTH_SHORT).show();
            } else {
                String reasonStr = activity.getResources().getString(R.string.account_manual_sync_failed);
                // With ERROR_CODE_NEED_RELOGIN, the text given by the sync manager replaces the
                // generic failure string.
                if (errorCode == BookmarkSyncManager.ERROR_CODE_NEED_RELOGIN) {
                    reasonStr = errorMessage;
                }
                Toast.makeText(activity, reasonStr, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Both are set in initUIConponents and stay null before it runs, which is why every sync
     * method checks bookmarkSyncChecker for null first.
     */
    private BookmarkChangeTracker bookmarksChangeRecorder;
    private BookmarkSyncManager bookmarkSyncChecker;
    private Activity activity;
    private Tabstrip tabStrip;
    /**
     * Created on the first showSyncProgressDialog and reused; dismiss keeps the object, so later
     * shows reuse it.
     */
    private ProgressDialog syncProgressDialog = null;

    /**
     * The activity argument is used only when the first instance is created; later calls return
     * the existing controller whatever activity they pass, until destroy clears it.
     */
    public static BrowserUi getInstance(Activity activity) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new BrowserUi(activity);
                }
            }
        }
        return instance;
    }

    private BrowserUi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Order of teardown: dismiss the sync dialog, drop view references, destroy the home view,
     * cancel pending handler posts, clear the singleton, then shut down the bookmark, right-panel
     * and sync managers.
     */
    public void destroy() {
        dismissSyncProgressDialog();
        activity = null;
        this.rootView = null;
        contentContainer = null;

        tabStrip = null;
        contentContainer = null;
        toolBar = null;

        if (homeView != null) {
            homeView.destroy();
        }
        homeView = null;
        nativeSettingPage = null;
        snackbarView = null;
        customViewContainer = null;
        customView = null;
        // Passing null removes every pending callback and message on this handler, including a
        // scheduled hideSnackbarTask.
        mainHandler.removeCallbacksAndMessages(null);
        instance = null;
        findBar = null;

        TabManager.getInstance(activity).setHuaweiMultiWindow(false);
        BookmarkManager.getInstance(activity).destroy();
        RightPanelManager.getInstance(activity).destroy();
        if (bookmarkSyncChecker != null) {
            bookmarkSyncChecker.onDestroy();
        }
    }

    /**
     * Must run once, after getInstance and before any show, update or tab-strip method, since
     * those dereference contentContainer, toolBar and tabStrip without checks. The tab strip is
     * placed first because toolbar and bookmarks setup read views from the same rootView.
     */
    public void initUIConponents(ViewGroup rootView) {
        this.rootView = rootView;
        setupTabStrip();
        toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolBar.init();

        bookmarksBar = (Bookmarksbar) rootView.findViewById(R.id.bookmarksbar);
        bookmarksMoreText = (TextView) rootView.findViewById(R.id.bookmarksbar_more);
        downloadIcon = (ImageView) rootView.findViewById(R.id.id_iv_download);
        View bookmarksbarlayout = rootView.findViewById(R.id.bookmarksbar_layout);
        // The bookmarks bar row starts hidden; the bar receives the "more" label and the row so it
        // can manage both itself.
        bookmarksbarlayout.setVisibility(View.GONE);
        bookmarksMoreText.setText("...");
        bookmarksBar.initialize(bookmarksMoreText, bookmarksbarlayout);


        /**
         *  content view
         */
        contentContainer = (ContentContainer) rootView.findViewById(R.id.content);
        // The right panel uses the content container as its parent, so its content appears inside
        // the page area.
        RightPanelManager.getInstance(activity).setParent(contentContainer);
        // The home and settings pages are only created here; the show methods add them to the
        // container on demand and find them again by these ids.
        homeView = new HomeView(contentContainer.getContext());
        homeView.setId(R.id.ui_console_home_page);

        nativeSettingPage = new SettingNativePage(contentContainer.getContext());
        nativeSettingPage.setId(R.id.ui_console_native_setting_page);

        // The full-screen frame goes directly into the window's decor view, cast to FrameLayout,
        // so a custom view covers the whole window including toolbar and tab strip; it stays GONE
        // until showCustomView.
        customViewContainer = new FrameLayout(activity);
        customViewContainer.setBackgroundResource(android.R.color.black);
        customViewContainer.setVisibility(View.GONE);
        ((FrameLayout) activity.getWindow().getDecorView()).addView(customViewContainer, MATCH_PARAMS);

        BookmarkManager bookmarkManager = BookmarkManager.getInstance(activity);

        bookmarkSyncChecker = new BookmarkSyncManager(activity, bookmarkManager, true);

        bookmarksChangeRecorder = BookmarkChangeTracker.getInstance(activity, bookmarkManager);
        // With a signed-in user, the user info is refreshed and the change tracker marked logged
        // in before the tracker is handed to the bookmark manager.
        UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(activity);
        if (userInfo != null) {
            userInfo.checkForUpdate(activity);
            bookmarksChangeRecorder.updateLoginState(true);
        }
        bookmarkManager.setMelsaVioBookmarksChangeRecorder(bookmarksChangeRecorder);
        // The first check is requested only after the change tracker is attached to the bookmark
        // manager.
        bookmarkSyncChecker.askToCheck();
    }

    /**
     * Places the tab strip: in the window frame header in multi-window mode,
     * in the Huawei caption bar, or in the regular layout.
     */
    private void setupTabStrip() {

        // Multi-window mode: host the tab strip in the window frame header
        if (PhoenixOsHelper.getInstance() != null &&
                PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn() &&
                PhoenixOsHelper.getInstance().isMultiWindowMode(activity)) {
            // The frame flags are read, their two lowest bits are cleared and the result written
            // back; for example 7 (binary 111) becomes 4 (binary 100).
            int configFlags = PhoenixOsHelper.getInstance().getWindowFrameFlags(activity);
            configFlags = configFlags & (~1)
                    & (~2);
            PhoenixOsHelper.getInstance().setWindowFrame(activity, configFlags);
            // Inflated with attach set to false because the frame header, not rootView, becomes
            // its parent; rootView only supplies layout parameters.
            tabStrip = (Tabstrip) LayoutInflater.from(activity).inflate(R.layout.tabstrip_layout, rootView, false);
            PhoenixOsHelper.getInstance().addCustomFrameTitleView(activity, tabStrip);
            PhoenixOsHelper.getInstance().setFrameHeaderBgDrawable(activity, activity.getResources().getDrawable(R.drawable.tabstrip_bg_selector));
        } else if (tryHuaweiCaptionTabStrip()) {
            TabManager.getInstance(activity).setHuaweiMultiWindow(true);
        } else {
            // Fallback: the tab strip that is already part of the regular layout is shown.
            tabStrip = (Tabstrip) rootView.findViewById(R.id.tabstrip);
            tabStrip.setBackgroundResource(R.drawable.tabstrip_bg_selector);
            tabStrip.setVisibility(View.VISIBLE);

        }
        // Every branch must leave tabStrip set; tryHuaweiCaptionTabStrip assigns it before
        // returning true.
        tabStrip.init();
    }

    /**
     * 华为设备tabstrip位于标题栏 tabstrip_layout_hw
     */
    private boolean tryHuaweiCaptionTabStrip() {
        // Walks the decor view: its first child's toString must contain one of two class-name
        // strings, that view's second child must contain "hw_caption", and the caption needs at
        // least two children. Any failed check, bad cast or exception returns false, and
        // setupTabStrip falls back to the layout tab strip.
        try {
            ViewGroup
                    DecorCaptionViewBridge = (ViewGroup) getActivity().getWindow().getDecorView();
            if (DecorCaptionViewBridge != null && DecorCaptionViewBridge.getChildCount() > 0) {
                DecorCaptionViewBridge = (ViewGroup) DecorCaptionViewBridge.getChildAt(0);
                if (DecorCaptionViewBridge.toString().contains("DecorCaptionViewBridge") || DecorCaptionViewBridge.toString().contains("HwDecorCaptionView")) {
                    if (DecorCaptionViewBridge.getChildCount() > 1) {
                        ViewGroup hw_caption = (ViewGroup) DecorCaptionViewBridge.getChildAt(1);
                        if (hw_caption.toString().contains("hw_caption")) {
                            if (hw_caption.getChildCount() >= 2) {
                                View left = hw_caption.getChildAt(0);
                                View right = hw_caption.getChildAt(1);
                                // Both existing caption children are hidden so the tab strip takes
                                // their place.
                                left.setVisibility(View.GONE);
                                right.setVisibility(View.GONE);

                                // The first caption child's params object is reused and changed,
                                // so the hidden child and the tab strip share one instance. The
                                // cast applies before the multiply: a width dimension of 36.5 px
                                // becomes 36, giving a 180 px right margin.
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hw_caption.getChildAt(0).getLayoutParams();
                                tabStrip = (Tabstrip) LayoutInflater.from(activity).inflate(R.layout.tabstrip_layout_hw, rootView, false);
                                layoutParams.height = (int) activity.getResources().getDimension(R.dimen.hw_caption_image_size);
                                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                                layoutParams.rightMargin = (int) activity.getResources().getDimension(R.dimen.hw_caption_image_width_size) * 5;
                                // True is returned only after the strip is in the caption bar.
                                hw_caption.addView(tabStrip, layoutParams);
                                return true;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses measured sizes, so it returns 0 by 0 before the container's first measure pass.
     */
    public Point getCotentDimens() {
        return new Point(contentContainer.getMeasuredWidth(), contentContainer.getMeasuredHeight());
    }

    public View getHomeView() {
        return homeView;
    }

    public View getNativeSettingView() { return nativeSettingPage; }


    public View getRootView() {
        return rootView;
    }

    /**
     * @return true 返回键被消除，false 未被消除
     */
    public boolean handleBack() {
        // Order of priority: an open custom view, then the home view, then the toolbar, then the
        // content shown by RightPanelManager.getInstance(activity).
        if (this.customView != null) {
            hideCustomView();
            return true;
        }
        if (homeView != null && homeView.onBackPressed()) {
            return true;
        }
        if (toolBar != null && toolBar.onBackPressed()) {
            return true;
        }
        // Last fallback: an open right-panel content is closed; false lets the caller handle back
        // itself.
        if (RightPanelManager.getInstance(activity).isShownContent()) {
            RightPanelManager.getInstance(activity).hideContent();
            return true;
        }
        return false;
    }

    /**
     * Only the settings page receives the resume call.
     */
    public void handleResume() {
        if (nativeSettingPage != null)
            nativeSettingPage.onResume();
    }

    public void handlePause() {

    }

    /**
     * Forwards the edit-mode change to both the home view and the toolbar, each skipped if
     * initUIConponents has not created it yet.
     */
    public void triggerNtpEditModeChange(boolean enter) {
        if (homeView != null) {
            homeView.onModeChanged(enter);
        }
        if (toolBar != null) {
            toolBar.onModeChanged(enter);
        }
    }


    public void showAddBookmarkPopup(){
        if (toolBar != null){
            toolBar.showBookmarkPopup();
        }
    }

    /**
     * Settings open as a tab through BrowserConsole; the page itself is shown later through
     * showNativeSettingView.
     */
    public void showSettingsPage() {
        if (activity == null) {
            return;
        }
        BrowserConsole.getInstance(activity).openSettingTab();
    }

    public void showFindView() {
        if (activity == null) {
            return;
        }
        // The find bar is built once with this controller and reused by later show and hide calls.
        if (findBar == null) {
            findBar = new FindBar(this);
        }
        findBar.show();
    }

    public void hideFindView() {
        if (activity == null) {
            return;
        }
        if (findBar != null) {
            findBar.hideFindBar();
        }

    }

    /**
     * The ViewStub is inflated on the first call, after which snackbarView is reused. Each call
     * replaces the text, the action label and the click listener, so only the latest listener
     * runs.
     */
    public void showSnackbar(String text, String action, View.OnClickListener listener) {
        if (snackbarView == null) {
            ViewStub snackbarStub = (ViewStub) getRootView().findViewById(R.id.snackbar_layout);
            snackbarView = snackbarStub.inflate();
        }
        TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setText(text);

        Button snackbarAction = (Button) snackbarView.findViewById(R.id.snackbar_action);
        snackbarAction.setText(action);
        snackbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
                // Hiding is posted rather than run inline, so it happens after the caller's
                // listener has returned.
                mainHandler.post(hideSnackbarTask);
            }
        });

        snackbarView.setVisibility(View.VISIBLE);
        // Removing before posting restarts the timer: a second snackbar shown 4 seconds after the
        // first stays 5 seconds from its own call instead of vanishing 1 second later.
        mainHandler.removeCallbacks(hideSnackbarTask);
        mainHandler.postDelayed(hideSnackbarTask, 5000);
    }


    /**
     * With show true, an info bar is built with the origin in its message; Allow answers the
     * callback with allow true and retain true, Forbid with allow false and retain true. With show
     * false, the stored prompt is hidden and the id reset.
     */
    public void handleGeolocationPermissionPrompt(final boolean show, final String origin, final GeolocationPermissions.Callback callback) {
        if (show) {
            final String message = activity.getResources().getString(R.string.infobar_geolocation_permission_promt, origin);
            String okButton = activity.getResources().getString(R.string.string_allow);
            String cancelButton = activity.getResources().getString(R.string.string_forbit);
            geolocationPromptId = InfoBarManager.getInstance()
                    .setMessage(message)
                    .setButtonOk(okButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.invoke(origin, true, true);
                        }
                    })
                    .setButtonCancel(cancelButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.invoke(origin, false, true);
                        }
                    })
                    .show(activity);
        } else {
            InfoBarManager.getInstance().hide(geolocationPromptId);
            geolocationPromptId = 0;
        }
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    /**
     * A second custom view while one is showing is refused by calling its callback's
     * onCustomViewHidden at once, leaving the current one in place. The old orientation is saved
     * before the requested one is applied, so hideCustomView can restore it.
     */
    public void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        savedOrientation = activity.getRequestedOrientation();
        customViewContainer.addView(view, MATCH_PARAMS);
        customViewContainer.setVisibility(View.VISIBLE);
        customView = view;
        // Full screen hides the toolbar with a fade before the orientation changes.
        setFullscreen(true);
        customViewCallback = callback;
        activity.setRequestedOrientation(requestedOrientation);
        if (PhoenixOsHelper.getInstance() != null && PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()) {
            int configFlags = PhoenixOsHelper.getInstance().getWindowFrameFlags(activity);
            configFlags = configFlags & (~1)
                    & (~2);
            // After the two lowest bits are cleared, the top bit is set; for example 7 becomes
            // 0x80000004.
            configFlags |= 0x80000000;
            PhoenixOsHelper.getInstance().setWindowFrame(activity, configFlags);
        }
    }

    /**
     * Reverses showCustomView: toolbar shown again, view removed and frame hidden, then the stored
     * callback is told, and the saved orientation restored. customView is cleared before the
     * callback runs, so a callback that calls hideCustomView again returns early.
     */
    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        setFullscreen(false);
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        customView = null;
        customViewCallback.onCustomViewHidden();
        activity.setRequestedOrientation(savedOrientation);
        if (PhoenixOsHelper.getInstance() != null && PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()) {
            int configFlags = PhoenixOsHelper.getInstance().getWindowFrameFlags(activity);
            // Clears the two lowest bits and the top bit set by showCustomView; for example
            // 0x80000007 becomes 4.
            configFlags = configFlags & (~1)
                    & (~2)
                    & (~0x80000000);
            PhoenixOsHelper.getInstance().setWindowFrame(activity, configFlags);
        }
    }

    /**
     * 设置全屏模式
     *
     * @param fullscreen
     */
    public void setFullscreen(boolean fullscreen) {
        // Full screen means the toolbar row is hidden; the change is always animated.
        updateUrlAndToolbar(!fullscreen, true);
    }

    public boolean isHomeViewDisplayed() {
        // Looked up by id, so this is true only once the home view has been added to the container
        // and is visible.
        View homeView = contentContainer.findViewById(R.id.ui_console_home_page);
        return homeView != null && homeView.getVisibility() == View.VISIBLE;
    }

    public boolean isWebPageViewDisplayed() {
        View visibleWebPage = getVisibleWebPage();
        if (visibleWebPage != null) {
            return true;
        }
        return false;
    }

    public boolean isWebPageViewDisplayed(View webPageView) {
        if (webPageView == null) {
            return false;
        }
        View visibleWebPage = getVisibleWebPage();
        // Identity check against the first visible ui_console_web_page child; a hidden or
        // background page never matches.
        if (webPageView == visibleWebPage) {
            return true;
        }
        return false;
    }

    /**
     * Any background page is removed first. The home view is added if absent, and the settings
     * page is removed in each path that continues; if the home view is already visible, the method
     * stops after that removal. Web pages are only set to GONE, never removed, so tabs keep their
     * views.
     */
    void showHomeView(int navigation) {
        cancelAnimations();
        removeBackgroundWebPage();
        View targetView = contentContainer.findViewById(R.id.ui_console_home_page);
        if(targetView == null){
            contentContainer.addView(homeView);
            View view = contentContainer.findViewById(R.id.ui_console_native_setting_page);
            if (view != null){
                contentContainer.removeView(view);
            }
        } else {
            if (targetView.getVisibility() == View.VISIBLE) {
                View view = contentContainer.findViewById(R.id.ui_console_native_setting_page);
                if (view != null){
                    contentContainer.removeView(view);
                }
                return;
            }
        }

        View incomingView = homeView;
        View outgoingView = getVisibleWebPage();
        if (incomingView.getVisibility() != View.VISIBLE) {
            incomingView.setVisibility(View.VISIBLE);
            View view = contentContainer.findViewById(R.id.ui_console_native_setting_page);
            if (view != null){
                contentContainer.removeView(view);
            }
        }
        if (outgoingView != null) {
            outgoingView.setVisibility(View.GONE);
        }
    }

    void showNativeSettingView(int navigation) {
        cancelAnimations();
        removeBackgroundWebPage();
        // Same flow as showHomeView, but the outgoing view is only the visible web page, if any;
        // the home view is left as it is.
        View targetView = contentContainer.findViewById(R.id.ui_console_native_setting_page);
        if(targetView == null){
            contentContainer.addView(nativeSettingPage);
        } else {
            if (targetView.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        View incomingView = nativeSettingPage;
        View outgoingView = getVisibleWebPage();
        if (incomingView.getVisibility() != View.VISIBLE) {
            incomingView.setVisibility(View.VISIBLE);
        }
        if (outgoingView != null) {
            outgoingView.setVisibility(View.GONE);
        }
    }

    /**
     * Show a web page view.
     *
     * @param webPageView the web page view to be displayed.
     * @param navigation  the type of navigation from the current view page to the new view page
     */
    void showWebPageView(View webPageView, int navigation) {
        // The outgoing page is chosen in order: a visible home view (the settings page is then
        // removed), a visible settings page, or the current visible web page. For example,
        // switching from tab A to tab B hides A but keeps it as a child, while asking for A again
        // while A is visible returns early.
        cancelAnimations();
        removeBackgroundWebPage();
        // Find the currently shown page, which gets hidden once the web page is shown.
        View homeView = contentContainer.findViewById(R.id.ui_console_home_page);
        View nativeSettingView = contentContainer.findViewById(R.id.ui_console_native_setting_page);
        View outgoingView;
        if (homeView != null && homeView.getVisibility() == View.VISIBLE) {
            outgoingView = homeView;
            if (nativeSettingView != null){
                contentContainer.removeView(nativeSettingView);
            }
        } else if (nativeSettingView != null && nativeSettingView.getVisibility() == View.VISIBLE) {
            outgoingView = nativeSettingView;
        } else {
            outgoingView = getVisibleWebPage();
            if (webPageView == outgoingView) {
                return;
            }
        }

        if (!hasChildView(webPageView)) {
            // A page added here is tagged as a web page so getVisibleWebPage can find it; a page
            // already in the container keeps the id it has.
            webPageView.setId(R.id.ui_console_web_page);
            contentContainer.addView(webPageView);
        }

        if (webPageView.getVisibility() != View.VISIBLE) {
            webPageView.setVisibility(View.VISIBLE);
        }

        if (null != outgoingView) {
            outgoingView.setVisibility(View.GONE);
        }

    }

    /**
     * Holds at most one background page: the page is retagged with the background id, made visible
     * and inserted at index 0, first in the container's child order. Re-adding the current
     * background page does nothing. After the retag getVisibleWebPage no longer treats it as a web
     * page.
     */
    void addBackgroundWebPage(View webPage) {
        Log.d(LOG_TAG, "addBackgroundWebPage: " + webPage);
        if (webPage != null) {
            View currentBackgroundWebPage = getBackgroundWebPage();
            if (webPage == currentBackgroundWebPage) {
                Log.d(LOG_TAG, "Background page already added, do nothing!");
                return;
            }
        }
        // At most one background page exists. The current one is removed before adding. If none
        // existed, a page already in the container is moved rather than added twice, unless it is
        // visible.
        // Remove existing background webPage
        if (!removeBackgroundWebPage()) {
            // If there was no background webPage, verify that 'webPageView' is
            // not already contained in the container
            for (int index = 0; index < contentContainer.getChildCount(); index++) {
                View view = contentContainer.getChildAt(index);
                if (view == webPage) {
                    //the view already in contentcontainer
                    if (view.getVisibility() == View.VISIBLE) {
                        return; //already visible?
                    }
                    //remove and add, re-order with fresh one.
                    contentContainer.removeView(webPage);
                    break;
                }
            }
        }
        webPage.setId(R.id.ui_console_background_web_page);
        webPage.setVisibility(View.VISIBLE);
        contentContainer.addView(webPage, 0);
    }

    /**
     * Removes the 'webPage' view from the content container.
     *
     * @param webPage The webPage view to remove.
     */
    void removeContentView(View webPage) {
        // Works for any child, web page or not; a view not in the container is left as it is.
        contentContainer.removeView(webPage);
    }

    /**
     * Updates the Toolbar state.
     *
     * @param canGoBack       true if the webPage can navigate back
     * @param canGoForward    true if the webPage can navigate forward
     * @param canOverview     true if the tab came from an external link and a tab was visible
     *                        before it
     * @param canClose        true if the tab came from an external link and no tab was visible
     *                        before it
     */
    void updateToolbarStates(boolean canGoBack, boolean canGoForward, boolean canOverview,
                             boolean canClose) {
        // toolBar is used without a null check, so this needs initUIConponents to have run.
        toolBar.updateStates(canGoBack, canGoForward, canOverview, canClose);
    }

    /**
     * The tab strip and the toolbar get the same title, URL, loading and progress state.
     */
    void updateUrlBarStates(BrowserTab tab, String title, String url, boolean loading, int progress) {
        tabStrip.updateUrlBarStates(tab, title, url, loading, progress);
        toolBar.updateUrlBarStates(tab, title, url, loading, progress);
    }


    void updateUrlBarStatesForTab(int type, BrowserTab tab, String title, String url, boolean loading, int progress) {
        // The toolbar is updated for every change type; only the tab strip update depends on the
        // type.
        toolBar.updateUrlBarStates(tab, title, url, loading, progress);
        // This change type leaves the tab strip as it is
        if (type != 65667073) {
            tabStrip.updateUrlBarStates(tab, title, url, loading, progress);
        }

    }

    /**
     * Returns whether a page was removed; addBackgroundWebPage uses this to decide whether to scan
     * for duplicates.
     */
    private boolean removeBackgroundWebPage() {
        View currentBackgroundWebPage = getBackgroundWebPage();
        if (currentBackgroundWebPage != null) {
            contentContainer.removeView(currentBackgroundWebPage);
            return true;
        }
        return false;
    }

    private View getBackgroundWebPage() {
        // findViewById returns the first view with this id in the container's subtree, so only one
        // background page is expected at a time.
        return contentContainer.findViewById(R.id.ui_console_background_web_page);
    }

    /**
     * Cancels all existing animations.
     */
    private void cancelAnimations() {
        if (incomingView == null || outgoingView == null) {
            return;
        }
        Animation animation = null;
        animation = incomingView.getAnimation();
        if (animation != null) {
            // The listener is removed before clearAnimation so clearing does not run its end
            // callback.
            animation.setAnimationListener(null);
            incomingView.clearAnimation();
        }
        animation = outgoingView.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            outgoingView.clearAnimation();
        }
        resetAnimationViews();
    }

    /**
     * Resets transitional view references.
     */
    private void resetAnimationViews() {
        // The outgoing view ends up hidden, as it would after a finished transition.
        if (outgoingView != null) {
            outgoingView.setVisibility(View.GONE);
        }
        outgoingView = null;
        incomingView = null;
    }

    /**
     * Returns the currently visible web page in the content container. (Or null,
     * if such page doesn't exist.)
     */
    private View getVisibleWebPage() {
        View currentWebPage = null;
        // Returns the first match in child order; web pages are told apart from the home, settings
        // and background pages only by id and visibility.
        for (int index = 0; index < contentContainer.getChildCount(); index++) {
            View view = contentContainer.getChildAt(index);
            if (view.getId() == R.id.ui_console_web_page &&
                    view.getVisibility() == View.VISIBLE) {
                currentWebPage = view;
                break;
            }
        }
        return currentWebPage;
    }

    /**
     * Returns true if 'webPageView' is contained in the set of children of
     * the content container, false otherwise.
     */
    private boolean hasChildView(View webPageView) {
        // Checks direct children by identity only, unlike findViewById, which also searches nested
        // views and matches by id.
        for (int index = 0; index < contentContainer.getChildCount(); index++) {
            View child = contentContainer.getChildAt(index);
            if (child == webPageView) {
                return true;
            }
        }
        return false;
    }

    public void setTabSize(int size, boolean keepOpen) {
        if (toolBar != null) {
            // The toolbar shows the new count before a zero count can close the activity.
            toolBar.setTabSize(size);
        }
        // When the tab count reaches 0 and keepOpen is false, the saved tab state is deleted and
        // the activity is finished. With keepOpen true, zero tabs leaves the activity open.
        if (!keepOpen && size == 0) {
            Log.e(LOG_TAG, "setTabSize = 0");
            if (TabManager.getInstance(activity) != null) {
                // The saved state file is deleted before finish, so the closed, empty tab set is
                // not restored next time.
                TabManager.getInstance(activity).deleteSavedStateFile();
            }
            activity.finish();
        }

    }

    public void setTabSize(int size) {
        // Without keepOpen, a count of 0 deletes the saved state and finishes the activity.
        setTabSize(size, false);
    }


    public Toolbar getToolBar() {
        return toolBar;
    }

    /**
     * Each call resets the icon to full opacity and starts both animations from zero, so repeated
     * downloads replay from the start. Over 800 ms with linear timing it fades to 0 while rising
     * 150 dp; at 400 ms it is at alpha 0.5 and 75 dp up. It ends VISIBLE but fully transparent.
     */
    public void startDownLoadAnim() {
        downloadIcon.setAlpha(1.0f);
        downloadIcon.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(downloadIcon, "alpha", 1.0f, 0f);
        ObjectAnimator upAnim = ObjectAnimator.ofFloat(downloadIcon, View.TRANSLATION_Y, 0, -AppUtils.dp2px(activity, 150));

        AnimatorSet set = new AnimatorSet();
        set.setDuration(800);
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(alphaAnim, upAnim);
        set.start();
    }

    public Activity getActivity() {
        return activity;
    }

    public ContentContainer getContentContainer() {
        return contentContainer;
    }

    public void updateBookmarksbar() {
        if (bookmarksBar != null) {
            bookmarksBar.updateBookmarksbar();
        }
    }

    /**
     * While disabled, the sync manager is told not to run change-triggered checks.
     */
    public void disableCheckWhenChanged() {
        if (bookmarkSyncChecker != null) {
            bookmarkSyncChecker.setCouldDoCheck(false);
        }
    }

    /**
     * Re-enables checks and then at once requests a check-when-changed.
     */
    public void enableCheckWhenChanged() {
        if (bookmarkSyncChecker != null) {
            bookmarkSyncChecker.setCouldDoCheck(true);
            bookmarkSyncChecker.askToCheckWhenChanged();
        }
    }

    /**
     * The listener and dialog are added only when the sync manager's onLogin returns true.
     */
    public void onLogin() {
        if (bookmarkSyncChecker != null && bookmarkSyncChecker.onLogin()) {
            bookmarkSyncChecker.addListener(syncListener);
            showSyncProgressDialog();
        }
    }

    public void onLogout(UserInfo info) {
        if (bookmarkSyncChecker != null) {
            bookmarkSyncChecker.onLogout(info);
        }
    }

    /**
     * Same pattern as onLogin: the listener and dialog are added only when forceCheck returns
     * true.
     */
    public boolean forceCheckWithUI() {
        if (bookmarkSyncChecker != null && bookmarkSyncChecker.forceCheck()) {
            bookmarkSyncChecker.addListener(syncListener);
            showSyncProgressDialog();
        }
        return false;
    }

    private void showSyncProgressDialog() {
        if (syncProgressDialog == null) {
            // Built with the activity held now; after destroy nulls activity, this cannot be
            // created again.
            syncProgressDialog = new ProgressDialog(activity, R.style.progress_dialog);
            syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            syncProgressDialog.setMessage(activity.getString(R.string.bookmark_sync_content));
        }

        syncProgressDialog.show();
    }

    private void dismissSyncProgressDialog() {
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
        }
    }

    public void setTabStripKeyBoardPressed(boolean fromKeyboard) {
        // tabStrip is used without a check, so setupTabStrip must have run.
        tabStrip.setFromKeyboard(fromKeyboard);
    }

    /**
     * Shows or hides the toolbar row that holds the URL bar, fading it only when shouldAnimate.
     * A row already in the asked state is left as it is.
     */
    public void updateUrlAndToolbar(boolean showUrlBar, boolean shouldAnimate) {
        int visibility = showUrlBar ? View.VISIBLE : View.GONE;
        // No-op when the toolbar is missing or already in the asked state, so calling
        // setFullscreen(true) twice fades it out only once.
        if (toolBar == null || toolBar.getVisibility() == visibility) {
            return;
        }
        if (shouldAnimate) {
            // The fade starts before the visibility change, and the platform fade_in or fade_out
            // resource is chosen by direction.
            toolBar.startAnimation(AnimationUtils.loadAnimation(activity,
                    showUrlBar ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        toolBar.setVisibility(visibility);
    }


}
