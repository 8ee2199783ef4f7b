/*
 * Overlay view that shows an interstitial ad in the bottom-right window, built the same way as the
 * centered one but from the post_ad_window layout. Init inflates the layout, creates the ad
 * manager with the shared APPID and registers this view as listener. A ready ad is placed in the
 * container and the close button is shown. Closing or a failed load removes the window through
 * AdHelper and finishes the host Activity. Each outcome is logged under a RIGHT_BOTTOM_AD event.
 */
package com.melsavio.browser_lite.ad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.kuaiyou.loader.AdViewInstlManager;
import com.kuaiyou.loader.loaderInterface.AdViewInstlListener;

public class PostAdWindow extends FrameLayout implements View.OnClickListener, AdViewInstlListener {

    private AdViewInstlManager adInstlBIDView = null;
    private FrameLayout mAdContainer;
    private ImageView mCloseAd;


    public PostAdWindow(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PostAdWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PostAdWindow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.post_ad_window, this);

        adInstlBIDView = new AdViewInstlManager(getContext(), AdHelper.APPID ,false);
        adInstlBIDView.setDisplayMode(1);
        adInstlBIDView.setOnAdViewListener(this);

        mAdContainer = (FrameLayout) findViewById(R.id.ad_container);
        mCloseAd = (ImageView) findViewById(R.id.close_ad);

        // The close button is routed to onClick below.
        mCloseAd.setOnClickListener(PostAdWindow.this);


    }

    @Override
    public void onClick(View v) {
        // Removes the overlay first, then finishes the activity that hosted it, then logs the
        // close.
        AdHelper.closeAdRightBottomWindow(getContext());
        if (getContext() instanceof Activity){
            ((Activity) getContext()).finish();
        }
        EventLogger.onEvent(getContext(), "PHOENIX_AD", "RIGHT_BOTTOM_AD_CLOSE");
   }

    @Override
    public void onAdClicked() {
        // Only removes the overlay and logs the click; this path does not finish the host
        // activity.
        AdHelper.closeAdRightBottomWindow(getContext());
        EventLogger.onEvent(getContext(), "PHOENIX_AD", "RIGHT_BOTTOM_AD_CLICKED");
    }

    @Override
    public void onAdDisplayed() {
        Log.i("AdViewBID", "onDisplayed");

        EventLogger.onEvent(getContext(), "PHOENIX_AD", "RIGHT_BOTTOM_AD_DISPLAY");
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdReceived() {
        Log.i("AdViewBID", "onAdRecieved");
    }

    @Override
    public void onAdFailedReceived(String s) {
        Log.i("AdViewBID", "onAdRecieveFailed：" + s);
        // A failed load leaves nothing to show, so the window is removed and the host activity
        // ended.
        AdHelper.closeAdRightBottomWindow(getContext());

        if (getContext() instanceof Activity){
            ((Activity) getContext()).finish();
        }
        EventLogger.onEvent(getContext(), "PHOENIX_AD", "RIGHT_BOTTOM_AD_FAILED");
    }

    @Override
    public void onAdReady() {
        // The ad is attached, and its impression counted, only once the library supplies a dialog
        // view. Only then is the close button shown.
        if (adInstlBIDView.getDialogView() != null) {
            Log.i("AdViewBID", "onReceivedAd inside");
            adInstlBIDView.reportImpression();

            View dialogView = adInstlBIDView.getDialogView();
            mAdContainer.addView(dialogView);
            mCloseAd.setVisibility(View.VISIBLE);
        }
    }

}
