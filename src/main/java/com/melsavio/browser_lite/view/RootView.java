/*
 * Infers soft keyboard changes from how this layout's measured height moves while its width stays
 * the same, and tells BrowserUi to update the URL bar and toolbar. It assumes its Context is an
 * Activity.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.util.AppUtils;

public class RootView extends RelativeLayout {

  private int lastHeight = 0, lastWidth = 0;

  public RootView(Context context) {
    super(context);
  }

  public RootView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = View.MeasureSpec.getSize(widthMeasureSpec);
    int h = View.MeasureSpec.getSize(heightMeasureSpec);
    // A width change, such as rotation, is not treated as a keyboard event; the first measure also
    // compares against width 0.
    if (w == lastWidth) {
      checkKeyboardVisibility(h, lastHeight);
    }
    lastHeight = h;
    lastWidth = w;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void checkKeyboardVisibility(int height, int oldHeight) {
    Rect rect = new Rect();
    ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    int statusBarHeight = rect.top;
    // Screen height is the configured screen height in pixels minus the status bar height read
    // from the visible frame's top.
    int screenHeight = AppUtils.dp2px(getContext(), getResources().getConfiguration().screenHeightDp)
        - statusBarHeight;
    // Growing by more than a quarter to at least screen height counts as the keyboard closing:
    // 1000 to 1600 passes, as 1000 is below 1280.
    if ((float) oldHeight < ((float) height) * 0.8f && height >= screenHeight) {
      BrowserUi.getInstance((Activity) getContext()).updateUrlAndToolbar(true, false);
    } else if ((float) height < ((float) oldHeight) * 0.8f && oldHeight >= screenHeight) {
      BrowserUi.getInstance((Activity) getContext()).updateUrlAndToolbar(false, false);
    }
  }
}
