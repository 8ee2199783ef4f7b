/*
 * A stand-in for the kuaiyou (AdView) ad SDK's interstitial loader, an ad service that is not had
 * here: no ad is ever received, and the listener is told so once it is set.
 */
package com.kuaiyou.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.kuaiyou.loader.loaderInterface.AdViewInstlListener;

public class AdViewInstlManager {
    public static final String NO_AD_SERVICE = "no ad service";

    public AdViewInstlManager(Context context, String appId, boolean test) {
    }

    public void setDisplayMode(int mode) {
    }

    public void setOnAdViewListener(final AdViewInstlListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedReceived(NO_AD_SERVICE);
            }
        });
    }

    /** No ad arrives, so there is no view. */
    public View getDialogView() {
        return null;
    }

    public void reportImpression() {
    }
}
