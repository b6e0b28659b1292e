/*
 * Configures the two SDKs once per process start, before any activity runs: WebEngage first, then
 * AdTrace. WebEngage gets a push setup built from a high-importance default notification channel
 * plus icons and an accent colour from resources. It is attached through activity lifecycle
 * callbacks rather than started by a direct call.
 */
package com.rensavel;

import android.app.Application;
import android.app.NotificationManager;

import androidx.core.content.ContextCompat;

import com.webengage.sdk.android.PushChannelConfiguration;
import com.webengage.sdk.android.WebEngageActivityLifeCycleCallbacks;
import com.webengage.sdk.android.WebEngageConfig;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceConfig;
import io.adtrace.sdk.LogLevel;

// Sets up the WebEngage SDK (push notifications and their channel) and AdTrace when the app starts.
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        // The base Application setup runs before either SDK receives this object as its Context.
        super.onCreate();
        initWebEngage();
        initAdTrace();
    }

    private void initWebEngage() {
        // This channel becomes the default for WebEngage pushes; IMPORTANCE_HIGH lets Android show
        // them as heads-up notifications.
        PushChannelConfiguration channel = new PushChannelConfiguration.Builder()
                .setNotificationChannelID("rensavel_default")
                .setNotificationChannelName("اعلان‌های تکنولایف")
                .setNotificationChannelDescription("سفارش‌ها، پیشنهادها و اطلاع‌رسانی‌های تکنولایف")
                .setNotificationChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                .setNotificationChannelShowBadge(true)
                .build();

        WebEngageConfig config = new WebEngageConfig.Builder()
                .setWebEngageKey(BuildConfig.WEBENGAGE_LICENSE_CODE)
                .setDebugMode(BuildConfig.WEBENGAGE_DEBUG)
                .setPushSmallIcon(R.drawable.ic_notification)
                .setPushLargeIcon(R.mipmap.ic_launcher)
                .setPushAccentColor(ContextCompat.getColor(this, R.color.notification_accent))
                .setDefaultPushChannelConfiguration(channel)
                .build();

        // WebEngage follows activities through these callbacks, and registering them in
        // Application.onCreate lets them see the very first activity.
        registerActivityLifecycleCallbacks(new WebEngageActivityLifeCycleCallbacks(this, config));
    }

    private void initAdTrace() {
        // The "production" environment of BuildConfig and the WARN log level keep debug and info
        // output out; AdTrace.onCreate starts the SDK with this config.
        AdTraceConfig config = new AdTraceConfig(this, BuildConfig.ADTRACE_APP_TOKEN, BuildConfig.ADTRACE_ENVIRONMENT);
        config.setLogLevel(LogLevel.WARN);
        AdTrace.onCreate(config);
    }
}
