/*
 * Stand-in for the WebEngage SDK's in-app notification data (the SDK is not served on Maven): the
 * notification's JSON payload.
 */
package com.webengage.sdk.android.actions.render;

import org.json.JSONObject;

public class InAppNotificationData {
    private final JSONObject data;

    public InAppNotificationData(JSONObject data) { this.data = data; }

    public JSONObject getData() { return data; }
}
