/*
 * Holds a global debug flag and two debug helpers. One is a long-press trigger that opens a
 * one-line command dialog and passes the trimmed text to a listener. The other builds a
 * description of the device and the app. The flag is read when the long press happens, not when
 * the trigger is attached, so switching debug mode later takes effect on views already set up.
 */
package com.tallazo.security.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

/**
 * Debug switches of the app
 */
public class DebugConfig {
    /**
     * The one debug flag: gates verbose logging and the debug tools. Toggled at run time from the
     * settings screen (long press on its title).
     */
    public static boolean debugMode = false;

    /**
     * Receives a typed debug command.
     */
    public interface CommandListener {
        /**
         * @param command The command as typed, trimmed
         * @return true when the command was consumed
         */
        boolean onCommand(String command);
    }

    /**
     * Attaches a hidden debug-command trigger to a view: while debug mode is on, a long press on
     * the view asks for a command and hands it to the listener.
     * @param view     Trigger view; nothing is attached when it is null
     * @param listener Command receiver
     */
    public static void setCommandTrigger(final View view, final CommandListener listener) {
        // Without both a view and a listener nothing is attached, so any long-click listener the
        // view already has stays.
        if (view == null || listener == null) {
            return;
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false reports the long press as unhandled, so the view's default
                // long-press handling still runs while debug mode is off.
                if (!debugMode) {
                    return false;
                }
                // The input is built from the pressed view's context so the dialog belongs to that
                // screen.
                final EditText input = new EditText(v.getContext());
                input.setSingleLine(true);
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Debug command")
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The listener's boolean result is not used here; an empty input
                                // still arrives as an empty string.
                                listener.onCommand(input.getText().toString().trim());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Reporting the press as handled stops the view's default long-press handling once
                // the dialog is shown.
                return true;
            }
        });
    }

    /**
     * Describes the phone and the app, for the head of a sent log.
     * @param context Context
     * @return Multi-line description
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        // Maker, model, Android release and API level form the first two lines, each on its own
        // line.
        builder.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        try {
            // The version appears as versionName, a dot and the version code, e.g. name "1.2" with
            // code 15 gives "1.2.15".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            builder.append("\nApp: ").append(context.getPackageName()).append(' ')
                    .append(info.versionName).append('.').append(AppPermissions.getVersionCode(info));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the line keeps only the package name.
            builder.append("\nApp: ").append(context.getPackageName());
        }
        return builder.toString();
    }
}
