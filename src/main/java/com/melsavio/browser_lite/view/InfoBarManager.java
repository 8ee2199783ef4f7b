/*
 * Shows one info bar at a time at the bottom of the browser's root view, through a process-wide
 * singleton. Callers chain setters to stage a message, icon, button labels and click handlers,
 * then call show. show builds an InfoBar from that staged state, places it in a container inflated
 * from the activity's ViewStub, and slides it in. Dismissal, or a touch outside the bar, runs
 * reset, which clears the staged state and slides the container out. The id from show lets hide
 * ignore requests meant for a bar that was already replaced.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.view.infobar.InfoBar;
import com.melsavio.browser_lite.view.infobar.InfoBarInfo;
import com.melsavio.browser_lite.view.infobar.listener.InfoBarListener;

public class InfoBarManager {

    /**
     * Created lazily by getInstance and then kept; the staged fields below belong to whichever bar
     * is being prepared or shown.
     */
    private static InfoBarManager instance;

    /**
     * Id of the bar now shown, set to 0 by reset; hide compares against it.
     */
    private int infoBarId;
    private FrameLayout container;

    private String message;
    private Bitmap icon;

    private String buttonOkText;
    private View.OnClickListener okListener;

    private String buttonCancelText;
    private View.OnClickListener cancelListener;

    /**
     * Returns to true on each reset, so setCloseWhenTouchOutside applies to the next bar only.
     */
    private boolean closeWhenTouchOutside = true;

    private InfoBarManager() {

    }

    public static InfoBarManager getInstance() {
        if (instance == null) {
            instance = new InfoBarManager();
        }
        return instance;
    }

    public InfoBarManager setMessage(String msg) {
        this.message = msg;
        return this;
    }

    public InfoBarManager setIcon(Bitmap bitmap) {
        this.icon = bitmap;
        return this;
    }

    public InfoBarManager setButtonOk(String title, View.OnClickListener listener) {
        this.buttonOkText = title;
        this.okListener = listener;
        return this;
    }

    public InfoBarManager setButtonCancel(String title, View.OnClickListener listener) {
        this.buttonCancelText = title;
        this.cancelListener = listener;
        return this;
    }

    public InfoBarManager setCloseWhenTouchOutside(boolean val) {
        this.closeWhenTouchOutside = val;
        return this;
    }

    /**
     * The context must be an Activity, since it is cast for BrowserUi. The container is inflated
     * from the activity's ViewStub on its first call, because a ViewStub can be inflated once; a
     * new activity has a stub of its own. Returns the id to pass to hide.
     */
    public int show(Context context) {
        // The container is reused while the same context is passed; a different context inflates
        // the stub in that activity's root view.
        if (container == null || container.getContext() != context) {
            container = (FrameLayout) ((ViewStub) BrowserUi.getInstance((Activity) context).getRootView().findViewById(R.id.infobar_layout)).inflate();
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches that reach the container outside the bar close it when allowed;
                    // returning false leaves the event for other handlers.
                    if (closeWhenTouchOutside) {
                        reset();
                    }
                    return false;
                }
            });
        }
        InfoBar infoBar = new InfoBar(context, new InfoBarListener() {
            @Override
            public void onInfoBarDismissed(InfoBarInfo infobar) {
                hide(infobar.getId());
            }

            @Override
            public void onConfirmInfoBarButtonClicked(InfoBar infobar, boolean confirm) {
                // Both buttons only forward to the staged listeners, passing a null view.
                if (confirm) {
                    if (okListener != null) {
                        okListener.onClick(null);
                    }
                } else {
                    if (cancelListener != null) {
                        cancelListener.onClick(null);
                    }
                }
            }
        }, 0, icon, message, null, buttonOkText, buttonCancelText);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // The bar consumes every touch on itself, so taps inside it never reach the container's
        // close-on-touch handler.
        infoBar.getContentWrapper().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Any earlier bar is removed first, so the container holds just the new one.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.addView(infoBar.getContentWrapper(), params);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        container.startAnimation(anim);
        infoBarId = infoBar.getId();
        return infoBarId;
    }

    /**
     * An id from a bar that has since been replaced does not match infoBarId and is ignored.
     */
    public void hide(int id) {
        if (id == infoBarId) {
            reset();
        }
    }

    /**
     * Staged state is cleared at once so the next show starts from defaults, while the views are
     * removed only after the exit animation.
     */
    private void reset() {
        message = null;
        icon = null;
        buttonOkText = null;
        okListener = null;
        buttonCancelText = null;
        cancelListener = null;
        infoBarId = 0;
        closeWhenTouchOutside = true;
        if (container != null) {
            final FrameLayout target = container;
            // Snapshot of the children present now; a bar that show adds during the animation is
            // not in it, so this end callback does not remove it, and the container stays visible
            // while it remains.
            final View[] views = new View[target.getChildCount()];
            for (int i = 0; i < views.length; i++) {
                views[i] = target.getChildAt(i);
            }
            Animation anim = AnimationUtils.loadAnimation(container.getContext(), R.anim.bottom_out);
            container.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    for (View view : views) {
                        target.removeView(view);
                    }
                    if (target.getChildCount() == 0) {
                        target.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
}
