/*
 * A single tab entry in the tab strip that draws its tab's title and favicon and turns touches,
 * mouse clicks and keys into tab actions. Touch and generic motion events reach a GestureHandler,
 * whose listener selects the tab on tap, closes it on middle click and opens a context menu on
 * long press or right click. That menu can close the tabs on either side or restore the last
 * closed tab. init must run after inflation and before any visibility or title update, because it
 * looks up the child views those methods use. Favicon loads go through one reusable runnable that
 * is cancelled on each new update and on detach.
 */
package org.chromium.chrome.shell;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.db.HistoryDao;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.FaviconImageView;
import com.melsavio.browser_lite.webview.BrowserTab;

public class TabstripItem extends RelativeLayout {

    private BrowserTab webViewTab;

    private TabManager tabManager;

    /**
     * the favicon image view
     */
    private FaviconImageView favicon;

    private TextView title;
    private View gradient;

    private Tabstrip tabstrip;
    /**
     * the close button
     */
    private ImageButton closeButton;

    private int closeMode;
    /**
     * Width in pixels (100dp) that an inactive item's assigned width must exceed before its close
     * button is shown.
     */
    private int minWidth;

    /**
     * Created lazily and reused. Because the same instance is always posted, removeCallbacks can
     * cancel a pending favicon load before a new one is queued.
     */
    private FaviconUpdater faviconUpdater;

    private GestureHandler gestureDetector;
    /**
     * Fed by the touch and generic motion listeners set in the constructor, and called directly by
     * onKeyDown for D-pad center and Enter.
     */
    private GestureHandler.GestureListener gestureListener = new GestureHandler.GestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            // A new controller is built for each menu; every item's click hides it before acting
            // on the tabs.
            final PopupController popupController = new PopupController();

