/*
 * Shows the bundled index.html in a JavaScript-enabled WebView and exposes an AdCoordinator to it
 * as window.NativeAds. The interface is added before loadUrl so the page sees it on first load;
 * the provider starts afterward.
 */
package com.branotix.chiyuanyexun;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
    static final String PAGE_URL = "file:///android_asset/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        AdCoordinator coordinator = new AdCoordinator(this, webView, ShellConfig.load(this));
        webView.addJavascriptInterface(coordinator, AdCoordinator.JS_INTERFACE);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
        coordinator.start();
    }
}
