/*
 * The browser toolbar, holding the back and forward buttons, the URL field with its clear and QR
 * buttons, and four buttons that toggle content in the right-side panel. It also drives a
 * load-progress bar and a download badge, and opens the bookmark popups. init or initialize must
 * be called after the layout is inflated, because it binds every child view and creates the
 * UrlBarController that url-bar updates and back presses go through. Progress is redrawn by
 * runnables posted on animation frames from updateUrlBarStates. While a panel is open, a touch
 * outside the button row closes it.
 */
package org.chromium.chrome.shell;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.bookmark.BookmarkId;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.BookmarkNode;
import com.melsavio.browser_lite.bookmark.BookmarkPopup;
import com.melsavio.browser_lite.view.urlbar.UrlBarController;
import com.melsavio.browser_lite.view.urlbar.UrlField;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.orhanobut.logger.Logger;
import org.chromium.chrome.shell.menu.RightPanelManager;

import java.util.List;

public class Toolbar extends FrameLayout implements View.OnClickListener{

    private TabManager tabManager;
    private UrlBarController urlBarController;
    
    private BackForwardButton backButton;
    private BackForwardButton forwardButton;    
    private ImageButton bookmarksButton;
    private ImageButton historyButton;
    private ImageButton downloadsButton;
    private View downloadLayout;
    private View downloadDot; // 下载 点数
    private TextView downloadCountText;
    private UrlField urlField;
    private ImageButton clearUrlButton;
    private ImageButton bookmarkButton;
    private ImageButton qrcodeButton;
    private View settingsButton;
    private View locationBarStart;
    private View locationBarEnd;
    private Context context;
    /**
     * ClipDrawable shows level/10000 of its width. The level is set to progress * 10, so a
     * progress of 500 gives level 5000 and a half-filled bar.
     */
    private ClipDrawable progressDrawable;
    private boolean progressEnabled = false;

    private int tabSize;

    private RectF rect;

    private int urlMarginWhenGone;

    private SharedPreferences preferences;
    private BookmarkPopup bookmarkPopup;

    /**
     * Empties the progress bar on the next frame after each url-bar update for the current tab.
     */
    private Runnable resetProgressRunnable = new Runnable() {
        public void run() {
            progressDrawable.setLevel(0);
        }
    };

    /**
     * Reads whichever tab is current when it runs. The bar is emptied when that tab is not loading
     * and set from its progress when it is. If there is no current tab, the level is left as it
     * was.
     */
    private Runnable updateProgressRunnable = new Runnable() {

        @Override
        public void run() {
            BrowserTab t = TabManager.getInstance(getContext()).getCurrentTab();
            if (t == null) return;
            
            if (!t.inLoading()) {
                progressDrawable.setLevel(0);
            } else {
                progressDrawable.setLevel(t.getProgress() * 10);
            }
        }
    };
    private int[] bookmarkIds = new int[] {
            R.id.toolbar_bookmarks,
    };

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public void init() {
        initialize();
    }

