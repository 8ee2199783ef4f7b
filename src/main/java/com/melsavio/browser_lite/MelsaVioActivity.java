/*
 * Hosts the browser's main screen. onCreate registers a download-notification receiver and sets up
 * the system UI, then either builds the browser at once or first runs a Chromium data import or a
 * background new-tab-page update behind a spinner; each path ends in initBrowser. The ready flag
 * gates lifecycle, key, back and activity-result handling, and onDestroy exits the process while
 * it is false. VIEW and WEB_SEARCH intents, at launch or through onNewIntent, become new tabs
 * through BrowserConsole, and key combinations in onKeyUp switch, close, restore and reload tabs.
 * The closing flag, set by finish or a window close click and cleared in onStart, decides whether
 * onPause saves or deletes tab states.
 */
package com.melsavio.browser_lite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.melsavio.account.login.LoginManager;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.util.HeadPhotoManager;
import com.melsavio.appupdate.AppUpdateManager;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.ChromiumDataImporter;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.download.NotifyClickReceiver;
import com.melsavio.browser_lite.prefs.BrowserPrefs;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DataPathUtils;
import com.melsavio.browser_lite.util.DefaultBrowserManager;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.storage.ConfigManager;
import com.miterix.window.PhoenixOsHelper;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.adblockplus.libadblockplus.android.settings.AdblockHelper;
import org.chromium.chrome.shell.ClosedTabHistory;
import org.chromium.chrome.shell.menu.RightPanelManager;

public class MelsaVioActivity extends AppCompatActivity {

    /**
     * Becomes true in onCreate when no import is pending, or at the end of initBrowser. While it
     * is false, key events are swallowed, lifecycle hooks skip BrowserConsole, and onDestroy calls
     * System.exit.
     */
    private boolean ready;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it (the
     * import completion and the update check) run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Time of the last back press that only showed the exit toast; 0 means none yet, so the first
     * press can never exit.
     */
    private long lastBackPressTime = 0;

    /**
     * Set by finish and by a window close click, and cleared in onStart. When it is true, onPause
     * deletes tab states instead of saving them.
     */
    private boolean closing;
    /**
     * The null check in onDestroy covers a destroy before this receiver was registered.
     */
    private NotifyClickReceiver clickReceiver;

