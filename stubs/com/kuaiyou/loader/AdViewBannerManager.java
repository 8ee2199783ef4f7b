/*
 * A stand-in for the kuaiyou (AdView) ad SDK's banner loader, an ad service that is not had here:
 * the banner slot stays empty, and the listener is told that no ad came once it is set.
 */
package com.kuaiyou.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.kuaiyou.loader.loaderInterface.AdViewBannerListener;

public class AdViewBannerManager {
    private final FrameLayout adViewLayout;

    public AdViewBannerManager(Context context, String appId, boolean test) {
        adViewLayout = new FrameLayout(context);
    }

    public void setOnAdViewListener(final AdViewBannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedReceived(AdViewInstlManager.NO_AD_SERVICE);
            }
        });
    }

    public View getAdViewLayout() {
        return adViewLayout;
    }
}
