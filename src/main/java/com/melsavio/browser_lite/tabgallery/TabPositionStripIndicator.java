/*
 * Draws a dark bar with a coloured strip whose width is the view width divided by the tab count
 * and whose left edge sits at the current index's share of that width. Count and index updates go
 * through animateStripTo, which either sets the strip directly or animates the stripWidth and
 * stripLeft properties through their public setters. Only one animator is kept, and each new
 * update cancels it first. Sizing waits until the view has a size: the strip is computed lazily in
 * onSizeChanged or onDraw while its width is still the initial -1.
 */
package com.melsavio.browser_lite.tabgallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * 用来显示当前Tab与总Tab数之间比例的指示器：
 * 深色背景上面一根蓝色的条，条的长度（百分比）表现Tab的总数，条的位置（百分比）表现当前Tab的位置
 */
public class TabPositionStripIndicator extends View {
  /** 背景颜色 **/
  private int backgroundColor = 0xff414141;
  /** Strip颜色 **/
  private int stripColor = 0xff068dec;

  /** Tab总数 **/
  private int tabCount = 0;

  /** 当前Tab的index，从0开始 **/
  private int currentIndex = 0;

  /** Strip左边游标位置 **/
  private int stripLeft = 0;

  /** Strip宽度 **/
  private int stripWidth = -1;

  /** Strip变化的动画 **/
  private Animator stripAnimator;

  public TabPositionStripIndicator(Context context) {
    this(context, null);
  }

  public TabPositionStripIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * 显示Strip的移动位移
   * 
   * @param position 当前index
   * @param positionOffset 当前index的偏移量
   */
  public void offsetStripPosition(int position, float positionOffset) {
    final int width = getWidth();
    // The left edge starts from currentIndex, not position, and moves by a fraction of one strip
    // width; with width 1000, four tabs, index 1 and offset 0.5 it is 250 + 125 = 375, then
    // clamped so the strip stays inside the view.
    int newLeft = (int) (((currentIndex * width) / (float) tabCount) + (stripWidth * positionOffset));
    if (newLeft < 0) {
      newLeft = 0;
    } else if (newLeft > width - stripWidth) {
      newLeft = width - stripWidth;
    }
    if (newLeft != stripLeft) {
      stripLeft = newLeft;
      invalidate();
    }
  }

  /**
   * 更新Tab的总和，有动画
   * 
   * @param total Tab总和
   * @see #updateTotalCount(int, boolean)
   */
  public void updateTotalCount(int total) {
    updateTotalCount(total, true);
  }

  /**
   * 更新Tab的总和
   * 
   * @param total Tab总和
   * @param animate 是否需要有动画
   */
  public void updateTotalCount(int total, boolean animate) {
    // Negative counts and the count already shown are ignored, so no animation starts.
    if (total >= 0 && total != tabCount) {
      tabCount = total;
      animateStripTo(animate, 300L);
    }
  }

  /**
   * 更新当前Tab，有动画
   * 
   * @param index 当前Tab的index
   * @see #updatePosition(int, boolean, long)
   */
  public void updatePosition(int index) {
    updatePosition(index, true);
  }

  /**
   * 更新当前Tab
   * 
   * @param index 当前Tab的index
   * @param animate 是否需要有动画
   * @see #updatePosition(int, boolean, long)
   */
  public void updatePosition(int index, boolean animate) {
    updatePosition(index, animate, 300L);
  }

  /**
   * 更新当前Tab
   * 
   * @param index 当前Tab的index
   * @param animate 是否需要有动画
   * @param duration 动画的时间，单位ms
   */
  public void updatePosition(int index, boolean animate, long duration) {
    // Negative indexes are ignored, and the index is not checked against tabCount.
    if (index >= 0) {
      currentIndex = index;
      animateStripTo(animate, duration);
    }
  }

