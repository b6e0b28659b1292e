/*
 * Stand-in for the WebEngage SDK's PushChannelConfiguration (the SDK is not served on Maven): a
 * notification channel's settings, built with the setters that MainApplication calls.
 */
package com.webengage.sdk.android;

public class PushChannelConfiguration {
    private final String id;
    private final String name;
    private final String description;
    private final int importance;
    private final boolean showBadge;

    private PushChannelConfiguration(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        importance = builder.importance;
        showBadge = builder.showBadge;
    }

    public String getNotificationChannelID() { return id; }
    public String getNotificationChannelName() { return name; }
    public String getNotificationChannelDescription() { return description; }
    public int getNotificationChannelImportance() { return importance; }
    public boolean isNotificationChannelShowBadge() { return showBadge; }

    public static class Builder {
        private String id;
        private String name;
        private String description;
        private int importance;
        private boolean showBadge;

        public Builder setNotificationChannelID(String id) { this.id = id; return this; }
        public Builder setNotificationChannelName(String name) { this.name = name; return this; }
        public Builder setNotificationChannelDescription(String description) { this.description = description; return this; }
        public Builder setNotificationChannelImportance(int importance) { this.importance = importance; return this; }
        public Builder setNotificationChannelShowBadge(boolean showBadge) { this.showBadge = showBadge; return this; }
        public PushChannelConfiguration build() { return new PushChannelConfiguration(this); }
    }
}
