/*
 * Routes a notification tap to the main screen and then closes. It either hands the push bundle
 * straight to a live Main or parks it in SessionManager, depending on Main.isRunning at the moment
 * of the tap.
 */
package com.tallazo.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tallazo.security.activity.Main;
import com.tallazo.security.session.SessionManager;

/**
 * Opened by a tap on a push notification, with the push as the "pushData" bundle. A running Main
 * gets the bundle through onNewIntent; otherwise the bundle waits in the session's push bundle
 * and Main, once started, hands it to onPushAlertRequested. It shows nothing itself.
 */
public class NotiStarter extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle pushData = getIntent().getBundleExtra("pushData");
        Intent intent = new Intent(this, Main.class);

        if (Main.isRunning()) {
            Log.v("3R_FCM", "Push to the running main screen");
            // CLEAR_TOP with SINGLE_TOP brings the existing Main to the top and calls its
            // onNewIntent with this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A null pushData, from an intent without the extra, leaves the extra off, so Main
            // gets a plain intent.
            if (pushData != null)
                intent.putExtra("pushData", pushData);
        } else {
            Log.v("3R_FCM", "Push kept for the main screen");
            SessionManager.setPushBundle(pushData);
        }

        startActivity(intent);
        // finish() right after startActivity keeps this screen, which shows nothing, off the back
        // stack.
        finish();
    }
}
