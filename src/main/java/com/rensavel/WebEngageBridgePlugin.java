/*
 * Exposes WebEngage user identity and the notification permission to JS. login and logout call the
 * SDK's user object directly and reject on any exception. requestPushPermission resolves {granted:
 * true} at once below Android 13 or when the permission is already held. Otherwise it requests the
 * "notifications" alias, and pushPermissionCallback resolves with the state read after the dialog.
 */
package com.rensavel;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.webengage.sdk.android.WebEngage;

// Bridge for WebEngage:
//   • login / logout on the SDK's user object.
//   • Requesting the Android 13+ notification permission.
@CapacitorPlugin(
    name = "WebEngageBridge",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class WebEngageBridgePlugin extends Plugin {

    @PluginMethod
    public void login(PluginCall call) {
        String userId = call.getString("userId");
        // Blank or whitespace-only ids such as "  " are rejected; a valid id is passed on
        // untrimmed.
        if (userId == null || userId.trim().isEmpty()) {
            call.reject("userId is required");
            return;
        }
        try {
            WebEngage.get().user().login(userId);
            call.resolve();
        } catch (Exception e) {
            call.reject("WebEngage login failed", e);
        }
    }

    @PluginMethod
    public void logout(PluginCall call) {
        try {
            WebEngage.get().user().logout();
            call.resolve();
        } catch (Exception e) {
            call.reject("WebEngage logout failed", e);
        }
    }

    @PluginMethod
    public void requestPushPermission(PluginCall call) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the result is reported
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(resultGranted(true));
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(resultGranted(true));
            return;
        }
        // The callback name must match the @PermissionCallback method below; renaming only one of
        // them leaves the call unresolved.
        requestPermissionForAlias("notifications", call, "pushPermissionCallback");
    }

    @PermissionCallback
    private void pushPermissionCallback(PluginCall call) {
        call.resolve(resultGranted(getPermissionState("notifications") == PermissionState.GRANTED));
    }

    private JSObject resultGranted(boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        return result;
    }
}
