// Stand-in for the Taku (AnyThink) ad SDK: a rewarded video that loads and plays through.
package com.anythink.rewardvideo.api;

import android.content.Context;

import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;

public final class ATRewardVideoAd extends StandInAd {
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLoaded() {
        listener.onRewardedVideoAdLoaded();
    }

    @Override
    protected void onLoadFailed(AdError error) {
        listener.onRewardedVideoAdFailed(error);
    }

    @Override
    protected void onPlayStarted() {
        listener.onRewardedVideoAdPlayStart();
        // Here the reward fires at play start with no viewing time; the real SDK reports it once
        // the user has earned it.
        listener.onReward();
    }

    @Override
    protected void onClosed() {
        listener.onRewardedVideoAdClosed();
    }

    @Override
    protected void onPlayFailed(AdError error) {
        listener.onRewardedVideoAdPlayFailed(error);
    }
}
