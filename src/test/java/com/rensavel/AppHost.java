package com.rensavel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.actions.render.InAppNotificationData;
import com.webengage.sdk.android.callbacks.InAppNotificationCallbacks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPackageManager;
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
        idle();
        return controller;
    }

    static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app with an activity answering the given intent filter, as a device has. */
    static void install(String pkg, IntentFilter filter) {
        ShadowPackageManager pm =
            shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** A browser app: it opens http(s) links. */
    static void installBrowser(String pkg) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        install(pkg, filter);
    }

    /**
     * A camera app. FileProvider caches its roots per authority for the life of the process, but
     * each Robolectric test has storage directories of its own: a root cached by an earlier test
     * is dropped first.
     */
    static void installCamera() throws ReflectiveOperationException {
        install("org.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** What WebView hands the chrome client for {@code <input type="file" accept="image/*">}. */
    static final class ImageInput extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }

    /**
     * Clicks an in-app message whose payload has these actions, on the callbacks MainActivity
     * registered with WebEngage. Gives the url of the `rensavel:inapp-link` event the page got, or
     * null when the click was left to WebEngage.
     */
    static String inAppClick(MainActivity activity, String actions, String actionId) throws JSONException {
        List<InAppNotificationCallbacks> registered = WebEngage.getInAppNotificationCallbacks();
        InAppNotificationData data = new InAppNotificationData(new JSONObject("{\"actions\":" + actions + "}"));
        if (!registered.get(registered.size() - 1).onInAppNotificationClicked(activity, data, actionId)) {
            return null;
        }
        idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (!js.contains("\"rensavel:inapp-link\", \"window\"")) throw new AssertionError(js);
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getString("url");
    }

    /** Answers the app's last permission request as the user would; gives what was asked. */
    static String[] answerPermission(MainActivity activity, boolean grant) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        return asked.requestedPermissions;
    }

    /** Opens an image input on MainActivity's chrome client; the list gets the WebView's answer. */
    static List<Uri[]> showImageInput(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        if (!shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new ImageInput())) {
            throw new AssertionError("image input left to the default chooser");
        }
        idle();
        return answers;
    }

    /** Answers the chooser MainActivity started, as the picked app would; gives the chooser. */
    static Intent answerChooser(MainActivity activity, int resultCode, Intent data) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        idle();
        return chooser;
    }
}
