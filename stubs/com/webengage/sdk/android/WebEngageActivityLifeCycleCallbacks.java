/*
 * Stand-in for the WebEngage SDK's lifecycle callbacks (the SDK is not served on Maven). Creating
 * it initialises the SDK with the config and creates the config's default notification channel;
 * the SDK's own activity tracking is not stood in.
 */
package com.webengage.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class WebEngageActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public WebEngageActivityLifeCycleCallbacks(Context context, WebEngageConfig config) {
        WebEngage.init(context.getApplicationContext(), config);
        PushChannelConfiguration channel = config.getDefaultPushChannelConfiguration();
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel created = new NotificationChannel(channel.getNotificationChannelID(),
                    channel.getNotificationChannelName(), channel.getNotificationChannelImportance());
            created.setDescription(channel.getNotificationChannelDescription());
            created.setShowBadge(channel.isNotificationChannelShowBadge());
            context.getSystemService(NotificationManager.class).createNotificationChannel(created);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