    /**
     * Registered only for the prepopulated_ua and ad_feed configs. newConfig is the path of the
     * updated file, not its content.
     */
    ConfigManager.UpdateListener configListener = new ConfigManager.UpdateListener() {
        @Override
        public void onConfigUpdated(String configName, int version, String newConfig) {
            File file = new File(newConfig);
            Logger.w("config " + configName + " <_>" + FileUtils.readFile(newConfig));
            // A missing path or a non-regular file is ignored, although the log line above has
            // already tried to read it.
            if (!file.exists() || !file.isFile()) {
                return;
            }
            if ("prepopulated_ua".equals(configName)) {
                // The UA config is copied to a fixed name in the data directory, and the UA table
                // is reinitialised only if that copy succeeded.
                File destConfig = new File(DataPathUtils.getDataDirectory(MelsaVioActivity.this) + "/prepopulated_ua_new");
                boolean success = FileUtils.copyFile(file, destConfig);
                if (success) {
                    UaSwitchDb.initPrepopulatedUA(MelsaVioActivity.this);
                }
            }else if ("ad_feed".equals(configName)) {
                String config = FileUtils.readFile(newConfig);
                // An empty ad feed is not stored, so any earlier saved value stays in place.
                if (!TextUtils.isEmpty(config)) {
                    BrowserPrefs.putString(MelsaVioActivity.this, "ad_feed", config);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing or panning when the soft
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // When an import is due, ready stays false until initBrowser runs after the importer
        // reports it has finished.
        if (!ChromiumDataImporter.shouldUpdateVersion(this))
            ready = true;
        LoginManager.getInstance().setFileProvider(getPackageName() + ".FileProvider");
        // The data directory suffix is set before initAfterLaunch, which builds config paths from
        // DataPathUtils.getDataDirectory.
        DataPathUtils.setPrivateDataDirectorySuffix("browserlite", this);

        clickReceiver = new NotifyClickReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotifyClickReceiver.ACTION);
        registerReceiver(clickReceiver, filter);
        // Paired with AdblockHelper's release in onDestroy, which is reached only when ready is
        // true.
        AdblockHelper.get().retain(true);
        setupSystemUi();

        initAfterLaunch(savedInstanceState);

        // The update check runs 5000 ms after creation on the main-thread handler, whichever
        // startup path is still in progress.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAppUpdate();
            }
        },5000);

    }

    /**
     * Builds the ConfigManager registry for four config names, with a version map file in the data
     * directory, then listens to only two of them. Any exception is reported and swallowed, so
     * startup continues without the listeners.
     */
    private void registerConfigListeners() {
        try {
            String localConfigPath = DataPathUtils.getDataDirectory(this);
            ConfigManager.init()
                    .setConfigVersionFilePath(localConfigPath + "/prepopulated_file_version_map")
                    .append("prepopulated_ua")
                    .append("prepopulated_urls")
                    .append("ad_feed")
                    .append("promote_info")
                    .build();
            ConfigManager.getInstance().addConfigUpdateListener("prepopulated_ua", configListener);
            ConfigManager.getInstance().addConfigUpdateListener("ad_feed", configListener);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    private void checkAppUpdate() {
        AppUpdateManager.getInstance(this).checkForUpdate(false);
    }

    /**
     * Picks one of three paths. With no import due and the "order_number == 0" pref still true
     * (its default), the new-tab-page update runs first. With no import and the pref false, the
     * browser is built at once. With an import due, a spinner is shown, account data is cleared
     * and the importer is awaited. Every path ends in initBrowser.
     */
    private void initAfterLaunch(Bundle savedInstanceState) {

        // Config listeners are registered before the branch, so every startup path gets them.
        registerConfigListeners();
        if (!ChromiumDataImporter.shouldUpdateVersion(this)) {
            BookmarkManager.getInstance(this).initBookmarkDb();
            NtpDao.initNtpDb(this);
            if (BrowserPrefs.getBoolean(this, "order_number == 0", true)) {
                loadNtpDataAsync();
            } else {
                initBrowser();
            }
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            // Returning true consumes every key, including back, so the dialog cannot be dismissed
            // while the import runs.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIcon(R.drawable.app_icon);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(R.string.loading_data_title);
            progressDialog.setMessage(getResources().getString(R.string.loading_data_message));
            progressDialog.show();
            // Stored user info and the local head photo are deleted before the import starts.
            UserInfoStore.clearUserInfo(this);
            HeadPhotoManager.deleteLocalImg(this);

            ChromiumDataImporter.init(this, new ChromiumDataImporter.ImportListener() {
                @Override
                public void onFinish() {
                    // Posting to the handler moves dismiss and initBrowser onto the UI thread,
                    // whichever thread calls onFinish.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            initBrowser();
                        }
                    });
                }
            });
        }
    }

    /**
     * Inflates the layout, links BrowserConsole to this activity, and opens a tab for a VIEW URL
     * or a WEB_SEARCH query in the launch intent. If handleCreate returns false and no intent URL
     * was opened, it falls back to the startup URL, then the one-time welcome page, then a blank
     * tab. ready is set last.
     */
    private void initBrowser() {
        // Search engines are initialised before the intent is read, because buildSearchUrl needs
        // the default engine.
        SearchEngineManager.getInstance().onCreate(this);
        setContentView(R.layout.melsavio_activity_layout);
        BrowserConsole browserConsole = BrowserConsole.getInstance(this);
        browserConsole.setBrowserActivity(this);
        Intent intent = getIntent();
        String action = intent.getAction();
        boolean isUrlProcessed = false;
        if (Intent.ACTION_VIEW.equals(action)) {
            String viewUrl = getViewUrl(getIntent());
            if (!TextUtils.isEmpty(viewUrl)) {
                browserConsole.openNewTabForExternalLink(viewUrl);
                isUrlProcessed = true;
            }
        } else if (Intent.ACTION_WEB_SEARCH.equals(action)) {
            String searchUrl = buildSearchUrl(intent.getStringExtra("query"));
            if (!TextUtils.isEmpty(searchUrl)) {
                browserConsole.openNewTabForExternalLink(searchUrl);
                isUrlProcessed = true;
            }
        }

        // handleCreate is evaluated first in this condition, so it is called even when an intent
        // URL has already been opened.
        if (!browserConsole.handleCreate() && !isUrlProcessed) {
            String startupUrl = getStartupUrl();
            if (TextUtils.isEmpty(startupUrl)) {
                if (!showWelcomePageOnce())
                    browserConsole.openNewTab();
            } else {
                browserConsole.loadUrlInNewTab(startupUrl);
            }
        }
        ready = true;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {

        // A default-browser intent is consumed here and opens the settings page; nothing else in
        // that intent is processed.
        if (DefaultBrowserManager.getInstance().handleDefaultBrowserIntent(this, newIntent)) {
            BrowserUi.getInstance(this).showSettingsPage();
            return;
        }
        String action = newIntent.getAction();
        // A download notification click opens the downloads panel unless that panel is already
        // showing.
        if (NotifyClickReceiver.ACTION.equals(action)) {
            if (!RightPanelManager.getInstance(this).isShownContent(RightPanelManager.CONTENT_TYPE_DOWNLOADS))
                RightPanelManager.getInstance(this).showContent(RightPanelManager.CONTENT_TYPE_DOWNLOADS);
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            String viewUrl = getViewUrl(newIntent);
            if (!TextUtils.isEmpty(viewUrl)) {
                BrowserConsole.getInstance(this).openNewTabForExternalLink(viewUrl);
            }
        } else if (Intent.ACTION_WEB_SEARCH.equals(action)) {
            String searchUrl = buildSearchUrl(newIntent.getStringExtra("query"));
            if (!TextUtils.isEmpty(searchUrl)) {
                BrowserConsole.getInstance(this).openNewTabForExternalLink(searchUrl);
            }
        }
    }

    /**
     * Returns the intent's data URI as a string, or null for a null intent or an intent without
     * data.
     */
    private String getViewUrl(Intent intent) {
        String url = null;
        if (null != intent) {
            url = intent.getDataString();
        }
        return url;
    }

    /**
     * Fills the default engine's template by replacing every occurrence of the search-terms
     * placeholder with the URL-encoded query, using the engine's input encoding. For example, the
     * query "a b" in UTF-8 becomes "a+b". A null query yields null, and an unsupported encoding
     * leaves the placeholder replaced by an empty string.
     */
    private String buildSearchUrl(String query) {
        if (query == null) {
            return null;
        }
        SearchEngine defaultSearchEngine = SearchEngineManager.getInstance().getDefaultSearchEngine();

        String searchUrl = defaultSearchEngine.getSearchUrl();

        String output = "";
        try {
            output = URLEncoder.encode(query, defaultSearchEngine.getInputEncoding());
        } catch (UnsupportedEncodingException e) {
            AppUtils.handleCaughtException(e);
        }
        return searchUrl.replace(SearchEngineManager.getInstance().getSearchTerms(), output);
    }

    /**
     * A WEB_SEARCH intent started from inside the app loads in the current tab instead of
     * launching another activity. Every other intent goes to super, and any exception from the
     * launch, such as no matching activity, is reported instead of thrown.
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            if (intent != null && Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
                String searchUrl = buildSearchUrl(intent.getStringExtra("query"));
                if (!TextUtils.isEmpty(searchUrl)) {
                    BrowserConsole.getInstance(this).loadUrlInCurrentTab(searchUrl);
                    return;
                }
            }
            super.startActivity(intent);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Before ready, every key down is consumed. Alt+D without Ctrl focuses the URL field here, and
     * the matching key up is consumed in onKeyUp so that nothing else happens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.i("keyDown --> " + event.toString());
        if (!ready)
            return true;

        BrowserUi mainTool = BrowserUi.getInstance(this);
        if (null == mainTool)
            return false;
        if (event.isAltPressed() && !event.isCtrlPressed()) {
            if (KeyEvent.KEYCODE_D == keyCode) {
                BrowserUi.getInstance(this).getToolBar().urlFieldRequestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Most shortcuts act at key up. Escape and Back first let the right panel close itself, and
     * Escape then goes to the toolbar's back handling. Ctrl combinations without Alt act on tabs,
     * Alt combinations without Ctrl restore tabs and run toolbar actions, and bare F2, F3 and F5
     * switch or reload tabs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!ready)
            return true;

        BrowserUi mainTool = BrowserUi.getInstance(this);
        if (null == mainTool)
            return false;
        RightPanelManager rightPanelManager = RightPanelManager.getInstance(this);
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (rightPanelManager.handleBackKey())
                return true;
            return mainTool.getToolBar().onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rightPanelManager.handleBackKey()) {
                return true;
            }
        }
        if (event.isCtrlPressed() && !event.isAltPressed()) {
            TabManager tabManager = TabManager.getInstance(this);
            int tabIndex = 0;
            switch (keyCode) {
                // With a current tab, Ctrl+P is consumed and does nothing. With no tab it falls
                // through D (no bookmark, and the key is not D) into R, which shows the find view.
                case KeyEvent.KEYCODE_P: {
                    if (tabManager.getCurrentTab() != null) {
                        return true;
                    }
                    // falls through
                }
                case KeyEvent.KEYCODE_D: {
                    // Ctrl+D opens the add-bookmark popup only when the current tab's URL passes
                    // UrlUtils.isHttpUrl; otherwise it is consumed.
                    if (tabManager.getCurrentTab() != null && UrlUtils.isHttpUrl(tabManager.getCurrentTab().getUrl())) {
                        BrowserUi.getInstance(this).showAddBookmarkPopup();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_D) {
                        return true;
                    }
                    // falls through
                }
                case KeyEvent.KEYCODE_R: {
                    // Reached by Ctrl+R or by fall-through: refreshes when there is a current tab,
                    // otherwise opens the find view.
                    if (null != tabManager.getCurrentTab()) {
                        BrowserConsole.getInstance(this).refresh();
                        return true;
                    } else {
                        BrowserUi.getInstance(this).showFindView();
                        return true;
                    }
                }
                case KeyEvent.KEYCODE_TAB: {
                    tabIndex = tabManager.getCurrentTabIndex();
                    int tabCount = tabManager.getTabCount();
                    if (event.isShiftPressed())
                        tabIndex--;
                    else
                        tabIndex++;
                    // Adding tabCount before the modulo wraps in both directions. With 3 tabs,
                    // Shift from index 0 gives (-1+3)%3 = 2, and forward from index 2 gives
                    // (3+3)%3 = 0.
                    tabIndex = (tabIndex + tabCount) % tabCount;
                    // The key press is flagged on the tab strip before the current tab changes.
                    BrowserUi.getInstance(this).setTabStripKeyBoardPressed(true);
                    tabManager.setCurrentTabByIndex(tabIndex);
                    return true;
                }
                case KeyEvent.KEYCODE_E: {
                    ClosedTabHistory.getInstance().restoreTab(this);
                    return true;
                }
                case KeyEvent.KEYCODE_F: {
                    BrowserUi.getInstance(this).showFindView();
                    return true;
                }
                case KeyEvent.KEYCODE_W: {
                    // Ctrl+Shift+W deletes tab states and finishes the activity; Ctrl+W removes
                    // the current tab with the four-argument removeTab. With no tab, the key falls
                    // through F4 into T and opens a new tab.
                    if (event.isShiftPressed()) {
                        finishMelsaVioActivity();
                        return true;
                    }
                    if (null != tabManager.getCurrentTab()) {
                        tabManager.removeTab(tabManager.getCurrentTab(), true, false, true);
                        return true;
                    }
                    // falls through
                }
                case KeyEvent.KEYCODE_F4: {
                    // Ctrl+F4 uses the three-argument removeTab; with no current tab it falls
                    // through into T.
                    if (null != tabManager.getCurrentTab()) {
                        tabManager.removeTab(tabManager.getCurrentTab(), true, false);
                        return true;
                    }
                    // falls through
                }
                case KeyEvent.KEYCODE_T: {
                    // Ctrl+Shift+T restores the last closed tab and Ctrl+T opens a new one. This
                    // case is also where the W and F4 fall-throughs end.
                    if (event.isShiftPressed()) {
                        ClosedTabHistory.getInstance().restoreTab(this);
                        return true;
                    } else {
                        BrowserConsole.getInstance(this).openNewTab();
                        return true;
                    }
                }
            }
            // Ctrl keys not handled above go to super.
            return super.onKeyUp(keyCode, event);
        } else if (event.isAltPressed() && !event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_D: {
                    // Consumes the key up of Alt+D, whose action already ran in onKeyDown.
                    return true;
                }
                case KeyEvent.KEYCODE_Z: {
                    ClosedTabHistory.getInstance().restoreTab(this);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // Alt+Left and Alt+Right pass fixed toolbar action codes, with no extra data,
                    // to handleToolBarAction.
                    BrowserConsole.getInstance(this).handleToolBarAction(65798145, null);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    BrowserConsole.getInstance(this).handleToolBarAction(65798146, null);
                    return true;
                }
                default: {
                    break;
                }
            }
        } else {
            // Bare F5 refreshes only when there is a current tab; otherwise the key goes on to
            // super.
            if (keyCode == KeyEvent.KEYCODE_F5) {
                if (TabManager.getInstance(this).getCurrentTab() != null) {
                    BrowserConsole.getInstance(this).refresh();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F3) {
                TabManager tabManager = TabManager.getInstance(this);
                int n = tabManager.getCurrentTabIndex();
                int count = tabManager.getTabCount();
                // F2 selects the previous tab, F3 the next one
                if (keyCode == KeyEvent.KEYCODE_F2)
                    n--;
                else
                    n++;
                // Uses the same wrap as Ctrl+Tab, but the key is not consumed here and still
                // reaches super below.
                n = (n + count) % count;
                BrowserUi.getInstance(this).setTabStripKeyBoardPressed(true);
                tabManager.setCurrentTabByIndex(n);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once ready, every pause either deletes stored tab states (when closing is set) or saves
        // them all, then pauses the console.
        if (!ready)
            return;

        if (closing) {
            BrowserConsole.getInstance(this).deleteTabStates();
        } else {
            BrowserConsole.getInstance(this).saveAllTabStates();
        }
        BrowserConsole.getInstance(this).handlePause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start, so a closing flag set earlier does not carry into a later pause.
        closing = false;
        // Window callbacks are installed only when the helper exists and its main switch is on.
        if (PhoenixOsHelper.getInstance() != null && PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()) {
            PhoenixOsHelper.getInstance().setPhoenixWindowCallback(this, new PhoenixOsHelper.WindowListener() {
                @Override
                public void onWindowMoved(int left, int top) {
                    super.onWindowMoved(left, top);
                }

                @Override
                public boolean onWindowCloseClicked(boolean closeTab) {
                    if (closeTab) {
                        TabManager manager = TabManager.getInstance(MelsaVioActivity.this);
                        if (manager != null && manager.getCurrentTab() != null) {
                            manager.removeTab(manager.getCurrentTab(), true);
                            return true;
                        }
                    } else {
                        closing = true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!ready)
            return;
        BrowserConsole.getInstance(this).handleStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ready)
            return;
        BrowserConsole.getInstance(this).handleResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the receiver and setting the importer's static hasDestory flag happen
        // before the ready check, so both run on every destroy. Before ready, the process exits
        // with status 1 instead of tearing down the console and adblock.
        if (clickReceiver != null)
            unregisterReceiver(clickReceiver);
        ChromiumDataImporter.hasDestory = true;
        if (!ready) {
            if (!ready) {
                System.exit(1);
            }
            return;
        }
        BrowserConsole.getInstance(this).destroy();
        AdblockHelper.get().release();
    }

    @Override
    public void onBackPressed() {
        // Before ready, back uses the default behaviour. After that, BrowserConsole gets the first
        // chance; if it declines, two presses within 2000 ms exit. For example, presses at 10000
        // and 11500 ms exit, while presses at 10000 and 12500 ms show the toast again and restart
        // the window.
        if (!ready) {
            super.onBackPressed();
            return;
        }
        if (isFinishing())
            return;

        if (BrowserConsole.getInstance(this).handleBack()) {
            return;
        }
        if (lastBackPressTime != 0 && (System.currentTimeMillis() - lastBackPressTime) < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.back_press_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before ready, results are dropped entirely, including for LoginManager and super.
        if (!ready)
            return;
        // The console gets the result first. If it handles it, LoginManager and super never see it.
        if (BrowserConsole.getInstance(this).handleActivityResult(requestCode, resultCode, data))
            return;
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // PermissionManager and LoginManager both receive every permission result, in that order.
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        LoginManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change such as rotation, the landscape status bar rule is
        // reapplied before the console handles the change.
        setHideStatusBar();

        BrowserConsole.getInstance(this).onConfigurationChanged(newConfig);
    }

    /**
     * On Lollipop and later, outside the helper's multi-window mode, sets a fixed status bar
     * colour with light status-bar icons and lays content out behind the status bar. AppUtils
     * visibility and the landscape rule are then always applied.
     */
    private void setupSystemUi() {
        // 分屏模式下不设置statusbar背景色
        if (PhoenixOsHelper.getInstance() == null || !PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn() || !PhoenixOsHelper.getInstance().isMultiWindowMode(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(-921103);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        AppUtils.setSystemUiVisibility(this, false);
        setHideStatusBar();
    }

    /**
     * Public and rerun from onConfigurationChanged, so the status bar follows each orientation
     * change. The "landscape_hide_statusbar_key" pref defaults to true.
     */
    public void setHideStatusBar() {
        boolean hideStatusBarInLandscape = BrowserPrefs.getBoolean(this, "landscape_hide_statusbar_key", true);
        // 凤凰模式下不隐藏statusbar
        if (PhoenixOsHelper.getInstance() != null && PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()) {
            return;
        }
        // Passes true only when the pref (default true) and isLandscape both hold.
        if (hideStatusBarInLandscape && AppUtils.isLandscape(this)) {
            AppUtils.setStatusBarVisibility(this, true);
        } else {
            AppUtils.setStatusBarVisibility(this, false);
        }
    }

    public void finishMelsaVioActivity() {
        // Tab states are deleted at once. finish also sets closing, so the onPause that follows
        // deletes them again instead of saving.
        BrowserConsole.getInstance(this).deleteTabStates();
        finish();
    }

    @Override
    public void finish() {
        // closing is set before super.finish, so the onPause caused by finishing already sees it.
        closing = true;
        super.finish();
    }

    public String getStartupUrl() {
        // Returns a URL only when StartupType is 1: the "UserDefined" pref, falling back to one of
        // two built-in home pages chosen by AppUtils.isInternational. Any other type, including
        // the default 0, returns null, and initBrowser then shows the welcome page or a blank tab.
        if ((BrowserPrefs.getInt(this, "StartupType", 0) != 1)) {
            return null;
        }

        String startupUrl = BrowserPrefs.getString(this, "UserDefined",
                AppUtils.isInternational(this) ? "https://www.google.com/" : "https://www.baidu.com/");
        return startupUrl;
    }

    /**
     * The first call stores the current versionName under "ShowWelcomePage", opens the welcome
     * page with the version as a query parameter, launches the shortcut-key mapping screen and
     * returns true. Later calls find a non-empty value and return false whatever the version. Any
     * exception, such as a failed package lookup, is reported and returns false, so initBrowser
     * opens a plain tab.
     */
    private boolean showWelcomePageOnce() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String showWelcomePage = prefs.getString("ShowWelcomePage", new String());
            if (!TextUtils.isEmpty(showWelcomePage)) {
                return false;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ShowWelcomePage", versionName);
            // commit writes synchronously, so the flag is stored before the welcome tab opens.
            editor.commit();
            String url = String.format("http://www.welcome.example/browser/cn/welcome.html?ver=%1$s&", versionName);
            BrowserConsole.getInstance(this).openNewTab();
            BrowserConsole.getInstance(this).loadUrlInNewTab(url);
            // This call goes through the startActivity override above, which passes non-search
            // intents to super.
            startActivity(new Intent(this, MyShotcutKeyMappingActivity.class));
            return true;
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
            return false;
        }
    }

    /**
     * Shows a spinner and runs NtpDao.updateNtpDbOrderNumber in doInBackground off the UI thread.
     * onPostExecute then dismisses the spinner and calls initBrowser on the UI thread.
     */
    private void loadNtpDataAsync() {
        final ProgressDialog progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIcon(R.drawable.app_icon);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(R.string.loading_data_title);
        progressDialog.setMessage(getResources().getString(R.string.loading_data_message));
        progressDialog.show();
        ParallelAsyncTask<Void, Void, Void> task = new ParallelAsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                NtpDao.updateNtpDbOrderNumber(MelsaVioActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                progressDialog.dismiss();
                initBrowser();
            }
        };
        task.parallelExecute();
    }
}
