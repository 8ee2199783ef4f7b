/*
 * Builds the new-tab page: one inflated scroll view holding a search field, a grid of site tiles,
 * and, appended under the grid, an ad banner and a news web view. Grid columns are recomputed from
 * the root view's width. Tile data is reloaded through refreshTask, which the content observer,
 * the sync callback and update() all post to the same handler. Edit mode is switched from outside
 * through onModeChanged and drives the adapter's close buttons and drag gating. The owner calls
 * destroy() to unregister the observer and the sync callback.
 */
package com.melsavio.browser_lite.view.ntp;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.ad.AdHelper;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.bookmark.NtpChangeRecorder;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BrowserUtils;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.view.urlbar.ScreenUtils;
import com.melsavio.browser_lite.view.urlbar.UrlBarController;
import com.melsavio.browser_lite.view.urlbar.UrlField;
import com.melsavio.browser_lite.view.urlbar.UrlSuggestionController;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.GenericWebView;
import com.melsavio.browser_lite.webview.WebViewFactory;
import com.kuaiyou.loader.AdViewBannerManager;
import com.kuaiyou.loader.loaderInterface.AdViewBannerListener;
import com.orhanobut.logger.Logger;
import org.chromium.chrome.shell.PopupController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NtpPageView implements View.OnLayoutChangeListener, UrlSuggestionController.UrlBarCallback, AdViewBannerListener {

    private final Context context;

    private final boolean isTablet;

    private NestedScrollView scrollView;

    /**
     * Tile grid; its parent also receives the ad banner and the news web view in the constructor.
     */
    private final RecyclerView gridView;

    private final NtpAdapter adapter;

    /**
     * Replaced on every updateGridColumns call; ntpGridViewChange reads whichever instance is
     * current.
     */
    private GridLayoutManager gridLayoutManager;

    private NtpChangeRecorder bookmarkManager;

    /**
     * Starts at 0, so the first layout with any nonzero width rebuilds the columns.
     */
    private int lastWidth;

    /**
     * Built over adapter.mSiteInfoList itself, so drag moves reorder the same list the adapter
     * draws.
     */
    private NtpItemTouchCallback touchCallback;
    private ItemTouchHelper itemTouchHelper;

    private WebViewFactory webViewFactory;
    private CZWebView webView;
    /**
     * Time of the last news load or reload, in milliseconds; onVisableChange compares against it.
     */
    private long lastReloadTime;
    /**
     * Decides whether a link tapped in the news web view loads in place or opens a new browser
     * tab.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                String n = BrowserUtils.getNews();
                String realUrl = view.getUrl();
                // The log line builds URL objects and splits on "://", so a null current URL, a
                // malformed URL or one with no scheme throws here and falls through to default
                // handling at the end.
                Logger.v(n + "webview = " + realUrl + "<->" + url + "\n" + !realUrl.equals(n) + new URL(realUrl).getHost().equals(new URL(n).getHost()) + realUrl.split("://")[1] + "<>" + url.split("://")[1] + "<>" + realUrl.split("://")[1].equals(url.split("://")[1]));
                // Links leaving the news page open in a new tab
                if (realUrl.equals(n.trim()) && realUrl.split("://")[1].equals(url.split("://")[1]) || "http://news.example/sishi/?neiron".equals(url)) {
                    // Reached when the current page is exactly the news address and the new URL
                    // differs only in scheme, or equals the fixed literal; redirection URLs are
                    // swallowed by returning true, others load in place.
                    if (UrlUtils.isAtRedirection(url)){
                        return true;
                    }else{
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
                // Every other link opens in a new tab, and returning true keeps this web view on
                // the news page.
                BrowserConsole.getInstance(context).openNewTabForExternalLink(url);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

        // The request-based overload only logs and defers to the default, so the routing above
        // applies only where the string overload is called.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.v("==" + view.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    private LinearLayout searchContainer;
    private UrlField searchField;
    private ImageView searchIcon;
    private LinearLayout searchGoButton;
    private UrlSuggestionController urlBarController;
    private AdViewBannerManager adBannerManager = null;

    /**
     * Sync completion funnels into update(), the same path as provider changes.
     */
    private NtpChangeRecorder.NtpSyncCallback syncCallback = new NtpChangeRecorder.NtpSyncCallback() {
        @Override
        public void onNTPSyncFinished() {
            NtpPageView.this.update();
        }
    };

    /**
     * Receives tile clicks, long clicks and removals from the adapter.
     */
    private final NtpAdapter.ItemActionListener siteInfoListener = new NtpAdapter.ItemActionListener() {

        @Override
        public void onItemRemoved(SiteInfo siteInfo) {
            // The removal is handed to the change recorder first; the layout listener added next
            // reports the new free space after the grid relays out.
            bookmarkManager.onNtpDelete(NtpDao.translateSiteInfo(siteInfo));
            ntpGridViewChange();
        }

        @Override
        public void onItemClicked(SiteInfo siteInfo) {

            // While editing, any tap only leaves edit mode and is otherwise swallowed.
            if (NtpPageView.this.editMode) {
                BrowserUi.getInstance((Activity) context).triggerNtpEditModeChange(false);
                return;
            }

            if (siteInfo == null || TextUtils.isEmpty(siteInfo.url)) {
                return;
            }

            // Two sentinel URLs mark the add and modify tiles; the add tile opens the dialog, the
            // modify tile enters edit mode on phones only.
            if (TextUtils.equals(siteInfo.url, "chrome-native://add_ntp/")) {
                EventLogger.onEvent(context, "ntp_add");
                showAddDialog();
            } else if (TextUtils.equals(siteInfo.url, "chrome-native://modify_ntp/")) {
                if (NtpPageView.this.isTablet) {
                    return;
                }

                BrowserUi.getInstance((Activity) context).triggerNtpEditModeChange(true);
            } else {
                if (siteInfo.prepopulated && !TextUtils.isEmpty(siteInfo.title)) {
                    EventLogger.onEvent(context, "pre_lable_click", siteInfo.title);
                }
                // Ordinary tiles load in the current tab after passing through
                // AutocompleteMatcher.smartUrlFilter.
                BrowserConsole.getInstance(context).loadUrlInCurrentTab(AutocompleteMatcher.smartUrlFilter(siteInfo.url));
            }

        }

        @Override
        public void onItemLongClicked(NtpAdapter.NtpViewHolder ntpViewHolder) {

            if (!NtpPageView.this.editMode) {
                return;
            }

            // The last two items cannot be dragged
            if (NtpPageView.this.isTablet || ntpViewHolder.getAdapterPosition() == adapter.getItemCount() - 1
                    || ntpViewHolder.getAdapterPosition() == adapter.getItemCount() - 2) {
                return;
            }

            NtpPageView.this.itemTouchHelper.startDrag(ntpViewHolder);
        }

    };

    /**
     * Banner display, failure and click are logged under the same event id; received and closed
     * are ignored.
     */
    @Override
    public void onAdDisplayed() {
        EventLogger.onEvent(context, "PHOENIX_AD", "BANNER_AD_DISPLAY");
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdFailedReceived(String t) {
        EventLogger.onEvent(context, "PHOENIX_AD", "BANNER_AD_FAILED");
    }

    @Override
    public void onAdReceived() {

    }

    @Override
    public void onAdClicked() {
        Log.i("AdViewBID", "onAdClicked");
        EventLogger.onEvent(context, "PHOENIX_AD", "BANNER_AD_CLICKED");
    }

    /**
     * Created on first use and reused for later shows.
     */
    private AddNtpPopup addDialog = null;

    /**
     * Handler() binds to the looper of the thread running the constructor, so refreshTask runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Reloads the site list into the adapter and redraws the whole grid.
     */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            if (adapter != null) {
                adapter.resetSiteInfo();
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ContentObserver contentObserver = new ContentObserver(handler) {

        // Debounces provider changes: each change cancels a pending refresh and reschedules it 50
        // ms out, so a burst yields one reload.
        @Override
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 50);
        }
    };

    /**
     * Needs an Activity context, since it is cast to Activity for BrowserUi.
     */
    public NtpPageView(Context context, boolean isTablet) {
        this.context = context;
        this.isTablet = isTablet;

        // Root-view width changes drive column recomputation through onLayoutChange.
        BrowserUi.getInstance((Activity) context).getRootView().addOnLayoutChangeListener(this);

        scrollView = (NestedScrollView) LayoutInflater.from(context).inflate(R.layout.content_nest_scrolling, null);
        searchContainer = (LinearLayout) scrollView.findViewById(R.id.search_container);
        searchField = (UrlField) scrollView.findViewById(R.id.ntp_search_field);
        searchIcon = (ImageView) scrollView.findViewById(R.id.ntp_search_icon);
        searchGoButton = (LinearLayout) scrollView.findViewById(R.id.ntp_search_go);

        searchIcon.setOnClickListener(searchClickListener);
        searchGoButton.setOnClickListener(searchClickListener);
        urlBarController = new UrlSuggestionController(this.context, searchField,
                scrollView.findViewById(R.id.search_container),
                this);
        // As the toolbar does, so the field's menu and keys reach the controller.
        searchField.initialize(urlBarController);

        gridView = (RecyclerView) scrollView.findViewById(R.id.newtab_nativepage_gridview);
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        adapter = new NtpAdapter(this.context, !isTablet);
        adapter.setItemActionListener(siteInfoListener);
        // Columns are set from the display width before the adapter is attached; onLayoutChange
        // later refines them from the real root width.
        updateGridColumns(context.getResources().getDisplayMetrics().widthPixels);
        gridView.setAdapter(adapter);
        gridView.setItemAnimator(new DefaultItemAnimator());
        updateSearchEngineIcon();
        SearchEngineManager.getInstance().addSearchEnginesChangeCallBack(new SearchEngineManager.SearchEnginesChangeCallback() {
            @Override
            public void onCallback(SearchEngine searchEngine) {
                updateSearchEngine();
            }
        });
        bookmarkManager = NtpChangeRecorder.getInstance(this.context);
        bookmarkManager.setIsPhone(false);
        bookmarkManager.setCallback(syncCallback);

        // The touch helper is attached only here; long clicks start drags through it.
        touchCallback = new NtpItemTouchCallback(adapter, adapter.mSiteInfoList);
        itemTouchHelper = new ItemTouchHelper(touchCallback);

        itemTouchHelper.attachToRecyclerView(gridView);

        // Returns false so touches are never consumed and still reach the RecyclerView and the
        // touch helper.
        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        webViewFactory = new WebViewFactory(context);
        webView = webViewFactory.createNewWebView(context);
        webView.setWebViewClient(webViewClient);
        webViewFactory.setActionListener(BrowserConsole.getInstance(context));
        webView.loadUrl(BrowserUtils.getNews());
        // Marks the initial load so the six-minute reload window starts now.
        lastReloadTime = System.currentTimeMillis();
        // Generic motion events from the web view go to the scroll view.
        webView.setCallback(new GenericWebView.GenericWebViewMotionListener() {
            @Override
            public boolean onGenericMotionEvent(MotionEvent event) {
                return scrollView.onGenericMotionEvent(event);
            }
        });

        // The news page is only shown for Chinese
        if (!"zh".equals(AppUtils.getOnlyLang())) {
            webView.setVisibility(View.GONE);
        }
        // The banner and the news feed sit under the grid.
        ViewGroup gridParent = (ViewGroup) gridView.getParent();
        adBannerManager = new AdViewBannerManager(context, AdHelper.APPID, false);
        adBannerManager.setOnAdViewListener(this);
        // The banner is added before the web view, so both stack under the grid in that order.
        gridParent.addView(adBannerManager.getAdViewLayout());
        gridParent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Passing true also reports changes on descendant URIs of the contract URI.
        context.getContentResolver().registerContentObserver(BrowserProviderContract.NtpContract.CONTENT_URI,
                true, contentObserver);
    }

    /**
     * On becoming visible, reloads the news page only when more than 6 * 60 * 1000 = 360000 ms
     * have passed since the last load.
     */
    public void onVisableChange(boolean isVisable) {
        if (isVisable && webView != null) {
            if (System.currentTimeMillis() - lastReloadTime > 6 * 60 * 1000) {
                webView.reload();
                lastReloadTime = System.currentTimeMillis();
            }
        }
    }

    public void finishInitialization() {

    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int newWidth = right - left;
        // Height-only changes are ignored; only a new width recomputes columns.
        if (lastWidth == newWidth) {
            return;
        }
        lastWidth = newWidth;

        // Posted so the grid's layout manager is replaced after the current layout pass, not
        // during it.
        BrowserUi.getInstance((Activity) context).getRootView().post(new Runnable() {
            @Override
            public void run() {
                updateGridColumns(newWidth);
            }
        });
    }

    private GridChangeListener gridListener;

    public void setGridChangeListener(GridChangeListener listener) {
        gridListener = listener;
    }

    /**
     * Receives the vertical space left below the grid rows, as computed in ntpGridViewChange.
     */
    public interface GridChangeListener {
        void gridViewChange(int top);
    }

    /**
     * Fits as many fixed-width columns as fit inside 100 px side padding, then centres them; e.g.
     * width 1080 and column 200 give 880 / 200 = 4 columns and padding (1080 - 800) / 2 = 140.
     */
    private void updateGridColumns(int screenWidth) {
        final int PADDING = 100;
        int columnWidth = context.getResources().getDimensionPixelSize(R.dimen.ntp_item_width);
        int validSpace = screenWidth - 2 * PADDING;
        int columnCount = validSpace / columnWidth;
        int newPadding = (screenWidth - (columnWidth * columnCount)) / 2;
        gridView.setPadding(newPadding, 0, newPadding, 0);

        // Very narrow screens still get one column.
        if (columnCount < 1) {
            columnCount = 1;
        }

        gridLayoutManager = new GridLayoutManager(context, columnCount);
        gridView.setLayoutManager(gridLayoutManager);
    }

    public View getView() {
        return scrollView;
    }

    /**
     * Cancels any pending refresh before unregistering so no reload runs after teardown.
     */
    public void destroy() {
        handler.removeCallbacks(refreshTask);
        context.getContentResolver().unregisterContentObserver(contentObserver);
        bookmarkManager.removeCallback(syncCallback);
    }

    private void showAddDialog() {
        if (addDialog == null) {
            addDialog = new AddNtpPopup(context, this);
        }

        addDialog.show();
    }

    /**
     * Schedules an immediate refresh, cancelling a pending one, so calls from any source collapse
     * into one reload.
     */
    public void update() {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 0);
    }

    /**
     * Returns true when back was consumed: leaving edit mode comes first, then closing
     * suggestions; false lets the caller handle back.
     */
    public boolean onBackPressed() {
        if (editMode) {
            BrowserUi.getInstance((Activity) context).triggerNtpEditModeChange(false);
            return true;
        }

        if (urlBarController != null && urlBarController.isShowing()) {
            urlBarController.hideSuggestions();
            return true;
        }

        return false;
    }

    private boolean editMode = false;

    /**
     * Called from outside after BrowserUi switches mode; the listener's own taps only ask
     * BrowserUi to switch.
     */
    public void onModeChanged(boolean edit) {
        if (edit) {
            enableEditMode();
        } else {
            disableEditMode();
        }
    }

    /**
     * Idempotent: a second enable leaves the adapter untouched.
     */
    private void enableEditMode() {
        if (editMode) {
            return;
        }

        editMode = true;

        if (adapter != null) {
            adapter.setBtnCloseShow(editMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns whether edit mode was actually on and has been turned off.
     */
    private boolean disableEditMode() {
        if (!editMode) {
            return false;
        }

        editMode = false;

        if (adapter != null) {
            adapter.setBtnCloseShow(editMode);
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Shared by the go button and the engine icon, branching on the view id.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ntp_search_go) {
                String urlText = searchField.getText().toString().trim();
                // Blank or whitespace-only text is ignored, so actionGo never runs on empty input.
                if (TextUtils.isEmpty(urlText)) {
                    return;
                }
                urlBarController.actionGo();
            } else if (id == R.id.ntp_search_icon) {
                showSearchEnginePopup();
            }
        }
    };

    @Override
    public void onAfterTextChanged(String text) {

    }

    @Override
    public void onTextChanged(boolean isPastedText) {

    }

    @Override
    public void onPasteAndGo() {
        UrlBarController.pasteAndGo(context);
    }

    @Override
    public void onSuggestChanged(AutocompleteMatch match) {

    }

    @Override
    public void onCopyUrl() {

    }

    /**
     * Hands the URL to BrowserConsole, then clears the field and drops focus so the page shows no
     * leftover text.
     */
    @Override
    public void onNavigete(String url) {
        BrowserConsole.getInstance(context).handleAction(65863681, url);
        searchField.setText("");
        searchField.clearFocus();
    }

    /**
     * Icon and hint are changed only for keywords with a known resource; an unknown keyword leaves
     * both as they were. Errors go to AppUtils.handleCaughtException.
     */
    private void updateSearchEngineIcon() {
        try {
            SearchEngine searchEngine = SearchEngineManager.getInstance().getDefaultSearchEngine();
            if (searchEngine != null) {
                int resId = getSearchIconRes(searchEngine.getKeyword());
                if (resId != -1) {
                    searchIcon.setImageResource(resId);
                }

                int searchHint = getSearchHintRes(searchEngine.getKeyword());
                // Text colours are set together with the hint, so they change only when a known
                // hint is applied.
                if (searchHint != -1) {
                    searchField.setHint(searchHint);
                    searchField.setHintTextColor(context.getResources().getColor(R.color
                            .search_hint_color));
                    searchField.setTextColor(context.getResources().getColor(R.color
                            .search_text_color));

                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }


    /**
     * Defers the icon refresh by 200 ms; called from the engine-change callback registered in the
     * constructor.
     */
    public void updateSearchEngine() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSearchEngineIcon();
            }
        }, 200);

    }

    /**
     * Lists every search engine in a dropdown under the search container; choosing one sets the
     * manager's default and closes the popup.
     */
    private void showSearchEnginePopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.search_select_popup_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setDivider(null);
        final PopupController popup = new PopupController();
        final ArrayList<SearchEngine> engines = SearchEngineManager.getInstance()
                .getSearchEngines();
        SearchEngineAdapter adapter = new SearchEngineAdapter(context, 0, engines);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    SearchEngine engine = engines.get(position);
                    // Nothing here changes the icon directly; it refreshes only through
                    // updateSearchEngine.
                    SearchEngineManager.getInstance().setDefaultSearchEngine(engine.getKeyword());
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
                popup.hidePopup();
            }
        });

        // The popup is 160 dp wide and sized in height to its content.
        int width = AppUtils.dp2px(context, 160);
        view.measure(100, 0);

        popup.createPopup(width, WindowManager.LayoutParams.WRAP_CONTENT, true);
        int offsetX = context.getResources().getDimensionPixelSize(R.dimen.newtab_nativepage_top_margin);
        // Shifted left by the top-margin dimension plus 5 px and down by 5 px from the search
        // container.
        popup.showAsDropDown(searchContainer, view, -(offsetX + 5), 5);
    }

    /**
     * Row adapter for the engine popup, inflating rows with the application context.
     */
    private class SearchEngineAdapter extends ArrayAdapter<SearchEngine> {

        private Context appContext;

        public SearchEngineAdapter(Context context, int resource,
                                   List<SearchEngine> objects) {
            super(context, resource, objects);
            appContext = context.getApplicationContext();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchEngine engine = getItem(position);
            int resId = NtpPageView.this.getSearchIconRes(engine.getKeyword());
            View retView = convertView;
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag instead of looking up views
            // again.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                retView = View.inflate(appContext, R.layout.search_icon_select_item, null);
                holder = new ViewHolder();
                holder.mTitle = (TextView) retView.findViewById(android.support.v4.R.id.title);
                holder.mIcon = (ImageView) retView.findViewById(R.id.left_icon);
                retView.setTag(holder);
            }
            // The icon is set only when the keyword maps to a drawable.
            if (resId != -1) {
                holder.mIcon.setImageResource(resId);
            }
            holder.mTitle.setText(engine.getName());
            return retView;
        }

        private class ViewHolder {
            public ImageView mIcon;
            public TextView mTitle;
        }

    }

    /**
     * Maps five fixed keywords to icon drawables; any other keyword, null included, returns -1.
     */
    private int getSearchIconRes(String keyword) {
        if ("google.com".equals(keyword)) {
            return R.drawable.searchicon_google;
        } else if ("bing.com".equals(keyword)) {
            return R.drawable.searchicon_bing;
        } else if ("so.com".equals(keyword)) {
            return R.drawable.searchicon_360;
        } else if ("baidu.com".equals(keyword)) {
            return R.drawable.searchicon_baidu;
        } else if ("sogou.com".equals(keyword)) {
            return R.drawable.searchicon_sogou;
        }
        return -1;
    }

    /**
     * Same keyword set as getSearchIconRes, mapped to hint strings, with -1 for anything else.
     */
    private int getSearchHintRes(String keyword) {
        if ("google.com".equals(keyword)) {
            return R.string.search_google;
        } else if ("bing.com".equals(keyword)) {
            return R.string.search_bing;
        } else if ("so.com".equals(keyword)) {
            return R.string.search_360;
        } else if ("baidu.com".equals(keyword)) {
            return R.string.search_baidu;
        } else if ("sogou.com".equals(keyword)) {
            return R.string.search_sogou;
        }
        return -1;
    }

    /**
     * Reports the free space under the grid after the next grid layout; does nothing when
     * AppUtils.isPhoenixOS() is true.
     */
    public void ntpGridViewChange() {
        if (AppUtils.isPhoenixOS()) {
            return;
        }
        gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // One-shot: the listener removes itself on first call, so each ntpGridViewChange
                // yields one report.
                v.removeOnLayoutChangeListener(this);
                View viewByPosition = gridLayoutManager.findViewByPosition(0);
                viewByPosition = gridLayoutManager.findViewByPosition(0);
                // No tile at position 0, such as an empty grid, means no report.
                if (viewByPosition == null) {
                    return;
                }
                int measuredHeight = viewByPosition.getMeasuredHeight();
                int columnCountForWidth = getColumnCountForWidth(ScreenUtils.getScreenWidth(context));
                Logger.w(v.getHeight() + " 个数 = " + adapter.getItemCount() + " - item高度" + measuredHeight);
                // Space left below the grid rows
                int top1 = (int) (v.getHeight() - AppUtils.dp2px(context, 20) * 2 - Math.ceil(adapter.getItemCount() * 1.0 / (columnCountForWidth)) * measuredHeight);

                if (gridListener != null) {
                    gridListener.gridViewChange(top1);
                }
            }
        });

    }

    /**
     * Same column arithmetic as updateGridColumns but with no minimum of one and no padding
     * change.
     */
    private int getColumnCountForWidth(int screenWidth) {
        final int PADDING = 100;
        int columnWidth = context.getResources().getDimensionPixelSize(R.dimen.ntp_item_width);
        int validSpace = screenWidth - 2 * PADDING;
        int columnCount = validSpace / columnWidth;
        return columnCount;
    }
}
