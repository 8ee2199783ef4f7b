/*
 * Hosts one NtpPageView filling this layout and forwards edit mode changes, back presses,
 * destruction, configuration changes and visibility changes to it. The page is built, initialised
 * and given this view as grid listener in the constructor, whose grid callback does nothing.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.view.ntp.NtpPageView;

public class HomeView extends RelativeLayout implements NtpPageView.GridChangeListener{
  private NtpPageView ntpPage = null;
  private ImageView imageView;
  public HomeView(Context context) {
    super(context);
    initNtpPage();
  }


  private void initNtpPage() {
    ntpPage = new NtpPageView(getContext(), false);
    this.addView(ntpPage.getView(), new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The page is added, initialised, given its listener and then asked to lay out its grid, in
    // that order.
    ntpPage.finishInitialization();
    ntpPage.setGridChangeListener(this);
    ntpPage.ntpGridViewChange();
  }

  public void onModeChanged(boolean editMode){
    if (null != ntpPage) {
      ntpPage.onModeChanged(editMode);
    }
  }

  public void destroy(){
    if (null != ntpPage) {
      ntpPage.destroy();
    }
  }

  public boolean onBackPressed(){
    if (null != ntpPage) {
      // The page's result tells the caller whether the back press was consumed here.
      return ntpPage.onBackPressed();
    }
    return false;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (null != ntpPage) {
      // The grid is laid out again for the new configuration, such as a rotation.
      ntpPage.ntpGridViewChange();
    }
  }


  @Override
  public void gridViewChange(int gridCount) {
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    imageView = null;

  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
      // The visibility passed is that of changedView, which may be this view or one of its
      // ancestors.
      ntpPage.onVisableChange(visibility == VISIBLE);
  }
}
