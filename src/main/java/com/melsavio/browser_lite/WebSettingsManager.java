/*
 * Configures Android WebView settings and clears browsing data. A WebView registered with
 * startManagingSettings first gets fixed settings such as storage paths and cookie policy, then
 * the adjustable ones from applySettings. Its WebSettings is kept in a list that
 * syncManagedSettings walks to reapply those adjustable values. Access to the list is serialized
 * by locking on it. The clear methods wipe history, caches, cookies, form data and saved passwords
 * through the WebView data stores and app directories.
 */
package com.melsavio.browser_lite;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.melsavio.browser_lite.db.HistoryDao;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.c.DensityHelper;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BrowserUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class WebSettingsManager {

	public static final String DESKTOP_USERAGENT =
			"Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36"
					+ " (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36";
	public static final String IE_USERAGENT =
			"Mozilla/5.0 (Windows NT 10.0; WOW64)";

	public static final String IPAD_USERAGENT = "Mozilla/5.0 (iPad; CPU OS 9_3_5 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13G36 Safari/601.1";
	private static final String TAG = "a";
	private final Context appContext;

	private LinkedList<WebSettings> managedSettings;

	private WebSettingsManager(Context context) {
		appContext = context.getApplicationContext();
		managedSettings = new LinkedList<WebSettings>();

	}

	private static WebSettingsManager sInstance;
	private static Object sLock = new Object();

	/**
	 * Double-checked creation under sLock; only the application context is stored, so the passed
	 * context matters only on the first call.
	 */
	public static WebSettingsManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (sLock) {
				if (sInstance == null) {
					sInstance = new WebSettingsManager(context);
				}
			}
		}
		return sInstance;
	}

	public void appendExtUA(WebSettings settings) {
	}

	public boolean getAdsblockEnabled() {
		return false;
	}

	public boolean isNightMode() {
		return false;
	}

	/**
	 * Maps the ua code to a user agent: 0 is replaced by the stored default from UaSwitchDb, 1
	 * restores the WebView default by passing null, 3 picks the iPad string, and any other value
	 * picks the desktop string. For example, 0 with a stored default of 3 ends with the iPad
	 * agent.
	 */
	public void setUseDesktopUserAgent(Context context, WebSettings s, int ua) {
		if (ua == 0)
			ua = UaSwitchDb.getSettingDefaultUA(context);
		if (ua == 1) {
			s.setUserAgentString(null);
		} else if (ua == 3) {
			s.setUserAgentString(IPAD_USERAGENT);
		} else {
			s.setUserAgentString(DESKTOP_USERAGENT);
		}

		setSupportMultipleWindows(s);
	}

	/**
	 * Order matters: static settings, then runtime settings, then registration for later syncs,
	 * all under the list lock.
	 */
	public void startManagingSettings(WebView webView) {
		synchronized (managedSettings) {
			syncStaticSettings(webView);
			applySettings(webView.getSettings());
			managedSettings.add(webView.getSettings());
		}
	}

	public boolean isTracing() {
		return true;
	}


	/**
	 * Matches by identity and removes only the first matching entry; an unregistered settings
	 * object is ignored.
	 */
	public void stopManagingSettings(WebSettings settings) {
		synchronized (managedSettings) {
			Iterator<WebSettings> it = managedSettings.iterator();
			while (it.hasNext()) {
				WebSettings item = it.next();
				if (item == settings) {
					it.remove();
					return;
				}
			}
		}
	}

	/**
	 * Reapplies runtime settings to every registered entry, dropping null entries found on the
	 * way.
	 */
	public void syncManagedSettings() {
		synchronized (managedSettings) {
			Iterator<WebSettings> it = managedSettings.iterator();
			while (it.hasNext()) {
				WebSettings item = it.next();
				if (item == null) {
					it.remove();
					continue;
				}
				applySettings(item);
			}
		}
	}

	/**
	 * Sets values that do not change at runtime, such as zoom controls, storage paths and file URL
	 * access rules.
	 */
	public void syncStaticSettings(WebView webView) {
		final WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setNeedInitialFocus(false);
		settings.setEnableSmoothTransition(true);
		settings.setAllowContentAccess(false);
		settings.setAppCacheEnabled(true);
		settings.setDatabasePath(appContext.getDir("database", 0).getPath());
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCachePath(appContext.getDir("appcache", 0).getPath());
		settings.setDatabasePath(appContext.getDir("databases", 0).getPath());
		settings.setGeolocationDatabasePath(appContext.getDir("geolocation", 0).getPath());
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		final CookieManager cookieManager = CookieManager.getInstance();
		// Before Lollipop the cookie manager needs CookieSyncManager created first; third-party
		// cookies and mixed content mode exist only from Lollipop on, hence the version checks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(appContext);
		}
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	/**
	 * Applies the settings that may change at runtime to the given WebSettings.
	 *
	 * @param settings The Android web settings on which to apply the desired
	 *                 options.
	 */
	private void applySettings(WebSettings settings) {
		settings.setGeolocationEnabled(shouldEnableGeolocation());
		settings.setDefaultTextEncodingName(getDefaultEncoding());
		settings.setPluginState(getPluginState());
		settings.setJavaScriptCanOpenWindowsAutomatically(canJavaScriptOpenWindows());
		settings.setLoadsImagesAutomatically(shouldLoadImages());
		settings.setSavePassword(shouldSavePassword());
		settings.setSaveFormData(shouldSaveFormData());
		// only adjust the viewport when the density differs from the device default
		if (appContext != null && DensityHelper.getDefaultDensity(
				appContext) != DensityHelper.getSettingDensity(appContext)) {
			// Wide viewport and overview mode are turned on only for phone-sized devices, as
			// decided by isPhoneSized.
			settings.setLoadWithOverviewMode(shouldLoadWithOverviewMode());
			settings.setUseWideViewPort(shouldUseWideViewPort());
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
		// getCustomUserAgent returns null, so each apply resets the user agent to the WebView
		// default and replaces any agent set by setUseDesktopUserAgent.
		String userAgent = getCustomUserAgent();
		settings.setUserAgentString(userAgent);
		appendExtUA(settings);
		setSupportMultipleWindows(settings);
	}

	/**
	 * Static so callers can enable multiple windows without the instance; a null settings object
	 * is ignored.
	 */
	public static void setSupportMultipleWindows(WebSettings settings) {
		if (settings == null)
			return;
		settings.setSupportMultipleWindows(true);
	}

	private boolean shouldEnableGeolocation() {
		return true;
	}

	private String getDefaultEncoding() {
		return "GBK";
	}

	private boolean shouldUseWideViewPort() {
		return isPhoneSized();
	}

	private boolean shouldLoadWithOverviewMode() {
		return isPhoneSized();
	}

	/**
	 * Phone-sized means BrowserUtils reports a device size below 11; without a context it is
	 * false.
	 */
	private boolean isPhoneSized() {

		return appContext != null && BrowserUtils.getDeviceSize(appContext) < 11;
	}

	private boolean canJavaScriptOpenWindows() {
		return false;
	}


	private boolean shouldSavePassword() {
		return false;
	}

	private boolean shouldSaveFormData() {
		return true;
	}

	private boolean shouldLoadImages() {
		// Reads the image-loading preference, defaulting to true when it was never stored.
		return PrefsUtils.getBoolean(appContext,
				"webkit.webprefs.loads_images_automatically", true);
	}

	private WebSettings.PluginState getPluginState() {
		return WebSettings.PluginState.valueOf("ON_DEMAND");
	}

	private String getCustomUserAgent() {
		return null;
	}

	public void clearHistories() {
		HistoryDao.clearAllHistories(appContext);
	}

	/**
	 * Removes site icons and web storage, then empties cache directories and deletes the cache
	 * database and its journal; any exception from the file steps goes to
	 * AppUtils.handleCaughtException and the remaining steps are skipped.
	 */
	public void clearCache() {
		WebIconDatabase.getInstance().removeAllIcons();
		WebStorage.getInstance().deleteAllData();
		try {
			clearCacheDirectories();
			File file = appContext.getDatabasePath("webviewCache.db");
			if (file.exists()) {
				file.delete();
			}
			file = appContext.getDatabasePath("webviewCache.db-journal");
			if (!file.exists()) {
				return;
			}
			file.delete();

		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
	}

	/**
	 * Empties the cache directory plus the appcache, database and databases directories that
	 * syncStaticSettings points the WebView at.
	 */
	private void clearCacheDirectories() {
		File file = appContext.getCacheDir();
		// 清除webview缓存
		clearDirectory(file);
		clearDirectory(new File(appContext.getDir("appcache", 0).getPath()));
		clearDirectory(new File(appContext.getDir("database", 0).getPath()));
		clearDirectory(new File(appContext.getDir("databases", 0).getPath()));
	}

	/**
	 * Deletes each direct entry of the directory except those named readerCache in any letter
	 * case; subdirectories are removed through AppUtils.deleFolder.
	 */
	private void clearDirectory(File file) {
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File item = files[i];
			if (item.getName().equalsIgnoreCase("readerCache")) {
				// the reader cache is kept
				continue;
			}
			if (item.isDirectory()) {
				AppUtils.deleFolder(item);
			} else {
				item.delete();
			}
		}
	}

	public void clearCookies() {
		CookieManager.getInstance().removeAllCookie();
	}

	public void clearFormData() {
		WebViewDatabase.getInstance(appContext).clearFormData();
	}

	/**
	 * Clears both saved site passwords and HTTP authentication credentials.
	 */
	public void clearPasswords() {
		WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(appContext);
		webViewDatabase.clearUsernamePassword();
		webViewDatabase.clearHttpAuthUsernamePassword();
	}
}
