/*
 * Keeps one shared overlay that slides in from the right and holds one of four content panels:
 * settings, bookmarks, downloads or history. setParent must be called before showContent, which
 * otherwise does nothing. showContent clears the container, adds the requested panel (created on
 * first use and cached afterwards) and animates the overlay in over 150 ms if it was hidden.
 * hideContent animates it out. Only when that animation ends are the overlay detached, the
 * download observer unregistered, the history loader destroyed and shown and contentType reset.
 * Tapping the area outside the content, the back key and configuration changes all lead to
 * hideContent.
 */
package org.chromium.chrome.shell.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.util.AppUtils;

public class RightPanelManager {

    private static RightPanelManager instance;

    /**
     * The context from the first call is kept. Later calls get the same instance whatever context
     * they pass, until clear or destroy sets it to null.
     */
    public static RightPanelManager getInstance(Context context) {
        if (instance == null) {
            instance = new RightPanelManager(context);
        }
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    private RightPanelManager(Context context) {
        this.context = context;

        panelWidth = AppUtils.dp2px(context, 300.0f);

        panelView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.right_panel, null, false);
        panelView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentContainer = (ViewGroup) panelView.findViewById(R.id.main_view);
        fakeView = panelView.findViewById(R.id.fake_view);
        fakeEditText = (EditText) panelView.findViewById(R.id.fake_editext);

        fakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContent();
            }
        });
    }

    public void onConfigChanged() {
        hideContent();
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    public boolean isShownContent() {
        return shown;
    }

    /**
     * Returns true only while the overlay counts as shown and holds the given content type.
     */
    public boolean isShownContent(int contentType) {
        if (!shown) {
            return false;
        }
        return this.contentType == contentType;
    }

    public void updateViewAfterSync() {
        if (settingsPanel != null) {
            settingsPanel.updateViewAfterSync();
        }
    }

    /**
     * If the overlay is already shown, only the content is swapped, with no re-attach or slide-in
     * animation.
     */
    public void showContent(int contentType) {
        if (parent == null) {
            return;
        }

        panelView.measure(parent.getMeasuredWidth(), parent.getMeasuredHeight());
        panelView.setClickable(true);
        panelView.setFocusable(true);
        panelView.setFocusableInTouchMode(true);
        // Consume generic motion events so they don't reach views behind the panel
        panelView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return true;
            }
        });
        contentContainer.removeAllViews();
        fakeEditText.requestFocus();
        this.contentType = contentType;
        createCurrentPanel();

        if (!shown) {
            // A view can have only one parent, and addView throws if it is still attached
            // elsewhere.
            if (panelView.getParent() != null) {
                ((ViewGroup) panelView.getParent()).removeView(panelView);
            }
            parent.addView(panelView);
            animateIn();
        }
        shown = true;
    }

    /**
     * Content types other than the four constants add nothing. Cached panels have getView called
     * again on each show, so HistoryPanel rebuilds its adapter every time.
     */
    private void createCurrentPanel() {
        if (contentType == CONTENT_TYPE_SETTINGS) {
            if (settingsPanel == null) {
                settingsPanel = new WrenchMenuView(context);
            }
            contentContainer.addView(settingsPanel.getView());
        } else if (contentType == CONTENT_TYPE_BOOKMARKS) {
            if (bookmarkPanel == null) {
                bookmarkPanel = new BookmarkPanel(context);
            }
            contentContainer.addView(bookmarkPanel.getView());
        } else if (contentType == CONTENT_TYPE_DOWNLOADS) {
            if (downloadPanel == null) {
                downloadPanel = new DownloadPanel(context);
            }
            contentContainer.addView(downloadPanel.getView());
        } else if (contentType == CONTENT_TYPE_HISTORY) {
            if (historyPanel == null) {
                historyPanel = new HistoryPanel(context);
            }
            contentContainer.addView(historyPanel.getView());
        }
    }

    /**
     * The toolbar's activated state is cleared even when nothing is shown. The context is cast to
     * Activity without a check.
     */
    public void hideContent() {
        BrowserUi.getInstance((Activity) context).getToolBar().clearActivated();
        if (!shown) {
            return;
        }
        animateOut();
        if (panelView != null) {
            panelView.setOnGenericMotionListener(null);
        }
    }

    /**
     * Starts the overlay panelWidth pixels to the right and slides it to translation 0.
     */
    private void animateIn() {
        panelView.setY(0);
        ObjectAnimator move = ObjectAnimator.ofFloat(panelView,
                View.TRANSLATION_X, panelWidth, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.play(move);
        animatorSet.start();
    }

    /**
     * shown remains true during the 150 ms slide-out, and the listener resets it only when the
     * animation ends.
     */
    private void animateOut() {
        ObjectAnimator move = ObjectAnimator.ofFloat(panelView,
                View.TRANSLATION_X, 0, panelWidth);

        move.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shown = false;
                if (downloadPanel != null) {
                    downloadPanel.unregisterObserver();
                }
                if (historyPanel != null) {
                    historyPanel.onDestroy();
                }
                // contentType -1 matches no constant, so isShownContent(type) is false for every
                // type afterwards.
                parent.removeView(panelView);
                contentType = -1;
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.play(move);
        animatorSet.start();
    }

    /**
     * When the settings panel's user-centre view is open, the back key is delegated to the
     * settings panel and its result returned. Otherwise a shown overlay is hidden and the key
     * consumed.
     */
    public boolean handleBackKey() {
        if (isShownContent(RightPanelManager.CONTENT_TYPE_SETTINGS)
                && settingsPanel != null && settingsPanel.isShownUserCentr()) {
            return settingsPanel.handleBackKey();
        } else if (shown) {
            hideContent();
            return true;
        }
        return false;
    }

    /**
     * Empties the overlay and drops the singleton, so the next getInstance builds a new manager
     * with freshly inflated views.
     */
    public void destroy() {
        if (panelView != null) {
            panelView.removeAllViews();
        }
        instance = null;
    }

    private Context context;
    private ViewGroup parent;
    private int panelWidth;
    private ViewGroup panelView;
    /**
     * -1 means no content type is selected.
     */
    private int contentType = -1;
    private boolean shown = false;

    private ViewGroup contentContainer;
    private EditText fakeEditText;
    private View fakeView;

    private BookmarkPanel bookmarkPanel;
    private WrenchMenuView settingsPanel;
    private DownloadPanel downloadPanel;
    private HistoryPanel historyPanel;

    public static final int CONTENT_TYPE_SETTINGS = 0;
    public static final int CONTENT_TYPE_BOOKMARKS = 1;
    public static final int CONTENT_TYPE_DOWNLOADS = 2;
    public static final int CONTENT_TYPE_HISTORY = 3;
}
