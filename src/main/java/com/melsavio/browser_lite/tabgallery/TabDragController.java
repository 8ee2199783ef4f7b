package com.melsavio.browser_lite.tabgallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 处理Tab的拖拽事件
 */
public class TabDragController {
  private final MelsaVioGallery gallery;

  /** 当前被拖拽的item的index **/
  private int dragIndex = -1;
  /** 手指刚按下的Y坐标 **/
  private float dragStartY;

  /** 当前是否正在被拖拽 **/
  private boolean dragging = false;
  /** 是否正在执行动画，动画执行完成前，不响应任何触摸事件 **/
  private boolean animating = false;

  public TabDragController(Context context, MelsaVioGallery gallery) {
    this.gallery = gallery;
  }

  /**
   * 将TabGallery里的当前item开始拖拽。
   *
   * @return 返回false表示DOWN事件没有落在当前item上，返回true表示成功开始拖拽。
   */
  public boolean startDragAndDrop(MotionEvent initialDown, MotionEvent initialMove) {
    final float downY = initialDown.getY();
    dragIndex = findChildIndexAt(initialDown);
    // findChildIndexAt counts only visible children, so the selected adapter position is converted
    // to a child index. A miss (-1) is refused as well.
    if (dragIndex != gallery.getSelectedItemPosition() - gallery.getFirstVisiblePosition()) {
      return false; // Only the current child can be dragged.
    }

    dragging = true;
    dragStartY = downY;
    // The parent must not take over the gesture while the tab is dragged. finishDrag releases
    // this.
    gallery.getParent().requestDisallowInterceptTouchEvent(true); // don't let the parent intercept the drag.
    // Apply the initial MOVE event right away.
    updateDrag(initialMove);
    return true;
  }

  /**
   * 当前是否正在被拖拽
   */
  public boolean isDragging() {
    return dragging;
  }

  /**
   * 是否正在执行动画，动画执行完成前，不响应任何触摸事件
   */
  public boolean isAnimating() {
    return animating;
  }

  /**
   * 处理拖拽中的触摸事件。
   *
   * @param v  当前touch的View
   * @param event
   * @return 处理该事件之前是否处于拖拽状态；动画执行中返回false
   */
  public boolean onTouch(View v, MotionEvent event) {
    // All touches are ignored until the drag-out animation ends.
    if (animating) {
      return false;
    }

    // Returns the state before this event, so the UP that ends a drag still reports it as handled.
    final boolean origDragging = dragging;
    final int action = event.getAction();
    if (action == MotionEvent.ACTION_MOVE) {
      if (dragging) {
        updateDrag(event);
      }
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      endDrag(event);
    }
    return origDragging;
  }

  /**
   * Find the child at the given event.
   *
   * @param ev the current down/up event
   * @return the index of the child view that user hitting, or -1
   */
  private int findChildIndexAt(MotionEvent ev) {
    int x = (int) ev.getX();
    int y = (int) ev.getY();
    Rect frame = new Rect();
    final MelsaVioGallery child = gallery;
    for (int i = 0; i < child.getChildCount(); i++) {
      child.getChildAt(i).getHitRect(frame);
      if (frame.contains(x, y)) {
        return i;
      }
    }

    return -1;
  }

  private void updateDrag(MotionEvent event) {
    if (!dragging) {
      return;
    }

    // The Y coordinate is truncated to whole pixels.
    final float dragEndY = (int) event.getY();
    final float deltaY = dragEndY - dragStartY;
    // Downward drags leave the tab where it is.
    if (deltaY < 0) {
      // Only handle dragup action.
      TabContent tabContent = (TabContent) gallery.getChildAt(dragIndex);
      if (tabContent != null) {
        View snapshotView = tabContent.getSnapshotView();
        if (snapshotView != null) {
          // Fade out in proportion to the drag distance over the snapshot height.
          final int snapshotHeight = snapshotView.getHeight();
          // With a snapshot 400 high, dragging up 100 gives alpha 0.75. Past the full height,
          // alpha is held at 0.
          float fraction = (deltaY * 1.0f / snapshotHeight);
          float alpha = 1.0f + fraction;
          if (alpha < 0.0f) {
            alpha = 0.0f;
          }
          tabContent.setAlpha(alpha);
          tabContent.setTranslationY(dragEndY - dragStartY);
        }
      }
    }
  }

  private void endDrag(MotionEvent ev) {
    if (!dragging) {
      return;
    }

    TabContent tabContent = (TabContent) gallery.getChildAt(dragIndex);
    if (tabContent != null) {
      tabContent.clearAnimation();

      final float totalDragOffset = tabContent.getTranslationY();
      // The tab never moved up, so the drag ends without removing it.
      if (totalDragOffset == 0.0f) {
        finishDrag(false, dragIndex);
        return; // was just a click, don't need to do anything
      }

      final int height = tabContent.getSnapshotView().getHeight();
      // offset is positive for an upward drag. height / 3 is integer division. With height 300:
      // under 100 the tab springs back, 100 to 299 it animates out and is removed, and 300 or more
      // removes it at once.
      float offset = -totalDragOffset;
      if (offset < height / 3) {
        // Quickly animate back to the top.
        animateDragOut(tabContent, 1.0f, 0f, false, dragIndex);
      } else if (offset < height) {
        // Quickly animate mostly off the top.
        animateDragOut(tabContent, 0f, -height, true, dragIndex);
      } else {
        // Already dragged fully out, remove directly.
        finishDrag(true, dragIndex);
      }
    }
  }

  /**
   * Make the view drag out and remove animatly.
   *
   * @param tab which view you want to drag out from the gallery.
   */
  public void fakeDragOut(final View tab) {
    if (null == tab) {
      return;
    }

    tab.clearAnimation();
    final int height = tab.getHeight();
    // The index is taken now, before the animation runs.
    animateDragOut(tab, 0f, -height, true, gallery.indexOfChild(tab));
  }

  /**
   * The tab is removed before the drag state is reset and the parent may intercept again.
   */
  private void finishDrag(boolean remove, int index) {
    if (remove) {
      gallery.notifyTabRemoved(index);
    }

    animating = false;
    dragIndex = -1;
    dragging = false;
    gallery.getParent().requestDisallowInterceptTouchEvent(false);
  }

  private void animateDragOut(final View view, float targetAlpha, float targetY,
                              final boolean remove, final int index) {
    ObjectAnimator alpha =
        ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), targetAlpha);
    ObjectAnimator drop = ObjectAnimator.ofFloat(
        view, "translationY", view.getTranslationY(), targetY);
    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(new DecelerateInterpolator());
    set.setDuration(300);
    set.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        // Set only when the animation actually starts, and cleared again in finishDrag.
        animating = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        finishDrag(remove, index);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });

    set.playTogether(alpha, drop);
    set.start();
  }
}
