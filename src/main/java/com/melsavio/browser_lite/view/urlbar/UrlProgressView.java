/*
 * A thin load-progress bar that shows progress by sliding its inflated content sideways:
 * setProgress takes a value on a 0 to 1000 scale and sets translationX so the visible part grows
 * from the left. A value of 0 or less hides it. A value of 1000 or more fades it out and slides it
 * fully in when a positive value was showing, and otherwise just hides it. lastProgress skips
 * repeated values and is reset to -1 when the animation ends or is cancelled.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsavio.browser.R;

public class UrlProgressView extends LinearLayout {

    /**
     * -1 stands for no progress shown yet.
     */
    private long lastProgress = -1;
    private AnimatorSet animatorSet = null;

    public UrlProgressView(Context context) {
        this(context, null);
    }

    public UrlProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.urlbar_progress, this);
    }

    public void setProgress(int progress) {

        if (lastProgress == progress) {
            return;
        }

        if (progress <= 0) {
            if (this.getVisibility() != GONE) {
                this.setVisibility(GONE);
            }
            lastProgress = progress;
            return;
        }

        if (progress >= 1000) {
            if (lastProgress > 0) {
                fadeOutAndSlide();
            } else {
                if (this.getVisibility() != GONE) {
                    this.setVisibility(GONE);
                }
            }

            lastProgress = progress;
            return;
        }

        lastProgress = progress;
        int width = getWidth();
        // Example: width 400 and progress 250 give -400 + 0.25 * 400 = -300, leaving 100 pixels
        // visible. Before layout the width is 0, so the translation is 0.
        float transaltionX = -width + (float) progress / 1000 * width;

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        if (getAlpha() != 1) {
            setAlpha(1);
        }
        this.setTranslationX(transaltionX);
    }

    private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            setVisibility(VISIBLE);
            setAlpha(1);
            setPivotX(0);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(GONE);
            lastProgress = -1;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            setVisibility(GONE);
            lastProgress = -1;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Skipped while a previous set is still running. Alpha goes from 1 to 0 while translation goes
     * from the last position to 0, so the bar fills the width as it fades. Only the slide has a
     * 300 ms duration and the listener, which on start makes the view visible, opaque and pivoted
     * at x 0, and on end or cancel hides it and resets lastProgress.
     */
    private void fadeOutAndSlide() {
        if (animatorSet != null && animatorSet.isRunning()) {
            return;
        }

        int width = getWidth();
        float from = -width + (float) lastProgress / 1000 * width;
        float to = 0;

        animatorSet = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
        Animator slide = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, from, to);
        slide.addListener(animationListener);
        slide.setDuration(300);
        animatorSet.playTogether(alpha, slide);
        animatorSet.start();
    }

}
