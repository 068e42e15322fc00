// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging);
// it is not the real library. A start by an intent with action com.google.firebase.MESSAGING_EVENT
// is a data message, whose extras become the RemoteMessage's data, handled on a worker thread as
// Play services deliver it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        new Thread(() -> {
            try { onMessageReceived(message); } finally { stopSelf(startId); }
        }, "fcm-message").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
