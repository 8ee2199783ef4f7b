/*
 * Overlay view that loads an interstitial ad from AdViewInstlManager and shows it centered. The
 * layout is inflated and the ad manager created in init, and this view registers itself as the ad
 * listener. When the ad is ready, its dialog view goes into the container and the close button
 * appears. Close, ad click and load failure all remove the window through AdHelper and finish the
 * host Activity, logging a CENTER_AD event. ShowAdActivity passes itself as the context, so
 * finishing here ends that activity.
 */
package com.melsavio.browser_lite.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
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

public class CenterAdWindow extends FrameLayout implements View.OnClickListener, AdViewInstlListener {

    private AdViewInstlManager adInstlBIDView = null;
    private FrameLayout mAdContainer;
    private ImageView mCloseAd;

    public CenterAdWindow(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CenterAdWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CenterAdWindow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.center_ad_window, this);

        // The manager starts its ad request with the shared APPID. The false flag and display mode
        // 1 are passed to the library as they stand.
        adInstlBIDView = new AdViewInstlManager(getContext(), AdHelper.APPID,false);
        adInstlBIDView.setDisplayMode(1);
        adInstlBIDView.setOnAdViewListener(this);

        mAdContainer = (FrameLayout) findViewById(R.id.ad_container);
        mCloseAd = (ImageView) findViewById(R.id.close_ad);

        // A tap on the close button goes to onClick below.
        mCloseAd.setOnClickListener(CenterAdWindow.this);


    }

    @Override
    public void onAdClicked() {
        // The window is removed at once, while the activity finish is posted 300 ms later on a
        // Handler tied to the calling thread's looper.
        AdHelper.closeAdCenterWindow(getContext());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finishing happens only when the window was built with an Activity context, as
                // ShowAdActivity does.
                if (getContext() instanceof Activity){
                    ((Activity) getContext()).finish();
                }
            }
        },300);

        EventLogger.onEvent(getContext(), "PHOENIX_AD", "CENTER_AD_CLICKED");
    }

    @Override
    public void onAdDisplayed() {
        Log.i("AdViewBID", "onDisplayed");

        EventLogger.onEvent(getContext(), "PHOENIX_AD", "CENTER_AD_DISPLAY");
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
        // With no ad to show, the window is removed and the host activity finished at once, so no
        // empty activity stays behind.
        AdHelper.closeAdCenterWindow(getContext());

        if (getContext() instanceof Activity){
            ((Activity) getContext()).finish();
        }
        EventLogger.onEvent(getContext(), "PHOENIX_AD", "CENTER_AD_FAILED");
    }

    @Override
    public void onAdReady() {
        // The impression is reported and the ad view attached only when the library has a dialog
        // view. The close button is made visible only at this point.
        if (adInstlBIDView.getDialogView() != null) {
            Log.i("AdViewBID", "onReceivedAd inside");
            adInstlBIDView.reportImpression();

            View dialogView = adInstlBIDView.getDialogView();
            mAdContainer.addView(dialogView);
            mCloseAd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        AdHelper.closeAdCenterWindow(getContext());
        if (getContext() instanceof Activity){
            ((Activity) getContext()).finish();
        }
        EventLogger.onEvent(getContext(), "PHOENIX_AD", "CENTER_AD_CLOSE");
    }

}
