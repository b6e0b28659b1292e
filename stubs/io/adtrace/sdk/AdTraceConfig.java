/*
 * Stand-in for the AdTrace SDK's config (the SDK is not served on Maven): app token, environment
 * and log level.
 */
package io.adtrace.sdk;

import android.content.Context;

public class AdTraceConfig {
    private final String appToken;
    private final String environment;
    private LogLevel logLevel = LogLevel.INFO;

    public AdTraceConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }

    public String getAppToken() { return appToken; }
    public String getEnvironment() { return environment; }
    public LogLevel getLogLevel() { return logLevel; }
}
