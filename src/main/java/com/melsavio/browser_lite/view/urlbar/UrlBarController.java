/*
 * Binds the toolbar's url field, clear button, stop/reload button, QR code button and user-agent
 * (UA) button to the browser. The constructor finds each view and wires its click listener, and a
 * UrlSuggestionController drives the field and calls back here on text changes, navigation, copy
 * and paste. updateUrlBarStates is the main refresh path: it hides suggestions, runs applyTab to
 * set uaMode and the UA icon, updates the stop/reload image, then writes the url into the field.
 * The UA notice is expanded and shrunk through delayed messages on uiHandler, so a later change
 * can cancel a pending step by removing its message.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.feedbacklib.phoenix.PhoenixWindowUtils;

import org.chromium.chrome.shell.PopupController;
import org.chromium.chrome.shell.StopReloadButton;
import org.chromium.chrome.shell.Toolbar;

/**
 * Controls the toolbar's url field, stop/reload, QR code and user agent buttons.
 */
public class UrlBarController implements OnClickListener, UrlSuggestionController.UrlBarCallback {


    private Context context;

    private UrlField urlField;

    private Toolbar toolbar;

    private ImageButton clearUrlButton;

    private StopReloadButton stopReloadButton;

    private ImageButton qrcodeButton;

    private FrameLayout qrcodeLayout;

    private ImageButton uaButton;

    private TextView uaNoticeText;

    private View uaLayout;

    private View uaFakePadding;

    /**
     * Set true by showUaNotice just before the expand animation, and cleared by both hide paths in
     * setUaNoticeVisible; showUaNotice checks it to reset a notice already on screen before
     * replaying.
     */
    private boolean uaNoticeShowing; // ua 提示是否正在显示

    private BrowserTab currentTab; // the tab shown in the url bar

    /**
     * Only captured when applyTab switches to a different tab, so it keeps that tab's first
     * applied url; applyTab treats a native-page value here as a mode change, which schedules the
     * notice.
     */
    private String currentUrl; // the url of that tab when it was applied

    private org.chromium.qrcode.QrCodePopup qrPopup;

    /**
     * Holds the mode the UA button currently shows, which can differ from the tab's own agent
     * after applyUaMode applies a stored default for typed text; native pages and an emptied field
     * reset it to 0.
     */
    private int uaMode; // 0--default,1--android,2--pc,3--iPad

    private UrlSuggestionController urlBarHelper;

    /**
     * Created without a Looper argument, so its messages run on the looper of the thread that
     * constructs this controller.
     */
    private Handler uiHandler;
    /**
     * Handled by setUaNoticeVisible(true), which plays the shrink animation and then hides the
     * notice; showUaNotice posts it 4000 ms after its expand animation ends.
     */
    private static final int INFLATE_UA_NOTICE_TEXT = 0;
    /**
     * Handled by showUaNotice; scheduleUaNoticeHide posts it with a 500 ms delay.
     */
    private static final int SHOULD_INFLATE_UA_NOTICE_TEXT = 1;

    /**
     * While true, updateUrlContent and updateProgress return at once, back presses are consumed,
     * and onResume and onPause show and hide the keyboard for the url field.
     */
    private boolean inPopupMode;


