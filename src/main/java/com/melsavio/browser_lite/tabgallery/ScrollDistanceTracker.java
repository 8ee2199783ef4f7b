/*
 * Tracks the distance of the current scroll run and of the one before it, merging moves in the
 * same direction and shifting runs on each reversal, so callers can detect jitter and read the net
 * distance.
 */
package com.melsavio.browser_lite.tabgallery;

/**
 * 跟踪最近两段方向不同的滑动距离，用来判断连续滑动中是否出现抖动
 */
public class ScrollDistanceTracker {
  private float firstScroll = 0.0f;
  private float secondScroll = 0.0f;

  public void reset() {
    firstScroll = 0.0f;
    secondScroll = 0.0f;
  }

  public void onScroll(float dy) {
    if (dy == 0.0f)
      return;
    if (firstScroll == 0.0f) {
      firstScroll = dy;
    } else if (secondScroll == 0.0f) {
      if (Math.signum(firstScroll) != Math.signum(dy)) {
        secondScroll = dy;
      } else {
        firstScroll += dy;
      }
    } else {
      if (Math.signum(secondScroll) == Math.signum(dy)) {
        secondScroll += dy;
      } else {
        firstScroll = secondScroll;
        secondScroll = dy;
      }
    }
  }

  public boolean ditheringDetected() {
    if (secondScroll == 0.0f) {
      return false;
    }

    // True when the earlier run is at least ten times the later opposite one, e.g. 50 then -4
    // gives 12.5; with no reversal yet the result is false.
    if (Math.abs(firstScroll) / Math.abs(secondScroll) >= 10.0f) {
      return true;
    }

    return false;
  }

  public float getScrollDist() {
    return firstScroll + secondScroll;
  }
}