  /**
   * 显示Strip的位移
   * 
   * @param animate 是否需要有动画
   * @param duration 如果要有动画，表示动画的时间，单位ms
   */
  private void animateStripTo(boolean animate, long duration) {
    final int width = getWidth();
    final int height = getHeight();
    // Before layout there is nothing to measure against; the new count or index is kept and
    // applied in onSizeChanged.
    if (width <= 0 || height <= 0)
      return;

    // 取消上一个动画
    if (stripAnimator != null && stripAnimator.isStarted()) {
      stripAnimator.cancel();
    }
    // Cleared even when nothing was running, so a stale finished animator is never cancelled
    // later.
    stripAnimator = null;

    final int newStripWidth;
    final int newStripLeft;
    if (tabCount == 0) {
      // 没有Tab了，缩小Strip
      newStripWidth = 0;
      // With no tabs the strip shrinks to zero width around its centre: left 200 and width 100
      // become left 250 and width 0.
      newStripLeft = stripLeft + (stripWidth / 2);
    } else {
      // Integer division drops the remainder, so 1000 px over three tabs gives a 333 px strip and
      // index 2 starts at 666.
      newStripWidth = width / tabCount;
      newStripLeft = (int) ((width * currentIndex) / (float) tabCount);
    }

    // 不需要更新
    if (newStripWidth == stripWidth && newStripLeft == stripLeft)
      return;

    if (!animate) {
      // 直接改变
      stripWidth = newStripWidth;
      stripLeft = newStripLeft;
      invalidate();
    } else {
      // 开启动画
      AnimatorSet set = null;
      ArrayList<ObjectAnimator> animatorList = null;
      if (newStripWidth != stripWidth) {
        animatorList = new ArrayList<>();
        // ObjectAnimator drives this through setStripWidth, which is why that setter is public.
        ObjectAnimator widthAnimator =
            ObjectAnimator.ofInt(this, "stripWidth", stripWidth, newStripWidth);
        animatorList.add(widthAnimator);
      }
      if (newStripLeft != stripLeft) {
        if (animatorList == null) {
          animatorList = new ArrayList<>();
        }
        ObjectAnimator leftAnimator =
            ObjectAnimator.ofInt(this, "stripLeft", stripLeft, newStripLeft);
        animatorList.add(leftAnimator);
      }
      if (animatorList != null) {
        set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(duration);
        ObjectAnimator[] animators = new ObjectAnimator[animatorList.size()];
        set.playTogether(animatorList.toArray(animators));
        set.start();

        // Kept so the next update can cancel it before starting another.
        stripAnimator = set;
      }
    }
  }

  /**
   * Also called by the animator each frame; redraw happens only when the value changes.
   */
  public void setStripLeft(int left) {
    if (stripLeft != left) {
      stripLeft = left;
      invalidate();
    }
  }

  public void setStripWidth(int width) {
    if (stripWidth != width) {
      stripWidth = width;
      invalidate();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // 重设大小
    if (w <= 0 || h <= 0)
      return;
    if (w != oldw || h != oldh) {
      // A width below zero means the strip was never computed, so it is built from the current
      // count and index.
      if (stripWidth < 0) {
        resetStrip();
      } else {
        // Otherwise the strip is recomputed for the new size at once, without animation.
        animateStripTo(false, 0L);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (stripWidth < 0) {
      resetStrip();
    }

    // 背景
    canvas.drawColor(backgroundColor);

    // 前景
    if (stripWidth > 0) {
      final int bottom = getHeight();
      canvas.save();
      // Clipping to the strip rectangle makes drawColor fill only the strip over the background.
      canvas.clipRect(stripLeft, 0, stripLeft + stripWidth, bottom);
      canvas.drawColor(stripColor);
      canvas.restore();
    }
  }

  /**
   * 恢复Strip的宽度和位置
   */
  private void resetStrip() {
    // Zero or negative counts collapse the strip to nothing at the left edge.
    if (tabCount <= 0) {
      stripWidth = 0;
      stripLeft = 0;
    } else {
      final int width = getWidth();
      stripWidth = width / tabCount;
      stripLeft = (int) ((width * currentIndex) / (float) tabCount);
    }
  }
}
