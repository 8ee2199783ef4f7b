/*
 * Acts as a process-wide singleton that sits between the browser activity, the tab manager and the
 * UI layer. The activity forwards its lifecycle, back and result events here, and tabs report page
 * events through handleAction, which sorts them by the high 16 bits of the action code. Events
 * from the current tab refresh the URL bar, toolbar and content view, while those from other tabs
 * take a background path that mostly declines or cancels them. Several page events debounce a save
 * of all tab states through a handler message. setBrowserActivity must run before most other
 * calls, and destroy clears the instance so the next getInstance builds a new one.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.db.HistoryDao;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.video.VideoFullscreenInjector;
import com.melsavio.browser_lite.view.ContextMenuController;
import com.melsavio.browser_lite.view.ntp.PrepopulatedNtp;
import com.melsavio.browser_lite.view.ntp.SiteInfo;
import com.melsavio.browser_lite.webview.ActionHandler;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.browser_lite.webview.FileChooserHandler;
import com.melsavio.browser_lite.webview.FileChooserHandlerImpl;
import com.melsavio.browser_lite.webview.LegacyFileChooserHandler;

import java.net.URISyntaxException;


//[重要!!!]这个类中的方法，如果Web页面不在当前的Tab中，也可能会被调用.[重要!!!]
public class BrowserConsole implements ActionHandler
{

	/**
	 * Lazily creates the single instance with a double check under sLock; once it exists, the
	 * context argument is ignored and the same instance is returned until destroy resets it.
	 */
	public static BrowserConsole getInstance(Context context) {
		if(sInstance == null) {
			synchronized (sLock) {
				if(sInstance == null) {
					sInstance = new BrowserConsole(context);
				}
			}
		}
		return sInstance;
	}

	private Activity mBrowserActivity;

	/**
	 * Must run after the activity's layout holding R.id.root is set, and before any call that uses
	 * the UI or the activity, since those fields are only filled here.
	 */
	public void setBrowserActivity(Activity activity) {
		mBrowserActivity = activity;

		ViewGroup root = (ViewGroup)mBrowserActivity.findViewById(R.id.root);
		mUIConsole = BrowserUi.getInstance(mBrowserActivity);
		mUIConsole.initUIConponents(root);

		DownloadTaskManager.getInstance().onCreate(activity);
		AutocompleteController.getInstance().onCreate(activity);
		FeedbackActivity.initFeedback(mAppContext);

		// Kept as the baseline that onConfigurationChanged compares against to detect a turn from
		// landscape to portrait.
		mOrientation = activity.getResources().getConfiguration().orientation;

	}

	public void registerTabObserver(org.chromium.chrome.shell.TabManager tabObserver) {
		mTabController.addTabObserver(tabObserver);
	}

	/*
     * 创建新的空白的Tab
     */
	public void openNewTab() {
		loadUrlInNewTab("about:blank");
	}
	
	/**
	 * Reuses an already open settings tab if there is one; otherwise it loads settings in place
	 * when the current tab shows its home page, so no extra tab is made, and in a new tab
	 * otherwise.
	 */
	public void openSettingTab() {
		final String URL_SETTING = "chrome-native://settings/";

		TabManager tabManager = mTabController;
		BrowserTab tab = tabManager.getNativeTabByUrl(URL_SETTING);
		if (tab != null) {
			tabManager.setCurrentTab(tab);
			return;
		}

		BrowserTab currentTab = tabManager.getCurrentTab();
		if (currentTab.isShowingHomePage()) {
			currentTab.loadUrl(URL_SETTING);
		} else {
			loadUrlInNewTab(URL_SETTING);
		}

	}

	/*
     * 在新的Tab中打开Url
     */
	public void openNewTabForExternalLink(String url) {
		BrowserTab tab = loadUrlInNewTab(url);
		if (tab == null) {
			return;
		}
		// With this mark set, back handling closes the tab once its history runs out, and
		// syncUIStates shows the overview or close button instead of back.
		tab.markAsFromOutLink(true);
		mTabController.cleanLastVisibleTabInfo();
	}

	/*
     * 在当前Tab中打开Url
     */
	public void loadUrlInCurrentTab(final String url)
	{
		// A per-URL value of 0 means nothing is stored for the URL. Two prepopulated entries,
		// matched by exact URL and then by substring, take the stored value of a fixed host
		// instead, and only if the result is still 0 does the global setting apply.
		int defaultUA = UaSwitchDb.getDefualtUA(mAppContext, url);
		if (defaultUA == 0) {
			for (SiteInfo siteInfo : PrepopulatedNtp.getPrepopulatedPages(mAppContext)) {
				if (TextUtils.equals(url, siteInfo.url)) {
					if (url.contains("taobao.com/t?e=m%3D2%26s%3D1ida")){
						defaultUA = UaSwitchDb.getDefualtUA(mAppContext, "www.tmall.com");
						break;
					} else if(url.contains("taobao.com/t?e=m%3D2%26s%3D4GEmC6JRl2McQipKwQz")) {
						defaultUA = UaSwitchDb.getDefualtUA(mAppContext, "jusp.tmall.com");
						break;
					}
				}
			}
		}
		int settingUA = (defaultUA == 0)?
				UaSwitchDb.getSettingDefaultUA(mBrowserActivity) :
				defaultUA;
		// The UA is set before loadUrl so that the first request of the page already uses it.
		mTabController.getCurrentTab().setUserDesktopUserAgent(settingUA);
		mTabController.getCurrentTab().loadUrl(url);

	}

	/**
	 * 刷新当前页
	 */
	public void refresh() {
		// Works as a toggle for a single button: it stops the page while it is loading and reloads
		// it otherwise.
		BrowserTab tab = mTabController.getCurrentTab();
		if (tab.inLoading()) {
			tab.stop();
		} else {
			tab.refresh();
		}
	}

	public void setLoadImage(boolean auto){
		// Changes only the settings of the current page's WebView in the current tab; other tabs
		// keep their own image setting.
		WebSettings settings = mTabController.getCurrentTab().getCurrentPage().getSettings();
		settings.setLoadsImagesAutomatically(auto);
	}

	/*
     * 在新的Tab中打开一个新的Url，并且Tab可以是不显示的
     *
     * changeCurTab==true时切换到新Tab
     */
	public BrowserTab loadUrlInNewTab(final String url) {
		return loadUrlInNewTab(url, true);
	}
	public BrowserTab loadUrlInNewTab(final String url, boolean changeCurTab) {
		return loadUrlInNewTab(url, changeCurTab, false);
	}
	/**
	 * Inserts the tab right after the current one, so with current index 2 the new tab lands at 3.
	 * It then sets the UA from the per-URL value or the global default, optionally selects the tab
	 * and loads the URL. Returns null and loads nothing when createTab fails.
	 */
	public BrowserTab loadUrlInNewTab(final String url, boolean changeCurTab, boolean fromOutLink) {

		final TabManager tabManager = mTabController;
		int tabIndex = tabManager.getCurrentTabIndex()+1;

		final BrowserTab tab = tabManager.createTab(mBrowserActivity, tabIndex);
		if (tab == null) {
			return  null;
		}
		// 根据设置设置桌面UA
		int defaultUA = UaSwitchDb.getDefualtUA(mAppContext, url);
		int settingUA = (defaultUA == 0)?
				UaSwitchDb.getSettingDefaultUA(mBrowserActivity) :
				defaultUA;
		tab.setUserDesktopUserAgent(settingUA);
		

		// 选中该页
		if (changeCurTab) {
			tabManager.setCurrentTab(tab);
		}

		tab.loadUrl(url);

		return tab;
	}

	/*
     * 获得当前Tab加载的Url
     */
	public String getUrlInCurrentTab() {
		return mTabController.getCurrentTab().getUrl();
	}

	/*
     * 获得当前Tab加载的Web页面的Title
     */
	public String getTitleInCurrentTab() {
		return mTabController.getCurrentTab().getTitle();
	}
	
	//=============================================
	// 暴露给Activity的接口
	//=============================================
	
	/*
     * 处理Back事件，返回false时交由Activity来处理
     */
	public boolean handleBack() {

		// 让BrowserUI先处理，如果它不处理，再让Tab或者TabCenter处理
		
		if (mUIConsole != null && mUIConsole.handleBack()) {
			return true;
		}
		// Reached only when the UI did not consume back; false from both lets the activity apply
		// its default behaviour.
		if (letTabOrTabCenterHandleBackEvent()) {
			return true;
		}

		return false;
	}

	public boolean handleCreate() {
		// Returns the tab manager's result of restoring the saved tab states into the activity.
		return mTabController.restoreSaveTabStates(mBrowserActivity);
	}

	/*
     * 处理Activity的onPause事件
     */
	public void handlePause() {
		mUIConsole.handlePause();

		// A showing custom view is dismissed on pause, before all tabs are paused.
		if (mUIConsole.isCustomViewShowing()) {
			mUIConsole.hideCustomView();
		}

		mTabController.pauseAllTabs();
	}
	
	/*
     * 处理Activity的onStop事件
     */
	public void handleStop() {
		// Because it is cleared here, the tab marked for removal by back navigation reaches
		// saveAllTabStates only between finish and stop.
		mPendingRemoveTab = null;
	}

	/**
	 * Synchronized because it runs both from the delayed handler message and from direct calls. A
	 * direct call drops any queued delayed save, so the states are not written a second time
	 * shortly after.
	 */
	public synchronized void saveAllTabStates() {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_DELAY_SAVE_WEB_TAB);
		}

		// destroy()之后mTabController为null
		if (mTabController != null) {
			mTabController.saveAllTabStates(mAppContext, mPendingRemoveTab);
		}
	}

	public void deleteTabStates() {
		// Does nothing after destroy, when the tab manager is null.
		if (mTabController != null) {
			mTabController.deleteSavedStateFile();
		}
	}

	/*
     * 处理Activity的onResume事件
     */
	public void handleResume() {
		// The null checks let resume arrive before setBrowserActivity or after destroy without
		// touching missing objects.
		if (mUIConsole != null)
		{
			mUIConsole.handleResume();
		}

		if (mTabController != null) {
			mTabController.resumeAllTabs();
		}
	}
	
	/*
     * 处理Activity的onDestroy事件
     */
	public void destroy() {

		// Queued delayed saves are dropped first so that none fires against the torn-down
		// instance.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

		mTabController.removeAllTabs();
		mTabController = null;

		mBrowserActivity = null;
		mUIConsole.destroy();
		mUIConsole = null;
		
		DownloadTaskManager.getInstance().onDestroy();
		AutocompleteController.getInstance().onDestroy();
		SearchEngineManager.getInstance().onDestroy();

		// A file chooser still waiting for its result is answered with RESULT_CANCELED, so the
		// page's callback does not stay pending.
		if (mFileChooserHandler != null && !mFileChooserHandler.handled())
		{
			mFileChooserHandler.onResult(Activity.RESULT_CANCELED, null);
			mFileChooserHandler = null;
		}

		// Clearing the singleton makes the next getInstance build a new instance and register it
		// again with the tab manager.
		sInstance = null;
	}

	//=============================================
	// Constructor
	//=============================================
	
	private BrowserConsole(Context context)
	{
		// The application context is stored rather than the argument, so this long-lived field
		// keeps no activity reference. Registering as the default action handler routes tab events
		// to handleAction.
		mAppContext = context.getApplicationContext();

		TabManager tabCtrl = TabManager.getInstance(context);
		tabCtrl.setDefaultActionHandler(this);
		mTabController = tabCtrl;

	}

	//=============================================
	// 实现ActionHandler接口
	//=============================================

	@Override
	public Object handleAction(int action, Object... args) {

		// Masking keeps the high 16 bits. For example, 65601537 & 0xffff0000 = 65601536 (1001 ×
		// 65536), which selects the WebView branch. Tab-category actions always return null, even
		// when handled.
		int category = action & 0xffff0000/*最高的16位代表这个方法处理某一类Action*/;

		switch (category) {
			case 65536000:
				handleTabAction(action, args);
				break;
			case 65601536:
			case 65667072:
				return handleWebViewAction(action, args);
			case 65798144:
				return handleToolBarAction(action, args);
			case 65863680:
				return handleUrlAction(action, args);
			default://未处理的Action
				break;
		}
		return  null;
	}

	private static final int MSG_DELAY_SAVE_WEB_TAB = 1;
	/**
	 * Bound to the thread that creates the instance; MSG_DELAY_SAVE_WEB_TAB calls saveAllTabStates
	 * when its delay elapses.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DELAY_SAVE_WEB_TAB) {
				saveAllTabStates();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	private void handleTabAction(int action, Object... args) {

		// Slot 0 always holds the reporting tab; the later slots depend on the action.
		BrowserTab tab = (BrowserTab)args[0];

		if (action == 65536001) {

			mUIConsole.removeContentView(tab.asView());

		} else if (action == 65536002) {

			String url = (String)args[1];

			handleWebPageDispalyed(tab, url, 0);
			syncUIStates(tab);

			// Removing before sending debounces the save: events at 0 s and 3 s leave a single
			// save at 8 s.
			if (mHandler != null) {
				mHandler.removeMessages(MSG_DELAY_SAVE_WEB_TAB);
				mHandler.sendEmptyMessageDelayed(MSG_DELAY_SAVE_WEB_TAB, 5000);
			}

		}
	}

	private Object handleUrlAction(int action, Object[] args) {
		// Only this code does anything; it loads args[0] in the current tab with the same UA
		// choice as loadUrlInCurrentTab.
		if (action == 65863681) {
			loadUrlInCurrentTab((String) args[0]);
		}

		return null;
	}

	public Object handleToolBarAction(int action, Object[] args) {
		// Each code acts on the current tab or the UI; 65798147 loads about:blank, which
		// handleWebPageDispalyed shows as the home view. Every branch returns null.
		if (action == 65798145) {
			letTabOrTabCenterHandleBackEvent();
		} else if (action == 65798146) {
			mTabController.getCurrentTab().goForward();
		} else if(action == 65798147){
			loadUrlInCurrentTab("about:blank");
		} else if (action == 65798149) {
			TabManager.getInstance(mBrowserActivity)
					.getCurrentTab().pageUp(true);
		} else if (action == 65798150) {
			TabManager.getInstance(mBrowserActivity)
					.getCurrentTab().pageDown(false);
		} else if (action == 65798151) {
			mUIConsole.showAddBookmarkPopup();
		}
		return null;
	}

	private Object handleWebViewAction(int action, Object[] args) {

		BrowserTab tab = (BrowserTab)args[0];

		// A non-current tab goes to the background path unless the action is 65601538, which is
		// always handled here, or it is 65667075 while the current tab is blank. For example,
		// 65667075 from a background tab while the current tab shows a site gets false.
		if (tab != mTabController.getCurrentTab()
				&& action != 65601538
				&& (!mTabController.getCurrentTab().isBlank() || action != 65667075)) {
			// 不在当前的Tab中
			return handleBackgroundWebViewAction(action, args);
		}

		if (action == 65601537) {
			String url = (String) args[1];

			// A page view is attached only for a real page and only once; blank loads keep the
			// home view.
			if (!"about:blank".equals(url) && !mUIConsole.isWebPageViewDisplayed(tab.asView())) {
				mUIConsole.addBackgroundWebPage(tab.asView());
			}

			syncUIStates(tab);
		} else if (action == 65601538) {
			syncUIStates(tab);
			// A non-current tab reaching this branch is paused after its states are synced.
			if (tab != mTabController.getCurrentTab()) {
				tab.callOnPause();
			}
			if (mHandler != null) {
				mHandler.removeMessages(MSG_DELAY_SAVE_WEB_TAB);
				mHandler.sendEmptyMessageDelayed(MSG_DELAY_SAVE_WEB_TAB, 5000);
			}
		} else if (action == 65601541) {
			String url = (String) args[1];

			handleWebPageDispalyed(tab, url, 0);
			syncUIStates(tab);
			if (mHandler != null) {
				mHandler.removeMessages(MSG_DELAY_SAVE_WEB_TAB);
				mHandler.sendEmptyMessageDelayed(MSG_DELAY_SAVE_WEB_TAB, 5000);
			}
		} else if (action == 65601542) {

			String url = (String) args[1];
			int error = (int) args[2];

			// The error code is passed on so that the UI can choose the view to show.
			handleWebPageDispalyed(tab, url, error);
			syncUIStates(tab);

		} else if (action == 65667075) {

			// 新窗口请求：在新Tab中接收WebView的transport消息
			Message resultMsg = (Message) args[3];
			// Returning false when there is no transport message, no current tab or no new tab
			// tells the caller that no window was made.
			if (resultMsg == null || resultMsg.obj == null) {
				return false;
			}

			TabManager tm = mTabController;
			BrowserTab srcTab = tm.getCurrentTab();
			if (srcTab == null) {
				return false;
			}

			int tabIndex = tm.getCurrentTabIndex() + 1;

			final BrowserTab newTab = tm.createTab(mBrowserActivity, tabIndex);
			if (newTab == null) {
				return false;
			}

			// 沿用当前Tab的桌面UA设置
			if (srcTab.getUseDesktopUserAgent() == 1) {
				// A source value of 1 is copied as is; any other value, including 0, becomes 2,
				// and no per-URL or global lookup happens here.
				newTab.setUserDesktopUserAgent(1);
			} else {
				newTab.setUserDesktopUserAgent(2);
			}

			// The transport message is given to the new tab before it is selected; true reports
			// the window as created.
			newTab.handleWebViewTransportMsg(resultMsg);

			// 选中该页
			tm.setCurrentTab(newTab);

			return true;
		} else if (action == 65667082) {

			// True means the URL had a custom scheme and its tab was closed; false lets the new
			// window continue.
			return handleNewCreatedWindowUrlConfiormed(tab, (String)args[1]);

		} else if (action == 65667083) {

			handleNewCreatedWindowIsDownloadPage(tab);

		} else if (action == 65667076) {

			ValueCallback<Uri[]> uploadMsg = (ValueCallback<Uri[]>) args[1];
			WebChromeClient.FileChooserParams fileChooserParams = (WebChromeClient.FileChooserParams) args[2];
			// The callback and params come from fixed slots. A new handler replaces any earlier
			// one, and the result arrives later through handleActivityResult.
			return openFileChooser(uploadMsg, fileChooserParams);

		} else if (action == 65667081) {

			ValueCallback<Uri> uploadMsg = (ValueCallback<Uri>) args[1];
			String acceptType = (String) args[2];
			String capture = (String) args[3];
			openFileChooserForApiLevelLessThan21(uploadMsg, acceptType, capture);

		} else if (action == 65667077) {

			View view = (View) args[1];
			int requestedOrientation = (Integer) args[2];
			WebChromeClient.CustomViewCallback callback = (WebChromeClient.CustomViewCallback) args[3];
			// The requested orientation and callback are passed on; showCustomView refuses a
			// second view while one is already shown.
			showCustomView(view, requestedOrientation, callback);

		} else if (action == 65667078) {

			mUIConsole.hideCustomView();

		} else if (action == 65667073
				|| action == 65667074
				|| action == 65601544) {

			// These three actions share one URL bar update that also receives the action code.
			String title = tab.getTitle();
			String url = tab.getUrl();
			boolean loading = tab.inLoading();
			int progress = tab.getProgress();

			mUIConsole.updateUrlBarStatesForTab(action, tab, title, url,loading,progress);

		} else if (action == 65601539) {

			// Slots 1 to 5 are fixed; history is recorded the same way for background tabs.
			HistoryDao.updateVisitedHistory((ContentResolver) args[1], (String) args[2],
					(String) args[3],
					(String) args[4], (Boolean) args[5]);

		} else if (action == 65601540) {

			String url = (String) args[1];
			// True means the URL was handed to another app instead of being loaded.
			return handleCustomSchemeUrl(url);

		} else if (action == 65667079) {

			// true with an origin and a callback shows the prompt; the false call with nulls below
			// hides it.
			mUIConsole.handleGeolocationPermissionPrompt(
					true,
					(String) args[1],
					(GeolocationPermissions.Callback) args[2]);

		} else if (action == 65667080) {

			mUIConsole.handleGeolocationPermissionPrompt(false, null, null);

		} else if (action == 65667084) {

			syncUIStates(tab);

		} else if (action == 65601552){

			showContextMenu(tab,(WebView.HitTestResult)args[1]);

		} else if (action == 65601546) {

			// Host and realm come from slots 2 and 3, and the WebView that stores the credentials
			// comes from slot 8.
			showHttpAuthPrompt((HttpAuthHandler) args[1], (String) args[2], (String) args[3], (WebView) args[8]);

		}

		return null;
	}

	/**
	 * For tabs not in front, new windows and file choosers get false, and custom scheme URLs get
	 * true without anything being launched. Auth requests are cancelled. Only history, pausing and
	 * the 65601544 URL bar update do real work; other actions return null.
	 */
	private Object handleBackgroundWebViewAction(int action, Object[] args) {

		BrowserTab tab = (BrowserTab)args[0];

		// 不在当前的Tab里，不需要更新UI界面
		if (action == 65667075) {
			return false;
		} else if (action == 65667082) {
			return handleNewCreatedWindowUrlConfiormed(tab, (String)args[1]);
		} else if (action == 65667083) {
			handleNewCreatedWindowIsDownloadPage(tab);
		} else if (action == 65601538) {
			tab.callOnPause();
		} else if (action == 65667076) {
			return false;
		} else if (action == 65667081) {
			return false;
		} else if (action == 65601540) {
			// 拒绝在后台Tab中加载网页
			return true;
		} else if (action == 65601546) {
			// No prompt for a background tab.
			((HttpAuthHandler) args[1]).cancel();
		} else if (action == 65601539) {
			HistoryDao.updateVisitedHistory((ContentResolver) args[1], (String) args[2],
					(String) args[3],
					(String) args[4], (Boolean) args[5]);
		} else if (action == 65601544) {
			com.orhanobut.logger.Logger.w(action + "开始更新状态" + tab.getUrl() );
			String title = tab.getTitle();
			String url = tab.getUrl();
			boolean loading = tab.inLoading();
			int progress = tab.getProgress();

			// Only the URL bar is updated here; toolbar states belong to the current tab alone.
			mUIConsole.updateUrlBarStates(tab,title, url,loading,progress);
		}

		return null;
	}


	/**
	 * A null tab or an empty URL leaves the UI as it is.
	 */
	private void handleWebPageDispalyed(BrowserTab tab, String url, int error) {
		if (tab == null) {
			return;
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// A tab opened from a transport message always shows its web view, even for about:blank,
		// because its content comes from the opener rather than from a URL load.
		if (tab.getIsFromWebViewTransportMsg()) {
			mUIConsole.showWebPageView(tab.asView(), error);
			return;
		}
		// about:blank maps to the home view and the settings URL to the native settings view;
		// anything else shows the tab's page.
		if ("about:blank".equals(url)) {
			mUIConsole.showHomeView(error);
		} else if ("chrome-native://settings/".equals(url)) {
			mUIConsole.showNativeSettingView(error);
		} else {
			mUIConsole.showWebPageView(tab.asView(), error);
		}
	}

	/**
	 * Asks for the user name and password of an HTTP authentication; they are kept for the host and
	 * realm. Cancel cancels the request.
	 */
	private void showHttpAuthPrompt(final HttpAuthHandler handler, final String host, final String realm,
			final WebView view) {
		// Builds the user name and password fields in a vertical layout; the password field masks
		// its input.
		LinearLayout fields = new LinearLayout(mBrowserActivity);
		fields.setOrientation(LinearLayout.VERTICAL);
		final EditText username = new EditText(mBrowserActivity);
		username.setHint(R.string.http_auth_username);
		final EditText password = new EditText(mBrowserActivity);
		password.setHint(R.string.http_auth_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fields.addView(username);
		fields.addView(password);
		new AlertDialog.Builder(mBrowserActivity)
				.setTitle(mBrowserActivity.getString(R.string.http_auth_title, host, realm))
				.setView(fields)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String user = username.getText().toString();
						String pass = password.getText().toString();
						// The credentials are stored on the WebView under this host and realm
						// before the request proceeds with them.
						view.setHttpAuthUsernamePassword(host, realm, user, pass);
						handler.proceed(user, pass);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the cancel button and dismissal call cancel, so the handler is
						// answered whichever way the dialog closes.
						handler.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.cancel();
					}
				})
				.show();
	}

	private void showContextMenu(BrowserTab tab, WebView.HitTestResult result) {
		Point point = tab.getTouchPoint();
		// Without a recorded touch point, no menu is shown.
		if(point != null){
			ContextMenuController controller = new ContextMenuController(tab.getCurrentPage());
			controller.showMenu(point.x, point.y, result);
		}
	}

	/*
     * 是否由Tab或者TabCenter来处理Back事件
	 * 
	 * return: false表示没有处理，交由系统来处理
	 */
	private boolean letTabOrTabCenterHandleBackEvent() {
		// Page history is tried first. A tab from an outside link then closes back to the last
		// visible tab, or the activity finishes when there is none or removal fails. Any other tab
		// returns false so that the system handles back.
		TabManager tabController = mTabController;
		BrowserTab tab = tabController.getCurrentTab();
		if (tab != null)
		{
			if (tab.goBack()) {
				return true;
			} else {
				if (tab.IsFromExternalLink()) {
					// 若父Tab存在，优先关闭当前Tab返回父Tab；否则，关闭浏览器
					if (tabController.getLastVisibleTab() != null
							&& tabController.removeTab(tab, true) != null) {
						// If removing the tab left none, a blank tab is opened so the manager does
						// not stay empty.
						if (tabController.getTabCount() <= 0) {
							openNewTab();
						}
					} else {
						// Stored so that saveAllTabStates receives this tab while the activity is
						// finishing.
						mPendingRemoveTab = tab;
						mBrowserActivity.finish();
					}
					return true;
				}
			}
		}
		return false;
	}

	/*
     * 把当前Web页面的状态，例如Url/Title等来更新顶部的UI界面
     */
	private void syncUIStates(BrowserTab tab) {

		String title = tab.getTitle();
		Log.e(TAG,"syncUIStates title = " + title);
		String url = tab.getUrl();
		boolean loading = tab.inLoading();
		int progress = tab.getProgress();

		// The URL bar is updated for any tab, but the toolbar only for the current one.
		mUIConsole.updateUrlBarStates(tab,title, url, loading, progress);

		// 更新工具栏
		BrowserTab currentTab = mTabController.getCurrentTab();
		if (currentTab == tab) {

			// While a delayed UA switch is pending, back and forward are reported as unavailable.
			boolean canGoBack = tab.canGoBack() && !currentTab.getIsDelaySwitchUA();
			boolean canGoForward = tab.canGoForward() && !currentTab.getIsDelaySwitchUA();
			boolean canOverview = false;
			boolean canClose = false;

			if (canGoBack) {
				// 显示工具栏的Back按钮
			} else {
				// 工具栏的Back按钮显示的是Close按钮
				if (tab.IsFromExternalLink()
						&& mTabController.getLastVisibleTab() != null) {
					canOverview = true;
				} else if (tab.IsFromExternalLink()
						&& mTabController.getLastVisibleTab() == null) {
					canClose = true;
				}
			}

			mUIConsole.updateToolbarStates(canGoBack, canGoForward, canOverview,
					canClose);
		}
	}

	private boolean handleNewCreatedWindowUrlConfiormed(BrowserTab tab, String url) {

		// The tab is closed first, and then a launch is tried. If no app takes the URL, the
		// browser_fallback_url extra of the intent URI is loaded in the current tab. Returns true
		// for every custom scheme, even when nothing was loaded.
		if (UrlUtils.isCustomSchemeUrl(url)) {// 是否是自定义的URL Scheme

			// 若是schemeUrl，关闭掉后台创建的Tab，让外部app响应起来
			mTabController.removeTab(tab, true);

			// 1.处理Scheme
			if (!handleCustomSchemeUrl(url)) {

				// 2.解析Intent uri，拿到fallback字段并访问
				try {
					String fallbackUrl = Intent.parseUri(url, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME)
							.getStringExtra("browser_fallback_url");// IntentUri的备用地址

					String fallbackScheme = TextUtils.isEmpty(fallbackUrl) ? null : Uri.parse(fallbackUrl).getScheme();
					if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
						// Fallback URLs with other schemes are ignored.
						mTabController.getCurrentTab().loadUrl(fallbackUrl, 2);
					}
				} catch (URISyntaxException e) {
					AppUtils.handleCaughtException(e);
				}

			}

			return true;

		}

		return false;
	}

	private void handleNewCreatedWindowIsDownloadPage(BrowserTab tab) {
		// 若是下载页面，关闭掉tab
		mTabController.removeTab(tab, true);
	}

	private boolean handleCustomSchemeUrl(String url) {

		// Ordinary URLs return false here so that the WebView loads them itself.
		if (!UrlUtils.isCustomSchemeUrl(url)) {
			return false;
		}

		try {
			// 解析schemeUrl，让外部app响应起来
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
			// The BROWSABLE category and the cleared component and selector make the intent
			// resolve by implicit matching only, not to a component named in the URI.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);

			mBrowserActivity.startActivity(intent);
			return true;
		} catch (URISyntaxException e) {
			// A malformed URI or a missing target app gives false.
			AppUtils.handleCaughtException(e);
		} catch (ActivityNotFoundException e) {
			AppUtils.handleCaughtException(e);
		}

		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Only REQUEST_CODE_FILE_SELECTED with a live handler is consumed; otherwise false lets
		// the activity handle the result.
		if (requestCode == REQUEST_CODE_FILE_SELECTED) {
			if (mFileChooserHandler != null) {
				mFileChooserHandler.onResult(resultCode, data);
				return true;
			}
		}

		return false;
	}

	private boolean openFileChooser(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams)
	{
		// Each request replaces the stored handler, so only the latest chooser receives the
		// result.
		mFileChooserHandler = new FileChooserHandlerImpl(mAppContext);
		return ((FileChooserHandlerImpl) mFileChooserHandler).openFileChooser(mBrowserActivity, uploadMsg, fileChooserParams);
	}

	// API 21以下的文件选择
	private boolean openFileChooserForApiLevelLessThan21(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
	{
		// Each request replaces the stored handler in the same way as the newer chooser does.
		mFileChooserHandler = new LegacyFileChooserHandler(mAppContext);
		return ((LegacyFileChooserHandler) mFileChooserHandler).openFileChooser(mBrowserActivity, uploadMsg, acceptType, capture);
	}

	private void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback)
	{
		// A second request is refused by calling its own callback's onCustomViewHidden at once.
		if (mUIConsole.isCustomViewShowing())
		{
			callback.onCustomViewHidden();
			return;
		}
		mUIConsole.showCustomView(view, requestedOrientation, callback);
	}

	/**
	 * 判断网址是否为主页地址
     */
	public boolean isCurrentUrlInHome(){
		// The home page is about:blank; the result is false after destroy or when there is no
		// current tab.
		return mTabController != null
				&& mTabController.getCurrentTab() != null
				&& TextUtils.equals(mTabController.getCurrentTab().getUrl(), "about:blank");
	}

	/**
	 * 屏幕旋转改变时，横屏-》竖屏时让优酷页面退出全屏
	 * @param newConfig 当前的屏幕设置
     */
	public void onConfigurationChanged(Configuration newConfig) {

		// Only a change from landscape to portrait on a page the injector recognizes injects the
		// exit script. The stored orientation is updated on every change, with or without a tab.
		if (mOrientation != newConfig.orientation) {
			if (mTabController != null && mTabController.getCurrentTab() != null) {
				String url = mTabController.getCurrentTab().getUrl();
				if(VideoFullscreenInjector.isYouku(mBrowserActivity, url)) {
					if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
							&& mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						VideoFullscreenInjector.injectExitFullscreen(mBrowserActivity, mTabController.getCurrentTab().getCurrentPage());
					}
				}
			}
			mOrientation = newConfig.orientation;
		}

	}
	
	/**
	 * The request code that handleActivityResult accepts for file chooser results.
	 */
	public final static int REQUEST_CODE_FILE_SELECTED = 1;
	
	private final Context mAppContext;
	private TabManager mTabController;
	/**
	 * The last file chooser opened; destroy cancels it if it is still unhandled.
	 */
	private FileChooserHandler mFileChooserHandler = null;
	private BrowserUi mUIConsole;
	/**
	 * The tab marked for removal when back finishes the activity; handleStop clears it.
	 */
	private BrowserTab mPendingRemoveTab = null;
	/**
	 * The last orientation seen, set in setBrowserActivity and then on each change.
	 */
	private int mOrientation;

	private static final String TAG = "BrowserConsole";
	
	private static BrowserConsole sInstance;
	/**
	 * The lock that getInstance holds while it creates the instance.
	 */
	private static Object sLock = new Object();
}
