/*
 * Drives MainActivity under Robolectric and checks what the page would receive through
 * window.onNativeAdResult, with the stub SDK supplying ads. Each test gets a fresh activity from
 * the field initialisers and pulls the bridge object back out of the WebView shadow to call it as
 * the page would. pageResult idles the main looper so the posted ad callbacks and the
 * runOnUiThread delivery both run before the last evaluated script is read.
 */
package com.branotix.chiyuanyexun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.anythink.core.api.ATSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final AdCoordinator page = (AdCoordinator) shadowOf(webView).getJavascriptInterface(AdCoordinator.JS_INTERFACE);

    // What the page received last: the argument of its window.onNativeAdResult(...) call.
    private JSONObject pageResult() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the text between the last '(' and the last ')' of the delivered script, which for
        // a call like window.onNativeAdResult({"ok":true,...}); is the JSON object itself.
        return new JSONObject(script.substring(script.lastIndexOf("(") + 1, script.lastIndexOf(")")));
    }

    @Test
    public void startInitializesTheSdkWithTheAssetCredentials() {
        // Clears the stub's static credentials left by the field-built activity, so the ids
        // asserted below must have been set by the activity built on the next line.
        ATSDK.init(null, null, null);
        ShellConfig config = ShellConfig.load(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(MainActivity.PAGE_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(config.hasCredentials());
        assertEquals(config.appId, ATSDK.getAppId());
        assertEquals(config.appKey, ATSDK.getAppKey());
    }

    @Test
    public void rewardedVideoForAMappedSceneReachesThePage() throws Exception {
        page.showRewardedVideo("level_end", "{}");
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("ok"));
        assertTrue(result.getBoolean("completed"));
        assertTrue(result.getBoolean("shown"));
        assertEquals("level_end", result.getString("scene"));
    }

    @Test
    public void interstitialForAMappedSceneReachesThePage() throws Exception {
        page.showInterstitial("level_end", "{}");
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("ok"));
        assertTrue(result.getBoolean("shown"));
    }

    @Test
    public void unmappedSceneReachesThePageAsAFailure() throws Exception {
        // A null extras argument goes through, and the expected message echoes the unmapped scene
        // name.
        page.showInterstitial("nowhere", null);
        JSONObject result = pageResult();
        assertFalse(result.getBoolean("ok"));
        assertEquals("No interstitial placement mapped for scene: nowhere", result.getString("message"));
    }
}
