/*
 * Runs the app's jobs end to end under Robolectric. Most tests start MainActivity through AppHost,
 * then drive it from outside through the WebView's clients and listeners, plugin calls on the
 * Capacitor bridge, pause and resume, or a started service. They then check what reached
 * WebEngage, AdTrace, DownloadManager, the started intents or the page. Calls stands in for the
 * bridge's message handler, so plugin answers can be read back as strings. Request, error and
 * sslError build the inputs that the WebView client methods take. Most steps end in AppHost.idle,
 * so work posted to the main looper has run before the assertions.
 */
package com.rensavel;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.getcapacitor.WebViewListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.rensavel.shadows.ShadowPrintManager;
import com.rensavel.shadows.ShadowPrintingWebView;
import com.webengage.sdk.android.WebEngage;

import io.adtrace.sdk.AdTrace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** The app's jobs, each run the way the app runs it, from MainActivity started by the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Application context the tests use to reach system services and the package manager.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /** A click on our (wrapped) link reaches the page as an event; another link stays WebEngage's. */
    @Test
    public void inAppClickOnOurLinkBecomesAPageEvent() throws Exception {
        MainActivity activity = AppHost.start().get();
        assertEquals("https://m.localhost/p?id=7", AppHost.inAppClick(activity,
            "[{\"actionEId\":\"go\",\"actionLink\":\"w://a/https%3A%2F%2Fm.localhost%2Fp%3Fid%3D7\"}]", "go"));
        assertNull(AppHost.inAppClick(activity, "[{\"actionLink\":\"https://other.example/p\"}]", null));
    }

    /** The token goes to WebEngage once; the fetch that failed offline is retried on the next resume. */
    @Test
    public void pushTokenReachesWebEngageOnceAndIsRetriedAfterAFailure() {
        // The active network is saved before it is cleared so it can be restored. With no network
        // at start, the token fetch fails and no registration id is set.
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = AppHost.start();
        assertNull(WebEngage.get().getRegistrationID());

        network.setActiveNetworkInfo(online);
        // A pause and resume retries the fetch, and the id then equals the Firebase token.
        controller.pause().resume();
        AppHost.idle();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), WebEngage.get().getRegistrationID());

        // An id set after that is not overwritten by the next resume, which shows the token is
        // handed over only once.
        WebEngage.get().setRegistrationID("set-since");
        controller.pause().resume();
        AppHost.idle();
        assertEquals("set-since", WebEngage.get().getRegistrationID());
    }

    /** A rensavel:// VIEW intent is routed to the running MainActivity and reaches AdTrace. */
    @Test
    public void deepLinkReachesAdTrace() {
        Uri link = Uri.parse("rensavel://product/42?from=push");
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        assertEquals(MainActivity.class.getName(),
            app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        AppHost.start().newIntent(view);
        assertTrue(AdTrace.getOpenedUrls().contains(link));
    }

    /** A download becomes a DownloadManager request; a blob: URL only gets a toast. */
    @Test
    public void downloadsGoToDownloadManager() {
        MainActivity activity = AppHost.start().get();
        DownloadListener downloads = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        String url = "https://localhost/orders/7/invoice";
        // The cookie set for the URL is expected back as a Cookie header. The filename from
        // Content-Disposition becomes both the title and the file name under Download.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        downloads.onDownloadStart(url, "RensavelUA/1", "attachment; filename=\"invoice-7.pdf\"", "application/pdf", 10);
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("invoice-7.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/invoice-7.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "RensavelUA/1")));

        // The request count staying at 1 shows the blob: URL was not queued.
        downloads.onDownloadStart("blob:https://localhost/5d1e", "RensavelUA/1", null, "image/png", 10);
        assertEquals(1, manager.getRequestCount());
        assertEquals("این فایل قابل دانلود نیست", ShadowToast.getTextOfLatestToast());
    }

    /** After the camera permission the picker offers the camera; each kind of answer reaches the input. */
    @Test
    public void imageInputIsAnsweredByPickerOrCamera() throws Exception {
        // The camera app is installed before start so it is present from the first request, and
        // the FileProvider cache holds no root left by an earlier test.
        AppHost.installCamera();
        MainActivity activity = AppHost.start().get();
        List<Uri[]> several = AppHost.showImageInput(activity);
        // The first image input asks for CAMERA before it opens the picker; granting it lets the
        // chooser offer a camera intent.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, AppHost.answerPermission(activity, true));
        Uri one = Uri.parse("content://media/images/1");
        Uri two = Uri.parse("content://media/images/2");
        // Several picks arrive as ClipData and come back in order as one array.
        ClipData clip = ClipData.newRawUri(null, one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        AppHost.answerChooser(activity, RESULT_OK, picked);
        assertArrayEquals(new Uri[] { one, two }, several.get(0));

        List<Uri[]> single = AppHost.showImageInput(activity);
        // A single pick arrives as the intent's data Uri.
        AppHost.answerChooser(activity, RESULT_OK, new Intent().setData(two));
        assertArrayEquals(new Uri[] { two }, single.get(0));

        List<Uri[]> photo = AppHost.showImageInput(activity);
        // RESULT_OK with no data is the photo case. The answer is the EXTRA_OUTPUT Uri of the
        // first initial intent the chooser offered, under the app's FileProvider authority.
        Intent chooser = AppHost.answerChooser(activity, RESULT_OK, null);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.rensavel.fileprovider", output.getAuthority());
        assertArrayEquals(new Uri[] { output }, photo.get(0));

        List<Uri[]> none = AppHost.showImageInput(activity);
        // A cancel still answers the callback exactly once, with a null array.
        AppHost.answerChooser(activity, RESULT_CANCELED, null);
        assertEquals(Collections.singletonList((Uri[]) null), none);
    }

    /**
     * The page-start listener MainActivity adds clears the App plugin's listeners. Capacitor's
     * own onPageStarted resets every plugin too, so the bridge's WebViewListeners are fired alone.
     */
    @Test
    public void pageStartDropsStaleAppListeners() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        Bridge bridge = controller.get().getBridge();
        // heard records the answers so far. After the page-start listeners fire, a further pause
        // and resume must add none.
        Calls calls = new Calls(bridge);
        calls.run("App", "addListener", "{\"eventName\":\"pause\"}");
        controller.pause().resume();
        int heard = calls.answers.size();
        assertEquals(1, heard);

        // getDeclaredMethod with setAccessible reaches the bridge's listener list, which the test
        // cannot call directly.
        Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.invoke(bridge)) {
            ((WebViewListener) listener).onPageStarted(bridge.getWebView());
        }
        controller.pause().resume();
        assertEquals(heard, calls.answers.size());
    }

    /** Payment page to the browser app, http upgraded, load and certificate errors show the offline page. */
    @Test
    public void navigationRulesOfTheWebViewClient() {
        // The browser app is installed before start so the client has a package to hand the
        // payment page to.
        AppHost.installBrowser("org.example.browser");
        MainActivity activity = AppHost.start().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A mid-payment URL is taken over (true) and sent as an intent aimed at the installed
        // browser package.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Request("https://localhost/mid-payment/91", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", browser.getPackage());
        assertEquals("https://localhost/mid-payment/91", browser.getDataString());

        // An http link is taken over as well and reloaded in the WebView as https.
        assertTrue(client.shouldOverrideUrlLoading(webView, new Request("http://localhost/cart", true)));
        assertEquals("https://localhost/cart", shadowOf(webView).getLastLoadedUrl());

        // After a load error, the offline page is loaded with the site origin as base URL and the
        // failed URL as its history URL. In its retry link, & is escaped as &amp;.
        client.onReceivedError(webView, new Request("https://localhost/cart?a=1&b=2", true), error(-2));
        AppHost.idle();
        LoadDataWithBaseURL offline = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://localhost", offline.baseUrl);
        assertEquals("https://localhost/cart?a=1&b=2", offline.historyUrl);
        assertTrue(offline.data.contains("data-reason=\"network\""));
        assertTrue(offline.data.contains("href=\"https://localhost/cart?a=1&amp;b=2\""));

        // The account URL is requested first; the SSL error then names that URL with a #top
        // fragment. The handler must be cancelled, and the offline page's link keeps the fragment.
        client.shouldInterceptRequest(webView, new Request("https://localhost/account", true));
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(webView, handler, sslError("https://localhost/account#top"));
        AppHost.idle();
        assertTrue(shadowOf(handler).wasCancelCalled());
        offline = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(offline.data.contains("data-reason=\"tls\""));
        assertTrue(offline.data.contains("href=\"https://localhost/account#top\""));
    }

    /** Browser.open hands an http(s) page to the browser app; coming back sends browserFinished. */
    @Test
    public void browserPluginOpensTheBrowserAppAndReportsTheReturn() throws Exception {
        AppHost.installBrowser("org.example.browser");
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        Calls calls = new Calls(activity.getBridge());
        // The listener is registered before open, so the browserFinished event has somewhere to go
        // on the return.
        calls.run("Browser", "addListener", "{\"eventName\":\"browserFinished\"}");
        assertEquals("open resolved", calls.run("Browser", "open", "{\"url\":\"https://bank.example/pay\"}"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", started.getPackage());
        assertEquals("https://bank.example/pay", started.getDataString());

        // The return to the app is a pause and resume. The newest answer then sits on the
        // addListener call, which is how a listener event shows up in Calls.
        controller.pause().resume();
        assertEquals("addListener resolved", calls.answers.get(calls.answers.size() - 1));
        assertEquals("close resolved", calls.run("Browser", "close", "{}"));
        assertTrue(calls.run("Browser", "open", "{\"url\":\"intent://pay\"}").startsWith("open rejected"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** TechnoPrint.print opens the print dialog for the WebView's page under the given name. */
    @Test
    @Config(shadows = { ShadowPrintManager.class, ShadowPrintingWebView.class })
    public void technoPrintOpensThePrintDialog() throws Exception {
        // The test config swaps in shadows that record the print job name and the adapter; both
        // must carry the name passed as an option.
        MainActivity activity = AppHost.start().get();
        Calls calls = new Calls(activity.getBridge());
        assertEquals("print resolved", calls.run("TechnoPrint", "print", "{\"name\":\"order-7\"}"));
        assertEquals("order-7", ShadowPrintManager.lastJobName);
        assertEquals("order-7", ((ShadowPrintingWebView.PageAdapter) ShadowPrintManager.lastAdapter).documentName);
    }

    /** Login (blank refused), logout and the notification permission round trip. */
    @Test
    public void webEngageBridgeLogsInAndOutAndAsksForPushPermission() throws Exception {
        MainActivity activity = AppHost.start().get();
        Calls calls = new Calls(activity.getBridge());
        // A blank userId made of spaces is rejected and leaves the signed-in user unchanged;
        // logout then clears the id to null.
        assertEquals("login resolved", calls.run("WebEngageBridge", "login", "{\"userId\":\"u-7\"}"));
        assertEquals("u-7", WebEngage.get().user().getUserId());
        assertTrue(calls.run("WebEngageBridge", "login", "{\"userId\":\"  \"}").startsWith("login rejected"));
        assertEquals("u-7", WebEngage.get().user().getUserId());
        assertEquals("logout resolved", calls.run("WebEngageBridge", "logout", "{}"));
        assertNull(WebEngage.get().user().getUserId());

        // requestPushPermission has no answer until the user decides, so run returns null.
        // Granting the POST_NOTIFICATIONS request then resolves the same call with granted true.
        assertNull(calls.run("WebEngageBridge", "requestPushPermission", "{}"));
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, AppHost.answerPermission(activity, true));
        assertEquals("requestPushPermission resolved {\"granted\":true}", calls.answers.get(calls.answers.size() - 1));
    }

    /** The service hands a new token and webengage messages to WebEngage and ignores other sources. */
    @Test
    public void messagingServiceFeedsWebEngage() {
        Robolectric.buildService(RensavelMessagingService.class,
            new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-1")).create().startCommand(0, 1);
        assertEquals("fcm-1", WebEngage.get().getRegistrationID());

        // Only the message whose source is webengage reaches WebEngage; the crm one is dropped, so
        // exactly one message is received.
        Robolectric.buildService(RensavelMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("source", "webengage").putExtra("message_data", "m1")).create().startCommand(0, 2);
        Robolectric.buildService(RensavelMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("source", "crm").putExtra("message_data", "m2")).create().startCommand(0, 3);
        List<Map<String, String>> received = WebEngage.get().getReceived();
        assertEquals(1, received.size());
        assertEquals("m1", received.get(0).get("message_data"));
    }

    /** Runs plugin methods as the bridge does (PluginHandle.invoke) and keeps each answer. */
    static final class Calls extends MessageHandler {
        /**
         * Answers from every call on this handler in arrival order, including later listener
         * events and permission results.
         */
        final List<String> answers = new ArrayList<>();
        private final Bridge bridge;

        Calls(Bridge bridge) {
            // The base class gets a WebView of its own; run dispatches through the bridge kept
            // here.
            super(bridge, new WebView(bridge.getContext()), null);
            this.bridge = bridge;
        }

        /** The call's first answer, or null while it has none. */
        String run(String plugin, String method, String options) throws Exception {
            // before indexes this call's first answer and makes the callback id (cb-0, cb-1 and so
            // on) unique per call.
            int before = answers.size();
            bridge.getPlugin(plugin).invoke(method,
                new PluginCall(this, plugin, "cb-" + before, method, new JSObject(options)));
            AppHost.idle();
            // Answers that arrive later, such as listener events or a permission result, can only
            // be read from answers.
            return answers.size() > before ? answers.get(before) : null;
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            // An error takes precedence over ok. The text is the method name, then resolved or
            // rejected, then the result's string form, for example requestPushPermission resolved
            // {"granted":true}.
            PluginResult shown = error != null ? error : ok;
            String data = "";
            try {
                data = shown == null ? "" : " " + shown;
            } catch (NullPointerException noData) {
                // a result made from null data: a listener notified without a payload
            }
            answers.add(call.getMethodName() + (error != null ? " rejected" : " resolved") + data);
        }
    }

    /**
     * A minimal WebResourceRequest: a GET with a gesture, never a redirect and with no headers;
     * only the URL and the main-frame flag vary.
     */
    static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;

        Request(String url, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    /**
     * A load error with the given code and a fixed description.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR"; }
        };
    }

    /**
     * An untrusted-certificate SSL error for a localhost certificate, reported for the given URL.
     */
    @SuppressWarnings("deprecation")
    static SslError sslError(String url) {
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("localhost", "Test CA", "20250101000000Z", "20300101000000Z"), url);
    }
}
