/*
 * Horizontal strip of browser tab items with the new-tab button as the last child, kept in step
 * with the add, select and remove callbacks that init() registers with BrowserConsole. Every width
 * change goes through the main-thread handler: doLayout stores a [from, to] width pair in each
 * tab's R.id.tabbar_item_title tag, and animateLayout interpolates those pairs over 200 ms. A
 * closing tab shrinks to -itemMargin and its view is removed when the animation ends, after which
 * the selected index is recomputed. Hover and mouse presses freeze or swap widths, and a full
 * relayout is queued once the pointer leaves.
 */
package org.chromium.chrome.shell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.miterix.window.PhoenixOsHelper;

import org.chromium.chrome.shell.menu.RightPanelManager;

public class Tabstrip extends LinearLayout {

    public static final String TAG = "Tabstrip";
    public static final boolean DEBUG = false;

    /**
     * Always the last child, so tab views occupy indices 0 to getChildCount() - 2 and loops stop
     * at getChildCount() - 1.
     */
    private ImageButton newTabButton;
    private GestureHandler gestureHandler;
    /**
     * Index of the selected tab view; getChildDrawingOrder uses it to draw that tab on top.
     */
    private int currentIndex = 0;
    private int itemWidth;
    private int minSelectedWidth;
    private int itemMargin;
    private int tabVisibleMinWidth;
    /**
     * Last measured strip width; -1 until the first onSizeChanged, and doLayout does nothing while
     * it is not positive.
     */
    private int lastWidth = -1;
    /**
     * Child index of the tab that is collapsing, or -1; reset by onLayoutAnimationEnd.
     */
    private int closingIndex = -1;
    private ValueAnimator layoutAnimator = null;
    /**
     * True while a newly added tab is still hidden at zero width; it blocks the hover width swap
     * in isHoverExpandable.
     */
    private boolean viewHidden = false;
    private boolean hovering = false;
    /**
     * Set when the width changes after the first measure, forcing doLayout into a full recompute
     * instead of a hover mode.
     */
    private boolean sizeChanged = false;
    private boolean fromKeyboard = false;
    /**
     * True once doLayout has kept widths frozen for a hover close, so leaving the strip must
     * trigger a relayout.
     */
    private boolean hoverActive = false;
    private ClipboardManager clipboardManager;


