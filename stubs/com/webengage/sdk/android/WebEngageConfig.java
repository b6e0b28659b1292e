/*
 * Stand-in for the WebEngage SDK's WebEngageConfig (the SDK is not served on Maven): the key,
 * debug flag, push icons, accent colour and default channel that MainApplication sets.
 */
package com.webengage.sdk.android;

public class WebEngageConfig {
    private final Builder values;

    private WebEngageConfig(Builder values) { this.values = values; }

    public String getWebEngageKey() { return values.key; }
    public int getPushSmallIcon() { return values.smallIcon; }
    public int getPushLargeIcon() { return values.largeIcon; }
    public int getPushAccentColor() { return values.accentColor; }
    public PushChannelConfiguration getDefaultPushChannelConfiguration() { return values.channel; }

    public static class Builder {
        private String key;
        private boolean debug;
        private int smallIcon;
        private int largeIcon;
        private int accentColor;
        private PushChannelConfiguration channel;

        public Builder setWebEngageKey(String key) { this.key = key; return this; }
        public Builder setDebugMode(boolean debug) { this.debug = debug; return this; }
        public Builder setPushSmallIcon(int icon) { this.smallIcon = icon; return this; }
        public Builder setPushLargeIcon(int icon) { this.largeIcon = icon; return this; }
        public Builder setPushAccentColor(int color) { this.accentColor = color; return this; }
        public Builder setDefaultPushChannelConfiguration(PushChannelConfiguration channel) { this.channel = channel; return this; }
        public WebEngageConfig build() { return new WebEngageConfig(this); }
    }
}
