/*
 * Stand-in for the AdTrace SDK's entry point (the SDK is not served on Maven). It keeps the config
 * it was started with and every deep link handed to it; nothing is sent anywhere.
 */
package io.adtrace.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdTrace {
    private static volatile AdTraceConfig config;
    private static final List<Uri> openedUrls = new CopyOnWriteArrayList<>();

    private AdTrace() {}

    public static void onCreate(AdTraceConfig adTraceConfig) { config = adTraceConfig; }

    public static void appWillOpenUrl(Uri url, Context context) { openedUrls.add(url); }

    public static AdTraceConfig getConfig() { return config; }
    public static List<Uri> getOpenedUrls() { return openedUrls; }
}
