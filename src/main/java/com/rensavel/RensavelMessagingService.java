/*
 * Receives FCM callbacks and passes only WebEngage traffic on. A new token always goes to
 * WebEngage, while incoming data messages are routed by their "source" key. Both paths wrap
 * WebEngage.get() in try/catch, so a failure there is logged rather than thrown out of the
 * service.
 */
package com.rensavel;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.webengage.sdk.android.WebEngage;

import java.util.Map;

// FCM service: hands new tokens and WebEngage messages to the WebEngage SDK and
// ignores messages from any other source.
public class RensavelMessagingService extends FirebaseMessagingService {

    private static final String TAG = "RensavelFCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Registers the new FCM token with WebEngage.
        try {
            WebEngage.get().setRegistrationID(token);
        } catch (Exception e) {
            Log.w(TAG, "WebEngage not available for token registration", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // A message with no data payload has no source to route and is dropped here.
        if (data == null || data.isEmpty()) return;

        String source = data.get("source");
        // The match ignores case, e.g. "WebEngage" passes. A missing source key falls through to
        // the ignore branch.
        if (source != null && source.equalsIgnoreCase("webengage")) {
            // WebEngage message: the SDK shows and tracks it.
            try {
                WebEngage.get().receive(data);
                Log.d(TAG, "handed message to WebEngage, keys=" + data.keySet());
            } catch (Exception e) {
                Log.w(TAG, "WebEngage could not handle the message", e);
            }
            return;
        }

        // Messages from other sources are not shown.
        Log.d(TAG, "ignoring message from source=" + source + " keys=" + data.keySet());
    }
}
