package com.rensavel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity the way the launcher does, on a host that has a WebView package. */
final class AppHost {
    private AppHost() {}

    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }
}
