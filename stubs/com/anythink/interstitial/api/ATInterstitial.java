// Stand-in for the Taku (AnyThink) ad SDK: an interstitial that loads and shows through.
package com.anythink.interstitial.api;

import android.content.Context;

import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;

/**
 * Unlike the real SDK, which fetches ads over the network, loads here succeed whenever ATSDK holds
 * non-blank credentials.
 */
public final class ATInterstitial extends StandInAd {
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLoaded() {
        listener.onInterstitialAdLoaded();
    }

    @Override
    protected void onLoadFailed(AdError error) {
        listener.onInterstitialAdLoadFail(error);
    }

    @Override
    protected void onPlayStarted() {
        listener.onInterstitialAdShow();
    }

    @Override
    protected void onClosed() {
        listener.onInterstitialAdClose();
    }

    @Override
    protected void onPlayFailed(AdError error) {
        listener.onInterstitialAdVideoError(error);
    }
}
