/*
 * Hosts the Capacitor bridge and wires native pieces around its WebView: plugin registration, a
 * custom WebViewClient with a bundled offline page, and a chrome client that answers image file
 * inputs with a picker that can offer the camera. It also sends downloads to DownloadManager,
 * forwards WebEngage in-app clicks to the page as a window event, hands over the FCM token on
 * resume and tracks AdTrace deep links. onCreate must register plugins and activity-result
 * launchers before super.onCreate builds the bridge. The file-chooser fields form one pending
 * request, which deliverFileChooserResult or cancelPendingFileChooser clears.
 */
package com.rensavel;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.actions.render.InAppNotificationData;
import com.webengage.sdk.android.callbacks.InAppNotificationCallbacks;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.webbridge.AdTraceBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final String TAG = "RensavelFCM";

  /** Bridge event the JS side listens for to navigate an in-app-clicked link. */
  private static final String IN_APP_LINK_EVENT = "rensavel:inapp-link";

  /**
   * Set before the async token request and reset only on failure. After a success, every later
   * onResume does nothing; after a failed fetch, the next resume tries again.
   */
  private boolean pushTokenRequested = false;
  /**
   * Kept so that onDestroy can unregister the same instance that was registered.
   */
  private InAppNotificationCallbacks inAppCallbacks;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which creates the bridge with the registered
    // plugin list.
    registerPlugin(WebEngageBridgePlugin.class);
    registerPlugin(TechnoPrintPlugin.class);
    registerPlugin(SystemBrowserPlugin.class);
    // The activity-result launchers are registered here, before the activity starts, as
    // registerForActivityResult requires.
    setupFileChooser();
    super.onCreate(savedInstanceState);
    // Log which plugin answers the "Browser" name.
    checkBrowserPlugin();
    // Every step from here on needs the bridge created by super.onCreate, and each one returns
    // early when the bridge is null.
    installWebViewClient();
    setupListenerReset();
    setupDownloads();
    setupInAppLinkHandling();
    // The AdTrace web bridge is attached only when tracking is enabled, and onDestroy unregisters
    // it under the same condition.
    if (adTraceEnabled() && getBridge() != null && getBridge().getWebView() != null) {
      AdTraceBridge.registerAndGetInstance(getApplication(), getBridge().getWebView());
    }

    // Image file inputs get a picker that also offers the camera.
    if (getBridge() != null && getBridge().getWebView() != null) {
      // Set last, so this client replaces the chrome client the bridge had. Because it extends
      // BridgeWebChromeClient, the bridge's own handling stays in place for everything except
      // image inputs.
      getBridge().getWebView().setWebChromeClient(new RensavelChromeClient(getBridge()));
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    trackAdTraceDeepLink(intent);
  }

  private void trackAdTraceDeepLink(Intent intent) {
    // Only intents that carry data reach AdTrace; others return here.
    if (!adTraceEnabled() || intent == null || intent.getData() == null) return;
    AdTrace.appWillOpenUrl(intent.getData(), this);
  }

  @Override
  public void onDestroy() {
    // Unregistering before super.onDestroy stops WebEngage from calling into an activity being
    // torn down. Nulling the field makes a second call do nothing.
    if (inAppCallbacks != null) {
      WebEngage.unregisterInAppNotificationCallback(inAppCallbacks);
      inAppCallbacks = null;
    }
    if (adTraceEnabled()) {
      AdTraceBridge.unregister();
    }
    super.onDestroy();
  }

  /**
   * Clears the App plugin's event listener registrations whenever a page starts
   * loading, so listeners registered by an earlier page do not accumulate.
   */
  private void setupListenerReset() {
    if (getBridge() == null) return;
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageStarted(WebView webView) {
        // Runs at page start, before the new page's scripts can register their listeners again.
        dropStaleAppListeners();
      }
    });
  }

  /**
   * Logs which plugin answers the "Browser" name, so a plugin other than
   * SystemBrowserPlugin shows up as an error in logcat.
   */
  private void checkBrowserPlugin() {
    // A missing bridge, a missing handle or an instance of another class all end in the error
    // branch.
    PluginHandle handle = getBridge() == null ? null : getBridge().getPlugin("Browser");
    Plugin answering = handle == null ? null : handle.getInstance();
    if (answering instanceof SystemBrowserPlugin) {
      Log.d("RensavelBrowser", "Browser plugin: SystemBrowserPlugin");
    } else {
      Log.e("RensavelBrowser", "Browser plugin is "
          + (answering == null ? "missing" : answering.getClass().getName())
          + ", not SystemBrowserPlugin: payment pages will not open in the browser app");
    }
  }

  @SuppressWarnings("unchecked")
  private void dropStaleAppListeners() {
    PluginHandle handle = getBridge().getPlugin("App");
    if (handle == null) return;
    try {
      // eventListeners is a private field of Capacitor's Plugin class, so it is read by
      // reflection. If the field is renamed or cannot be read, the exception is logged and the
      // listeners stay in place.
      Field field = Plugin.class.getDeclaredField("eventListeners");
      field.setAccessible(true);
      Map<String, ?> listeners = (Map<String, ?>) field.get(handle.getInstance());
      Log.d(TAG, "page started: dropping stale App listeners " + listeners.keySet());
      // The map is the plugin's own instance, so clearing it removes every listener for every
      // event name, not only those from the previous page.
      listeners.clear();
    } catch (Exception e) {
      Log.w(TAG, "could not reset stale App listeners", e);
    }
  }

  /**
   * Forwards a WebEngage in-app notification click to the web app as a window event.
   * Returns true for links we handle (rensavel:// or URLs on our own allowed hosts);
   * false for anything else, leaving the click to WebEngage.
   */
  private void setupInAppLinkHandling() {
    if (getBridge() == null) return;
    inAppCallbacks = new InAppNotificationCallbacks() {
      @Override
      public boolean onInAppNotificationClicked(
          Context context, InAppNotificationData notificationData, String actionId) {
        String deepLink = findActionLink(notificationData, actionId);
        // A click with no usable link, or with a link outside our app, returns false so WebEngage
        // carries out its own action.
        if (deepLink == null || !isOurLink(deepLink)) return false;
        getBridge().triggerWindowJSEvent(IN_APP_LINK_EVENT, "{\"url\":" + JSONObject.quote(deepLink) + "}");
        return true;
      }

      @Override
      public InAppNotificationData onInAppNotificationPrepared(
          Context context, InAppNotificationData notificationData) {
        // The notification is passed back, and shown, unchanged.
        return notificationData;
      }

      @Override
      public void onInAppNotificationDismissed(
          Context context, InAppNotificationData notificationData) {}

      @Override
      public void onInAppNotificationShown(
          Context context, InAppNotificationData notificationData) {}
    };
    WebEngage.registerInAppNotificationCallback(inAppCallbacks);
  }

  /**
   * Reads the deep link off the in-app payload's actions[]; matches the clicked
   * action when it reports one, else takes the first action with a link.
   */
  private String findActionLink(InAppNotificationData notificationData, String actionId) {
    JSONObject payload = notificationData == null ? null : notificationData.getData();
    // Each missing piece gives null: no notification, no payload, or no actions array.
    if (payload == null) return null;
    JSONArray actions = payload.optJSONArray("actions");
    if (actions == null) return null;
    for (int index = 0; index < actions.length(); index++) {
      JSONObject action = actions.optJSONObject(index);
      if (action == null) continue;
      // optString returns "" for an absent key, which firstNonEmpty skips, so "id" is used only
      // when "actionEId" is missing or blank.
      String actionEId = firstNonEmpty(action.optString("actionEId"), action.optString("id"));
      // An action is skipped only when both ids are known and differ. With no reported actionId,
      // or an action that has no id, the first action whose link unwraps wins.
      if (actionId != null && actionEId != null && !actionId.equals(actionEId)) continue;
      String raw = firstNonEmpty(action.optString("actionLink"), action.optString("action_link"));
      String link = unwrapWebEngageLink(raw);
      if (link != null) return link;
    }
    return null;
  }

  /**
   * WebEngage wraps in-app deep links as "w://<host>/<encoded target>". Unwrap to the
   * decoded target; any other link passes through unchanged. A target that cannot be
   * decoded is returned as it is.
   */
  private String unwrapWebEngageLink(String raw) {
    if (raw == null) return null;
    if (raw.regionMatches(true, 0, "w://", 0, 4)) {
      int firstSlash = raw.indexOf('/', 4); // first slash after the "w://" prefix and host
      // A wrapper with no slash after the host, or with nothing after that slash, has no target
      // and gives null.
      if (firstSlash < 0 || firstSlash + 1 >= raw.length()) return null;
      String encoded = raw.substring(firstSlash + 1);
      try {
        String decoded = URLDecoder.decode(encoded, "UTF-8");
        return decoded.isEmpty() ? null : decoded;
      } catch (Exception ignored) {
        // Malformed percent-sequence — hand over the encoded target instead.
        return encoded;
      }
    }
    return raw;
  }

  /**
   * True when the in-app link belongs to our app: a rensavel:// deep link, or a URL
   * on the server's own host or an allowNavigation host, matched via LinkPolicy.
   */
  private boolean isOurLink(String url) {
    String link = url.trim();
    if (link.regionMatches(true, 0, "rensavel://", 0, "rensavel://".length())) {
      return true;
    }
    // A null allowNavigation list leaves only the server host to match against.
    String serverHost = LinkPolicy.hostOf(getBridge().getServerUrl());
    return LinkPolicy.isOwnHost(
        LinkPolicy.hostOf(link), serverHost, getBridge().getConfig().getAllowNavigation());
  }

  private String firstNonEmpty(String... candidates) {
    for (String candidate : candidates) {
      // Besides null and blank values, the literal text "null" is rejected, so a field holding it
      // is treated as absent.
      if (candidate != null && !candidate.trim().isEmpty() && !"null".equals(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, and registerPushToken itself ignores repeat calls.
    registerPushToken();
  }

  // ===== WebView file upload =====
  // Image file inputs are answered with the system picker, optionally offering the
  // camera as well.
  private ActivityResultLauncher<Intent> fileChooserLauncher;
  private ActivityResultLauncher<String> cameraPermissionLauncher;
  /**
   * One pending request at a time: the WebView's callback, the params used to launch after the
   * permission prompt, and the content URI the camera writes to.
   */
  private ValueCallback<Uri[]> pendingFileCallback;
  private WebChromeClient.FileChooserParams pendingChooserParams;
  private Uri pendingCameraOutput;

  private void setupFileChooser() {
    fileChooserLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          // Every picker outcome, cancel included, goes through deliverFileChooserResult, so the
          // WebView's callback is always answered.
          deliverFileChooserResult(result.getResultCode(), result.getData());
        });

    cameraPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        granted -> {
          WebChromeClient.FileChooserParams params = pendingChooserParams;
          // Params are null when the request was cancelled or replaced while the permission dialog
          // was open, and then nothing is launched.
          if (params == null) return;
          // Granted: offer the camera. Denied: a picker without the camera entry.
          launchImageChooser(params, granted);
        });
  }

  /** True when any accepted type is an image type. */
  private boolean acceptsImages(WebChromeClient.FileChooserParams params) {
    String[] types = params.getAcceptTypes();
    // An empty or missing accept list counts as not images, which leaves such inputs to the
    // default handling.
    if (types == null || types.length == 0) return false;
    for (String type : types) {
      if (type == null) continue;
      if (type.toLowerCase(Locale.US).startsWith("image/")) return true;
    }
    return false;
  }

  /** Shows the picker from the file input's own intent, optionally adding a camera
   *  capture option. */
  private void launchImageChooser(WebChromeClient.FileChooserParams params, boolean withCamera) {
    Intent pickerIntent = params.createIntent();
    Intent chooser = Intent.createChooser(
        pickerIntent, getString(R.string.file_chooser_title));
    // Cleared first, so a camera URI from an earlier request can never be returned for this one.
    // buildCameraIntent sets it again only when the camera entry is added.
    pendingCameraOutput = null;
    if (withCamera) {
      Intent camera = buildCameraIntent();
      if (camera != null) {
        // EXTRA_INITIAL_INTENTS places the camera alongside the picker's own targets in the
        // chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
      }
    }
    try {
      fileChooserLauncher.launch(chooser);
    } catch (Exception e) {
      Log.w(TAG, "file chooser could not be shown", e);
      // If the chooser cannot be launched, the callback is answered with null at once rather than
      // left pending.
      deliverFileChooserResult(RESULT_CANCELED, null);
    }
  }

  /** An ACTION_IMAGE_CAPTURE intent writing to an app-specific temp file we can read back. */
  private Intent buildCameraIntent() {
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // When no activity handles image capture, the chooser is shown without the camera entry.
    if (camera.resolveActivity(getPackageManager()) == null) return null;
    try {
      String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
      // createTempFile gives each capture a unique name, "JPEG_" plus the timestamp and a random
      // part, in the app's external Pictures folder.
      File photo = File.createTempFile("JPEG_" + stamp + "_", ".jpg",
          getExternalFilesDir(Environment.DIRECTORY_PICTURES));
      // The camera app gets a content URI, not a file path. getUriForFile throws unless a
      // FileProvider is declared with this authority, and that case lands in the catch.
      pendingCameraOutput = FileProvider.getUriForFile(
          this, getPackageName() + ".fileprovider", photo);
      camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraOutput);
      return camera;
    } catch (Exception e) {
      Log.w(TAG, "camera output file could not be created", e);
      pendingCameraOutput = null;
      return null;
    }
  }

  private void deliverFileChooserResult(int resultCode, Intent data) {
    ValueCallback<Uri[]> callback = pendingFileCallback;
    // All pending state is cleared before the callback runs, so a request started from inside the
    // callback begins clean and this one can never be answered twice.
    pendingFileCallback = null;
    pendingChooserParams = null;
    Uri cameraOutput = pendingCameraOutput;
    pendingCameraOutput = null;
    // With no pending callback, for example after cancelPendingFileChooser has run, the result is
    // dropped.
    if (callback == null) return;
    Uri[] uris = null;
    // Any code other than RESULT_OK, such as a back press, answers with null, which WebView treats
    // as no file chosen.
    if (resultCode == RESULT_OK) {
      // Precedence is multiple items in ClipData, then a single data URI, then the camera file.
      // For example, a two-image selection yields an array of length two.
      if (data != null && data.getClipData() != null) {
        ClipData clip = data.getClipData();
        List<Uri> picked = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
          picked.add(clip.getItemAt(i).getUri());
        }
        uris = picked.toArray(new Uri[0]);
      } else if (data != null && data.getData() != null) {
        uris = new Uri[] { data.getData() };
      } else if (cameraOutput != null) {
        // The camera writes to EXTRA_OUTPUT and returns no data of its own.
        uris = new Uri[] { cameraOutput };
      }
    }
    callback.onReceiveValue(uris);
  }

  /** Resolves a still-pending picker as "no selection" so the WebView isn't left
   *  waiting, e.g. when a new file chooser request replaces an open one. */
  private void cancelPendingFileChooser() {
    if (pendingFileCallback != null) {
      // WebView expects every callback to be answered, and null reports the replaced request as
      // cancelled.
      pendingFileCallback.onReceiveValue(null);
      pendingFileCallback = null;
    }
    pendingChooserParams = null;
    pendingCameraOutput = null;
  }

  private class RensavelChromeClient extends BridgeWebChromeClient {
    RensavelChromeClient(Bridge bridge) { super(bridge); }

    @Override
    public boolean onShowFileChooser(
        WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
      // An input that forces the camera keeps the forced behaviour; image inputs
      // get the camera offered in the picker instead.
      boolean forcedCapture = params.isCaptureEnabled();
      // Inputs that force capture, and inputs that accept no images, keep the bridge's default
      // chooser.
      if (forcedCapture || !acceptsImages(params)) {
        return super.onShowFileChooser(webView, filePathCallback, params);
      }
      // Only one request is kept pending; a new request abandons the old one.
      cancelPendingFileChooser();
      pendingFileCallback = filePathCallback;
      pendingChooserParams = params;
      // If CAMERA is already granted the chooser opens at once. Otherwise it opens from the
      // permission result, with or without the camera.
      if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) {
        launchImageChooser(params, true);
      } else {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
      }
      // Returning true tells WebView that this client owns filePathCallback and will answer it.
      return true;
    }
  }

  /** Installs RensavelWebViewClient with the bundled offline page. */
  private void installWebViewClient() {
    if (getBridge() == null) return;
    // A missing or unreadable asset gives null, and the client receives that value as it is.
    String offlinePage = readAsset("public/offline.html");
    getBridge().setWebViewClient(new RensavelWebViewClient(getBridge(), offlinePage));
  }

  /** A file from the app's assets, or null when it cannot be read. */
  private String readAsset(String path) {
    AssetManager assets = getAssets();
    try (InputStream in = assets.open(path)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Reads in 8 KB chunks until read returns -1 and only then decodes the whole buffer as
      // UTF-8, so a multi-byte character split across chunks still decodes correctly.
      for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
      return out.toString("UTF-8");
    } catch (Exception e) {
      // Any read or decode error gives null, and try-with-resources closes the stream either way.
      return null;
    }
  }

  // ===== WebView downloads =====
  // Hands WebView downloads to the system DownloadManager, which fetches them with
  // the same user-agent and cookies and saves them to Downloads with a notification.
  private void setupDownloads() {
    if (getBridge() == null || getBridge().getWebView() == null) {
      return;
    }
    getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      // blob: and data: URLs exist only inside the page, so DownloadManager cannot fetch them and
      // a short toast is shown instead.
      if (url == null || url.startsWith("blob:") || url.startsWith("data:")) {
        Toast.makeText(this, "این فایل قابل دانلود نیست", Toast.LENGTH_SHORT).show();
        return;
      }
      try {
        // guessFileName derives the name from Content-Disposition, the URL path and the MIME type.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // Carry the login session so authenticated download URLs aren't rejected.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setDescription(filename);
        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The same name serves as the notification title and as the file name in the public
        // Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // A null manager means nothing is queued and no toast is shown.
        if (manager != null) {
          manager.enqueue(request);
          Toast.makeText(this, "دانلود آغاز شد", Toast.LENGTH_SHORT).show();
        }
      } catch (Exception e) {
        // Any failure while building or queueing the request, such as a URL scheme that
        // DownloadManager.Request rejects, shows this toast instead of crashing.
        Toast.makeText(this, "دانلود انجام نشد", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Hands the FCM token to WebEngage once; a failed token request allows a retry
   * on the next resume.
   */
  private void registerPushToken() {
    if (pushTokenRequested) {
      return;
    }
    pushTokenRequested = true;

    try {
      // getToken is asynchronous, so the listener runs later, after this method has returned.
      FirebaseMessaging.getInstance().getToken()
          .addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
              try {
                WebEngage.get().setRegistrationID(task.getResult());
                Log.d(TAG, "FCM token handed to WebEngage");
              } catch (Exception e) {
                Log.w(TAG, "WebEngage did not accept the token", e);
              }
            } else {
              Log.w(TAG, "FCM token unavailable", task.getException());
              // Resetting the flag lets the next onResume try again. A token that WebEngage
              // rejects leaves the flag set and is not retried.
              pushTokenRequested = false;
            }
          });
    } catch (Exception e) {
      // Here pushTokenRequested stays true, so no retry happens for the life of this activity
      // instance.
      Log.w(TAG, "Firebase messaging unavailable", e);
    }
  }

  /** Tracking runs in the production AdTrace environment. */
  private static boolean adTraceEnabled() {
    // With the BuildConfig values shown this is true. Any other environment disables AdTrace
    // bridge registration, unregistration and deep-link tracking.
    return "production".equals(BuildConfig.ADTRACE_ENVIRONMENT);
  }
}
