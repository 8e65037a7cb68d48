/*
 * Base of the app's activities that checks the session each time a screen resumes and cleans up
 * when it is destroyed. onResume reads the token flag and the waiting push from SessionManager and
 * calls onLogoutRequested or onPushAlertRequested, which subclasses override; the default logout
 * is handleInvalidSession, which restarts at Login in a cleared task. onDestroy closes the
 * DialogUtils dialogs of the activity and cancels whatever AsyncTask a subclass stored in task.
 */
package com.tallazo.security.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.Login;
import com.tallazo.security.common.MediaUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.session.SessionManager;

/**
 * Base of the app's activities: keeps the running task, checks the session and hands a forced
 * logout or a waiting push to the screen.
 */
public class BaseActivity extends FragmentActivity {
    /** The running background task; cancelled when the activity is destroyed. */
    @SuppressWarnings("rawtypes")
    protected AsyncTask task = null;
    /** true while the activity is leaving for Login: every touch is swallowed then. */
    protected boolean touchDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaUtil.init(this);
    }

    /**
     * On every return to the screen: a session whose token the server refused is handed to
     * onLogoutRequested, otherwise a push waiting in the session to onPushAlertRequested.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity, such as one that already left for Login, triggers neither a logout
        // nor a push.
        if (isFinishing()) {
            return;
        }
        // A logout comes first: while a logged-in session's token is refused, a waiting push is
        // not handed over. Without a token in the session a false flag does nothing.
        if (checkSession() && !SessionManager.isTokenValid()) {
            onLogoutRequested();
        } else if (SessionManager.getPushBundle() != null) {
            onPushAlertRequested();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes this activity's progress dialog and every dialog DialogUtils tracked for it, so
        // none outlives the activity's window.
        DialogUtils.dismissDialogs(this);
        if (task != null) {
            // cancel(true) may interrupt the background thread, and onPostExecute doesn't run once
            // the task is cancelled.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * @return true when the session holds a logged-in account (one with a token)
     */
    public boolean checkSession() {
        Account account = SessionManager.getAccount();
        // A null or empty token both count as logged out.
        return account != null && account.token != null && !account.token.isEmpty();
    }

    /**
     * Leaves a screen that needs a session: opens Login as a new task and finishes.
     */
    public void handleInvalidSession() {
        touchDisabled = true;
        Intent intent = new Intent(getBaseContext(), Login.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back from Login can't
        // return to a screen that needs the session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Called when the session's token was refused or a logout is forced. By default the screen
     * leaves for Login; Main overrides it with the full logout.
     */
    public void onLogoutRequested() {
        handleInvalidSession();
    }

    /**
     * Called when a push is waiting in the session (SessionManager.getPushBundle()). By default
     * it is left for Main, which overrides this.
     */
    public void onPushAlertRequested() {
    }

    /**
     * Shows that the screen is loading. The screens show their own progress layers, so the base
     * has nothing more to show (left empty).
     */
    public void showLoading() {
    }

    /**
     * Opens the system settings page of this app (to grant a refused permission there).
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
        // recent apps once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
