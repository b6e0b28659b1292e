/*
 * Starts MainActivity under Robolectric through AppHost and checks the rules its installed
 * callbacks apply: the link an in-app click resolves to, the URIs the file chooser returns to the
 * page, and how the WebView client handles subframe navigations and certificate errors. AppHost
 * hands back answer lists that fill as the chooser is answered, so they are read after the
 * answering call.
 */
package com.rensavel;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's and the WebView client's rules, through the callbacks the running app installed. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void inAppLinkComesFromTheClickedActionsFirstUsableField() throws Exception {
        MainActivity activity = AppHost.start().get();
        // The second action has the string "null" as both actionEId and actionLink, so "b" is
        // found through its id field and its link through action_link.
        String actions = "[{\"actionEId\":\"a\",\"actionLink\":\"https://localhost/a\"},"
            + "{\"actionEId\":\"null\",\"id\":\"b\",\"actionLink\":\"null\",\"action_link\":\"https://localhost/b\"},"
            + "{\"actionEId\":\" \",\"actionLink\":\"rensavel://c\"}]";
        assertEquals("https://localhost/b", AppHost.inAppClick(activity, actions, "b"));
        assertEquals("rensavel://c", AppHost.inAppClick(activity, actions, "c"));
        assertEquals("https://localhost/a", AppHost.inAppClick(activity, actions, null));
        // An unknown id gives null rather than the first action's link.
        assertNull(AppHost.inAppClick(activity, "[{\"actionEId\":\"a\",\"actionLink\":\"https://localhost/a\"}]", "z"));
        assertNull(AppHost.inAppClick(activity, "[{\"actionEId\":\"a\",\"actionLink\":\"w://localhost/\"},"
            + "{\"actionEId\":\"b\",\"actionLink\":\"https://localhost/b\"}]", "a"));
        assertEquals("rensavel://p/%ZZ", AppHost.inAppClick(activity, "[{\"actionLink\":\"W://x/rensavel://p/%ZZ\"}]", null));
        assertEquals("https://LOCALHOST/p", AppHost.inAppClick(activity, "[{\"actionLink\":\"https://LOCALHOST/p\"}]", null));
        assertNull(AppHost.inAppClick(activity, "[{\"actionLink\":\"https://localhost.other.example/p\"}]", null));
    }

    @Test
    public void fileChooserAnswerPrefersAllPicksThenOnePickThenThePhoto() throws Exception {
        AppHost.installCamera();
        MainActivity activity = AppHost.start().get();
        Uri one = Uri.parse("content://media/images/1");
        Uri two = Uri.parse("content://media/images/2");
        List<Uri[]> both = AppHost.showImageInput(activity);
        AppHost.answerPermission(activity, true);
        Intent picked = new Intent().setData(one);
        // Both data and clip data are set, and only the clip URI two is returned.
        picked.setClipData(ClipData.newRawUri(null, two));
        AppHost.answerChooser(activity, RESULT_OK, picked);
        assertArrayEquals(new Uri[] { two }, both.get(0));

        List<Uri[]> onePick = AppHost.showImageInput(activity);
        AppHost.answerChooser(activity, RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] { one }, onePick.get(0));

        List<Uri[]> replaced = AppHost.showImageInput(activity);
        // Two inputs are opened back to back; after the cancel, each list holds exactly one null,
        // even though the cancel carries a data URI.
        List<Uri[]> cancelled = AppHost.showImageInput(activity);
        AppHost.answerChooser(activity, RESULT_CANCELED, new Intent().setData(one));
        assertEquals(Collections.singletonList((Uri[]) null), replaced);
        assertEquals(Collections.singletonList((Uri[]) null), cancelled);
    }

    @Test
    public void withoutTheCameraPermissionThePickerHasNoPhotoToGive() throws Exception {
        AppHost.installCamera();
        MainActivity activity = AppHost.start().get();
        List<Uri[]> answers = AppHost.showImageInput(activity);
        AppHost.answerPermission(activity, false);
        // With permission refused, the chooser that answerChooser returns has no initial intents,
        // and a RESULT_OK with no data answers null.
        Intent chooser = AppHost.answerChooser(activity, RESULT_OK, null);
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        assertEquals(Collections.singletonList((Uri[]) null), answers);
    }

    @Test
    public void subframeLinksAndSubresourceCertificateErrorsLeaveThePage() {
        AppHost.installBrowser("org.example.browser");
        MainActivity activity = AppHost.start().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A payment path sent with false as the request's second argument is not taken over and
        // starts no activity, even though a browser is installed.
        assertFalse(client.shouldOverrideUrlLoading(webView, new AppJobsTest.Request("https://localhost/mid-payment/9", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String page = shadowOf(webView).getLastLoadedUrl();
        // Plain http to our host in such a request is not reloaded as https, so the last loaded
        // URL stays unchanged.
        assertFalse(client.shouldOverrideUrlLoading(webView, new AppJobsTest.Request("http://localhost/frame", false)));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // The page's own request goes through shouldInterceptRequest first; the certificate error
        // then comes for a cdn.localhost resource, not for that page.
        client.shouldInterceptRequest(webView, new AppJobsTest.Request("https://localhost/account", true));
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(webView, handler, AppJobsTest.sslError("https://cdn.localhost/logo.png"));
        // idle() runs queued main-looper work before the handler is read.
        AppHost.idle();
        assertTrue(shadowOf(handler).wasCancelCalled());
        // The error is cancelled, and no error page is loaded through loadDataWithBaseURL.
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }
}
