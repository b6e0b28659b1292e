/*
 * Checks what the app sets up at start-up under Robolectric: the Application created from the
 * manifest, with its notification channel and push and tracking configuration, and MainActivity's
 * Capacitor bridge with its plugins and WebView callbacks. The first test needs only the
 * application context; the second starts MainActivity through AppHost.start().
 */
package com.rensavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.test.core.app.ApplicationProvider;

import com.getcapacitor.Bridge;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.WebEngageConfig;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.LogLevel;
import io.adtrace.sdk.webbridge.AdTraceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** MainApplication, created from the manifest, set up WebEngage and AdTrace. */
    @Test
    public void applicationConfiguresPushAndTracking() {
        MainApplication app = ApplicationProvider.getApplicationContext();
        NotificationChannel channel =
            app.getSystemService(NotificationManager.class).getNotificationChannel("rensavel_default");
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        WebEngageConfig config = WebEngage.get().getConfig();
        // The key and the token come from BuildConfig, so they follow the build's fields; the
        // environment and log level below are fixed literals.
        assertEquals(BuildConfig.WEBENGAGE_LICENSE_CODE, config.getWebEngageKey());
        assertEquals(R.drawable.ic_notification, config.getPushSmallIcon());
        assertEquals(R.mipmap.ic_launcher, config.getPushLargeIcon());
        assertEquals(ContextCompat.getColor(app, R.color.notification_accent), config.getPushAccentColor());

        assertEquals(BuildConfig.ADTRACE_APP_TOKEN, AdTrace.getConfig().getAppToken());
        assertEquals("production", AdTrace.getConfig().getEnvironment());
        assertEquals(LogLevel.WARN, AdTrace.getConfig().getLogLevel());
    }

    /** The bridge comes up with the app's plugins and the app's WebView clients. */
    @Test
    public void mainActivityWiresBridgeAndWebView() {
        MainActivity activity = AppHost.start().get();
        Bridge bridge = activity.getBridge();
        // Plugins are looked up by their registered names; for App only its presence is checked,
        // not its class.
        assertTrue(bridge.getPlugin("Browser").getInstance() instanceof SystemBrowserPlugin);
        assertTrue(bridge.getPlugin("WebEngageBridge").getInstance() instanceof WebEngageBridgePlugin);
        assertTrue(bridge.getPlugin("TechnoPrint").getInstance() instanceof TechnoPrintPlugin);
        assertNotNull(bridge.getPlugin("App"));

        WebView webView = bridge.getWebView();
        assertTrue(shadowOf(webView).getWebViewClient() instanceof RensavelWebViewClient);
        // The chrome client is a class declared inside MainActivity, so its enclosing class is
        // checked rather than its own name.
        assertSame(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertTrue(!WebEngage.getInAppNotificationCallbacks().isEmpty());
        // AdTrace's web bridge must hold the very WebView the bridge created, compared by
        // identity.
        assertSame(webView, AdTraceBridge.getInstance().getWebView());
    }
}