    /**
     * Must run after inflation. Each clickable button routes to this toolbar's onClick. The QR
     * listener is set on the button's parent, so the whole container takes the click.
     */
    public void initialize() {
        tabManager = TabManager.getInstance(context);
        backButton = (BackForwardButton) findViewById(R.id.toolbar_back);
        backButton.init(false);
        // Back and forward start disabled until updateStates reports the tab's navigation state.
        backButton.setEnabled(false);
        backButton.setActivated(false);
        forwardButton = (BackForwardButton) findViewById(R.id.toolbar_forward);
        forwardButton.init(true);
        forwardButton.setEnabled(false);
        forwardButton.setActivated(false);
        bookmarksButton = (ImageButton) findViewById(R.id.toolbar_bookmarks);
        bookmarksButton.setOnClickListener(this);
        historyButton = (ImageButton) findViewById(R.id.toolbar_history);
        historyButton.setOnClickListener(this);
        downloadLayout = findViewById(R.id.toolbar_downloads_layout);
        downloadsButton = (ImageButton) findViewById(R.id.toolbar_downloads);
        downloadsButton.setOnClickListener(this);
        downloadDot = findViewById(R.id.dock_status_more_dot_img);
        downloadCountText = (TextView) findViewById(R.id.dock_status_more_dot_text);
        urlField = (UrlField) findViewById(R.id.toolbar_url);
        clearUrlButton = (ImageButton) findViewById(R.id.toolbar_clear_url);
        clearUrlButton.setOnClickListener(this);
        bookmarkButton = (ImageButton) findViewById(R.id.toolbar_bookmark);
        bookmarkButton.setVisibility(View.GONE);
        qrcodeButton = (ImageButton) findViewById(R.id.toolbar_qrcode);
        ((View) qrcodeButton.getParent()).setOnClickListener(this);
        settingsButton = findViewById(R.id.toolbar_settings);
        settingsButton.setOnClickListener(this);
        locationBarStart = findViewById(R.id.locationbar_start);
        locationBarEnd = findViewById(R.id.locationbar_end);
        // The progress view's background must be a ClipDrawable for this cast and for the level
        // calls in the runnables.
        progressDrawable = (ClipDrawable) findViewById(R.id.toolbar_progress).getBackground();
        urlMarginWhenGone = getResources().getDimensionPixelSize(R.dimen.url_field_margin_when_button_gone);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Created last, after every view is bound, and given this toolbar.
        urlBarController = new UrlBarController(getContext(), this);
    }

    public boolean onBackPressed() {
        return urlBarController.handleBackPressed();
    }
    
    /**
     * Only the back and forward flags change any state here.
     */
    public void updateStates(boolean canGoBack, boolean canGoForward, boolean canOverview, boolean canClose) {
        backButton.setEnabled(canGoBack);
        forwardButton.setEnabled(canGoForward);
    }

    public void updateUrlBarStates(BrowserTab tab, String title, String url,
            boolean loading, int progress) {
        BrowserTab currentTab = TabManager.getInstance(getContext()).getCurrentTab();
        // Progress is rescheduled for updates from any tab, but the url bar changes only for the
        // current tab.
        updateProgress(tab == currentTab);
        if (tab == currentTab) {
            urlBarController.updateUrlBarStates(tab, title, url, loading, progress);
        }
    }

    /**
     * Both runnables are removed first, so at most one of each is queued. For the current tab, the
     * bar is emptied on the next frame and, if it is loading, refreshed after 700 ms. For any
     * other tab, a refresh from the then-current tab runs after 500 ms.
     */
    private void updateProgress(boolean isCurrent) {
        removeCallbacks(resetProgressRunnable);
        removeCallbacks(updateProgressRunnable);
        if (isCurrent) {
            postOnAnimation(this, resetProgressRunnable);
            BrowserTab tab = TabManager.getInstance(getContext()).getCurrentTab();
            if (tab.inLoading()) {
                postOnAnimationDelayed(this, updateProgressRunnable, 700);
            }
        } else {
            postOnAnimationDelayed(this, updateProgressRunnable, 500);
        }
    }

    public void onModeChanged(boolean editMode) {
    }
    
    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void finishInitialization() {
        urlField.finishInitialization();
    }

    /**
     * Left edge of the location-bar start marker, in its parent's coordinates.
     */
    public int getLocationBarStart() {
        return locationBarStart.getLeft();
    }
    
    public int getLocationBarEnd() {
         return locationBarEnd.getRight();
    }
    
    private void showQrCodeButton() {
        ((View) qrcodeButton.getParent()).setVisibility(View.VISIBLE);
        setUrlFieldMarginEnd(0);
    }
    
