/*
 * A stand-in for the kuaiyou (AdView) ad SDK, an ad service that is not had here: it lets the
 * new-tab banner run and reports that no ad came.
 */
package com.kuaiyou.loader.loaderInterface;

public interface AdViewBannerListener {
    void onAdDisplayed();

    void onAdClosed();

    void onAdFailedReceived(String error);

    void onAdReceived();

    void onAdClicked();
}
