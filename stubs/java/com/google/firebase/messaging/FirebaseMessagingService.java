// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: an intent with action
// com.google.firebase.MESSAGING_EVENT (extras = the message) reaches onMessageReceived, one with
// com.google.firebase.messaging.NEW_TOKEN (extra "token") reaches onNewToken; both on a background thread, as
// the library does. No push network: intents come only from whoever starts the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    stopSelfResult(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /** Runs on the calling thread. */
    public void handleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            // One token store: getToken() gives the token that was last delivered.
            FirebaseMessaging.getInstance().setToken(intent.getStringExtra("token"));
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