    /**
     * While the field has focus, the bookmark and QR buttons are hidden and the clear button
     * appears only when there is text. On focus loss, the clear button hides and the QR container
     * returns with a zero end margin.
     */
    public void urlFieldFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            bookmarkButton.setVisibility(View.GONE);
            ((View) qrcodeButton.getParent()).setVisibility(View.GONE);
            boolean urlHasInput = !TextUtils.isEmpty(urlField.getText().toString());
            clearUrlButton.setVisibility(urlHasInput ? View.VISIBLE : View.GONE);
        } else {
            clearUrlButton.setVisibility(View.GONE);
            showQrCodeButton();
        }
    }
    
    public void urlFieldTextChanged() {
        if (urlField.hasFocus()) {
            boolean urlHasInput = !TextUtils.isEmpty(urlField.getText().toString());
            clearUrlButton.setVisibility(urlHasInput ? View.VISIBLE : View.GONE);
            String url = urlField.getText().toString();
        }
    }
    
    /**
     * Focus is requested through UrlField.selectAllText, and its result is returned.
     */
    public boolean urlFieldRequestFocus() {
          return urlField.selectAllText();
    }
    
    private void setUrlFieldMarginEnd(int marginEnd) {
        LinearLayout.LayoutParams lp  = (LinearLayout.LayoutParams) urlField.getLayoutParams();
        // Uses ApiCompatibilityUtils to set the end margin on the LinearLayout params, which are
        // then reapplied so the change takes effect.
        org.chromium.base.ApiCompatibilityUtils.setMarginEnd(lp, marginEnd);
        urlField.setLayoutParams(lp);
    }

    /**
     * 展示 Download 下载的顶部展示
     * @param count 未下载
     * @param dot 小红点
     */
    public void showDownloadDot(final int count, final int dot) {

        Logger.v("未下载 = " + count);
        // Posted to the view's thread, so callers on other threads can update the badge. A
        // positive count shows a number badge, and above 9 the badge is empty. Otherwise the plain
        // dot appears when dot > 0, unless the downloads panel is already open. Example: count 12
        // shows an empty badge, count 3 shows "3", and count 0 with dot 1 shows the dot.
        post(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    downloadCountText.setVisibility(count > 0 ? VISIBLE : GONE);
                    if (count > 9) {
                        downloadCountText.setText("");
                        downloadCountText.setBackgroundResource(R.drawable.dot);
                    } else {
                        downloadCountText.setText(count + "");
                        downloadCountText.setBackgroundResource(R.drawable.dot);
                    }

                    // The number badge and the plain dot are never shown together.
                    downloadDot.setVisibility(GONE);

                } else {
                    // 是否已经打开 dowload 列表
                    if (RightPanelManager.getInstance(context).isShownContent(RightPanelManager.CONTENT_TYPE_DOWNLOADS)){
                        downloadDot.setVisibility(View.GONE);
                    } else {
                        downloadDot.setVisibility(
                                dot <= 0 ? GONE : VISIBLE);
                    }
                    downloadCountText.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Clears the highlight on all four panel buttons.
     */
    public void clearActivated() {
        bookmarksButton.setActivated(false);
        historyButton.setActivated(false);
        downloadsButton.setActivated(false);
        settingsButton.setActivated(false);
    }
    
    public ImageButton getDownloadView() {
        return downloadsButton;
    }
    
    public View getDownloadLayout() {
        return downloadLayout;
    }
    
    @Override
    public void onClick(View v) {
        RightPanelManager right = RightPanelManager.getInstance(v.getContext());
        
        // clearActivated() runs first, so at most one button is active. Clicking the open panel's
        // button hides it. Bookmarks logs only on open.
        switch (v.getId()) {
        case R.id.toolbar_clear_url:
            // Only empties the field; no panel state changes.
            urlField.setText("");
            break;
        case R.id.toolbar_settings:
            clearActivated();
            if (right.isShownContent(RightPanelManager.CONTENT_TYPE_SETTINGS)) {
                right.hideContent();
                settingsButton.setActivated(false);
            } else {
                right.showContent(RightPanelManager.CONTENT_TYPE_SETTINGS);
                settingsButton.setActivated(true);
            }
            EventLogger.onEvent(context, "Toolbar_settings");
            break;
        case R.id.toolbar_bookmarks:
            clearActivated();
            if (right.isShownContent(RightPanelManager.CONTENT_TYPE_BOOKMARKS)) {
                right.hideContent();
                bookmarksButton.setActivated(false);
            } else {
                right.showContent(RightPanelManager.CONTENT_TYPE_BOOKMARKS);
                bookmarksButton.setActivated(true);
                EventLogger.onEvent(context, "Toolbar_bookmark");
            }
            break;
        case R.id.toolbar_downloads:
            clearActivated();
            if (right.isShownContent(RightPanelManager.CONTENT_TYPE_DOWNLOADS)) {
                right.hideContent();
                downloadsButton.setActivated(false);
            } else {
                right.showContent(RightPanelManager.CONTENT_TYPE_DOWNLOADS);
                downloadsButton.setActivated(true);
            }
            // Unlike bookmarks, downloads, history and settings log on both open and close.
            EventLogger.onEvent(context, "Toolbar_downloads");
            break;
        case R.id.toolbar_history:
            clearActivated();
            if (right.isShownContent(RightPanelManager.CONTENT_TYPE_HISTORY)) {
                right.hideContent();
                historyButton.setActivated(false);
            } else {
                right.showContent(RightPanelManager.CONTENT_TYPE_HISTORY);
                historyButton.setActivated(true);
            }
            EventLogger.onEvent(context, "Toolbar_history");
            break;
        default:
            break;
        }
    }
    
    /**
     * Built once, on first use, from the bookmarks button's top-left to the settings button's
     * bottom-right. Later layout changes are not reflected.
     */
    private RectF getRect() {
        if (rect == null) {
            rect = new RectF(bookmarksButton.getX(), bookmarksButton.getY(), 
                    settingsButton.getX() + settingsButton.getWidth(), settingsButton.getY() + settingsButton.getHeight());
        }
        return rect;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the button row while a panel is shown hides the panel and is consumed,
        // so no child receives it. A press inside reaches the buttons, whose onClick toggles the
        // panel.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            if (RightPanelManager.getInstance(context).isShownContent()) {
                if (!getRect().contains(event.getX(), event.getY())) {
                    RightPanelManager.getInstance(context).hideContent();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * On API 16 and later the action runs on the next animation frame; earlier versions post it
     * after one frame delay.
     */
    public static void postOnAnimation(View view, Runnable action) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.postOnAnimation(action);
        } else {
            view.postDelayed(action, getFrameTime());
        }
    }

    public static void postOnAnimationDelayed(View view, Runnable action,  long delay) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.postOnAnimationDelayed(action, delay);
        } else {
            view.postDelayed(action, getFrameTime() + delay);
        }
    }
    
    /**
     * Frame delay comes from ValueAnimator on API 11 and later; otherwise a fixed 10 ms is used.
     */
    private static long getFrameTime() {
        if (Build.VERSION.SDK_INT >= 11) {
            return ValueAnimator.getFrameDelay();
        } else {
            return 10;
        }
    }

    /**
     * Synchronized so the shared popup is created once. It is created lazily and reused by
     * showBookmarkSelectPopup. Nothing happens if it is already showing. Delete mode is used when
     * the current URL already has a bookmark, and add mode otherwise. It is anchored to the
     * bookmark button.
     */
    public synchronized void showBookmarkPopup() {
        if (bookmarkPopup == null) {
            bookmarkPopup = new BookmarkPopup();
            bookmarkPopup.initialize(context);
        }
        if (bookmarkPopup.isShowing()) return;
        
        List<BookmarkNode> bookmarks = BookmarkManager.getInstance(context).getBookmarkByURL(tabManager.getCurrentUrl());
        boolean bookmarked = bookmarks != null && bookmarks.size() > 0;
        bookmarkPopup.show(this, bookmarkButton, bookmarked ? BookmarkPopup.kPopupDel : BookmarkPopup.kPopupAdd, null);
    }

    /**
     * Reuses the same popup in select mode, anchored to the bookmarks panel button, without
     * checking whether it is already showing.
     */
    public void showBookmarkSelectPopup(List<BookmarkId> ids, BookmarkPopup.OnConfirmListener confirmListener) {
        if (bookmarkPopup == null) {
            bookmarkPopup = new BookmarkPopup();
            bookmarkPopup.initialize(context);
        }
        bookmarkPopup.show(this, bookmarksButton, BookmarkPopup.kPopupSel, ids, confirmListener);
    }
}
