/*
 * Stand-in for the WebEngage SDK's entry point (the SDK is not served on Maven). get() fails until
 * WebEngageActivityLifeCycleCallbacks has initialised it; the instance keeps the push token, the
 * messages handed to it and the logged-in user, and the in-app callbacks are kept in a static list.
 */
package com.webengage.sdk.android;

import android.content.Context;

import com.webengage.sdk.android.callbacks.InAppNotificationCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebEngage {
    private static volatile WebEngage instance;
    private static final List<InAppNotificationCallbacks> inAppCallbacks = new CopyOnWriteArrayList<>();

    private final WebEngageConfig config;
    private final User user = new User();
    private final List<Map<String, String>> received = new ArrayList<>();
    private String registrationId;

    private WebEngage(WebEngageConfig config) {
        this.config = config;
    }

    static void init(Context context, WebEngageConfig config) {
        instance = new WebEngage(config);
    }

    public static WebEngage get() {
        WebEngage current = instance;
        if (current == null) {
            throw new IllegalStateException("WebEngage is not initialised");
        }
        return current;
    }

    public static void registerInAppNotificationCallback(InAppNotificationCallbacks callbacks) {
        inAppCallbacks.add(callbacks);
    }

    public static void unregisterInAppNotificationCallback(InAppNotificationCallbacks callbacks) {
        inAppCallbacks.remove(callbacks);
    }

    public static List<InAppNotificationCallbacks> getInAppNotificationCallbacks() {
        return inAppCallbacks;
    }

    public WebEngageConfig getConfig() { return config; }

    public void setRegistrationID(String token) { registrationId = token; }
    public String getRegistrationID() { return registrationId; }

    public void receive(Map<String, String> data) { received.add(data); }
    public List<Map<String, String>> getReceived() { return received; }

    public User user() { return user; }

    public static class User {
        private String userId;

        public void login(String id) { userId = id; }
        public void logout() { userId = null; }
        public String getUserId() { return userId; }
    }
}
