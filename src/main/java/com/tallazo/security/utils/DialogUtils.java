/*
 * Shows and tracks the app's dialogs per activity and starts the actions that leave the app.
 * showProgress keeps a single progress dialog per activity, and every message dialog is recorded
 * by track, so dismissDialogs, called from BaseActivity.onDestroy, can close them all at once.
 * Failed API answers are sorted into a network toast, a forced logout through
 * BaseActivity.onLogoutRequested, or a message with the server's text. The push helpers test a
 * daily time window and create the notification channel on first use.
 */
package com.tallazo.security.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.model.Account;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.session.AppLinks;
import com.tallazo.security.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kr.co.hcncctv.security.R;

/**
 * The app's common dialogs (progress, errors of API answers, messages) and the actions that
 * leave the app (links, phone calls). Dialogs are kept per activity so that they can be
 * dismissed together.
 */
public class DialogUtils {
    private static final String TAG = "3R_DialogUtils";
    /** Notification channel of the push alerts. */
    private static final String CHANNEL_ID = "security_push";
    /** Emergency number that callPolice dials. */
    private static final String POLICE_NUMBER = "112";

    /**
     * Keyed by activity; an activity's entries are removed by dismissProgress and dismissDialogs,
     * and the weak keys don't keep an activity from being collected.
     */
    private static final Map<Activity, ProgressDialog> progressDialogs = new WeakHashMap<>();
    private static final Map<Activity, List<Dialog>> dialogs = new WeakHashMap<>();

    /**
     * The list is created on first use and grows with every shown dialog, dismissed ones included,
     * until dismissDialogs drops it.
     */
    private static void track(Activity activity, Dialog dialog) {
        List<Dialog> list = dialogs.get(activity);
        if (list == null) {
            list = new ArrayList<>();
            dialogs.put(activity, list);
        }
        list.add(dialog);
    }

