/*
 * Plain FrameLayout; its only constructor takes XML attributes, as layout inflation supplies.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ContentContainer extends FrameLayout {

  public ContentContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
