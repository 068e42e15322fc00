// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging); it is
// not the real library, which needs Google Play services. The token is made once per install and
// kept in the app's own preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Completes on the main thread with this install's token (64 hex characters). */
    public Task<String> getToken() {
        Task<String> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Context app = ActivityThread.currentApplication();
                SharedPreferences p = app.getSharedPreferences("fcm-stand-in", Context.MODE_PRIVATE);
                String token = p.getString("token", "");
                if (token.isEmpty()) {
                    token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
                    p.edit().putString("token", token).apply();
                }
                task.complete(token, null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }
}