    private static boolean canShow(Activity activity) {
        // isDestroyed guards against showing on an activity that already went through onDestroy,
        // where show would fail.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    // Progress

    /**
     * Shows a modal progress dialog (one per activity; a second call changes its message).
     * @param activity Activity
     * @param msgRes   Message resource
     */
    @SuppressWarnings("deprecation")
    public static void showProgress(Activity activity, int msgRes) {
        if (!canShow(activity)) {
            return;
        }
        ProgressDialog progress = progressDialogs.get(activity);
        // Built once per activity; a later call only changes the message. It can't be cancelled,
        // so only dismissProgress or dismissDialogs closes it.
        if (progress == null) {
            progress = new ProgressDialog(activity);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progressDialogs.put(activity, progress);
        }
        progress.setMessage(activity.getString(msgRes));
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    /**
     * Closes the progress dialog of the activity, if any.
     * @param activity Activity
     */
    public static void dismissProgress(Activity activity) {
        if (activity == null) {
            return;
        }
        // Removed rather than read, so the next showProgress builds a fresh dialog.
        ProgressDialog progress = progressDialogs.remove(activity);
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * @param activity Activity
     * @return true while a dialog of this class is showing over the activity
     */
    public static boolean isDialogShowing(Activity activity) {
        ProgressDialog progress = progressDialogs.get(activity);
        if (progress != null && progress.isShowing()) {
            return true;
        }
        List<Dialog> list = dialogs.get(activity);
        if (list != null) {
            for (Dialog dialog : list) {
                if (dialog.isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes every dialog of this class open over the activity, the progress included.
     * @param activity Activity
     */
    public static void dismissDialogs(Activity activity) {
        dismissProgress(activity);
        // The list is removed as well, so the activity starts with no tracked dialogs.
        List<Dialog> list = dialogs.remove(activity);
        if (list != null) {
            for (Dialog dialog : list) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    // Messages

    /**
     * Shows a message with an OK button.
     * @param activity Activity
     * @param titleRes Title resource
     * @param msgRes   Message resource
     * @return The dialog, or null when the activity is gone
     */
    public static AlertDialog showMessage(Activity activity, int titleRes, int msgRes) {
        if (!canShow(activity)) {
            return null;
        }
        // Passes no OK listener, so the message can also be closed with Back or a touch outside.
        return showMessage(activity, activity.getString(titleRes), activity.getString(msgRes), null);
    }

    private static AlertDialog showMessage(Activity activity, String title, String message,
                                           DialogInterface.OnClickListener onOk) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOk)
                .setCancelable(onOk == null)
                .create();
        track(activity, dialog);
        dialog.show();
        return dialog;
    }

    /**
     * The server refused the session (result code 1103 or 1008): after OK the activity logs
     * out (BaseActivity.onLogoutRequested).
     * @param activity Activity
     */
    public static void showSessionExpired(final Activity activity) {
        showLogoutMessage(activity, R.string.dialog_session_expired);
    }

    /** A message after whose OK the activity logs out (the session is of no more use). */
    private static void showLogoutMessage(final Activity activity, int msgRes) {
        if (!canShow(activity)) {
            return;
        }
        showMessage(activity, activity.getString(R.string.info),
                activity.getString(msgRes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a BaseActivity that isn't finishing logs out; over any other
                        // activity OK just closes the dialog.
                        dialog.dismiss();
                        if (activity instanceof BaseActivity && !activity.isFinishing()) {
                            ((BaseActivity) activity).onLogoutRequested();
                        }
                    }
                });
    }

    /**
     * The account is logged in elsewhere (result code 1009): its token is dead, so after OK the
     * activity logs out like showSessionExpired.
     * @param activity Activity
     */
    public static void showDuplicateLogin(Activity activity) {
        showLogoutMessage(activity, R.string.dialog_duplicate_login);
    }

    /**
     * A failed API answer (success false): shows the server's message, or a general one with the
     * result code when the server sent none.
     * @param activity Activity
     * @param response The answer (an Account, a Device or a plain ApiResponse)
     */
    public static void showResponseError(Activity activity, HttpClient.ApiResponse response) {
        if (!canShow(activity)) {
            return;
        }
        // Example: a null response, or one whose message is null or empty, with errorCode 7 shows
        // dialog_response_error formatted with 7; a null response uses code 0.
        String message = (response == null) ? null : response.message;
        if (message == null || message.isEmpty()) {
            int code = (response == null) ? 0 : response.errorCode;
            message = activity.getString(R.string.dialog_response_error, code);
        }
        showMessage(activity, activity.getString(R.string.error), message, null);
    }

    /**
     * Sends the access request of a signed-up account that is not approved yet to the site (in
     * the background, with the progress dialog) and shows the answer.
     * @param activity Activity
     */
    @SuppressWarnings("deprecation")
    public static void requestAccess(final Activity activity) {
        // Runs with the session's current account; the progress dialog opens before the call and
        // closes when the answer arrives.
        new AccessRequestTask(activity).execute(SessionManager.getAccount());
    }

    @SuppressWarnings("deprecation")
    private static class AccessRequestTask extends AsyncTask<Account, Void, Account> {
        /**
         * Held weakly so the running request doesn't keep a closed activity in memory; canShow
         * then finds null and nothing is shown.
         */
        private final WeakReference<Activity> activityRef;

        AccessRequestTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // With the activity already gone, showProgress returns at its canShow check.
            showProgress(activityRef.get(), R.string.progress_default);
        }

        @Override
        protected Account doInBackground(Account... params) {
            Account account = params[0];
            // Returns the same Account that was passed in when ApiClient.requestAccess reports
            // true, so onPostExecute reads the result fields from it; false gives null, shown as a
            // network error.
            return ApiClient.requestAccess(account) ? account : null;
        }

        @Override
        protected void onPostExecute(Account result) {
            Activity activity = activityRef.get();
            if (!canShow(activity)) {
                return;
            }
            dismissProgress(activity);
            // The checks run in order: no answer or an HTTP error gives the toast, then the
            // session codes log out before the generic failure. Example: status 200 with errorCode
            // 1009 shows the duplicate login message, not the server's text.
            if (result == null || result.statusCode > 399) {
                Toast.makeText(activity, R.string.network_error_occur, Toast.LENGTH_SHORT).show();
            } else if (result.errorCode == 1103 || result.errorCode == 1008) {
                showSessionExpired(activity);
            } else if (result.errorCode == 1009) {
                showDuplicateLogin(activity);
            } else if (!result.success) {
                showResponseError(activity, result);
            } else {
                // A success answer without a message falls back to dialog_access_request.
                String message = (result.message == null || result.message.isEmpty()) ?
                        activity.getString(R.string.dialog_access_request) : result.message;
                showMessage(activity, activity.getString(R.string.info), message, null);
            }
        }
    }

    // Leaving the app

    private static void startExternal(Activity activity, Intent intent) {
        if (activity == null) {
            return;
        }
        // Without an app able to handle the intent the failure is only logged; the user sees
        // nothing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + intent);
        }
    }

    /**
     * Opens a web address in the browser.
     * @param activity Activity
     * @param url      Address
     */
    public static void openUrl(Activity activity, String url) {
        // A null address is ignored; any other text is passed to Uri.parse unchecked.
        if (url == null) {
            return;
        }
        startExternal(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the dialer with a number (the user places the call).
     * @param activity Activity
     * @param number   Phone number
     */
    public static void callPhone(Activity activity, String number) {
        if (number == null) {
            return;
        }
        // ACTION_DIAL only fills in the dialer and needs no call permission; the number goes after
        // "tel:" unencoded.
        startExternal(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * Opens the dialer with the police emergency number.
     * @param activity Activity
     */
    public static void callPolice(Activity activity) {
        callPhone(activity, POLICE_NUMBER);
    }

    /**
     * Contacts the site's customer service: the dialer with the site's number (the one given
     * for sign-up confirmations). Without a number nothing opens.
     * @param activity Activity
     */
    public static void openCustomerService(Activity activity) {
        // The number comes from AppLinks, which the login answer sets; before that, or when the
        // answer carries none, only a warning is logged.
        if (AppLinks.signUpCallNumber == null) {
            Log.w(TAG, "No customer service number");
            return;
        }
        callPhone(activity, AppLinks.signUpCallNumber);
    }

    // Push alerts

    private static int toMinutes(String time) {
        // "08:30" gives 510, and the trims also accept "08 : 30". Text without a colon throws
        // ArrayIndexOutOfBoundsException, non-digits throw NumberFormatException, and the values
        // aren't range-checked.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /**
     * Is the current time inside a daily window? The window may cross midnight (23 : 00 to
     * 06 : 00); its start is inside, its end is not.
     * @param start Start "HH : mm"
     * @param end   End "HH : mm"
     * @return true when now is inside
     */
    public static boolean isInTimeRange(String start, String end) {
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = toMinutes(start);
        int to = toMinutes(end);
        // Example: 23 : 00 to 06 : 00 gives from 1380 and to 360, so at 02:15 (135) the second
        // test holds and at 12:00 (720) neither does. Equal start and end give an empty window
        // that is never inside.
        if (from <= to) {
            return current >= from && current < to;
        }
        return current >= from || current < to;
    }

    /**
     * The notification channel of the push alerts, created on first use (API 26+).
     * @param context Context
     * @return Channel id
     */
    public static String getNotificationChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only when absent; once the system holds the channel, its importance is kept
            // by the system and a later importance here has no effect.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }
        // Below API 26 no channel is created, but the same id is still returned.
        return CHANNEL_ID;
    }
}
