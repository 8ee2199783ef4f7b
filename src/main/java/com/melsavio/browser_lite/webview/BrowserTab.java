/*
 * Wraps one WebView-backed browser tab. It builds and configures the page view inside a
 * TabPageContainer, sends loads through navigate, and turns WebViewClient and WebChromeClient
 * callbacks into numbered actions for a single ActionHandler. A main-looper Handler runs the
 * delayed work: progress animation ticks, debounced navigation and zoom saves, user-agent reloads
 * and history clearing. Many paths check the handler, webView or listener for null because
 * destroy() tears them down. Loading progress uses a 0–1000 scale that is pushed forward in stages
 * by onPageStarted, onReceivedTitle, onProgressChanged and onPageFinished, while the user-agent
 * mode in uaMode is shared by handleUAChanged, the transport-window flags and the page callbacks.
 */
package com.melsavio.browser_lite.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.PermissionManager;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.WebSettingsManager;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.prefs.ZoomPreferences;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.melsavio.browser_lite.util.ProgressScroller;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.video.VideoFullscreenInjector;
import com.melsavio.browser_lite.view.TabPageContainer;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * One instance owns one page view and its container, and registers itself as that view's download
 * listener and context-menu creator in createNewWebView.
 */
public class BrowserTab
        implements View.OnCreateContextMenuListener, DownloadListener {

    private static final String TAG = "h";

    public static final int PAGE_NAV_STAY = 0;
    public static final int PAGE_NAV_FORWARD = 1;
    public static final int PAGE_NAV_BACKWARD = 2;
    public static final int PAGE_NAV_SETTINGS = 3;

    /**
     * Cast to MelsaVioActivity and Activity elsewhere, so it must be that activity; destroy() sets
     * it to null, and the handler drops every message once that happens.
     */
    private Context mContext = null;
    private TabPageContainer tabContainer = null;
    /**
     * The single page view of this tab; getCurrentPage creates it on demand, and destroy()
     * releases it and leaves it null.
     */
    private CZWebView webView = null;
    private boolean fromExternalLink = false;
    private TabChromeClient chromeClient;

    /**
     * History handed to restoreTabHistory without the immediate flag; it is applied on the next
     * setForeground(true), and until then getUrl, getTitle and saveTabHistory answer from it.
     */
    private TabHistory pendingHistory = null;
    /**
     * When false, progress jumps straight to its target instead of animating, the view is paused
     * once loading ends, and HTTP auth requests with no saved credentials are cancelled rather
     * than shown.
     */
    private boolean foreground = false;

    /**
     * Bound to the main looper so every delayed step below runs on the UI thread; it is null after
     * destroy().
     */
    private Handler handler = null;
    private Runnable pendingRunnable = null;

    /**
     * Message codes handled in the constructor's Handler; the progress tick re-posts itself every
     * 40 ms while an animation runs.
     */
    private static final int MSG_SHOW_PROGRESS = 2;
    private static final int MSG_ON_URL_NAVIGATION = 3;
    private static final int MSG_UPDATE_SCALE = 4;
    private static final int MSG_UA_CHANGED = 7;
    private static final int MSG_CLEAR_HISTORY = 8;
    private static final int MSG_UA_CHANGE_FINISHED = 9;

    /**
     * Progress shown to the listener, on a 0–1000 scale: 599 to 600 at page start and title, up to
     * 950 while waiting, 1000 when finished or failed.
     */
    private int progress = 0;

    /**
     * Value the current animation is heading for; animateProgress compares it with progress so
     * that a repeat request for the same finished target does nothing.
     */
    private int targetProgress = 0;

    /**
     * Gives the intermediate values for one animation run; finish() is called on the old one
     * before a new one starts and on destroy().
     */
    private ProgressScroller progressAnimator = null;

    boolean windowCreationPending = false;

    /**
     * Set only by destroy(); loadUrl returns at once when it is true.
     */
    private boolean destroyed = false;

    private ActionHandler actionListener;
    public int mScale;
    public String mTitle;
    public String mReferer = "";

    /**
     * Reset to false by handleUAChanged before its reload; onReceivedTitle sets the title flag and
     * doUpdateVisitedHistory sets the history flag.
     */
    public boolean mTitleReceived = false;
    public boolean mHistoryUpdated = false;
    /**
     * mIsLoading is written by onPageStarted, onPageFinished, navigate and stop; setForeground
     * reads it to avoid pausing a page that is still loading.
     */
    public boolean mIsLoading = false;
    /**
     * Set by onReceivedError for the listed network errors; reload, back and forward clear it and
     * call clearView, and while it is set history recording and the title-time progress step are
     * skipped.
     */
    public boolean mHasError = false;

    /**
     * While true, getUrl and getTitle report the settings scheme URL; the next visited-history
     * update clears it and wipes the view's history.
     */
    private boolean showingNativeSettings = false;
    /**
     * Fixed at construction from this object's identity hash code, so it stays the same for the
     * tab's whole life.
     */
    private final Integer mId;

    /**
     * mShouldLoadNightJS asks the next title or page-finish callback to apply the night style
     * once; mShouldLoadAdJs is set on every page start.
     */
    public boolean mShouldLoadNightJS = false;
    public boolean mShouldLoadAdJs = false;

    /**
     * Page progress captured when a transport-opened page updates its history; onPageFinished sets
     * it to -1, which turns off the user-agent check in onProgressChanged until it is captured
     * again.
     */
    public int mUpdateHistoryProgress = 0;
    /**
     * Set for pages handed out through handleWebViewTransportMsg unless the mode is 1; the next
     * URL override or qualifying page start consumes it and calls WebViewHooks.hookUserAgentPc.
     */
    private boolean needPcUserAgent;
    /**
     * Marks a page that arrived through a WebViewTransport message; onProgressChanged uses it once
     * to queue MSG_UA_CHANGED, and several user-agent paths clear it.
     */
    private boolean fromWebViewTransport;
    /**
     * 0 means not yet read; getUseDesktopUserAgent then loads the settings default. Values 1, 2
     * and 3 select the default, the first fixed and the second fixed agent string in
     * MSG_UA_CHANGED.
     */
    private int uaMode = 0;
    /**
     * True from handleUAChanged until MSG_UA_CHANGE_FINISHED arrives 5 seconds later; read through
     * getIsDelaySwitchUA.
     */
    private boolean uaChangeDelayed = false;


    /**
     * Bit flags for loadUrl(url, flags); with FLAG_LOAD_TYPE_DO_NOT_OPEN_NEW_PAGE set, navigate
     * loads the URL in place without touching zoom, referer or loading state.
     */
    public static final int FLAG_LOAD_TYPE_DO_NOT_OPEN_NEW_PAGE = 0x00000002;
    public static final int FLAG_NAV_TYPE_IMMEDIATELY = 0x00000001;
    /**
     * URL saved when switching to mode 1; onPageFinished compares its root with the landed URL
     * and, if they match and the mode is still 1, stores the host pair before clearing it.
     */
    private String pendingUaUrl;
    /**
     * mPageStartUrl and mUpdateHistoryUrl track a transport-opened page: the history URL comes
     * from doUpdateVisitedHistory, and a later page start with a different URL is kept for
     * onProgressChanged to match.
     */
    public String mPageStartUrl;
    public String mUpdateHistoryUrl;

    /**
     * Constructor
     *
     * @param context The activity context.
     */
    @SuppressLint("ClickableViewAccessibility")
    public BrowserTab(final Context context) {
        mContext = context;
        tabContainer = new TabPageContainer(context);
        tabContainer.setBackgroundColor(Color.WHITE);
        // The interceptor passes every touch to gestureDetector but returns false, so the touch
        // still reaches the page view.
        tabContainer.setOnTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Taken once so getId() stays stable even if the page view is replaced.
        mId = BrowserTab.this.hashCode();
        handler =
                new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {

                        // destroy() nulls mContext before the queue is drained, so late messages
                        // end here.
                        if (mContext == null) {

                            return;
                        }
                        // Progress tick: copy the animator's current value to the listener,
                        // re-post in 40 ms while below target, and jump to the target once the
                        // animator reports a negative value, which marks it as done.
                        if (msg.what == MSG_SHOW_PROGRESS) {
                            if (progressAnimator != null) {
                                int realProgress = progressAnimator.getCurrProgress();
                                if (realProgress >= 0) {
                                    if (realProgress != progress) {
                                        updateProgress(realProgress);
                                    }
                                    if (realProgress < targetProgress) {
                                        // Send a next run message
                                        sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 40);
                                    }
                                } else {
                                    if (progress != targetProgress) {
                                        updateProgress(targetProgress);
                                    }
                                }

                                // Once the title step reaches exactly 600, a slow run to 950
                                // starts with factor 40, e.g. (950-600)*40/10 = 1400 for the
                                // animator's length argument, so the bar keeps moving until
                                // onPageFinished.
                                if ((progress == targetProgress) && (targetProgress == 600)) {

                                    animateProgress(950, foreground, getProgressChangeSpeedFactor(mContext,3));
                                }
                            }
                        } else if (msg.what == MSG_ON_URL_NAVIGATION) {
                            try {
                                if (webView == null) {

                                    return;
                                }
                                // Debounced navigation notice queued by scheduleHistoryCheck; it
                                // carries the page's current URL at the time the message runs.
                                if (actionListener != null) {
                                    actionListener.handleAction(65601541, BrowserTab.this, webView.getUrl());
                                }
                            } catch (Exception e) {
                                AppUtils.handleCaughtException(e);
                            }
                        } else if (msg.what == MSG_UPDATE_SCALE) {
                            // The view is carried in msg.obj because onScaleChanged can fire for
                            // any view wired to this client.
                            CZWebView webView = (CZWebView) msg.obj;
                            if (webView != null) {

                                saveWebScale(webView);
                            }
                        } else if (msg.what == MSG_UA_CHANGED) {
                            if (webView == null) {
                                return;
                            }
                            // Clearing both flags first means this reload happens at most once for
                            // a transport-opened page.
                            fromWebViewTransport = false;
                            needPcUserAgent = false;
                            String url = webView.getUrl();

                            if (TextUtils.isEmpty(url)
                                    || BrowserTab.this.isNativePage()) {
                                return;
                            }
                            // Per-URL choice from UaSwitchDb; 0 means none is stored, so the
                            // settings default is used. Example: no entry and a settings value of
                            // 3 gives uaMode 3, the second fixed string and a reload.
                            int defualtUA = UaSwitchDb.getDefualtUA(mContext, url);
                            if (0 == defualtUA) {
                                defualtUA = UaSwitchDb.getSettingDefaultUA(mContext);
                            }
                            // A resolved value of 2 leaves the agent string and the page
                            // unchanged.
                            if (defualtUA == 2) {
                                return;
                            }
                            uaMode = defualtUA;
                            if (defualtUA == 2) {
                                webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36"); //pc ua
                            } else if (defualtUA == 3) {
                                webView.getSettings().setUserAgentString("Mozilla/5.0 (iPad; CPU OS 9_3_5 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13G36 Safari/601.1");
                            } else if (defualtUA == 1) {
                                webView.getSettings().setUserAgentString(null);
                            }

                            AppUtils.isPhoenixOSX86(mContext);

                            // Reload so the page is fetched again with the new agent string.
                            webView.reload();
                        } else if (msg.what == MSG_CLEAR_HISTORY) {
                            if (webView != null) {
                                webView.clearHistory();
                            }
                        } else if (msg.what == MSG_UA_CHANGE_FINISHED) {
                            // Ends the 5-second window opened by handleUAChanged and reports the
                            // current URL and view.
                            uaChangeDelayed = false;
                            if (actionListener != null) {
                                actionListener.handleAction(
                                        65667084,
                                        BrowserTab.this,
                                        getUrl(),
                                        webView);
                            }
                        } else {
                            super.handleMessage(msg);
                        }
                    }
                };

        // Creates and attaches the first page view, so a new tab always has a view until
        // destroy().
        webView = getCurrentPage();
    }

    /**
     * Builds a page view wired to this tab's shared webViewClient, a new TabChromeClient stored in
     * chromeClient, this download and context-menu listener, and the mouse touch listener; the
     * view stores itself under the iwebview_ref tag, which releaseWebView clears.
     */
    public CZWebView createNewWebView(Context context) {

        CZWebView newWebView = new CZWebView(context);


        newWebView.setAllowDrawDelay(0);
        // An initial scale of 0 leaves the starting zoom to the WebView; navigate and reloadPage
        // later set it from the saved per-URL percentage.
        newWebView.setInitialScale(0);
        newWebView.setWebViewClient(webViewClient);
        chromeClient = new TabChromeClient();
        newWebView.setWebChromeClient(chromeClient);
        newWebView.setDownloadListener(this);
        applyWebViewSettings(newWebView);
        newWebView.setTag(R.integer.webview_tag_iwebview_ref, newWebView);
        newWebView.setOnCreateContextMenuListener(this);
        setOnTouchListener(newWebView, false);
        return newWebView;
    }

    /**
     * Saves the zoom under the current URL when the view has a real back entry, otherwise under
     * this tab's original URL, so the first page of a redirect chain keeps its zoom. Example: a
     * scale of 1.5 is stored and mScale becomes 150.
     */
    private void saveWebScale(CZWebView webView) {
        if (this.webView == null) {
            return;
        }
        String url = webView.getUrl();
        if (url == null) {
            return;
        }
        float scale = webView.getScale();
        String pageUrl = hasBackEntry(webView) ? url : this.webView.getOriginalUrl();
        ZoomPreferences.insertWebScale(mContext, pageUrl, scale);
        this.mScale = (int) (100 * scale);
    }

    /**
     * Get Page url.
     *
     * @return The page url.
     */
    public String getUrl() {
        // Order: the settings flag, then the view's own URL, then the deferred history, then "" —
        // never null.
        if (showingNativeSettings) {
            return "chrome-native://settings/";
        }
        if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
            return webView.getUrl();
        } else if (pendingHistory != null) {
            return pendingHistory.getCurrentUrl();
        } else {
            return "";
        }
    }

    /**
     * Get Current Page.
     *
     * @return The page.
     */
    public CZWebView getCurrentPage() {
        // Lazily builds and attaches a page view; after destroy() this would build a new one, so
        // callers that must not recreate it read webView directly.
        if (webView == null) {
            webView = createNewWebView(mContext);
            attachWebView(webView);
        }
        return webView;
    }

    public Integer getId() {
        return mId;
    }

    /**
     * Stop current page loading.
     */
    public void stop() {
        if (webView == null) {
            return;
        }
        try {
            webView.stopLoading();
            // Forces the bar to 1000 without animation so a stopped page does not leave a partial
            // bar.
            animateProgress(1000, false, -1);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        setLoadingState(webView, false);
    }

    private void attachWebView(CZWebView webView) {
        if (tabContainer != null) {
            // Index 0 puts the page under any other children of the container.
            tabContainer.addView(webView, 0);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only records the flag; the view argument just has to be non-null.
     */
    private void setLoadingState(CZWebView view, boolean isLoading) {
        if (view != null) {

            mIsLoading = isLoading;
        }
    }

    public void loadUrl(String url) {
        loadUrl(url, 0);
    }


    /**
     * Does nothing after destroy().
     */
    public void loadUrl(String url, int flags) {
        if (destroyed) {
            return;
        }
        navigate(url, null, flags);
    }


    /**
     * Sorts URLs into cases: javascript: URLs run in place; about:blank loads without a progress
     * state; the settings URL shows the native page through the listener; the in-place flag loads
     * directly; any other URL gets its saved zoom, a referer and the loading flag, then a
     * debounced navigation notice.
     */
    private void navigate(final String url, CZWebView referer, int flags) {


        if (webView == null) {
            return;
        }

        if (TextUtils.isEmpty(url) || handleJavascriptUrl(url)) {
            return;
        }

        // 新页面开始加载, 清除之前page state.
        if (pendingHistory != null) {
            pendingHistory = null;
        }

        hideErrorPage(webView);
        // From the home page, about:blank is loaded and only the navigation notice is queued.
        if (UrlUtils.isHomeUrl(webView.getUrl()) && "about:blank".equals(url)) {
            webView.loadUrl(url);
            onUrlNavigated(url, 0);
            return;
        } else if (!isShowingHomePage() && ("about:blank".equals(url))) {
            mIsLoading = false;
            webView.loadUrl(url);
            if (UrlUtils.isHomeUrl(url)) {
                // The 200 ms delay gives the blank load time to commit before its history is wiped
                // and the listener is told the page is showing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearHistory();
                        if (actionListener != null) {
                            actionListener.handleAction(65667084, BrowserTab.this, url, webView);
                        }
                    }
                }, 200);
            }
            return;
        } else if (isNativePage() && "chrome-native://settings/".equals(url)) {
            if (actionListener != null) {
                showingNativeSettings = true;
                actionListener.handleAction(65601541, this, url);
            }
            return;
        } else if ((flags & FLAG_LOAD_TYPE_DO_NOT_OPEN_NEW_PAGE) != 0) {
            webView.loadUrl(url);
            return;
        }

        WebBackForwardList list = webView.copyBackForwardList();
        mScale = ZoomPreferences.getScalePercentByUrl(mContext, url);
        mReferer = (referer != null) ? referer.getUrl() : "";
        // A fresh view whose only entry is already about:blank is not reloaded; only the loading
        // flag is cleared.
        if (list != null && list.getSize() == 1 && "about:blank".equals(url)
                && "about:blank".equals(list.getItemAtIndex(0).getUrl())) {
            mIsLoading = false;
        } else {
            mIsLoading = true;
            // Applies the percentage saved for this URL by ZoomPreferences before the load starts.
            this.webView.setInitialScale(mScale);
            this.webView.loadUrl(url);
        }

        scheduleHistoryCheck();

    }


    /**
     * Returns true for any javascript: URL, even when there is no view to run it, so navigate
     * never treats it as a page load.
     */
    private boolean handleJavascriptUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("javascript:")) {
            if (webView != null) {
                webView.loadUrl(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Hands this tab's page to the WebViewTransport carried by the message.
     */
    public void handleWebViewTransportMsg(Message msg) {
        // Mode 1 keeps the default agent; any other mode marks the new page so its first override
        // or the MSG_UA_CHANGED path can switch it to a desktop agent.
        if (uaMode == 1) {
            fromWebViewTransport = false;
            needPcUserAgent = false;
        } else {
            fromWebViewTransport = true;
            needPcUserAgent = true;
        }
        ((WebView.WebViewTransport) msg.obj).setWebView(getCurrentPage());
        // Sending the message completes the window request that the WebView started.
        msg.sendToTarget();
    }


    public void callOnPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void callOnResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    private void resetProgress() {
        this.progress = 0;
        targetProgress = 0;
    }

    /**
     * Update the progress status.
     *
     * @param progress The progress to show.
     */
    private void animateProgress(int progress, boolean foreground, int factor) {
        // Nothing to do when the new target equals the current one and the bar is already there.
        if ((progress == targetProgress) && (this.progress == targetProgress)) {
            return;
        }
        if (handler != null) {
            // Any running animation is cancelled before a new one starts, so only one tick chain
            // is active.
            handler.removeMessages(MSG_SHOW_PROGRESS);
        }
        if (progressAnimator != null) {
            progressAnimator.finish();
        }
        // A lower or equal target only resets the stored value, without notifying the listener;
        // resetProgress before page start relies on this to restart from zero.
        if (progress <= this.progress) {
            this.progress = progress;
        } else {
            // Background tabs and factors of 0 or less jump straight to the target and notify
            // once.
            if (!foreground || factor <= 0) {

                updateProgress(progress);
            } else {
                // The fourth argument grows with the distance: from 0 to 599 with factor 20 it is
                // (599-0)*20/10 = 1198.
                progressAnimator =
                        new ProgressScroller(
                                mContext,
                                this.progress,
                                progress,
                                (int) ((progress - this.progress) * factor / 10.0F));
                progressAnimator.start();
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                }
            }
        }
        targetProgress = progress;
    }

    private void updateProgress(int progress) {
        // Negative values are ignored so the listener only ever sees values from the scale.
        if (progress >= 0) {
            this.progress = progress;
            if (actionListener != null) {
                actionListener.handleAction(65667073, this, progress);
            }
        }
    }

    /**
     * Runs off the main thread: the icon is compressed to PNG and written to every history row
     * whose url equals either the current or the original URL, and the listener receives the
     * bitmap in onPostExecute.
     */
    private void saveFavicon(final Bitmap bitmap, final String url, final String originalUrl) {
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName(getClass().getName());
                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 30, os);
                    ContentValues values = new ContentValues();
                    values.put("fav_icon", os.toByteArray());
                    values.put("url", url);
                    mContext
                            .getContentResolver()
                            .update(
                                    BrowserProviderContract.HistoryContract.CONTENT_URI,
                                    values,
                                    String.format(
                                            "%s=? OR %s=?",
                                            "url",
                                            "url"),
                                    new String[]{String.valueOf(url), String.valueOf(originalUrl)});
                    // Any exception is passed to AppUtils.handleCaughtException and the listener
                    // is still told afterwards.
                    os.close();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onSaved(result);
            }

            protected void onSaved(Void result) {
                if (actionListener != null) {
                    actionListener.handleAction(65601544, BrowserTab.this, bitmap);
                }
            }
        }.parallelExecute();
    }

    public void setActionListener(ActionHandler listener) {
        actionListener = listener;
    }



    public boolean inLoading() {
        return mIsLoading;
    }


    private String downloadStartUrl = null;

    public void setDownloadStartUrl(String downloadStartUrl) {
        this.downloadStartUrl = downloadStartUrl;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Storage write permission decides between starting the download now and parking its
        // details in PermissionManager.
        PermissionManager permissionHelper = PermissionManager.getInstance();
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Without storage permission, the download is parked in PermissionManager for later instead
        // of started.
        if (permissionHelper.hasPermission((MelsaVioActivity) mContext, permissions)) {

            EventLogger.onEvent(mContext, "Download_start");
            Logger.d("startDownload " + contentDisposition + "\n" + mimetype
                    + "--length" + contentLength + "\n" + url);
            DownloadTaskManager.getInstance().onDownloadStart(url, userAgent, contentDisposition,
                    mimetype, contentLength);
            // Remembered so onPageFinished can close a tab that was opened only for this download.
            downloadStartUrl = url;
        } else {

            PermissionManager.DownloadInfo2 info =
                    new PermissionManager.DownloadInfo2();
            // The parked record keeps this tab so the download can be tied back to it.
            info.type = 0;
            info.url = url;
            info.userAgent = userAgent;
            info.contentDisposition = contentDisposition;
            info.mimetype = mimetype;
            info.contentLength = contentLength;
            info.webViewTab = this;
            permissionHelper.setWaitDownloadInfo(info);
        }
    }


    /**
     * Coming to the front restores deferred history first, then resumes the view and reports the
     * URL; going to the back pauses the view only when no load is running.
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (foreground) {
            if (pendingHistory != null) {
                restoreTabHistoryImmediately(pendingHistory);
                pendingHistory = null;
            }
            if (webView != null) {
                callOnResume();
                if (actionListener != null) {
                    actionListener.handleAction(65536002, this, getUrl());
                }
            }
        } else {
            if (!inLoading()) {
                callOnPause();
            }
        }
    }


    public boolean isBlank() {
        if (webView != null) {
            WebBackForwardList list = webView.copyBackForwardList();
            // Only a single-entry history can count as blank; any other length gives false.
            if (list != null && list.getSize() == 1) {
                return "about:blank".equals(list.getCurrentItem().getUrl());
            }
        }
        return false;
    }

    public boolean isShowingHomePage() {
        // Both checks go through getUrl, so a pending history URL can make them true before it is
        // restored.
        return webView != null && "about:blank".equals(getUrl());
    }

    public boolean isShowingNativeSetting() {
        return webView != null && "chrome-native://settings/".equals(getUrl());
    }

    public void pageUp(boolean top) {
        // getCurrentPage may build a view if none exists.
        CZWebView webView = getCurrentPage();
        if (webView != null) {
            webView.pageUp(top);
        }
    }

    public void pageDown(boolean bottom) {
        CZWebView webView = getCurrentPage();
        if (webView != null) {
            webView.pageDown(bottom);
        }
    }

    public void refresh() {
        reloadPage(webView);
    }


    public boolean IsFromExternalLink() {
        return fromExternalLink;
    }


    public void markAsFromOutLink(boolean val) {
        this.fromExternalLink = val;
    }

    /**
     * Clears the error overlay state, reapplies the saved zoom and current settings so a changed
     * agent takes effect, reloads, then asks for the night style.
     */
    private void reloadPage(CZWebView webView) {
        if (webView == null) {
            return;
        }
        if (mHasError) {
            mHasError = false;
            webView.clearView();
        }
        webView.setInitialScale(ZoomPreferences.getScalePercentByUrl(mContext, webView.getUrl()));
        applyWebViewSettings(webView);
        webView.reload();
        applyNightModeIfNeeded(webView, false);
    }

    /**
     * Called on creation, reload and every agent change; getUseDesktopUserAgent may read the
     * settings default here when uaMode is still 0.
     */
    private final void applyWebViewSettings(CZWebView view) {
        view.setScrollbarFadingEnabled(true);
        view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettingsManager.getInstance(mContext).startManagingSettings(view);
        WebSettingsManager.getInstance(view.getContext()).setUseDesktopUserAgent(view.getContext(),
                view.getSettings(), getUseDesktopUserAgent());
    }


    public int getProgress() {
        return progress;
    }


    public String getTitle() {
        if (showingNativeSettings) {
            return "chrome-native://settings/";
        }
        // Falls back to the URL when the page title is empty or equals one fixed string, and to
        // the deferred history title when there is no loaded URL.
        String title = "";
        if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
            title = webView.getTitle();
            if (TextUtils.isEmpty(title) || title.equals("找不到网页")) {
                title = getUrl();
            }
        } else if (pendingHistory != null) {
            title = pendingHistory.mCurrentPageTitle;
        }
        return title;
    }


    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }


    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }


    public void pauseTimers() {
        if (webView != null) {
            webView.pauseTimers();
        }
    }


    public void resumeTimers() {
        if (webView != null) {
            webView.resumeTimers();
        }
    }

    /**
     * The listener is told first and then dropped, so callbacks fired while the view is destroyed
     * reach no listener; later the handler queue is emptied and mContext cleared, after which
     * every queued or late message is ignored.
     */
    public void destroy() {
        if (actionListener != null) {
            actionListener.handleAction(65536001, this);
            actionListener = null;
        }

        if (webView != null) {
            releaseWebView(webView);
        }
        webView = null;
        if (progressAnimator != null) {
            progressAnimator.finish();
            progressAnimator = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        pendingRunnable = null;
        fromExternalLink = false;

        destroyed = true;
        mContext = null;
    }

    public void setNightMode(boolean night) {
    }


    /**
     * Only in night mode and off the home page: queues message 6 after 500 ms, replacing any one
     * still pending.
     */
    private void updateNightMode() {
        if (WebSettingsManager.getInstance(mContext).isNightMode()
                && !UrlUtils.isHomeUrl(getUrl())) {
            if (handler != null) {
                handler.removeMessages(6);
                handler.sendEmptyMessageDelayed(6, 500);
            }
        }
    }

    /**
     * Does nothing unless night mode is on and the current page is not the home page; otherwise it
     * notifies the listener, and without the delay flag the style is applied at the next title or
     * page finish.
     */
    private void applyNightModeIfNeeded(CZWebView webView, boolean delay) {
        if (!WebSettingsManager.getInstance(mContext).isNightMode()
                || UrlUtils.isHomeUrl(getUrl())) {
            return;
        }

        actionListener.handleAction(65601548, this);

        if (!delay) {
            mShouldLoadNightJS = true;
        }
    }

    /**
     * WebView calls must run on the main thread, so the style is applied at once there and posted
     * otherwise.
     */
    private void applyNightStyle(final CZWebView webView) {
        Runnable runnable =
                new Runnable() {
                    public void run() {

                        webView.setNightMode(true);
                    }
                };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else if (handler != null) {
            handler.post(runnable);
        }
    }


    public boolean goForward() {
        if (webView == null) {
            return false;
        }
        // Uses the normal path when the current entry is a real page with a later entry; from a
        // blank or settings entry it queues the navigation notice with the next item's URL and
        // moves forward without clearing errors or asking for the night style.
        if (webView.canGoForward()) {
            CZWebView nextPage = webView;

            if (hasForwardEntry(nextPage)) {
                if (mHasError) {
                    mHasError = false;
                    nextPage.clearView();
                }
                applyNightModeIfNeeded(nextPage, false);
                nextPage.goForward();
            } else {
                WebBackForwardList list = webView.copyBackForwardList();
                WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() + 1);
                onUrlNavigated(item.getUrl(), 0);
                nextPage.goForward();
            }
            return true;
        }
        return false;
    }


    public boolean goBack() {
        if (webView == null) {
            return false;
        }
        // hasBackEntry is false when the only earlier entry is a blank or settings page; the view
        // still goes back, but only the navigation notice is queued.
        if (webView.canGoBack()) {
            final CZWebView backPage = webView;

            if (hasBackEntry(backPage)) {
                if (mHasError) {
                    mHasError = false;
                    backPage.clearView();
                }
                applyNightModeIfNeeded(backPage, false);
                backPage.goBack();
            } else {
                backPage.goBack();
                scheduleHistoryCheck();
            }
            return true;
        }
        return false;
    }

    /**
     * True when there is a later entry and the current one is neither about:blank nor the settings
     * page.
     */
    private boolean hasForwardEntry(CZWebView page) {
        if (page != null) {
            WebBackForwardList list = page.copyBackForwardList();
            return list != null
                    && list.getCurrentIndex() >= 0
                    && list.getCurrentIndex() < list.getSize() - 1
                    && !"about:blank".equals(list.getCurrentItem().getUrl())
                    && !"chrome-native://settings/".equals(list.getCurrentItem().getUrl());
        } else {
            return false;
        }
    }

    /**
     * Needs an index above 0; at index 1 the first entry must also not be blank or settings.
     * Examples: [about:blank, a] at 1 gives false, [x, a] at 1 gives true, [about:blank, a, b] at
     * 2 gives true.
     */
    private boolean hasBackEntry(CZWebView page) {
        if (page != null) {
            WebBackForwardList list = page.copyBackForwardList();
            if (list == null) {
                return false;
            }
            WebHistoryItem item = list.getItemAtIndex(0);
            if (item == null) {
                return false;
            }
            String url = item.getUrl();
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return list != null
                    && list.getCurrentIndex() > 0
                    && (list.getCurrentIndex() > 1 ||
                    !("about:blank".equals(url) ||
                            "chrome-native://settings/".equals(url)));
        } else {
            return false;
        }
    }

    /**
     * Both arguments are ignored; it only queues the navigation notice.
     */
    private void onUrlNavigated(String url, int navType) {
        scheduleHistoryCheck();
    }


    /**
     * Debounce: each call replaces any pending notice, so a burst of navigations produces one
     * notice 100 ms after the last.
     */
    private void scheduleHistoryCheck() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(MSG_ON_URL_NAVIGATION);
        handler.sendEmptyMessageDelayed(MSG_ON_URL_NAVIGATION, 100);
    }


    /**
     * Detaches the callbacks, managed settings, touch listener and all five tags before destroy(),
     * then removes the view from the container; a failure in removal is passed to
     * AppUtils.handleCaughtException.
     */
    private void releaseWebView(CZWebView webView) {
        hideErrorPage(webView);
        webView.setWebChromeClient(null);
        webView.setDownloadListener(null);
        WebSettingsManager.getInstance(mContext).stopManagingSettings(webView.getSettings());
        webView.setOnCreateContextMenuListener(null);
        setOnTouchListener(webView, true);
        webView.setTag(R.integer.webview_tag_page_info, null);
        webView.setTag(R.integer.webview_tag_iwebview_ref, null);
        webView.setTag(R.integer.webview_tag_download_url, null);
        webView.setTag(R.integer.webview_tag_download_data_js, null);
        webView.setTag(R.integer.webview_tag_download_safe_veryfy_js, null);
        webView.destroy();
        try {
            tabContainer.removeView(webView);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }


    /**
     * For one fixed news site, picks one of four fixed URLs from the mode and an AppUtils platform
     * check, stores the mode for both of its hosts, applies it and loads the URL.
     */
    private void switchToNewsPage(final int uaType) {
        boolean isPhoenix = AppUtils.isPhoenixOSX86(mContext);
        String url;
        if (uaType == 1) {
            if (isPhoenix) {
                url = "https://toutiao.eastday.com/?qid=qid10269";
            } else {
                url = "https://toutiao.eastday.com/?qid=qid10264";
            }
        } else {
            if (isPhoenix) {
                url = "https://mini.eastday.com/?qid=02065";
            } else {
                url = "https://mini.eastday.com/?qid=02064";
            }
        }

        UaSwitchDb.saveUaAndUrl(mContext,
                "mini.eastday.com",
                "toutiao.eastday.com",
                uaType);

        uaMode = uaType;

        applyWebViewSettings(webView);

        // With a real back entry, going back and reloading before loading the new URL after 50 ms
        // keeps the old page in history; otherwise the history is cleared 2 seconds after the
        // load.
        if (hasBackEntry(webView)) {
            webView.goBack();
            webView.reload();
            if (handler != null) {
                final String targetUrl = url;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadUrl(targetUrl);
                        }
                    }
                }, 50);
            }
        } else {

            if (webView != null) {
                webView.loadUrl(url);
            }
            if (handler != null) {
                handler.removeMessages(MSG_CLEAR_HISTORY);
                handler.sendEmptyMessageDelayed(MSG_CLEAR_HISTORY, 2000);
            }
        }
    }


    /**
     * Switches the tab to uaType (1, 2 or 3), records the host choice in UaSwitchDb and reloads.
     * During the host logic getUseDesktopUserAgent still returns the old mode, since uaMode is
     * only updated after it.
     */
    public synchronized void handleUAChanged(final int uaType) {

        // Asking for the mode already in use does nothing and leaves the 5-second window closed.
        if (getUseDesktopUserAgent() == uaType) {
            //模式未改变
            return;
        }

        uaChangeDelayed = true;
        // Clears uaChangeDelayed and notifies the listener 5 seconds later, whatever the reload
        // does meanwhile.
        handler.sendEmptyMessageDelayed(MSG_UA_CHANGE_FINISHED, 5000);

        if (webView != null) {
            String url = webView.getUrl();

            // Pages whose root domain equals the fixed news domain take the dedicated path and
            // skip the generic host logic.
            if (TextUtils.equals(UrlUtils.getRootUrl(url), "eastday.com")) {
                //是新闻页面
                switchToNewsPage(uaType);
                return;
            }

            if (!AppUtils.isNativePage(url)) {
                String host, rootUrl;

                if (uaType == 1) {

                    host = UrlUtils.getHost(url, false);
                    if (getUseDesktopUserAgent() == 3) {
                        rootUrl = UrlUtils.getRootUrl(url);
                        if (TextUtils.equals(host, ("m." + rootUrl))) {
                            host = "www." + rootUrl;
                            url = url.replace("m." + rootUrl, host);
                        }
                    }

                    // Kept so onPageFinished can store where this URL finally lands.
                    pendingUaUrl = url;
                    UaSwitchDb.saveUaAndUrl(mContext,
                            host,
                            null,
                            uaType);
                } else {


                    // Picks a host to store and an autoHost mapping for modes 2 and 3. From mode 3
                    // a mobile host keeps autoHost and maps to the www or bare root host; from
                    // mode 1 host is null so the lookups below decide; in any other case the plain
                    // host is stored with no mapping.
                    String autoHost = UrlUtils.getHost(url, false);
                    if (getUseDesktopUserAgent() == 3) {
                        host = UrlUtils.getHost(url, false);
                        rootUrl = UrlUtils.getRootUrl(url);
                        String rootHost = UrlUtils.getHost(url, true);
                        if (TextUtils.equals(host, ("m." + rootUrl))) {

                            autoHost = host;
                            host = "www." + rootUrl;
                        } else if (TextUtils.equals(host, ("m." + rootHost))) {
                            autoHost = host;
                            host = rootHost;
                        } else {
                            autoHost = null;
                        }
                    } else if (getUseDesktopUserAgent() == 1) {
                        host = null;
                    } else {
                        host = autoHost;
                        autoHost = null;
                    }

                    // With no host yet, falls back to the host of the URL saved by the last switch
                    // to mode 1 when both share a root domain.
                    if (TextUtils.isEmpty(host)
                            && TextUtils.equals(UrlUtils.getRootUrl(pendingUaUrl), UrlUtils.getRootUrl(url))) {
                        host = UrlUtils.getHost(pendingUaUrl, false);
                    }

                    // No known host and no auto entry yet: derive the desktop host from a mobile "m." host.
                    if (TextUtils.isEmpty(host)
                            && TextUtils.isEmpty(UaSwitchDb.getUrlFromAutoDB(mContext, autoHost))
                            && UaSwitchDb.getDbDefualtUA(mContext, autoHost) == 0) {
                        host = UrlUtils.getHost(url, false);
                        rootUrl = UrlUtils.getRootUrl(url);
                        String rootHost = UrlUtils.getHost(url, true);
                        if (TextUtils.equals(host, ("m." + rootUrl))) {

                            host = "www." + rootUrl;
                        } else if (TextUtils.equals(host, ("m." + rootHost))) {

                            host = rootHost;
                        }
                    }

                    UaSwitchDb.saveUaAndUrl(mContext, host, autoHost, uaType);

                    // The saved URL is used only by the next switch away from mode 1 or the next
                    // page finish.
                    pendingUaUrl = null;
                }
            }

            uaMode = uaType;
            applyWebViewSettings(webView);
            String jurl = webView.getUrl();
            if (getUseDesktopUserAgent() != 1) {
                String phoneHost = UrlUtils.getHost(TextUtils.isEmpty(jurl) ? webView.getOriginalUrl() : jurl, false);
                String autoUrl = UaSwitchDb.getUrlFromAutoDB(mContext, phoneHost);
                if (!TextUtils.isEmpty(autoUrl) && !TextUtils.equals(phoneHost, autoUrl)) {

                    if (!autoUrl.startsWith("http")) {
                        autoUrl = "http://" + autoUrl;
                    }
                    jurl = autoUrl;
                }
            }

            // Cleared so the reload is treated as a fresh page by the title, history and error
            // paths.
            mHasError = false;
            mTitleReceived = false;
            mHistoryUpdated = false;


            // Same reload pattern as switchToNewsPage: go back and reload, then load the target 50
            // ms later; with no real back entry, load it and clear history after 2 seconds so the
            // old agent's page is not kept.
            if (hasBackEntry(webView)) {
                webView.goBack();
                webView.reload();
                if (handler != null) {
                    final String targetUrl = jurl;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                webView.loadUrl(targetUrl);
                            }
                        }
                    }, 50);
                }
            } else {

                if (webView != null) {
                    webView.loadUrl(jurl);
                }
                if (handler != null) {
                    handler.removeMessages(MSG_CLEAR_HISTORY);
                    handler.sendEmptyMessageDelayed(MSG_CLEAR_HISTORY, 2000);
                }
            }
        }
    }

    /**
     * Lazily reads the settings default when uaMode is 0, so it can return 0 only if that default
     * is itself 0.
     */
    public int getUseDesktopUserAgent() {
        if (uaMode == 0) {
            uaMode = UaSwitchDb.getSettingDefaultUA(mContext);
        }
        return uaMode;
    }

    /**
     * Applies the mode to the view's settings without reloading; the change shows on the next
     * load.
     */
    public void setUserDesktopUserAgent(int uaMode) {
        this.uaMode = uaMode;
        if (webView != null) {
            applyWebViewSettings(webView);
        }
    }


    /**
     * A tab never brought to the front still holds its deferred history, which is returned as is.
     * Otherwise it captures the index, size, each entry's URL, a title that falls back to the URL,
     * the external-link flag and the view's saveState bundle.
     */
    public TabHistory saveTabHistory() {
        if (pendingHistory != null) {
            return pendingHistory;
        }
        if (webView == null) {
            return null;
        }
        WebBackForwardList list = webView.copyBackForwardList();
        WebHistoryItem item = list.getCurrentItem();
        if (item == null) {
            return null;
        }
        int size = list.getSize();
        if (size <= 0) {
            return null;
        }
        TabHistory history = new TabHistory();
        history.mCurrentPageIndex = list.getCurrentIndex();
        history.mCurrentPageTitle =
                TextUtils.isEmpty(item.getTitle()) ? item.getUrl() : item.getTitle();
        history.mIsFromExternalLink = fromExternalLink;
        history.mHistorySize = size;
        Bundle backListBundle = new Bundle();
        this.webView.saveState(backListBundle);
        history.setBackListBundle(backListBundle);
        ArrayList<String> urls = new ArrayList<String>(size);
        for (int i = 0; i < size; ++i) {
            urls.add(list.getItemAtIndex(i).getUrl());
        }
        history.mUrls = urls;
        return history;
    }


    /**
     * Without the immediate flag the history is only stored and applied by setForeground(true); a
     * null history returns false.
     */
    public boolean restoreTabHistory(TabHistory history, boolean immediately) {
        if (history == null) {
            return false;
        }
        if (immediately) {
            return restoreTabHistoryImmediately(history);
        } else {
            this.pendingHistory = history;
            return true;
        }
    }


    /**
     * Fails when there is no saved bundle or no view; on success it restores the back list and
     * external-link flag and queues the navigation notice.
     */
    public boolean restoreTabHistoryImmediately(TabHistory history) {
        if (history == null || TextUtils.isEmpty(history.mBackListBundle)) {
            return false;
        }
        if (webView == null) {
            return false;
        }
        Bundle backListBundle = history.getBackListBundle(mContext);
        webView.restoreState(backListBundle);
        fromExternalLink = history.mIsFromExternalLink;
        scheduleHistoryCheck();
        return true;
    }

    private void showErrorPage(CZWebView target) {
        // The overlay is added as a child of the page view with match-parent size; an existing
        // overlay or a destroyed tab stops it, and tapping it calls refresh().
        if (target instanceof ViewGroup) {

            if (target.findViewById(R.id.tab_page_error_page) != null) {
                return;
            }
            if (mContext == null) {
                return;
            }
            View v = LayoutInflater.from(mContext).inflate(R.layout.error_page, null, false);
            v.setId(R.id.tab_page_error_page);
            v.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            ((ViewGroup) target).addView(v);
        }
    }

    /**
     * Removes only the child with the error-page id.
     */
    private void hideErrorPage(CZWebView target) {
        if (hasErrorPage(target)) {
            View v = target.findViewById(R.id.tab_page_error_page);
            if (v != null) {
                ((ViewGroup) target).removeView(v);
            }
        }
    }

    private boolean hasErrorPage(CZWebView target) {
        return target != null
                && target instanceof ViewGroup
                && target.findViewById(R.id.tab_page_error_page) != null;
    }

    /**
     * @return return the downTouch point
     */
    public Point getTouchPoint() {

        if (tabContainer != null) {

            return tabContainer.getTouchPoint();
        }
        return null;
    }

    public View asView() {
        return tabContainer;
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only real hit targets reach the listener: editable text and unknown types are skipped.
        WebView.HitTestResult result = ((CZWebView) v).getHitTestResult();
        Logger.i("onCreateContextMenu type = " + result.getType());
        if (result != null && result.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE) {
            if (result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                if (actionListener != null) {
                    actionListener.handleAction(65601552, this, result);
                }
            }
        }
    }

    /**
     * The same listener is shared by every page view; remove=true detaches it.
     */
    public void setOnTouchListener(CZWebView webView, boolean remove) {
        if (webView != null) {
            webView.setOnTouchListener(remove ? null : touchListener);
        }
    }

    /**
     * getUrl never returns null, so the result comes from AppUtils.isNativePage.
     */
    public boolean isNativePage() {
        if (getUrl() != null) {
            return AppUtils.isNativePage(getUrl());
        }
        return false;
    }


    public boolean getIsFromWebViewTransportMsg() {
        return fromWebViewTransport;
    }

    public boolean getIsDelaySwitchUA() {
        return uaChangeDelayed;
    }

    /**
     * All four callbacks return false, so the interceptor's detector never consumes a gesture.
     */
    private GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    });

    private int buttonState = 0; // 0:no click, 1:left button down 2:right button down
    /**
     * Stores the mouse button state on ACTION_DOWN because the button is no longer held by
     * ACTION_UP. A secondary-button release opens the context-menu path and is consumed unless the
     * hit type is unknown; a primary release with Ctrl held over a link opens it in a new tab.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                buttonState = event.getButtonState();
            } else {
                if(event.getAction() == MotionEvent.ACTION_UP && buttonState == MotionEvent.BUTTON_SECONDARY && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
                    int type = ((WebView)v).getHitTestResult().getType();
                    Logger.w("type = " + type);
                    // A null menu is passed because this path only reads the hit test result from
                    // the view.
                    onCreateContextMenu(null, v, null);
                    return type == WebView.HitTestResult.UNKNOWN_TYPE ? false : true;
                } else if(event.getAction() == MotionEvent.ACTION_UP && buttonState == MotionEvent.BUTTON_PRIMARY && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                        && ((event.getMetaState()  & KeyEvent.META_CTRL_ON) != 0)) {
                    WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                    if (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        BrowserConsole.getInstance(mContext).loadUrlInNewTab(hr.getExtra());
                    }
                }
            }
            return false;
        }
    };

    /**
     * Factor fed to animateProgress: type 1 gives 5, type 3 gives 40, any other type 20; the
     * context argument is not read.
     */
    public static int getProgressChangeSpeedFactor(Context context, int type)
    {
        if (type == 1) {
            return 5;
        } else if(type == 3){
            return 40;
        } else {
            return 20;
        }
    }

    /**
     * One instance per created page view; its callbacks reach the tab's fields directly and ignore
     * most events from views other than webView.
     */
    public final class TabChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size; for example, an estimate of 5 MB grants 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the current view, and only off the home page, drives progress.
            if ((view != webView) || (UrlUtils.isHomeUrl(getUrl()))) {
                return;
            }
            // A transport-opened page queues the agent check once: when the page that started
            // matches the current URL, or below 90 once progress has moved more than 10 past the
            // value captured at history update. Example: captured 30, new 45, 45-30 = 15 > 10, so
            // it fires.
            if (fromWebViewTransport
                    && !UrlUtils.isHomeUrl(view.getUrl())
                    && mUpdateHistoryProgress >= 0
                    && (TextUtils.equals(mPageStartUrl, view.getUrl())
                    || (newProgress < 90 && newProgress - mUpdateHistoryProgress > 10))) {

                fromWebViewTransport = false;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_UA_CHANGED);
                    mUpdateHistoryUrl = null;
                    mPageStartUrl = null;
                    mUpdateHistoryProgress = 0;
                    return;
                }
            }
            if (actionListener != null) {

                // (newProgress / 100 * 0.6f + 0.4 ) * 1000
                int scaledProgress = (int) (newProgress * 0.6d * 10 + 400);
                if ((progress > 600) && (scaledProgress > progress)) {
                    animateProgress(scaledProgress, foreground, getProgressChangeSpeedFactor(mContext,2));
                }

                actionListener.handleAction(65667073, BrowserTab.this, getUrl());
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 50x50 bitmap is returned as the video poster.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        public void onReceivedTitle(WebView view, String title) {
            CZWebView tmpView = (CZWebView) view;
            // Clears the view's own default title before the new one is stored.
            tmpView.setDefaultTitle("");
            try {
                mTitleReceived = true;
                mTitle = title;

                // Records the visit through the listener when tracing is on, for any view, before
                // the current-view checks below.
                if ((actionListener != null) && !UrlUtils.isHomeUrl(getUrl())) {
                    if ((WebSettingsManager.getInstance(mContext).isTracing()))
                        actionListener.handleAction(65601539,
                                BrowserTab.this,
                                mContext.getContentResolver(),
                                tmpView.getOriginalUrl(),
                                tmpView.getUrl(),
                                title,
                                false,
                                false);
                }
                if (tmpView == webView) {
                    if (actionListener != null) {
                        actionListener.handleAction(65667074, BrowserTab.this, title);
                    }
                    if (!UrlUtils.isHomeUrl(getUrl()) && !mHasError) {
                        if (mIsLoading) {
                            // The title is the second progress stage: 600 with factor 5, which the
                            // handler then carries on towards 950.
                            animateProgress(600, foreground, getProgressChangeSpeedFactor(mContext,1));
                        }
                    }

                    if (mShouldLoadNightJS) {
                        applyNightStyle(tmpView);
                        mShouldLoadNightJS = false;
                    }
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }

        @Override
        public boolean onCreateWindow(
                final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // With ads blocking on, new windows not opened by a user gesture are refused.
            if (!isUserGesture && WebSettingsManager.getInstance(mContext).getAdsblockEnabled()) {
                if (actionListener != null) {
                    actionListener.handleAction(65732609, BrowserTab.this, view.getContext());
                }
                return false;
            }
            Logger.e("onCreateWindow old newWebView : viewUrl = " + view.getUrl() + ";  setting = " + view.getSettings().getUserAgentString());

            //isUserGesture check: 仅在用户交互时, 弹窗才有效; WebView主动弹窗屏蔽.
            windowCreationPending = false;
            // Only a user gesture with a listener present lets the listener decide; otherwise the
            // default WebChromeClient answer is returned.
            if (isUserGesture && actionListener != null) {
                return (Boolean) actionListener.handleAction(65667075, BrowserTab.this, isDialog, isUserGesture, resultMsg);
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }


        /**
         * Icons from views other than the current one are ignored.
         */
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (icon != null && view == webView) {
                saveFavicon(icon, view.getUrl(), view.getOriginalUrl());
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (actionListener != null) {
                actionListener.handleAction(65667081, BrowserTab.this, uploadMsg, acceptType, capture);
            }
        }

        //Android >= 5.0
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returns false without a listener, which tells the WebView the chooser was not shown.
            return actionListener != null && (Boolean) actionListener.handleAction(65667076, BrowserTab.this, filePathCallback, fileChooserParams);
        }

        public void onReceivedTouchIconUrl(WebView view, final String url, final boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            // The page URL is taken now, before the background work, and used as the history row
            // key.
            final String originalUrl = view.getUrl();
            new ParallelAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Thread.currentThread().setName(getClass().getName());
                    InputStream is = null;
                    URLConnection connection = null;
                    try {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        URL Url = new URL(url);
                        connection = Url.openConnection();
                        is = connection.getInputStream();
                        // Reads the icon in 1 KB chunks into memory, measures it with BitmapUtils
                        // and stores bytes, source URL and size on the history row whose url
                        // equals the page URL.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        byte[] bytes = os.toByteArray();
                        int size = BitmapUtils.decodeByte2BitmapSize(bytes);
                        ContentValues values = new ContentValues();
                        values.put("url_key", originalUrl);
                        values.put("touch_icon_url", url);
                        values.put("touch_icon", bytes);
                        values.put("touch_icon_size", size);
                        mContext
                                .getContentResolver()
                                .update(
                                        BrowserProviderContract.HistoryContract.CONTENT_URI,
                                        values,
                                        String.format("%s=?", "url"),
                                        new String[]{String.valueOf(originalUrl)});
                        os.close();
                        is.close();
                    } catch (Exception e) {
                        AppUtils.handleCaughtException(e);
                    } finally {
                        // The stream and an HTTP connection are closed here even when the download
                        // or update fails.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (connection instanceof HttpURLConnection) {
                            ((HttpURLConnection) connection).disconnect();
                        }
                    }
                    return null;
                }

            }.parallelExecute();
        }

        @Override
        public void onShowCustomView(View customView, int requestedOrientation, CustomViewCallback customViewCallback) {
            if (actionListener != null) {
                actionListener.handleAction(65667077, BrowserTab.this, customView, requestedOrientation, customViewCallback);

            }
        }

        public void onShowCustomView(View customView, CustomViewCallback customViewCallback) {
            // The older two-argument form reuses the activity's current requested orientation.
            onShowCustomView(customView, ((Activity) mContext).getRequestedOrientation(), customViewCallback);
        }

        @Override
        public void onHideCustomView() {
            if (actionListener != null) {
                actionListener.handleAction(65667078, BrowserTab.this);
            }
            // The listener is told before the default hide behaviour runs.
            super.onHideCustomView();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (actionListener != null) {
                actionListener.handleAction(65667079, BrowserTab.this, origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (actionListener != null) {
                actionListener.handleAction(65667080, BrowserTab.this);
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            return LayoutInflater.from(mContext).inflate(R.layout.video_loading_progress, null);
        }

        public void onConsoleMessage(String message, int lineNumber, String sourceID){
        }
    }

    /**
     * One client shared by every page view this tab creates; most callbacks return early while a
     * view's creatingWindow flag is set.
     */
    private final WebViewClient webViewClient =
            new WebViewClient() {

                // Set when the current view starts a real page.
                long pageStartTime = 0L;


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    CZWebView tab = (CZWebView) view;
                    if (tab.creatingWindow) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    // A transport-opened page gets one chance to switch to a desktop agent on its
                    // first override; if the hook succeeds the mode becomes 2 and this load is
                    // consumed.
                    if (needPcUserAgent && view.getUrl() != null) {
                        needPcUserAgent = false;
                        if (WebViewHooks.hookUserAgentPc(view)) {
                            uaMode = 2;
                            return true;
                        }
                    }
                    // Custom-scheme URLs never load in the page: the listener may handle them, and
                    // otherwise an http or https browser_fallback_url from the parsed intent is
                    // loaded in place.
                    if (UrlUtils.isCustomSchemeUrl(url)) {
                        if (actionListener != null) {
                            boolean handled = (Boolean) actionListener.handleAction(65601540, BrowserTab.this, url);
                            if (!handled) {
                                try {
                                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
                                    String fallbackUrl =
                                            intent.getStringExtra("browser_fallback_url");
                                    String fallbackScheme = TextUtils.isEmpty(fallbackUrl)
                                            ? null : Uri.parse(fallbackUrl).getScheme();
                                    if ("http".equalsIgnoreCase(fallbackScheme)
                                            || "https".equalsIgnoreCase(fallbackScheme)) {
                                        navigate(fallbackUrl, tab, FLAG_LOAD_TYPE_DO_NOT_OPEN_NEW_PAGE);
                                    }
                                } catch (Exception e) {
                                    AppUtils.handleCaughtException(e);
                                }
                            }
                        }
                        return true;
                    } else if (UrlUtils.isAtRedirection(url)) {
                        return true;
                    }

                    applyNightModeIfNeeded(tab, false);

                    return super.shouldOverrideUrlLoading(tab, url);
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    CZWebView tab = (CZWebView) view;
                    if (tab.creatingWindow) {
                        return;
                    }
                    // The first history update after the native settings page wipes the back list
                    // so that page cannot be reached again.
                    if (showingNativeSettings) {
                        showingNativeSettings = false;
                        webView.clearHistory();
                    }

                    // For one fixed host in mode 2, a view whose agent string differs from the
                    // shortened fixed string is given that string and reloaded, skipping
                    // recording.
                    if (!TextUtils.isEmpty(view.getUrl()) && TextUtils.equals("yun.baidu.com", UrlUtils.getHost(view.getUrl(), false)) && uaMode == 2 && !TextUtils.equals(view.getSettings().getUserAgentString(), "Mozilla/5.0 (Windows NT 10.0; WOW64)")) {

                        fromWebViewTransport = false;
                        needPcUserAgent = false;
                        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64)");
                        webView.reload();
                        return;
                    }
                    // Captures the URL and progress that onProgressChanged compares against.
                    if (fromWebViewTransport) {
                        mUpdateHistoryUrl = url;
                        mUpdateHistoryProgress = view.getProgress();
                    }

                    if ("about:blank".equals(url)) {
                        return;
                    }

                    mHistoryUpdated = true;
                    boolean needRecord = true;
                    // Reloads, error pages and the home page are not recorded.
                    if (isReload || mHasError || UrlUtils.isHomeUrl(getUrl())) {
                        needRecord = false;
                    }
                    // Record the visit while tracing is on.
                    if (actionListener != null && needRecord) {
                        if ((WebSettingsManager.getInstance(mContext).isTracing())) {
                            actionListener.handleAction(65601539,
                                    BrowserTab.this,
                                    mContext.getContentResolver(),
                                    view.getOriginalUrl(),
                                    view.getUrl(),
                                    view.getTitle(),
                                    false,
                                    false);
                        }
                    }
                    // In night mode the style is applied at every history update, and the pending
                    // flag is cleared.
                    if (WebSettingsManager.getInstance(mContext).isNightMode()) {
                        applyNightStyle(tab);
                        mShouldLoadNightJS = false;
                    }
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    CZWebView tab = (CZWebView) view;
                    if (tab.creatingWindow) {
                        return;
                    }

                    //如果浏览器曾经开启了无图模式，则关闭无图模式
                    WebSettings webSettings = tab.getSettings();
                    // Network images and JavaScript are turned back on at each page start if some
                    // earlier step switched them off.
                    if (webSettings.getBlockNetworkImage()) {
                        webSettings.setBlockNetworkImage(false);
                        webSettings.setLoadsImagesAutomatically(true);
                    }
                    if (!webSettings.getJavaScriptEnabled()) {
                        webSettings.setJavaScriptEnabled(true);
                    }

                    if (fromWebViewTransport && !TextUtils.isEmpty(mUpdateHistoryUrl) && !TextUtils.equals(url, mUpdateHistoryUrl)) {
                        mPageStartUrl = url;
                    }

                    mShouldLoadAdJs = true;
                    mIsLoading = true;
                    if ((tab == webView) && (actionListener != null)) {

                        actionListener.handleAction(65601537, BrowserTab.this, url, tab);
                        // A real page start resets the bar and starts the first stage: 599 with
                        // factor 20.
                        if (!"about:blank".equals(url) && !mHasError) {

                            pageStartTime = System.currentTimeMillis();
                            if (WebSettingsManager.getInstance(mContext).isNightMode()) {
                                mShouldLoadNightJS = true;
                            }
                            resetProgress();
                            animateProgress(599, foreground, getProgressChangeSpeedFactor(mContext, 2));
                        }
                    }
                    // A transport-opened page redirected to another URL containing one fixed
                    // domain is given a desktop agent and loaded directly, with history cleared 2
                    // seconds later.
                    if (needPcUserAgent && !TextUtils.isEmpty(view.getUrl()) && !TextUtils.isEmpty(url)
                            && !TextUtils.equals(url, view.getUrl()) && url.contains("163.com")) {
                        needPcUserAgent = false;

                        mPageStartUrl = null;
                        fromWebViewTransport = false;
                        if (WebViewHooks.hookUserAgentPc(view)) {
                            uaMode = 2;
                        }
                        if (webView != null) {
                            webView.loadUrl(url);
                        }

                        if (handler != null) {
                            handler.removeMessages(MSG_CLEAR_HISTORY);
                            handler.sendEmptyMessageDelayed(MSG_CLEAR_HISTORY, 2000);
                        }
                    }

                }

                @Override
                public void onReceivedError(
                        WebView view, int errorCode, String description, String failingUrl) {
                    // The local name hides the tab's field, so the identity check below compares
                    // the two.
                    CZWebView webView = (CZWebView) view;
                    if (webView.creatingWindow) {
                        return;
                    }

                    String viewUrl = getUrl();
                    // Off the home page, errors for a different non-empty URL are ignored, e.g. a
                    // failed subresource.
                    if (!UrlUtils.isHomeUrl(viewUrl)
                            && !TextUtils.isEmpty(failingUrl)
                            && !failingUrl.equals(viewUrl)) {
                        return;
                    }


                    // Only these network and URL errors show the overlay; other codes leave the
                    // page as it is.
                    if (errorCode == ERROR_HOST_LOOKUP //-2 无法连接到服务器
                            || errorCode == ERROR_CONNECT //-6 无法连接到服务器
                            || errorCode == ERROR_PROXY_AUTHENTICATION //-5
                            || errorCode == ERROR_BAD_URL//-12 网络地址错误
                            || errorCode == ERROR_IO //-7 网络异常
                            || errorCode == ERROR_UNKNOWN//-1 网页不存在或网络问题
                            || errorCode == ERROR_UNSUPPORTED_SCHEME//-10 网址类型不受支持
                            || errorCode== ERROR_TIMEOUT//-8 连接超时
                    ){
                        mHasError = true;
                        showErrorPage(webView);
                        if (actionListener != null) {
                            actionListener.handleAction(65601545, BrowserTab.this);
                        }
                        if (webView == BrowserTab.this.webView) {
                            scheduleHistoryCheck();
                            // A failed load of the current view ends the bar at 1000 without
                            // animation.
                            animateProgress(1000, false, -1);
                        }
                    }
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    if (((CZWebView) view).creatingWindow) {
                        return;
                    }
                    // A form resubmission is always sent again.
                    resend.sendToTarget();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A tab that only started a download is closed while other tabs remain.
                    if (TextUtils.isEmpty(view.getUrl()) && downloadStartUrl != null && downloadStartUrl.equals(url)) {
                        if (TabManager.getInstance(mContext).getTabCount() > 1) {
                            TabManager.getInstance(mContext).removeTab(BrowserTab.this, true);
                            return;
                        }
                    }
                    CZWebView tab = (CZWebView) view;
                    if (tab.creatingWindow) {
                        return;
                    }
                    // Ends the transport tracking, so onProgressChanged cannot queue another agent
                    // check.
                    mPageStartUrl = null;
                    mUpdateHistoryProgress = -1;
                    if (!mHasError) {
                        hideErrorPage(tab);
                    }
                    if (mShouldLoadNightJS) {
                        applyNightStyle(tab);
                        mShouldLoadNightJS = false;
                    }

                    mIsLoading = false;
                    if (tab == webView) {
                        VideoFullscreenInjector.injectFullscreenEvent(mContext, url, tab);
                        // Confirms a switch to mode 1: if the landed URL shares the saved URL's
                        // root, the saved host and landed host are stored as a pair. Example: a
                        // www host redirected to an m. host stores both. The saved URL is cleared
                        // either way.
                        if (!TextUtils.isEmpty(pendingUaUrl) && !TextUtils.isEmpty(url)) {
                            if (TextUtils.equals(UrlUtils.getRootUrl(pendingUaUrl), UrlUtils.getRootUrl(url))
                                    && getUseDesktopUserAgent() == 1) {
                                String host = UrlUtils.getHost(pendingUaUrl, false);
                                String upDateHost = UrlUtils.getHost(url, false);
                                UaSwitchDb.saveUaAndUrl(mContext, host, upDateHost, 1);
                                pendingUaUrl = null;
                            } else {
                                pendingUaUrl = null;
                            }
                        }
                        if (actionListener != null) {

                            actionListener.handleAction(65601538, BrowserTab.this, tab, url);
                        }
                        if (!"about:blank".equals(url)) {
                            long loadingTime = System.currentTimeMillis() - pageStartTime;

                            // Final stage: the bar runs to 1000 with factor 5.
                            animateProgress(1000, foreground, getProgressChangeSpeedFactor(mContext,1));
                        }
                        scheduleHistoryCheck();
                        updateNightMode();
                    }
                    // Scripts stored on the view's download tags are run after every finished
                    // page.
                    if ((tab.getTag(R.integer.webview_tag_download_data_js)) != null) {
                        tab.loadUrl((String) tab.getTag(R.integer.webview_tag_download_data_js));
                    }

                    if ((tab.getTag(R.integer.webview_tag_download_safe_veryfy_js)) != null) {
                        tab.loadUrl((String) tab.getTag(R.integer.webview_tag_download_safe_veryfy_js));
                    }


                }


                @Override
                public void onReceivedHttpAuthRequest(
                        WebView view, HttpAuthHandler handler, String host, String realm) {
                    if (((CZWebView) view).creatingWindow) {
                        return;
                    }
                    String username = null;
                    String password = null;
                    // Saved credentials are used only when the handler allows it and exactly two
                    // strings come back.
                    if (handler.useHttpAuthUsernamePassword() && view != null) {
                        String[] strings = view.getHttpAuthUsernamePassword(host, realm);
                        if (strings != null && strings.length == 2) {
                            username = strings[0];
                            password = strings[1];
                        }
                    }
                    // With no credentials, a foreground tab asks through the listener and a
                    // background tab cancels the request.
                    if (username != null && password != null) {
                        handler.proceed(username, password);
                    } else if (foreground && actionListener != null) {
                        actionListener.handleAction(65601546, BrowserTab.this, handler, host, realm, null, null, null, 0, view);
                    } else {
                        handler.cancel();
                    }
                }

                // Keys the page does not use are passed to the activity's key handlers, down and
                // up alike.
                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                    // 开始响应键盘事件
                    if (event.getAction() == KeyEvent.ACTION_DOWN && BrowserTab.this.mContext != null) {
                        ((MelsaVioActivity) BrowserTab.this.mContext).onKeyDown(event.getKeyCode(), event);
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP && BrowserTab.this.mContext != null) {
                        ((MelsaVioActivity) BrowserTab.this.mContext).onKeyUp(event.getKeyCode(), event);
                    }
                    super.onUnhandledKeyEvent(view, event);
                }

                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    if (((CZWebView) view).creatingWindow) {
                        return;
                    }
                    // Debounced: each change replaces the pending save, so a pinch is stored once,
                    // 500 ms after the last change.
                    if (handler != null) {
                        handler.removeMessages(MSG_UPDATE_SCALE);
                        Message msg = Message.obtain(handler, MSG_UPDATE_SCALE);
                        msg.obj = view;
                        handler.sendMessageDelayed(msg, 500);
                    }
                }

                @Override
                public void onReceivedSslError(
                        WebView view, SslErrorHandler handler, SslError error) {
                    if (((CZWebView) view).creatingWindow) {
                        return;
                    }
                    // Every SSL error cancels the load.
                    handler.cancel();
                }
            };
}
