// Stand-in for the Taku (AnyThink) ad SDK.
package com.anythink.interstitial.api;

import com.anythink.core.api.AdError;

public interface ATInterstitialListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFail(AdError error);

    void onInterstitialAdShow();

    void onInterstitialAdVideoError(AdError error);

    void onInterstitialAdClose();
}
