package com.branotix.chiyuanyexun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command, not a test: runs MainActivity under Robolectric with the Taku stand-in from stubs/,
// does the page's part (one rewarded video and one interstitial for -Dscene) and prints what the page receives.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        // -Dscene picks the scene to request. A scene with no placement in shell_config.json still
        // answers, but as ok:false with a message.
        String scene = System.getProperty("scene", "level_end");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AdCoordinator page = (AdCoordinator) shadowOf(webView).getJavascriptInterface(AdCoordinator.JS_INTERFACE);
        // Runs the work queued on the main looper during setup, so the first request does not come
        // ahead of it.
        shadowOf(Looper.getMainLooper()).idle();

        page.showRewardedVideo(scene, "{}");
        // Results reach the WebView only through the main looper. The shadow keeps only the last
        // script, so each result is read right after its request.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("rewarded video: " + shadowOf(webView).getLastEvaluatedJavascript());
        page.showInterstitial(scene, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("interstitial: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
