// Stand-in for the Taku (AnyThink) ad SDK: what its rewarded and interstitial ads share.
// Each answer comes later on the main looper, as an ad's does.
package com.anythink.core.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class StandInAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private boolean ready;

    protected StandInAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void load() {
        mainHandler.post(() -> {
            if (!ATSDK.isInitialized()) {
                onLoadFailed(new AdError("ATSDK.init was not given an appId and appKey"));
                return;
            }
            ready = true;
            onLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity, String scenario) {
        boolean wasReady = ready;
        ready = false;
        mainHandler.post(() -> {
            if (wasReady) {
                onPlayStarted();
                mainHandler.post(this::onClosed);
            } else {
                onPlayFailed(new AdError("Ad is not ready: " + placementId));
            }
        });
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFailed(AdError error);

    // The ad starts playing; it closes in a later answer, as one plays for a while.
    protected abstract void onPlayStarted();

    protected abstract void onClosed();

    protected abstract void onPlayFailed(AdError error);
}