    /**
     * What 1 always relays out; what 2 relays out only when no layout animation is running.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Drops any further queued layout requests, since this run already uses the latest
                // state.
                removeMessages(1);
                try {
                    doLayout((AnimatorListenerAdapter) msg.obj);
                } catch (Exception e) {
                    // Layout errors go to AppUtils.handleCaughtException instead of propagating
                    // out of the main looper.
                    AppUtils.handleCaughtException(e);
                }
            } if (msg.what == 2) {
                try {
                    // An idle request is skipped while an animation runs; onLayoutAnimationEnd
                    // queues a new one if the pointer has left by then.
                    if (layoutAnimator == null || !layoutAnimator.isStarted()) {
                        doLayout((AnimatorListenerAdapter) msg.obj);
                    }
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }
            }

        }
    };

    public Tabstrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setFromKeyboard(boolean fromKeyboard) {
        this.fromKeyboard = fromKeyboard;
    }

    public void onToggleFullscreenMode(boolean isFull) {
        setVisibility(isFull ? GONE : VISIBLE);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            hovering = true;
            if (hoverActive) {
                // The pointer is back, so a pending idle relayout is cancelled and the frozen
                // widths stay.
                handler.removeMessages(2);
            }
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            hovering = false;
            if (hoverActive) {
                // After a hover close froze the widths, leaving the strip lets the tabs spread out
                // again.
                postLayoutIfIdle(null);
            }
        }
        return super.dispatchHoverEvent(event);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch on the strip closes the right panel if its content is showing.
        if(ev.getAction() == MotionEvent.ACTION_DOWN && RightPanelManager.getInstance(getContext()).isShownContent()){
            RightPanelManager.getInstance(getContext()).hideContent();
        }
        // A mouse press and release are treated like hover enter and exit, so widths stay fixed
        // while a button is held.
        if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                hovering = true;
                if (hoverActive) {
                    handler.removeMessages(2);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                hovering = false;
                if (hoverActive) {
                    postLayoutIfIdle(null);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches reaching the strip itself are consumed unless the PhoenixOs main switch is on;
        // then LinearLayout handling applies.
        if (PhoenixOsHelper.getInstance() == null
                || !PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Must run after inflation: it finds the new-tab button and reads the dimensions doLayout
     * needs, then registers for tab callbacks.
     */
    public void init() {
        // Turns on getChildDrawingOrder so the selected tab can overlap its neighbours.
        setChildrenDrawingOrderEnabled(true);
        newTabButton = findViewById(R.id.newtab);
        gestureHandler = new GestureHandler(getContext(), gestureListener);

        newTabButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureHandler.onTouchEvent(event);
                // Returns false so the button still gets its normal touch handling after the
                // gesture handler has seen the event.
                return false;
            }
        });
        newTabButton.setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return gestureHandler.onGenericMotionEvent(event);
            }
        });
        newTabButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first key-down of Enter or D-pad centre counts, so holding the key
                // opens a single tab.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                        && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // onSingleTapUp ignores its event, so passing null is enough to open a tab
                    // from the keyboard.
                    gestureListener.onSingleTapUp(null);
                    return true;
                }
                return false;
            }
        });

        Resources res = getResources();
        itemWidth = res.getDimensionPixelSize(R.dimen.tabstrip_item_width);
        minSelectedWidth = res.getDimensionPixelSize(R.dimen.tabstrip_min_selected_item_width);
        itemMargin = res.getDimensionPixelSize(R.dimen.tabstrip_item_margin);
        tabVisibleMinWidth = res.getDimensionPixelSize(R.dimen.tabstrip_tab_visible_min_width);
        BrowserConsole.getInstance(getContext()).registerTabObserver(tabObserver);
    }

    /**
     * Receives tab model changes. Each handler first ends any running animation so pending view
     * removals finish and child indices match the model.
     */
    private org.chromium.chrome.shell.TabManager tabObserver = new org.chromium.chrome.shell.TabManager() {

        @Override
        public void addTab(BrowserTab tab, boolean animate, boolean hw) {
            BrowserUi.getInstance((Activity) Tabstrip.this.getContext()).hideFindView();
            cancelAnimation();
            View tabView = createItemView(tab, hw);
            tabView.setTag(R.id.tabbar_item_favicon, true);
            tabView.setActivated(true);
            // The view goes in at the model's index for the tab, which keeps it ahead of the
            // new-tab button.
            addView(tabView, TabManager.getInstance(getContext()).getTabIndex(tab));
            // The new tab is animated in from zero width only when it is not the sole tab and the
            // animate flag is set. Otherwise it appears at its inflated width.
            if (TabManager.getInstance(getContext()).getTabCount() > 1 && animate) {
                prepareNewTab(tabView);
            }
        }

        @Override
        public void selectTab(BrowserTab tab) {
            BrowserUi.getInstance((Activity) Tabstrip.this.getContext()).hideFindView();
            cancelAnimation();
            // Marks the new selection before the relayout, so doLayout gives the selected tab its
            // width.
            updateActivatedStates();
            postLayout(null);
        }

        @Override
        public void removeTab(BrowserTab tab, String url ,boolean animate, boolean fromKeyboard) {
            Tabstrip.this.fromKeyboard = fromKeyboard;
            BrowserUi.getInstance((Activity) Tabstrip.this.getContext()).hideFindView();
            cancelAnimation();
            // Finds the view for the closed tab by identity; the first match becomes closingIndex.
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                if (child instanceof TabstripItem) {
                    TabstripItem tabItem = (TabstripItem) child;
                    if (tabItem.getWebViewTab() == tab) {
                        // The URL is recorded in ClosedTabHistory before the view goes away.
                        ClosedTabHistory.getInstance().closeTab(url);
                        closingIndex = i;
                        break;
                    }
                }
            }
            if (closingIndex != -1) {
                // With animate set, the view stays in place as the closing slot and is removed
                // when the collapse animation ends. Otherwise it is removed at once and the rest
                // are relaid out.
                if (animate)
                    removeTabView(closingIndex);
                else {
                    removeViewAt(closingIndex);
                    closingIndex = -1;
                    postLayout(null);
                }
            }
        }

    };

    private GestureHandler.GestureListener gestureListener = new GestureHandler.GestureListener() {

        @Override
        public void onLongPress(MotionEvent event) {
            // The clipboard service is fetched on the first long press and kept for later ones.
            if (clipboardManager == null) {
                clipboardManager = (ClipboardManager) Tabstrip.this.getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
            }
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null && primaryClip.getItemCount() > 0) {
                primaryClip.getItemAt(0).coerceToText(Tabstrip.this.getContext());
            }
            // Logs an analytics event for a long press on the new-tab button.
            EventLogger.onEvent(Tabstrip.this.getContext(), "Tabstrip_3");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            BrowserConsole.getInstance(Tabstrip.this.getContext()).openNewTab();
            return true;
        }

        @Override
        public boolean onSingleTapUpMouseLeft(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapUpMouseRight(MotionEvent event) {
            return false;
        }
    };

    /**
     * Forwards title, URL, loading and progress to the first item bound to this tab; nothing
     * happens if no item matches.
     */
    public void updateUrlBarStates(BrowserTab tab, String title, String url, boolean loading, int progress) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof TabstripItem) {
                TabstripItem tabItem = (TabstripItem) child;
                if (tabItem.getWebViewTab() == tab) {
                    tabItem.updateUrlBarStates(title, url, loading, progress);
                    return;
                }
            }
        }
    }

    public void finishInitialization() {
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The first positive width is only recorded. Later changes relayout and set sizeChanged so
        // the hover modes do not keep old widths.
        if (w > 0 && w != oldw) {
            if (lastWidth > 0) {
                postLayout(null);
                sizeChanged = true;
            }
            lastWidth = w;
        }

        // The top margin below applies only in PhoenixOs multi-window mode.
        if (PhoenixOsHelper.getInstance() == null
                || !PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()||
                !PhoenixOsHelper.getInstance().isMultiWindowMode((MelsaVioActivity) getContext())) {
            return;
        }
        boolean isMax = PhoenixOsHelper.getInstance().isWindowMaximized((MelsaVioActivity) getContext());
        LinearLayout.LayoutParams linearParam = (LinearLayout.LayoutParams) getLayoutParams();
        // 0 dp when the window is maximized, 10 dp otherwise; layout params are set only when the
        // value differs, avoiding redundant layout passes.
        if (linearParam.topMargin != AppUtils.dp2px(getContext(), isMax ? 0 : 10)) {
            linearParam.topMargin =  AppUtils.dp2px(getContext(), isMax ? 0 : 10);
            setLayoutParams(linearParam);
        }

    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Children before currentIndex draw in order and the rest draw in reverse, so the selected
        // tab is drawn last. With 5 children and currentIndex 2 the order is 0, 1, 4, 3, 2.
        if (currentIndex < 0) {
            return i;
        }
        if (i >= currentIndex) {
            return childCount - 1 - (i - currentIndex);
        }
        return i;
    }

    /**
     * hw picks tabstrip_item_hw or tabstrip_item; the item is inflated without attaching so addTab
     * can place it at its model index.
     */
    private View createItemView(BrowserTab tab, boolean hw) {
        TabstripItem item = (TabstripItem) LayoutInflater.from(getContext()).inflate(
                hw ? R.layout.tabstrip_item_hw : R.layout.tabstrip_item, Tabstrip.this, false);
        item.init(this, tab);
        return item;
    }

    private void updateActivatedStates() {
        int newIndex = TabManager.getInstance(getContext()).getCurrentTabIndex();
        // Excludes the new-tab button, the last child.
        int count = getChildCount() - 1;
        if (closingIndex == 0 && newIndex == 0 && count > 1) {
            // we are going to close current tab selected but it's selected;
            // so wait one of next tabs being selected
            newIndex = 1;
        }
        // Every tab view is activated only if its index equals this value.
        currentIndex = newIndex;
        for (int i = 0; i < count; i++) {
            getChildAt(i).setActivated(newIndex == i);
        }
    }

    /**
     * A newer full layout replaces a queued one; its listener goes with the message to doLayout.
     */
    private void postLayout(AnimatorListenerAdapter listener) {
        // NOT to change the order of messages
        handler.removeMessages(1);
        Message.obtain(handler, 1, listener).sendToTarget();
    }

    /**
     * Replaces any queued idle request, so at most one is pending.
     */
    private void postLayoutIfIdle(AnimatorListenerAdapter listener) {
        handler.removeMessages(2);
        Message.obtain(handler, 2, listener).sendToTarget();
    }

    /**
     * The new tab starts at -itemMargin, adding nothing to the strip width, and stays invisible
     * until the first animation frame.
     */
    private void prepareNewTab(View child) {
        viewHidden = true;
        ((LinearLayout.LayoutParams) child.getLayoutParams()).width = -itemMargin;
        child.setVisibility(INVISIBLE);
        postLayout(null);
    }

    /**
     * The view at index stays as the collapsing slot; the listener removes it once the layout
     * animation ends.
     */
    private void removeTabView(final int index) {
        postLayout(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeViewAt(index);
            }
        });
    }

    private void doLayout(final AnimatorListenerAdapter listener) {
        final int count = getChildCount();
        // With no tab views or no measured width there is nothing to size; the listener still runs
        // so a pending removal takes effect.
        if (count < 2 || lastWidth <= 0) {
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }
        boolean changed = false;
        boolean updateNewTabLastPosition = false;
        // Snapshots of the fields, so this pass uses the index values it started with.
        final int currentIndex = this.currentIndex;
        int closingIndex = this.closingIndex;
        final boolean widthChanged = sizeChanged;
        sizeChanged = false;
        // Hover close: the tab under removal collapses while the others keep their widths, so the
        // close button of the tab that slides in stays under the pointer.
        if (!widthChanged && canShowCloseOnHover()) {
            hoverActive = true;
            markClosingTab();
            changed = true;
        } else if (!widthChanged && isHoverExpandable()) {
            changed = balanceSelectedWidth();
        } else {
            hoverActive = false;
            fromKeyboard = false;

            // number of tabs being closed (0 or 1)
            int closingCount = closingIndex >= 0 ? 1 : 0;
            final LayoutParams newTabLayoutParams = (LayoutParams) newTabButton.getLayoutParams();
            // Space for the new-tab button, margins included, is taken off before tab widths are
            // shared out.
            final int newTabWidth = newTabLayoutParams.leftMargin +
                    newTabLayoutParams.rightMargin + newTabButton.getMeasuredWidth();
            final int visibleTotalWidth = lastWidth - getPaddingLeft() - getPaddingRight()
                    - newTabWidth;

            int totalTabCount = count - 1 - closingCount;
            // Each tab costs its width plus itemMargin. Example: itemWidth 200, margin 10, 6 tabs
            // cost 1260, which overflows 900 px.
            boolean overflow = (itemWidth + itemMargin) * totalTabCount >= visibleTotalWidth;
            int newWidth = itemWidth;
            int newSelectedWidth = newWidth;
            if (overflow) {
                // If every tab fits at minSelectedWidth, space is split evenly. Example: 900 px, 7
                // tabs, margin 10 gives newWidth 118 and selected 900 - 128 * 6 - 10 = 122, the
                // rounding remainder.
                if (visibleTotalWidth >= (minSelectedWidth + itemMargin) * totalTabCount) {
                    // all tab >= minSelectedWidth
                    newWidth = (int) ((float) visibleTotalWidth / totalTabCount - itemMargin);
                    newSelectedWidth = visibleTotalWidth - (itemMargin + newWidth) *
                            (count - 2 - closingCount) - itemMargin;
                } else {
                    // Otherwise the selected tab keeps minSelectedWidth and the other tabs share
                    // the rest. Example: 900 px, min 300, 6 others: (900 - 310) / 6 - 10 = 88,
                    // selected 302.
                    totalTabCount = count - 2 - closingCount;
                    if (totalTabCount <= 0) {
                        newWidth = 0;
                    } else {
                        newWidth = (visibleTotalWidth - minSelectedWidth - itemMargin)
                                / totalTabCount - itemMargin;
                        if (newWidth <= 0) {
                            // fall back to a quarter of visibleTotalWidth
                            newWidth = (visibleTotalWidth / 4 - itemMargin) / totalTabCount
                                    - itemMargin;
                        }
                    }
                    // Negative only when no tab remains besides the closing one; the selected
                    // width then fills the space.
                    if (totalTabCount < 0) {
                        newSelectedWidth = visibleTotalWidth - itemMargin;
                    } else {
                        newSelectedWidth = visibleTotalWidth - (itemMargin + newWidth)
                                * totalTabCount - itemMargin;
                        // The selected width is held at no less than 2.
                        if (newSelectedWidth <= 1) {
                            newSelectedWidth = 2;
                        }
                    }
                }
            }
            changed = false;
            int chidrenVisibleWidth = 0;
            for (int i = 0, c = count - 1; i < c; i++) {
                View child = getChildAt(i);
                // The closing tab targets -itemMargin, so its width plus margin sums to zero.
                int width = closingIndex == i ? -itemMargin :
                        (currentIndex == i ? newSelectedWidth : newWidth);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Sums current widths before any change, to tell whether tabs already fill the
                // space.
                chidrenVisibleWidth += (lp.width + itemMargin);
                if (lp.width == width) {
                    // A null tag means the animation leaves that child untouched.
                    child.setTag(R.id.tabbar_item_title, null);
                } else {
                    changed = true;
                    child.setTag(R.id.tabbar_item_title, new int[]{lp.width, width});
                }
            }
            // When tabs already fill an overflowing strip, the animation stretches the selected
            // tab to keep the new-tab button at the right edge.
            updateNewTabLastPosition = chidrenVisibleWidth >= visibleTotalWidth && overflow;
        }
        if (changed) {
            animateLayout(listener, updateNewTabLastPosition);
        } else {
            onLayoutAnimationEnd(null, listener);
        }
    }

    /* ------------------------------------------ *
     * Layout policy                              *
     * ------------------------------------------ */

    private boolean canShowCloseOnHover() {
        // Applies only while hovering by pointer with a tab closing that is not the last tab
        // (index count - 2), and only if the selected tab is wide enough for its close button.
        if (!hovering || fromKeyboard || closingIndex < 0 || closingIndex >= getChildCount() - 2) {
            return false;
        }
        return ((TabstripItem) getChildAt(currentIndex)).wideEnoughToShowCloseButton();
    }

    /**
     * Gives only the closing tab a width pair; every other tab's tag is cleared so it keeps its
     * width.
     */
    private void markClosingTab() {
        final int count = getChildCount();
        int closingIndex = this.closingIndex;
        for (int i = 0, c = count - 1; i < c; i++) {
            View child = getChildAt(i);
            if (closingIndex == i) {
                child.setTag(
                        R.id.tabbar_item_title,
                        new int[]{child.getLayoutParams().width, -itemMargin});
            } else {
                child.setTag(R.id.tabbar_item_title, null);
            }
        }
    }

    private boolean isHoverExpandable() {
        return hovering && closingIndex < 0 && !viewHidden && !fromKeyboard;
    }

    /**
     * When the selected tab is narrower than the widest other tab, the two get swapped width
     * pairs; returns whether anything will animate. Example: selected 88 and widest 302 animate to
     * 302 and 88.
     */
    private boolean balanceSelectedWidth() {
        int inspectIndex = currentIndex;
        final int count = getChildCount();
        int selectedWidth = 0;
        int maxSize = 0;
        int maxIndex = 0;
        for (int i = 0, c = count - 1; i < c; i++) {
            View child = getChildAt(i);
            child.setTag(R.id.tabbar_item_title, null);
            int childWidth = child.getLayoutParams().width;
            if (inspectIndex == i) {
                selectedWidth = childWidth;
            } else {
                if (childWidth > maxSize) {
                    maxSize = childWidth;
                    maxIndex = i;
                }
            }
        }
        if (selectedWidth < maxSize) {
            getChildAt(inspectIndex).setTag(
                    R.id.tabbar_item_title, new int[]{selectedWidth, maxSize});
            getChildAt(maxIndex).setTag(
                    R.id.tabbar_item_title, new int[]{maxSize, selectedWidth});
            return true;
        }
        return false;
    }

    /* ------------------------------------------ *
     * Layout animation                           *
     * ------------------------------------------ */

    private void animateLayout(final AnimatorListenerAdapter listener,
                               final boolean animateNewTab) {
        // Drives a 0 to 1 fraction linearly; each frame sets widths from the stored pairs.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onLayoutAnimationEnd(animation, listener);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float input = (Float) animation.getAnimatedValue();
                int totalWidth = 0;
                View activeView = null;
                int count = getChildCount() - 1;
                int currentIndex = Tabstrip.this.currentIndex;
                // While the selected first tab is closing, the next tab is treated as active, as
                // updateActivatedStates does.
                if (currentIndex == closingIndex && currentIndex == 0) {
                    currentIndex = 1;
                }
                float rest = 0;
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();

                    int[] range = (int[]) child.getTag(R.id.tabbar_item_title);
                    if (range != null && range.length == 2) {
                        // Linear interpolation between the pair, plus the fraction carried over
                        // from the previous child, so rounding does not pile up across tabs.
                        float width = (float) range[0] + (float) (range[1] - range[0]) * input;
                        width += rest;
                        int newWidth = (int) width;
                        if (lp.width != newWidth) {
                            lp.width = newWidth;
                            child.setLayoutParams(lp);
                        }
                        rest = width - newWidth;
                        if (i == currentIndex) {
                            activeView = child;
                        }
                        ensureVisible(child, newWidth);
                    }
                    // Counts every tab, animated or not, for the new-tab button correction.
                    totalWidth += (lp.width + itemMargin);
                }
                if (animateNewTab && activeView != null) {
                    LayoutParams newTabLayoutParams = (LayoutParams) newTabButton.getLayoutParams();
                    int newTabWidth = newTabLayoutParams.leftMargin +
                            newTabLayoutParams.rightMargin + newTabButton.getMeasuredWidth();
                    final int visibleTotalWidth = lastWidth - getPaddingLeft() - getPaddingRight()
                            - newTabWidth;
                    LayoutParams lp = (LayoutParams) activeView.getLayoutParams();
                    // Gives the active tab whatever room the other tabs and every margin leave.
                    // Example: visible 900, total 950 with active 200 leaves 900 - 750 = 150.
                    lp.width = visibleTotalWidth - (totalWidth - lp.width);
                    ensureVisible(activeView, lp.width);
                }
            }
        });
        // Kept so cancelAnimation and idle requests can tell whether an animation is running.
        layoutAnimator = animator;
        animator.start();
    }

    /**
     * Only visibility is restored, on the first frame, for views that prepareNewTab hid.
     */
    private void ensureVisible(View child, int targetWidth) {
        if (child.getVisibility() != View.VISIBLE) {
            child.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The caller's listener runs first, so a closed view is removed before the selection is
     * recomputed over the remaining children.
     */
    private void onLayoutAnimationEnd(Animator animation, AnimatorListenerAdapter listener) {
        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
        viewHidden = false;
        closingIndex = -1;
        updateActivatedStates();
        // If hover froze widths and the pointer has since left, a relayout spreads the tabs again.
        if (hoverActive && !hovering) {
            postLayoutIfIdle(null);
        }
    }

    private void cancelAnimation() {
        if (layoutAnimator != null && layoutAnimator.isStarted()) {
            // Update listeners are removed before end(), so widths stay where they were, while end
            // listeners still run and finish any pending removal.
            layoutAnimator.removeAllUpdateListeners();
            layoutAnimator.end();
            layoutAnimator = null;
        }
    }
}
