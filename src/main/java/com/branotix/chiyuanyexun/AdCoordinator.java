/*
 * Bridges JavaScript calls from the loaded page to an ad provider and returns every outcome to the
 * page as one JSON object passed to window.onNativeAdResult. The constructor picks
 * TakuReflectiveAdProvider when its isAvailable check passes and otherwise leaves the provider
 * null, so each entry point then answers at once with a failure whose provider is "none". start
 * asks the provider to initialise and only logs the outcome. The two show methods parse the
 * extras, hand off to the provider and route its callback through deliver, which moves to the UI
 * thread to run the script.
 */
package com.branotix.chiyuanyexun;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

// Joins the page to the ad provider: the page calls NativeAds.showRewardedVideo / showInterstitial
// and gets each result as one call of window.onNativeAdResult(result).
final class AdCoordinator {
    /**
     * Name under which MainActivity registers this object, so the page reaches it as
     * window.NativeAds.
     */
    static final String JS_INTERFACE = "NativeAds";
    static final String PAGE_CALLBACK = "onNativeAdResult";
    private static final String TAG = "AdCoordinator";

    private final Activity activity;
    private final WebView webView;
    private final AdProvider provider;

    AdCoordinator(Activity activity, WebView webView, ShellConfig config) {
        this.activity = activity;
        this.webView = webView;
        // Null when isAvailable reports false; every later method checks for null instead of
        // failing here.
        this.provider = TakuReflectiveAdProvider.isAvailable() ? new TakuReflectiveAdProvider(config) : null;
    }

    void start() {
        if (provider == null) {
            Log.w(TAG, "No ad provider is available");
            return;
        }
        // The init result goes to logcat only; the page is never told whether init succeeded.
        provider.init(activity, result -> Log.i(TAG, "Ad provider init: " + result));
    }

    /**
     * Called by the page on the WebView's JavaScript bridge thread, not the UI thread.
     */
    @JavascriptInterface
    public void showRewardedVideo(String scene, String extrasJson) {
        if (provider == null) {
            deliver(failure("none", scene, "", "No ad provider is available"));
            return;
        }
        provider.showRewardedVideo(activity, scene, parseExtras(extrasJson), this::deliver);
    }

    @JavascriptInterface
    public void showInterstitial(String scene, String extrasJson) {
        if (provider == null) {
            deliver(failure("none", scene, "", "No ad provider is available"));
            return;
        }
        provider.showInterstitial(activity, scene, parseExtras(extrasJson), this::deliver);
    }

    private void deliver(JSONObject result) {
        // For a failure in scene level_end this builds window.onNativeAdResult &&
        // window.onNativeAdResult({"ok":false,"provider":"none","scene":"level_end","placementId":"","message":"No
        // ad provider is available"}); the && guard turns the script into a no-op when the page
        // has not defined the callback, and JSONObject's text is already a valid JavaScript object
        // literal.
        String script = "window." + PAGE_CALLBACK + " && window." + PAGE_CALLBACK + "(" + result + ");";
        // evaluateJavascript must run on the UI thread, while results can arrive from the bridge
        // thread or from provider callbacks.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private static JSONObject parseExtras(String extrasJson) {
        try {
            // A null, blank or unparsable argument all become an empty object, so bad extras never
            // stop the ad request.
            return ShellConfig.isBlank(extrasJson) ? new JSONObject() : new JSONObject(extrasJson);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /**
     * Fields shared by every result sent to the page; with these fixed non-null keys put does not
     * throw, so the catch stays empty.
     */
    static JSONObject baseResult(boolean ok, String provider, String scene, String placementId) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok);
            result.put("provider", provider);
            result.put("scene", scene);
            result.put("placementId", placementId);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Adds message to the shared fields, with ok always false.
     */
    static JSONObject failure(String provider, String scene, String placementId, String message) {
        JSONObject result = baseResult(false, provider, scene, placementId);
        try {
            result.put("message", message);
        } catch (JSONException ignored) {
        }
        return result;
    }
}