    /**
     * The handler is built before the toolbar check, so uiHandler exists even when the toolbar is
     * null, while context and every view field stay null in that case.
     */
    public UrlBarController(Context context, Toolbar toolbar) {
        uaNoticeShowing = false;

        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case INFLATE_UA_NOTICE_TEXT:
                        setUaNoticeVisible(true);
                        break;
                    case SHOULD_INFLATE_UA_NOTICE_TEXT:
                        showUaNotice();
                        break;
                }
            }
        };
        if (toolbar == null)
            return;

        this.context = context;
        this.toolbar = toolbar;

        urlField = (UrlField) toolbar.findViewById(R.id.toolbar_url);
        clearUrlButton = (ImageButton) toolbar.findViewById(R.id.toolbar_clear_url);
        clearUrlButton.setOnClickListener(this);
        // The suggestion controller receives this object both as its callback and, through
        // setUrlBarHelper, as its helper; urlField.initialize runs afterwards so the field is
        // handed a controller that is already wired.
        urlBarHelper = new UrlSuggestionController(context, urlField, this.toolbar, this);
        urlBarHelper.setUrlBarHelper(this);
        urlField.initialize(urlBarHelper);

        stopReloadButton = (StopReloadButton) this.toolbar.findViewById(R.id.toolbar_stop_reload);
        // The button starts disabled and shows no state until updateReloadButton or
        // updateReloadButtonForTab sees a non-native page and enables it.
        stopReloadButton.initialize(this);
        stopReloadButton.setEnabled(false);

        qrcodeButton = (ImageButton) this.toolbar.findViewById(R.id.toolbar_qrcode);
        qrcodeLayout = (FrameLayout) this.toolbar.findViewById(R.id.toolbar_qrcode_layout);
        // The listener sits on the enclosing layout rather than on qrcodeButton, so onClick
        // receives the toolbar_qrcode_layout id.
        qrcodeLayout.setOnClickListener(this);

        uaButton = (ImageButton) this.toolbar.findViewById(R.id.toolbar_ua);
        uaButton.setOnClickListener(this);
        uaButton.setVisibility(View.VISIBLE);
        uaButton.setImageResource(R.drawable.defaultweb);
        // Mode 0 matches the defaultweb icon set just above, keeping uaMode and the icon in step
        // from the start.
        uaMode = 0;

        uaNoticeText = (TextView) this.toolbar.findViewById(R.id.toolbar_ua_notice);

        uaLayout = this.toolbar.findViewById(R.id.toolbar_ua_layout);
        uaLayout.setOnClickListener(this);

        uaFakePadding = this.toolbar.findViewById(R.id.toolbar_ua_fake_padding);
        uaFakePadding.setVisibility(View.GONE);    // 无须显示该view
    }

    @Deprecated
    public void updateUrlContent(String displayUrl, // URL to display
                                 String homeUrl,
                                 boolean inLoad) {

        if (inPopupMode) {
            return;
        }

        if (TextUtils.equals(homeUrl, "about:blank")) {
            displayUrl = "";
        } else if (TextUtils.equals(displayUrl, "about:blank")) {
            displayUrl = homeUrl;
        }

        if (!TextUtils.equals(urlField.getEditableText().toString(), displayUrl)) {
            urlField.setOmniboxText(displayUrl);
        }
        onUrlUpdated(homeUrl);
        // The stop/reload state is taken from the passed home url and load flag, not from
        // TabManager.
        updateReloadButton(homeUrl, inLoad);
    }

    /**
     * Progress updates are not shown.
     *
     * @param progress the progress value.
     */
    public void updateProgress(int progress) {
        if (inPopupMode) {
            return;
        }
    }

    /**
     * Native pages disable the button; otherwise it shows stop while loading and reload when not.
     *
     * @param homeUrl
     */
    private void updateReloadButton(String homeUrl, boolean inLoad) {
        // Native pages are detected through AppUtils.isNativePage; for them the button is disabled
        // and given the greyed reload image regardless of inLoad.
        if (isNativePageUrl(homeUrl)) {
            stopReloadButton.setEnabled(false);
            stopReloadButton.setImageResource(R.drawable.toolbar_reload_disabled);
        } else {
            stopReloadButton.setEnabled(true);
            if (inLoad) {
                stopReloadButton.setImageResource(R.drawable.toolbar_stop_normal);
            } else {
                stopReloadButton.setImageResource(R.drawable.toolbar_reload_normal);
            }
        }
    }


    /**
     * In popup mode the keyboard is reopened for the url field when the host resumes and closed
     * again in onPause.
     */
    public void onResume() {
        if (inPopupMode) {
            AppUtils.setKeyboardVisibility(context, urlField, true);
        }
    }

    public void onPause() {
        if (inPopupMode) {
            AppUtils.setKeyboardVisibility(context, urlField, false);
        }
    }

    /**
     * 系统onBackPressed事件，由于功能之后返回true
     *
     * @return
     */
    public boolean handleBackPressed() {
        // Returning true tells the caller the back press was consumed; popup mode is checked
        // first, then an open suggestion list is dismissed, and only when neither applies does the
        // caller handle the press.
        if (inPopupMode) {
            return true;
        }

        if (urlBarHelper.isShowing()) {
            urlBarHelper.dismissPopup();
            return true;
        }

        return false;
    }

    /**
     * Dispatches on the view id. The UA branch runs only when a tab is applied and that tab is not
     * in a delayed UA switch. On a native page the popup opens in desktop mode, and only when
     * uaMode is non-zero: for example, typing "example.com" with a stored mode of 2 makes
     * onAfterTextChanged set uaMode to 2, so the click offers the popup that saves the mode for
     * that host and loads the typed url.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.toolbar_stop_reload == id) {
            BrowserConsole.getInstance(context).refresh();
        } else if (R.id.toolbar_clear_url == id) {
            urlField.setText("");
        } else if (R.id.toolbar_qrcode_layout == id) {
            showQRPopup();
            EventLogger.onEvent(context, "Toolbar_QR");
        } else if (currentTab != null
                && !currentTab.getIsDelaySwitchUA()
                && (R.id.toolbar_ua == id || R.id.toolbar_ua_layout == id)) {
            if (currentTab == null || isNativePageUrl(currentTab.getUrl())) {
                if (uaMode != 0) {
                    setUaNoticeVisible(false);
                    showUaPopup(true);
                }
            } else {
                // 设置ua提示为不可见
                setUaNoticeVisible(false);
                EventLogger.onEvent(context, "Toolbar_ua");
                showUaPopup(false);
            }
        }


    }

    @Override
    public void onTextChanged(boolean textNotEmpty) {
    }

    @Override
    public void onAfterTextChanged(String url) {
        // The typed text is turned into a page url. When that url is non-empty, the stored mode
        // for it is looked up, and 0 from the per-url lookup means no stored choice, so the app
        // setting is used instead. When the filter gives nothing and the field is empty, the
        // button returns to the default icon and mode 0. When the filter gives nothing but text
        // remains, nothing changes.
        String pageUrl = AutocompleteMatcher.smartUrlFilter(url);
        if (!TextUtils.isEmpty(pageUrl)) {
            int srcDefault = UaSwitchDb.getDefualtUA(context, pageUrl);
                /*
                 * 用户未操作,按设置
                 */
            if (srcDefault == 0) {
                srcDefault = UaSwitchDb.getSettingDefaultUA(context);
            }
            // applyUaMode only redraws the button and updates uaMode; the tab's own user agent is
            // left unchanged.
            applyUaMode(currentTab, srcDefault);
        } else if (TextUtils.isEmpty(url)) {
            setUaNoticeVisible(false);
            uaButton.setImageResource(R.drawable.defaultweb);
            uaMode = 0;
            uaFakePadding.setVisibility(View.GONE);    // 无须显示该view
            setUrlFieldMargin(toolbar.getResources().getDimensionPixelSize(
                    R.dimen.url_field_margin_when_button_gone));
        }
    }

    @Override
    public void onNavigete(String url) {
        // The url goes to BrowserConsole with the same action code that pasteAndGo uses.
        BrowserConsole.getInstance(context).handleAction(65863681, url);
        EventLogger.onEvent(context, "urlbar_navigate");
    }

    @Override
    public void onSuggestChanged(AutocompleteMatch match) {
        if (urlField != null) {
            urlField.inlineAutocomplete(match);
        }
    }

    @Override
    public void onCopyUrl() {
        // The copied value is the current tab's url from BrowserConsole, not the field's text;
        // with no url the method returns without a toast.
        String homeUrl = BrowserConsole.getInstance(context).getUrlInCurrentTab();
        if (TextUtils.isEmpty(homeUrl)) {
            return;
        }
        // Any exception from the clipboard or the toast is passed to
        // AppUtils.handleCaughtException, so a failure skips the success toast.
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", homeUrl);
            cm.setPrimaryClip(clip);
            Toast.makeText(context, context.getResources().getString(R.string.copy_success),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    @Override
    public void onPasteAndGo() {
        pasteAndGo(context);
    }

    /** Opens the clipboard text, as an address or a search; the new-tab page's field uses it too. */
    public static void pasteAndGo(Context context) {
        String text = "";
        try {
            ClipboardManager clipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipMan != null && clipMan.hasPrimaryClip()) {
                ClipData cdata = clipMan.getPrimaryClip();
                if (cdata != null) {
                    ClipData.Item item = cdata.getItemAt(0);
                    if (item != null) {
                        text = (item.getText() != null ? item.getText().toString() : "");
                        if (text != null && text.length() > 1024) {
                            text = text.substring(0, 1024);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, context.getResources().getString(R.string.clip_board_empty),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AutocompleteController autocompleteController = AutocompleteController.getInstance();
        AutocompleteMatch autocompleteMatch = autocompleteController.classify(text);

        if (autocompleteMatch != null) {
            String pasteURL = autocompleteMatch.getUrl();
            BrowserConsole.getInstance(context).handleAction(65863681, pasteURL);
        }
    }

    public void focus() {
        // Do nothing.
    }

    /**
     * Updates the clear and QR code buttons when the url field's focus changes.
     */
    public void setUrlFieldFocusChanged() {
        if (urlField.hasFocus()) {
            boolean textEmpty = TextUtils.isEmpty(urlField.getText().toString());
            clearUrlButton.setVisibility(textEmpty ? View.GONE : View.VISIBLE);
            qrcodeLayout.setVisibility(View.GONE);
        } else {
            clearUrlButton.setVisibility(View.GONE);
            if (isNativePageUrl(urlField.getText().toString())) {
                qrcodeLayout.setVisibility(View.GONE);
            } else {
                qrcodeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the focused state is handled; when unfocused, the clear button stays hidden as
     * setUrlFieldFocusChanged left it.
     */
    public void setUrlFieldTextChanged() {
        if (urlField.hasFocus()) {
            boolean textEmpty = TextUtils.isEmpty(urlField.getText().toString());
            clearUrlButton.setVisibility(textEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 返回Toolbar
     *
     * @return
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    public UrlField getUrlFiled() {
        return urlField;
    }

    /**
     * Returns at once for a null tab. applyTab runs before the field text is written, so its
     * non-empty-text check sees the field's previous contents. The stop/reload image comes from
     * TabManager's current tab, which may not be the tab passed in.
     */
    public void updateUrlBarStates(BrowserTab tab, String title, String url,
                                   boolean loading, int progress) {
        if (tab == null) {
            return;
        }
        if (urlBarHelper != null) {
            urlBarHelper.hideSuggestions();
        }
        applyTab(tab, false);
        updateReloadButtonForTab();
        // update url.
        if (tab.getUrl().equals("about:blank")) {
            urlField.setOmniboxText("");
            urlField.requestFocus();
        } else {
            urlField.setOmniboxText(url);
            // This local shadows the currentTab field and reads TabManager directly.
            BrowserTab currentTab = TabManager.getInstance(context).getCurrentTab();
            if (currentTab != null
                    && currentTab.getCurrentPage() != null) {
                currentTab.getCurrentPage().requestFocus();
            }
        }
    }

    /**
     * Same action as a click on the stop/reload id: BrowserConsole's refresh.
     */
    public void stopReload() {
        BrowserConsole.getInstance(context).refresh();
    }

    /**
     * Stops every tab TabManager reports, not only the one shown.
     */
    public void stopAll() {
        for (BrowserTab tab : TabManager.getInstance(context).getAllTabs()) {
            tab.stop();
        }
    }

    public void reloadAll() {
        for (BrowserTab tab : TabManager.getInstance(context).getAllTabs()) {
            tab.refresh();
        }
    }

    /**
     * Same decision as updateReloadButton, but the url and the loading state come from
     * TabManager's current tab; with no tab the button is left as it is.
     */
    private void updateReloadButtonForTab() {

        BrowserTab currentTab = TabManager.getInstance(context).getCurrentTab();
        if (currentTab == null) {
            return;
        }
        if (isNativePageUrl(currentTab.getUrl())) {
            stopReloadButton.setEnabled(false);
            stopReloadButton.setImageResource(R.drawable.toolbar_reload_disabled);
        } else {
            stopReloadButton.setEnabled(true);
            if (currentTab != null && currentTab.inLoading()) {
                stopReloadButton.setImageResource(R.drawable.toolbar_stop_normal);
            } else {
                stopReloadButton.setImageResource(R.drawable.toolbar_reload_normal);
            }
        }
    }

    /**
     * The popup is created on first use and then reused; it shows the current tab's url anchored
     * at the QR layout, sized by the pop_qrcode_width dimension, and does nothing when no tab is
     * current.
     */
    public void showQRPopup() {
        BrowserTab browserTab = TabManager.getInstance(context).getCurrentTab();
        if (browserTab == null) {
            return;
        }
        String url = browserTab.getUrl();
        if (qrPopup == null) {
            qrPopup = new org.chromium.qrcode.QrCodePopup(toolbar);
        }
        int qrcodeWidth = context.getResources().getDimensionPixelSize(R.dimen.pop_qrcode_width);
        qrPopup.show(toolbar, qrcodeLayout, url, qrcodeWidth);
    }

    private boolean isNativePageUrl(String url) {
        return AppUtils.isNativePage(url);
    }

    /**
     * On a switch to a different tab, its url and agent mode are recorded first, so later checks
     * compare against that tab. A native page resets the button to default and returns; an
     * exception from that check is logged and the web-page path continues. If the tab, its mode
     * and non-blank field text are all unchanged, nothing is redrawn.
     */
    private void applyTab(BrowserTab browserTab, boolean fromAutoGuess) {
        if (browserTab != null && currentTab != browserTab) {
            currentUrl = browserTab.getUrl();
            uaMode = browserTab.getUseDesktopUserAgent();
        }
        if (fromAutoGuess) {
            setUaNoticeVisible(false);
        }


        try {
            if (isNativePageUrl(browserTab.getUrl())) {
                setUaNoticeVisible(false);
                uaButton.setImageResource(R.drawable.defaultweb);
                uaMode = 0;
                uaFakePadding.setVisibility(View.GONE);
                setUrlFieldMargin(toolbar.getResources().getDimensionPixelSize(
                        R.dimen.url_field_margin_when_button_gone));
                currentTab = browserTab;
                return;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        if (currentTab == browserTab
                && browserTab.getUseDesktopUserAgent() == uaMode
                && !TextUtils.isEmpty(urlField.getText().toString().trim())) {
            return;
        }

        // 设置ua提示为不可见
        setUaNoticeVisible(false);
        currentTab = browserTab;
        uaButton.setVisibility(View.VISIBLE);
        uaLayout.setVisibility(View.VISIBLE);
        setUrlFieldMargin(0);

        // 更新ua图标
        int uaButtonId = R.drawable.viewicon_pc_on;
        // Mode 1 selects the android icon, 3 the ipad icon, and any other value, including 0 and
        // 2, keeps the pc icon.
        if (browserTab.getUseDesktopUserAgent() == 1) {
            uaButtonId = R.drawable.viewicon_android_on;
        } else if (browserTab.getUseDesktopUserAgent() == 3) {
            /* 3--ipad */
            uaButtonId = R.drawable.viewicon_ipad_on;
        }
        uaButton.setImageResource(uaButtonId);
        // For a tab already applied, a mode change is counted when its first applied url was
        // native or its agent differs from uaMode. Example: a tab is applied on a native page, so
        // uaMode becomes 0 and currentUrl is native; when it later loads a web page with mode 2,
        // the pc icon is set, uaMode becomes 2, and the notice is scheduled unless the tab came
        // from a WebView transport message. Calls marked as auto-guess never count as a change.
        boolean modechanged = !fromAutoGuess
                && (isNativePageUrl(currentUrl) || (browserTab.getUseDesktopUserAgent() != uaMode));

        if (modechanged) {
            uaMode = browserTab.getUseDesktopUserAgent();
            if (!browserTab.getIsFromWebViewTransportMsg()) {
                scheduleUaNoticeHide();
            }
        }
    }

    /**
     * Called from onAfterTextChanged with a stored or configured mode. A null tab or mode 0
     * changes nothing, and an equal mode skips the redraw. Example: uaMode 2 and srcDefault 3 give
     * the ipad icon and uaMode 3, with no notice scheduled.
     */
    private void applyUaMode(BrowserTab browserTab, int srcDefault) {
        if (browserTab == null || srcDefault == 0) {
            return;
        }

        if (uaMode != srcDefault) {
            // 设置ua提示为不可见
            setUaNoticeVisible(false);
            uaButton.setVisibility(View.VISIBLE);
            uaLayout.setVisibility(View.VISIBLE);
            setUrlFieldMargin(0);

            // 更新ua图标
            int uaButtonId = R.drawable.viewicon_pc_on;
            if (srcDefault == 1) {
                uaButtonId = R.drawable.viewicon_android_on;
            } else if (srcDefault == 3) {
                /* 3--ipad */
                uaButtonId = R.drawable.viewicon_ipad_on;
            }
            uaButton.setImageResource(uaButtonId);
            uaMode = srcDefault;
        }
    }

    /**
     * Does nothing while PhoenixWindowUtils reports its main switch on. Otherwise only the start
     * margin is set, and the field's layout params must be LinearLayout.LayoutParams for the cast
     * to hold.
     */
    private void setUrlFieldMargin(int sideMargin) {
        if (PhoenixWindowUtils.getInstance() != null && PhoenixWindowUtils.getInstance().isPhoenixMainSwitchOn()) {
            return;
        }
        LinearLayout.LayoutParams urlLp = (LinearLayout.LayoutParams) urlField.getLayoutParams();
        urlLp.setMarginStart(sideMargin);
        urlField.setLayoutParams(urlLp);
    }

    /**
     * Posts the message that runs showUaNotice after 500 ms. Removing any pending copy first means
     * several calls within that window produce a single notice.
     */
    private void scheduleUaNoticeHide() {
        uiHandler.removeMessages(SHOULD_INFLATE_UA_NOTICE_TEXT);
        uiHandler.sendEmptyMessageDelayed(SHOULD_INFLATE_UA_NOTICE_TEXT, 500);
    }

    /**
     * Cancels a pending shrink so an older 4000 ms timer cannot collapse the new notice. The text
     * follows the tab's agent: 1 gives android, 3 gives ipad, and any other value gives pc.
     * measure(0, 0) passes UNSPECIFIED specs, so endWidth is the text's natural width. Timeline:
     * 500 ms delay, a 300 ms expand, 4000 ms on screen, then a 300 ms shrink.
     */
    private void showUaNotice() {
        uiHandler.removeMessages(INFLATE_UA_NOTICE_TEXT);

        if (currentTab == null) {
            return;
        }
        int noticeTextId = R.string.ua_notice_pc;

        if (currentTab.getUseDesktopUserAgent() == 1) {
            noticeTextId = R.string.ua_notice_android;
        } else if (currentTab.getUseDesktopUserAgent() == 3) {
            noticeTextId = R.string.ua_notice_ipad;
        }

        // A notice already on screen is reset to hidden first, so the expand always starts from
        // zero width with fresh text.
        if (uaNoticeShowing) {
            uaNoticeText.setVisibility(View.GONE);
            uaFakePadding.setVisibility(View.GONE);

            uaNoticeText.setText("");
            uaLayout.setBackground(null);
            uaNoticeShowing = false;
        }

        uaNoticeText.setText(noticeTextId);
        uaNoticeText.measure(0, 0);
        uaNoticeShowing = true;
        int endWidth = uaNoticeText.getMeasuredWidth();

        WidthAnimation expandAnim = new WidthAnimation(uaNoticeText, 0, endWidth);
        expandAnim.setDuration(300);
        expandAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                uiHandler.removeMessages(INFLATE_UA_NOTICE_TEXT);
                // 4秒后缩减动画
                uiHandler.sendEmptyMessageDelayed(INFLATE_UA_NOTICE_TEXT, 4000);
            }
        });

        // The text, spacer and tag background are made visible together; WidthAnimation's
        // constructor has already set the width to 0, so the text grows from nothing.
        uaNoticeText.setVisibility(View.VISIBLE);
        uaFakePadding.setVisibility(View.VISIBLE);
        uaLayout.setBackgroundResource(R.drawable.tagbackground);
        uaNoticeText.startAnimation(expandAnim);

    }

    /**
     * Both paths cancel a pending shrink message. With false, the notice disappears at once and
     * its state is reset. With true, the text is measured again at its natural width and shrunk to
     * 0 over 300 ms, and the same reset runs when the animation ends.
     */
    private void setUaNoticeVisible(boolean show) {
        uiHandler.removeMessages(INFLATE_UA_NOTICE_TEXT);

        if (!show) {
            uaNoticeText.setVisibility(View.GONE);
            uaFakePadding.setVisibility(View.GONE);

            uaNoticeText.setText("");
            uaLayout.setBackground(null);
            uaNoticeShowing = false;
            return;
        }

        uaNoticeText.measure(0, 0);
        int startWidth = uaNoticeText.getMeasuredWidth();

        WidthAnimation shrinkAnim = new WidthAnimation(uaNoticeText, startWidth, 0);
        shrinkAnim.setDuration(300);
        shrinkAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                uaNoticeText.setVisibility(View.GONE);
                uaFakePadding.setVisibility(View.GONE);
                uaNoticeText.setText("");
                uaLayout.setBackground(null);
                uaNoticeShowing = false;
            }
        });

        uaNoticeText.startAnimation(shrinkAnim);
    }

    /**
     * Builds a popup with three agent choices and a delete entry, using the item for mode 2
     * (ua_pc), mode 3 (ua_ipad) and mode 1 (ua_pad). With desktopMode true, a choice stores the
     * mode for the typed url's host, sets it on the tab and loads that url. Otherwise the page
     * cache is cleared and the tab's handleUAChanged switches the agent.
     */
    private void showUaPopup(final boolean desktopMode) {
        if (currentTab == null) {
            return;
        }

        final PopupController popup = new PopupController();
        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup content = (ViewGroup) inflater.inflate(R.layout.ua_toggle_layout, null);

        int uaModeInLoop = uaMode;
        final View ua_pc_view = content.findViewById(R.id.ua_pc);
        // The pc item is selected unless the mode is 1 or 3, so modes 0 and 2 both show it as
        // selected.
        ua_pc_view.setSelected(!(uaModeInLoop == 3 || uaModeInLoop == 1));
        // The target url is taken from the field once, when the popup opens; text typed while it
        // is showing is not used.
        final String targetUrl = AutocompleteMatcher.smartUrlFilter(urlField.getText().toString().trim());
        ua_pc_view.setOnClickListener(new OnClickListener() {

                                          @Override
                                          public void onClick(View view) {
                                              // The selection toggle only changes the item's look
                                              // before the popup closes; the mode itself is
                                              // applied below.
                                              ua_pc_view.setSelected(!ua_pc_view.isSelected());
                                              popup.hidePopup();
                                              try {
                                                  if (desktopMode) {
                                                      UaSwitchDb.saveUaAndUrl(context,
                                                              UrlUtils.getHost(targetUrl, false), null,
                                                              2);
                                                      currentTab.setUserDesktopUserAgent(2);
                                                      currentTab.loadUrl(targetUrl);

                                                  } else {
                                                      currentTab.getCurrentPage().clearCache(true);
                                                      currentTab.handleUAChanged(2);
                                                      EventLogger.onEvent(context,"Toolbar_ua_pc");
                                                  }
                                              } catch (Exception e) {
                                                  AppUtils.handleCaughtException(e);
                                              }
                                          }
                                      }
        );

        final View ua_ipad_view = content.findViewById(R.id.ua_ipad);
        ImageView ipadIcon = (ImageView) content.findViewById(R.id.ipad_icon);
        TextView ipadTitle = (TextView) content.findViewById(R.id.ipad_title);
        TextView ipadInfo = (TextView) content.findViewById(R.id.ipad_info);
        ipadIcon.setImageResource(R.drawable.ua_ipad_bg_selector);
        ipadTitle.setText(R.string.string_ipad);
        ipadInfo.setText(R.string.string_ipad_info);
        ua_ipad_view.setSelected(uaModeInLoop == 3);
        ua_ipad_view.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                ua_ipad_view.setSelected(!ua_ipad_view.isSelected());
                                                popup.hidePopup();
                                                try {
                                                    if (desktopMode) {
                                                        UaSwitchDb.saveUaAndUrl(context,
                                                                UrlUtils.getHost(targetUrl, false), null,
                                                                3);
                                                        currentTab.setUserDesktopUserAgent(3);
                                                        currentTab.loadUrl(targetUrl);
                                                    } else {
                                                        currentTab.getCurrentPage()
                                                                .clearCache(true);
                                                        currentTab.handleUAChanged(3);
                                                        EventLogger.onEvent(context,"Toolbar_ua_ipad");
                                                    }
                                                } catch (Exception e) {
                                                    AppUtils.handleCaughtException(e);
                                                }
                                            }
                                        }
        );

        final View ua_pad_view = content.findViewById(R.id.ua_pad);
        ua_pad_view.setSelected(uaModeInLoop == 1);
        ua_pad_view.setOnClickListener(new OnClickListener() {

                                           @Override
                                           public void onClick(View view) {
                                               ua_pad_view.setSelected(!ua_pad_view.isSelected());
                                               popup.hidePopup();
                                               try {
                                                   if (desktopMode) {
                                                       UaSwitchDb.saveUaAndUrl(context,
                                                               UrlUtils.getHost(targetUrl, false), null,
                                                               1);
                                                       currentTab.setUserDesktopUserAgent(1);
                                                       currentTab.loadUrl(targetUrl);
                                                   } else {
                                                       currentTab.getCurrentPage().clearCache(true);
                                                       currentTab.handleUAChanged(1);
                                                       EventLogger.onEvent(context,"Toolbar_ua_android");
                                                   }
                                               } catch (Exception e) {
                                                   AppUtils.handleCaughtException(e);
                                               }
                                           }
                                       }
        );

        // delete button
        content.findViewById(R.id.delete_from_ua_db_l).setOnClickListener(new OnClickListener() {
                                                                              // Removes the stored mode for a host, taken from the
                                                                              // typed url in desktop mode or from the tab's url
                                                                              // when that url is non-empty, then clears the page
                                                                              // cache in either case.
                                                                              @Override
                                                                              public void onClick(View view) {
                                                                                  popup.hidePopup();
                                                                                  String currentUrl = currentTab
                                                                                          .getUrl();
                                                                                  if (desktopMode) {
                                                                                      UaSwitchDb.deleteUAItem(
                                                                                              context,
                                                                                              UrlUtils.getHost(targetUrl,
                                                                                                      false),
                                                                                              0);
                                                                                  } else if (!TextUtils
                                                                                          .isEmpty(currentUrl)) {
                                                                                      UaSwitchDb.deleteUAItem(
                                                                                              context,
                                                                                              UrlUtils.getHost(currentUrl,
                                                                                                      false),
                                                                                              0);
                                                                                  }

                                                                                  currentTab.getCurrentPage()
                                                                                          .clearCache(true);
                                                                              }
                                                                          }
        );

        // The popup is sized to wrap its content.
        popup.createPopup(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                true);

        // The popup drops below the toolbar, shifted left of the UA layout by 49dp and up by 14dp:
        // with the layout at x=600 and 49dp equal to 147 px, the popup's left edge falls at 453.
        int mOffsetLeft = AppUtils.dp2px(context, 49.0F);
        int mOffsetTop = AppUtils.dp2px(context, 14.0F);
        popup.showAsDropDown(toolbar, content, uaLayout.getLeft() - mOffsetLeft, -mOffsetTop);
    }

    /**
     * Url 更新时触发
     *
     * @param url the new url.
     */
    private void onUrlUpdated(String url) {
    }

    /**
     * Animates a view's layout width between two pixel values by rewriting its layout params on
     * each frame. Views without layout params are left untouched.
     */
    private class WidthAnimation extends Animation {
        private int startWidth;
        private int endWidth;
        private View view;

        public WidthAnimation(View view, int startWidth, int endWidth) {
            this.view = view;
            this.startWidth = startWidth;
            this.endWidth = endWidth;

            // The start width is applied at once, so the view does not appear at its old width
            // before the first frame.
            ViewGroup.LayoutParams lp = this.view.getLayoutParams();
            if (lp == null) {
                return;
            }
            lp.width = this.startWidth;
            this.view.setLayoutParams(lp);

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                return;
            }

            // Linear in the interpolated time, truncated to an int: from 0 to 120, a time of 0.25
            // gives 30; from 120 to 0, the same time gives 90.
            int newWidth = (int) ((endWidth - startWidth) * interpolatedTime + startWidth);
            lp.width = newWidth;

            view.setLayoutParams(lp);
        }
    }

}
