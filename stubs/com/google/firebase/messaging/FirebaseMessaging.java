/*
 * Stand-in for Firebase Cloud Messaging's token source (FCM needs Google's servers and a
 * provisioned project). getToken answers through a real play-services Task: without an active
 * network connection it fails with SERVICE_NOT_AVAILABLE, as FCM does; otherwise it issues a token
 * once and keeps answering that token.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized Task<String> getToken() {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        Context app = ActivityThread.currentApplication();
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            result.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        } else {
            if (token == null) token = UUID.randomUUID().toString().replace("-", "");
            result.setResult(token);
        }
        return result.getTask();
    }
}