            final ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.contextmenu_tabstrip_item_layout, null);

            View closeOthers = contentView.findViewById(R.id.contextmenu_close_others);
            closeOthers.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupController.hidePopup();
                    try {
                        int currentIndex = tabManager.getTabIndex(webViewTab);
                        // each removal shifts the following tabs left, so the index stays the same
                        while (currentIndex < tabManager.getTabCount() - 1) {
                            tabManager.removeTab(tabManager.getTabByIndex(currentIndex + 1), true, false);
                        }
                        // Once the tabs on the right are gone, currentIndex tabs remain on the
                        // left, and removing index 0 that many times leaves only this tab.
                        // Example: with 5 tabs and this one at index 2, the first loop removes the
                        // tabs at index 3 twice, then this loop removes index 0 twice.
                        for (int i = currentIndex; i > 0; i--) {
                            tabManager.removeTab(tabManager.getTabByIndex(0), true, false);
                        }
                    } catch (Exception ex) {
                        AppUtils.handleCaughtException(ex);
                    }
                }
            });
            // Enabled states are computed once, when the menu opens, from the tab count and
            // position at that moment.
            closeOthers.setEnabled(tabManager.getTabCount() > 1);

            View closeLefts = contentView.findViewById(R.id.contextmenu_close_left);
            closeLefts.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupController.hidePopup();
                    int currentIndex = tabManager.getTabIndex(webViewTab);
                    // When i reaches 1, only one tab remains to the left, so the strip index is
                    // set to 0 (where this tab ends up) before that last removal. Example: at
                    // index 3, removals happen at i = 3, 2, 1, and setCurrentIndex(0) runs just
                    // before the third.
                    for (int i = currentIndex; i > 0; i--) {
                        if (i == 1) {
                            tabstrip.setCurrentIndex(0);
                        }
                        tabManager.removeTab(tabManager.getTabByIndex(0), true, false);
                    }
                }
            });
            closeLefts.setEnabled(tabManager.getTabIndex(webViewTab) > 0);

            View closeRights = contentView.findViewById(R.id.contextmenu_close_right);
            closeRights.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupController.hidePopup();
                    int currentIndex = tabManager.getTabIndex(webViewTab);
                    while (currentIndex < tabManager.getTabCount() - 1) {
                        tabManager.removeTab(tabManager.getTabByIndex(currentIndex + 1), true, false);
                    }
                }
            });
            closeRights.setEnabled(tabManager.getTabIndex(webViewTab) < tabManager.getTabCount() - 1);

            View restoreLast = contentView.findViewById(R.id.contextmenu_restore_last);
            restoreLast.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupController.hidePopup();
                    ClosedTabHistory.getInstance().restoreTab(getContext());
                    EventLogger.onEvent(getContext(), "Tabstrip_4");
                }
            });
            restoreLast.setEnabled(ClosedTabHistory.getInstance().canRestore());

            popupController.createPopup(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The popup is offset by the touch position, with the y offset reduced by the item's
            // height.
            popupController.showAsDropDown(TabstripItem.this, contentView, (int) e.getX(), (int) e.getY() - getHeight());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            TabManager.getInstance(getContext()).setCurrentTab(webViewTab);
            EventLogger.onEvent(getContext(), "Tabstrip_1");
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            EventLogger.onEvent(getContext(), "Tabstrip_2");
            // Only logs; returning false leaves the double-tap event unconsumed.
            return false;
        }

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent event) {
            // Right click reuses the long-press menu; onLongPress reads only the event's x and y.
            onLongPress(event);
            return true;
        }

        @Override
        public boolean onSingleTapUpMouseMiddle(MotionEvent event) {
            TabManager.getInstance(getContext()).removeTab(webViewTab, true);
            return true;
        }

        @Override
        public boolean onSingleTapUpMouseLeft(MotionEvent event) {
            return false;
        }
    };
    private int titleMarginEnd, titleMarginEndSecond;

    public TabstripItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        tabManager = TabManager.getInstance(context);
        gestureDetector = new GestureHandler(context, gestureListener);
        // Returns false after feeding the gesture handler, so the view's own touch handling still
        // receives every event.
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        this.setOnGenericMotionListener(new OnGenericMotionListener() {

            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return gestureDetector.onGenericMotionEvent(event);
            }
        });

        minWidth = AppUtils.dp2px(getContext(), 100.0F);
        titleMarginEnd = getResources().getDimensionPixelSize(R.dimen.tabstrip_item_title_margin_end);
        titleMarginEndSecond = getResources().getDimensionPixelSize(R.dimen.tabstrip_item_title_margin_end2);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        updateCloseVisibility();

        // updateCloseVisibility changed child layout params, so a new layout pass is requested.
        requestLayout();
    }


    public void updateCloseVisibility() {
        // An active item always shows its close button. An inactive one shows it only when its
        // width is strictly greater than minWidth. At density 2, minWidth is 200px: a width of 200
        // hides the button and 201 shows it.
        boolean showCloseButton = isActivated() || wideEnoughToShowCloseButton();
        closeButton.setVisibility(showCloseButton ? VISIBLE : GONE);

        RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) title.getLayoutParams();
        RelativeLayout.LayoutParams gradientLp = (RelativeLayout.LayoutParams) gradient.getLayoutParams();

        titleLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        gradientLp.addRule(RelativeLayout.ALIGN_PARENT_END);

        // The end margin leaves room for the close button when it is visible. Without it, the
        // title and gradient extend to the parent's end edge.
        titleLp.setMarginEnd(showCloseButton ? titleMarginEnd : 0);
        gradientLp.setMarginEnd(showCloseButton ? titleMarginEnd : 0);

        title.setLayoutParams(titleLp);
        gradient.setLayoutParams(gradientLp);
    }

    public boolean wideEnoughToShowCloseButton() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Reads the width assigned in the layout params, not the measured width, so only an
        // explicit pixel width can pass. WRAP_CONTENT (-2) and MATCH_PARENT (-1) never exceed
        // minWidth.
        return lp.width > minWidth;
    }

    /**
     * Binds child views and the tab. It must be called before setActivated or
     * updateCloseVisibility, which dereference closeButton, title and gradient.
     */
    public void init(Tabstrip tabstrip, BrowserTab webViewTab) {
        this.tabstrip = tabstrip;
        this.webViewTab = webViewTab;
        this.closeMode = 3;

        favicon = (FaviconImageView) findViewById(R.id.tabbar_item_favicon);
        title = (TextView) findViewById(R.id.tabbar_item_title);
        gradient = findViewById(R.id.tabbar_item_gradient);
        closeButton = (ImageButton) findViewById(R.id.tabbar_item_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the webViewTab field when the click happens rather than capturing it.
                TabManager.getInstance(getContext()).removeTab(TabstripItem.this.webViewTab, true);
            }
        });

        if (webViewTab != null) {
            // With a null tab, the title and favicon are left as inflated.
            updateTitleAndFavicon(webViewTab.getTitle(), false, webViewTab.getUrl());
        }

        // Lets D-pad right move focus from the item to its close button, and left move it back.
        setNextFocusRightId(R.id.tabbar_item_close);
        closeButton.setNextFocusLeftId(R.id.tabstrip_item_id);
    }

    public void bindTabData() {
        // The empty title makes updateTitleAndFavicon return at its guard, so only resetState has
        // an effect here.
        updateTitleAndFavicon("", false, null);
        resetState();
    }

    public BrowserTab getWebViewTab() {
        return webViewTab;
    }

    public void updateUrlBarStates(String title, String url, boolean activeNavigation, int loadProgress) {
        updateTitleAndFavicon(title, activeNavigation, url);
    }

    private void updateTitleAndFavicon(String title, boolean activeNavigation, String url) {
        // If the title or URL is empty, the current display is kept unchanged.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            return;
        }

        // The home page, or a blank page whose title and URL are both "about:blank", shows the
        // new-tab label without a favicon.
        if (webViewTab.isShowingHomePage() || (TextUtils.equals("about:blank", title) && TextUtils.equals(url, "about:blank"))) {
            favicon.setBackground(null);
            favicon.setVisibility(View.GONE);
            this.title.setText(R.string.newtab_title);
        } else if (webViewTab.isShowingNativeSetting()) {
            favicon.setBackground(null);
            favicon.setVisibility(View.GONE);
            this.title.setText(R.string.preferences_nativepage_title);
        } else {
            // A title of "about:blank" for a URL other than about:blank is not shown, so the
            // previous title stays until a real one arrives.
            if (!TextUtils.equals("about:blank", title) || TextUtils.equals(url, "about:blank")) {
                this.title.setText(title);
            }
            favicon.setVisibility(View.VISIBLE);

            // Cancels a favicon load still pending from an earlier update, so it cannot run after
            // this one.
            if (getHandler() != null && faviconUpdater != null) {
                getHandler().removeCallbacks(faviconUpdater);
            }

            // During active navigation, favicon bytes stored in history are shown at once. If none
            // are stored, an animated loading background is shown instead.
            if (activeNavigation) {
                byte[] data = HistoryDao.getFavicon(getContext(), url);
                if (data != null) {
                    favicon.setImageBitmap(favicon.getBitmapByData(data));
                    favicon.setBackground(null);
                } else {
                    favicon.setImageDrawable(null);
                    favicon.setBackgroundResource(R.drawable.tabstrip_item_loading);
                    ((AnimationDrawable) favicon.getBackground()).start();
                }
            } else {
                if (faviconUpdater == null) {
                    faviconUpdater = new FaviconUpdater();
                }
                faviconUpdater.setUrl(url);
                if (getHandler() != null) {
                    // A one-second delay when attached. Without a handler the view is not
                    // attached, so the load runs immediately on the calling thread.
                    getHandler().postDelayed(faviconUpdater, 1000);
                } else {
                    faviconUpdater.run();
                }
            }
        }
    }

    /**
     * Stops the loading animation if one is set as the background, clears the background, then
     * asks the favicon view to load the icon for the URL. The URL is read when run, so the latest
     * setUrl wins.
     */
    private class FaviconUpdater implements Runnable {
        private String url;
        public void setUrl(String url) {
            this.url = url;
        }
        @Override
        public void run() {
            AnimationDrawable ad = (AnimationDrawable) favicon.getBackground();
            if (ad != null) {
                ad.stop();
            }
            favicon.setBackground(null);
            favicon.getLargeIconForUrl(url);
        }
    }

    private void resetState() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Prevents a queued favicon load from running on a view that is no longer attached.
        if (getHandler() != null && faviconUpdater != null) {
            getHandler().removeCallbacks(faviconUpdater);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of D-pad center or Enter counts; auto-repeats fall through. The
        // press is handled as a tap that selects this tab. The null event is passed because
        // onSingleTapUp ignores its argument.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            gestureListener.onSingleTapUp(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
