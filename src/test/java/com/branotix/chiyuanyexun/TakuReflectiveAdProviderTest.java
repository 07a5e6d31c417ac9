/*
 * Exercises TakuReflectiveAdProvider directly against the stub SDK, collecting each callback
 * result in a list and idling the main looper so the stub's posted answers run. The helper builds
 * a config mapping scene revive to r1 for rewarded and i1 for interstitial, with the given
 * credentials text spliced in ahead of them. The tests cover failure without credentials, refusal
 * of an overlapping rewarded request, and a later ad failing to load while one is still playing.
 */
package com.branotix.chiyuanyexun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.anythink.core.api.ATSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TakuReflectiveAdProviderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<JSONObject> results = new ArrayList<JSONObject>();

    private static TakuReflectiveAdProvider provider(String credentials) throws Exception {
        return new TakuReflectiveAdProvider(new ShellConfig(new JSONObject(
                "{" + credentials + "\"rewardedPlacements\":{\"revive\":\"r1\"},"
                + "\"interstitialPlacements\":{\"revive\":\"i1\"}}")));
    }

    @Test
    public void missingCredentialsFailInitAndAShowBeforeInit() throws Exception {
        // Only appId is given, so init is expected to fail; provider(" ") carries no credentials
        // at all, and its show, made without any init, is expected to fail with the same message.
        TakuReflectiveAdProvider provider = provider("\"appId\":\"a1\",");
        provider.init(activity, results::add);
        provider(" ").showRewardedVideo(activity, "revive", null, results::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, results.size());
        for (JSONObject result : results) {
            assertFalse(result.getBoolean("ok"));
            assertEquals("Missing appId/appKey in native config", result.getString("message"));
        }
    }

    @Test
    public void secondRequestWhileTheAdPlaysIsRefused() throws Exception {
        TakuReflectiveAdProvider provider = provider("\"appId\":\"a1\",\"appKey\":\"k1\",");
        List<JSONObject> second = new ArrayList<JSONObject>();
        provider.init(activity, results::add);
        // Idling here lets init's answer arrive first, so results.get(0) is the init result and
        // get(1) the video's.
        shadowOf(Looper.getMainLooper()).idle();
        provider.showRewardedVideo(activity, "revive", null, results::add);
        // This call comes before the looper runs, while the first request is still pending, so it
        // is refused and answers through its own list.
        provider.showRewardedVideo(activity, "revive", null, second::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Rewarded ad is already in progress", second.get(0).getString("message"));
        assertEquals(2, results.size());
        assertTrue(results.get(1).getBoolean("completed"));
    }

    @Test
    public void nextAdFailingToLoadWhileOnePlaysLeavesItsResult() throws Exception {
        TakuReflectiveAdProvider provider = provider("\"appId\":\"a1\",\"appKey\":\"k1\",");
        provider.init(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Blanks the stub's static credentials after init, so every load the stub runs from here
        // on fails; the assertions still expect both shows to report success, three results in
        // all.
        ATSDK.init(activity, "", ""); // the SDK fills no further ad
        provider.showRewardedVideo(activity, "revive", null, results::add);
        provider.showInterstitial(activity, "revive", null, results::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, results.size());
        assertTrue(results.get(1).getBoolean("completed"));
        assertTrue(results.get(2).getBoolean("shown"));
    }
}
