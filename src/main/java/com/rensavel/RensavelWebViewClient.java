/*
 * Customizes navigation and error handling for the Bridge's WebView; LinkPolicy decides each case
 * and BridgeWebViewClient handles the rest. Each navigation passes three checks in order: payment
 * hand-off to a browser app, https upgrade (both only for the main frame where the request tells
 * it), then the Bridge's default. shouldInterceptRequest records the main-frame URL so that
 * onReceivedSslError can tell page errors from subresource errors. Both error paths fill the
 * offline HTML template's placeholders and load it in place of the failed page.
 */
package com.rensavel;

import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

// Behavior of the Capacitor WebView:
//   • Payment hand-off links are opened in the phone's browser app.
//   • http links that LinkPolicy allows are upgraded to https.
//   • Load errors and certificate errors of the main document show the bundled
//     offline page with a retry link.
class RensavelWebViewClient extends BridgeWebViewClient {

    private static final String TAG = "RensavelWeb";

    private final Bridge bridge;
    private final String offlineHtml;
    // URL of the main document's current request; an SSL error is only shown when it
    // belongs to this document.
    private volatile String mainFrameUrl;

    RensavelWebViewClient(Bridge bridge, String offlineHtml) {
        super(bridge);
        this.bridge = bridge;
        this.offlineHtml = offlineHtml;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Payment pages of the main frame are handed to the browser before the Bridge's
        // own handling.
        if (request.isForMainFrame() && openPaymentInBrowser(url)) {
            return true;
        }
        // After loadUrl starts the https load, returning true cancels the original http
        // navigation. loadUrl replaces the main page, so frames keep their own navigation.
        if (request.isForMainFrame() && loadOverHttps(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * The String overload carries no main-frame flag, so the payment and https checks apply to every
     * URL passed here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (openPaymentInBrowser(url)) {
            return true;
        }
        if (loadOverHttps(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private boolean openPaymentInBrowser(String url) {
        // The app's own host from the server URL, together with allowNavigation, lets LinkPolicy
        // decide. Returning false lets the remaining checks run.
        if (!LinkPolicy.isPaymentHandOff(url, LinkPolicy.hostOf(bridge.getServerUrl()), allowNavigation())) {
            return false;
        }
        if (!SystemBrowserPlugin.openInBrowserApp(bridge.getActivity(), Uri.parse(url))) {
            // No browser on the device: the page loads in the WebView instead.
            Log.w(TAG, "no browser for the payment page; loading it in the WebView");
            return false;
        }
        Log.d(TAG, "payment page opened in the browser");
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The Bridge's own error handling still runs first; LinkPolicy then decides from the
        // main-frame flag, error code and URL.
        super.onReceivedError(view, request, error);
        String url = request.getUrl().toString();
        if (!LinkPolicy.showsOfflinePage(request.isForMainFrame(), error.getErrorCode(), url)) {
            return;
        }
        Log.d(TAG, "page load failed (" + error.getErrorCode() + " " + error.getDescription() + "), showing the offline page");
        showOfflinePage(view, url, REASON_NETWORK);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request.isForMainFrame()) {
            mainFrameUrl = request.getUrl().toString();
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The load is always cancelled, so a certificate error never goes on to load the resource;
        // what follows only decides whether the page is replaced.
        handler.cancel();
        String failed = error.getUrl();
        // Certificate errors of subresources do not replace the page.
        if (!LinkPolicy.sameDocument(failed, mainFrameUrl)) {
            return;
        }
        Log.d(TAG, "certificate error " + error.getPrimaryError() + " on the page, showing the connection page");
        showOfflinePage(view, failed, REASON_TLS);
    }

    private boolean loadOverHttps(WebView view, String url) {
        String secure = LinkPolicy.httpsUpgrade(url, bridge.getServerUrl(), allowNavigation());
        if (secure == null) {
            return false;
        }
        view.loadUrl(secure);
        return true;
    }

    private void showOfflinePage(WebView view, String failed, String reason) {
        String serverUrl = bridge.getServerUrl();
        // Without a template or a server URL there is nothing to load, and the WebView keeps
        // whatever it shows.
        if (offlineHtml == null || serverUrl == null) {
            return;
        }
        String retryUrl = LinkPolicy.retryUrl(failed, serverUrl, allowNavigation());
        // The retry URL is HTML-encoded because it goes into markup, e.g. "&" becomes "&amp;"; the
        // reason is inserted as is and is always one of the two constants.
        String html = offlineHtml
            .replace(RETRY_PLACEHOLDER, TextUtils.htmlEncode(retryUrl))
            .replace(REASON_PLACEHOLDER, reason);
        // The page is loaded with the server URL as base and the failed URL as history URL.
        view.post(() -> view.loadDataWithBaseURL(serverUrl, html, "text/html", "UTF-8", failed));
    }

    private String[] allowNavigation() {
        // These are the navigation entries from the Capacitor config, passed to every LinkPolicy
        // decision.
        return bridge.getConfig().getAllowNavigation();
    }

    private static final String REASON_PLACEHOLDER = "__TL_REASON__";
    static final String REASON_NETWORK = "network";
    static final String REASON_TLS = "tls";

    private static final String RETRY_PLACEHOLDER = "__TL_RETRY_URL__";
}
