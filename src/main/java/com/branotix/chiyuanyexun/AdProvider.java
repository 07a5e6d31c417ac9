/*
 * Contract between AdCoordinator and an ad network: init and each show report their outcome as a
 * JSON object through ResultCallback.
 */
package com.branotix.chiyuanyexun;

import android.app.Activity;

import org.json.JSONObject;

interface AdProvider {
    String getName();

    void init(Activity activity, ResultCallback callback);

    void showRewardedVideo(Activity activity, String scene, JSONObject extras, ResultCallback callback);

    void showInterstitial(Activity activity, String scene, JSONObject extras, ResultCallback callback);

    interface ResultCallback {
        void onResult(JSONObject result);
    }
}
