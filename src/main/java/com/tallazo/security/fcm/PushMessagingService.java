/*
 * Turns each non-empty data message into a notification: a PushNotificationBuilder is made from
 * the data map, given a listener that posts its result through NotificationManager, and then
 * built. Only when build yields a notification and the builder asks for an alert are the ringtone
 * and vibration played directly by this service. Token refreshes are handed to SessionManager.
 */
package com.tallazo.security.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tallazo.security.session.SessionManager;

import java.util.Map;

/**
 * Receives the push messages of the site's server: each data map becomes a notification built by
 * PushNotificationBuilder, whose listener posts it. When the alert settings ask for it, the
 * ringtone and vibration are played here as well, since the builder leaves them off the
 * notification in that case.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = "3R_FCM";
    private static final long VIBRATION_MILLIS = 1000;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // Messages that carry only a notification payload arrive with an empty data map and are
        // dropped here.
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "Empty push message, ignore");
            return;
        }

        PushNotificationBuilder builder = new PushNotificationBuilder(this, data);
        // Set before build, so the notification can be posted as soon as the builder produces it.
        builder.setListener(new PushNotificationBuilder.OnNotificationListener() {
            @Override
            public void onNotificationReady(PushNotificationBuilder builder, Notification notification, int notificationId) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.notify(notificationId, notification);
            }
        });

        // A message without title or body gives no notification, and no alert either.
        if (builder.build() == null)
            return;

        if (builder.shouldAlert())
            playAlert(builder);
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "New FCM token");
        // Every new token is stored through SessionManager.
        SessionManager.setFcmToken(token);
    }

    /**
     * Ringtone and vibration are checked separately, so either can play without the other.
     */
    private void playAlert(PushNotificationBuilder builder) {
        if (builder.isRingtoneEnabled()) {
            Uri uri = builder.getRingtoneUri();
            // Without a chosen ringtone the system's default notification sound is used.
            if (uri == null)
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null)
                ringtone.play();
        }

        if (builder.isVibrationEnabled()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Android O and later take a VibrationEffect; older versions take the duration
                // directly, one second in both cases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(VIBRATION_MILLIS);
            }
        }
    }
}
