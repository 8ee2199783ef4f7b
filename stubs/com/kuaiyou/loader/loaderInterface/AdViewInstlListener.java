/*
 * A stand-in for the kuaiyou (AdView) ad SDK, an ad service that is not had here: it lets the ad
 * windows run and reports that no ad came.
 */
package com.kuaiyou.loader.loaderInterface;

public interface AdViewInstlListener {
    void onAdClicked();

    void onAdDisplayed();

    void onAdClosed();

    void onAdReceived();

    void onAdFailedReceived(String error);

    void onAdReady();
}
