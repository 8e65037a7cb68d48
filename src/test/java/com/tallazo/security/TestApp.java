/*
 * Helpers that drive the app under Robolectric as a user and the system would. open records each
 * ActivityController in a static list, and close destroys those screens and stops StubServer, so
 * every test must end with close. startServer must run before Login opens, since it sets the base
 * URL that the app calls. All waiting goes through waitUntil, which runs the main looper's due
 * tasks between 20 ms sleeps so AsyncTasks and other threads can finish; idle is that loop held
 * for 300 ms.
 */
package com.tallazo.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tallazo.security.activity.Login;
import com.tallazo.security.api.AppConfig;
import com.tallazo.security.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.hcncctv.security.R;

/**
 * What the tests share: the server stand-in, a user's login through Login, and waiting for the app's
 * background work (AsyncTasks, the DVR's thread) while the main looper runs.
 */
public final class TestApp {
    /** The screens that the running test opened. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private TestApp() {
    }

    /** Opens a screen as the system would (created, started, resumed); close() ends it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // close destroys only controllers made here, so a screen built directly with Robolectric
        // stays alive after it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Ends every screen that the test opened and the server stand-in, so that none of the test's work
     * goes on in the next test.
     */
    public static void close() {
        for (ActivityController<?> controller : opened) {
            // Screens that a test already destroyed are skipped, so their destroy step does not
            // run twice.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        // The list is static, so without clearing it the next close would see these controllers
        // again.
        opened.clear();
        // Work left pending by the destroyed screens gets 300 ms to run while the server still
        // answers.
        idle();
        StubServer.stop();
    }

    /** Waits for the showing dialog with this message or title: the test's own, whatever else shows. */
    public static AlertDialog dialogWith(String text) {
        waitUntil(() -> shownDialog(text) != null);
        return shownDialog(text);
    }

    /** The showing dialog with this message or title, null when none shows. */
    public static AlertDialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in Robolectric's shown list, hence the isShowing check.
            // String.valueOf turns a missing message or title into "null", which matches only the
            // text "null".
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))
                    || text.equals(String.valueOf(shadowOf(dialog).getTitle())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Starts the server stand-in with the seed data and points the app at it. */
    public static void startServer() throws IOException {
        StubServer.start();
        AppConfig.setBaseUrl(StubServer.baseUrl());
    }

    public static Login openLogin() {
        return open(Login.class, null).get();
    }

    /** Types id and password into Login and taps its button; returns what Login started. */
    public static Intent logIn(Login login, String id, String password) {
        ((EditText) login.findViewById(R.id.id_input)).setText(id);
        ((EditText) login.findViewById(R.id.pw_input)).setText(password);
        // The click starts the login, and the intent it leads to appears only after its background
        // work ends, so the intent is polled for.
        login.findViewById(R.id.login_btn).performClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is kept in the array at
        // the moment it is found; a lambda cannot assign a local variable.
        waitUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Logs in through Login and starts the activity that it opened (Main for a granted account). */
    public static <T extends Activity> T logInAndOpen(String id, String password) {
        Intent next = logIn(openLogin(), id, password);
        return start(next);
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // Takes the class from the intent's explicit component. The cast is unchecked, so a
            // wrong T fails only where the caller uses the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = open(type, intent).get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not Robolectric's clock, so the 10 s cover real
        // threads. A condition that already holds returns after one looper run, with no sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending background work finish: runs the main looper for a short while. */
    public static void idle() {
        long end = System.currentTimeMillis() + 300;
        // The condition turns true once 300 ms have passed, which is about 15 rounds of 20 ms
        // sleeps and well under waitUntil's 10 s limit.
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
