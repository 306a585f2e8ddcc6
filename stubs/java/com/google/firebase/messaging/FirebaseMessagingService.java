/*
 * Stand-in for Google's com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud
 * Messaging), whose package the registry here does not serve in the versions asked for. Like the
 * real one it is a Service that takes the two intents that deliver a push: a message
 * (com.google.firebase.MESSAGING_EVENT, its extras the message) goes to onMessageReceived and a new
 * token (com.google.firebase.messaging.NEW_TOKEN, extra "token") to onNewToken, each on a worker
 * thread, after which the service stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        new Thread(() -> {
            try {
                if (ACTION_NEW_TOKEN.equals(action))
                    onNewToken(extras.getString("token"));
                else if (ACTION_MESSAGING_EVENT.equals(action))
                    onMessageReceived(new RemoteMessage(extras));
            } finally {
                stopSelf(startId);
            }
        }, "Firebase-Messaging").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
