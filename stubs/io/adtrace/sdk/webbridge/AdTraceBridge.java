/*
 * Stand-in for the AdTrace SDK's WebView bridge (the SDK is not served on Maven). Registering
 * adds a JavaScript interface named "AdTraceBridge" to the WebView and keeps the instance;
 * unregister removes it again.
 */
package io.adtrace.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

public final class AdTraceBridge {
    private static volatile AdTraceBridge instance;

    private final WebView webView;

    private AdTraceBridge(WebView webView) {
        this.webView = webView;
    }

    public static AdTraceBridge registerAndGetInstance(Application application, WebView webView) {
        AdTraceBridge bridge = new AdTraceBridge(webView);
        webView.addJavascriptInterface(bridge, "AdTraceBridge");
        instance = bridge;
        return bridge;
    }

    public static void unregister() {
        AdTraceBridge bridge = instance;
        if (bridge != null) {
            bridge.webView.removeJavascriptInterface("AdTraceBridge");
            instance = null;
        }
    }

    public static AdTraceBridge getInstance() { return instance; }
    public WebView getWebView() { return webView; }
}
