/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
 * (not available here). Only the members that the project's messaging service overrides:
 * onMessageReceived(RemoteMessage) and onNewToken(String). Nothing connects to Firebase; a test or
 * the start example creates the service (e.g. Robolectric's buildService) and calls them as the
 * real library would when a message or a new token arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called with each data message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called when the registration token is created or changes.
     */
    public void onNewToken(String token) {
    }

    /**
     * Returns null in this stub; the library's onBind is final and returns a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
