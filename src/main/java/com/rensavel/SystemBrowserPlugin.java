/*
 * Opens http(s) pages outside the app in a browser app and tells JS when the user returns. open()
 * checks the scheme through LinkPolicy, launches the page on the UI thread and arms two flags. The
 * pause and resume callbacks turn those flags into a single browserFinished event.
 * openInBrowserApp is static and is also used by the WebView client for payment links. browserFor
 * asks the PackageManager which browsers exist and lets LinkPolicy pick one.
 */
package com.rensavel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

// Replaces the Browser plugin: pages open in the phone's browser app, and when the user
// comes back to the app afterwards the JS event `browserFinished` is sent.
@CapacitorPlugin(name = "Browser")
public class SystemBrowserPlugin extends Plugin {

    static final String TAG = "RensavelBrowser";
    // Fallback browser package handed to LinkPolicy.browserPackage.
    static final String CHROME = "com.android.chrome";

    /**
     * handedOff is set after a successful launch and cleared when the event fires; leftApp records
     * a pause after that launch, so a resume without a pause sends nothing.
     */
    private boolean handedOff = false;
    private boolean leftApp = false;

    @PluginMethod
    public void open(PluginCall call) {
        final String url = call.getString("url");
        // The scheme is checked before any UI work, so a URL whose scheme is neither http nor
        // https is rejected without starting an activity.
        String scheme = LinkPolicy.schemeOf(url);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            call.reject("Browser.open needs an http(s) URL");
            return;
        }
        // The launch is posted to the UI thread and the call is settled from there, so open()
        // returns before the outcome is known.
        getActivity().runOnUiThread(() -> {
            if (openInBrowserApp(getActivity(), Uri.parse(url))) {
                handedOff = true;
                // Clearing leftApp means only a pause that follows this launch counts toward the
                // event.
                leftApp = false;
                call.resolve();
            } else {
                call.reject("No browser app can open the page");
            }
        });
    }

    // The event is sent only once the app has been paused after the hand-off and is
    // resumed again.
    @Override
    protected void handleOnResume() {
        if (handedOff && leftApp) {
            handedOff = false;
            leftApp = false;
            notifyListeners("browserFinished", null);
        }
    }

    @Override
    protected void handleOnPause() {
        if (handedOff) {
            leftApp = true;
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        // The page lives in another app, so this resolves without doing anything.
        call.resolve();
    }

    // Opens the page in the browser package picked by LinkPolicy; if there is none or it
    // cannot open the page, the plain browsable intent is started and Android chooses the app.
    static boolean openInBrowserApp(Activity activity, Uri uri) {
        // BROWSABLE limits matches to activities that accept links, and NEW_TASK starts the
        // browser in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String browser = browserFor(activity.getPackageManager(), activity.getPackageName());
        if (browser != null) {
            try {
                // The package is set on a copy, so the fallback start below still uses the intent
                // without a package.
                activity.startActivity(new Intent(intent).setPackage(browser));
                Log.d(TAG, "page opened in " + browser);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, browser + " cannot open the page", e);
            }
        }
        try {
            activity.startActivity(intent);
            Log.d(TAG, "page opened by the app Android chose");
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app can open the page", e);
            return false;
        }
    }

    private static String browserFor(PackageManager pm, String ownPackage) {
        // A generic https intent finds browsers independent of the page being opened;
        // resolveActivity gives the default handler.
        Intent generic = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo preferred = pm.resolveActivity(
            generic,
            PackageManager.MATCH_DEFAULT_ONLY);
        List<String> installed = new ArrayList<>();
        // Every matching activity's package is collected, and entries without activityInfo are
        // skipped.
        for (ResolveInfo info : pm.queryIntentActivities(generic, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo != null) {
                installed.add(info.activityInfo.packageName);
            }
        }
        String preferredPackage = preferred != null && preferred.activityInfo != null
            ? preferred.activityInfo.packageName : null;
        // LinkPolicy gets the preferred package, the installed list, this app's package and the
        // CHROME fallback; a null result makes openInBrowserApp go straight to the plain intent.
        return LinkPolicy.browserPackage(preferredPackage, installed, ownPackage, CHROME);
    }
}
