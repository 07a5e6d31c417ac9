// Stand-in for the Taku (AnyThink) ad SDK.
package com.anythink.rewardvideo.api;

import com.anythink.core.api.AdError;

public interface ATRewardVideoListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailed(AdError error);

    void onRewardedVideoAdPlayStart();

    void onReward();

    void onRewardedVideoAdPlayFailed(AdError error);

    void onRewardedVideoAdClosed();
}
