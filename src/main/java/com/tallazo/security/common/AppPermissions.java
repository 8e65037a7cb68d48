/*
 * Turns Android runtime-permission checks into three result codes and sends every permission
 * request under one shared request code. It also reads version codes across API levels and tells
 * the media store about saved or deleted capture documents. A screen can call checkPermission
 * first and call requestPermission only when it gets PERMISSION_ASK_AGAIN. The answer then arrives
 * in onRequestPermissionsResult with REQUEST_CODE_PERMISSIONS. deleteMedia calls refreshMediaStore
 * only after a successful delete.
 */
package com.tallazo.security.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

/**
 * Runtime permissions, media store updates and package info
 */
public class AppPermissions {
    /** Request code of every runtime permission request; the screens check for it. */
    public static final int REQUEST_CODE_PERMISSIONS = 43520;

    /** The permission is held. */
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
    /** Not held, and the system lets the app explain and ask again. */
    public static final int PERMISSION_ASK_AGAIN = 1;
    /** Not held, and the system gives no rationale: only the app settings can grant it. */
    public static final int PERMISSION_SETTINGS_ONLY = 2;

    /**
     * @param activity   Activity
     * @param permission Permission name
     * @return PERMISSION_GRANTED (0), PERMISSION_ASK_AGAIN (1) or PERMISSION_SETTINGS_ONLY (2)
     */
    public static int checkPermission(Activity activity, String permission) {
        // A held permission is reported at once, so the rationale query below runs only for
        // missing permissions.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return PERMISSION_GRANTED;
        }
        // The system asks for a rationale only after an earlier denial without "don't ask again",
        // so the app may explain and request once more.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return PERMISSION_ASK_AGAIN;
        }
        // shouldShowRequestPermissionRationale is also false before the permission was ever
        // requested, so a first-time check ends here too, not only after a permanent denial.
        return PERMISSION_SETTINGS_ONLY;
    }

    /**
     * Asks the system for a permission. The answer arrives in the activity's
     * onRequestPermissionsResult with REQUEST_CODE_PERMISSIONS.
     * @param activity   Activity
     * @param permission Permission name
     */
    public static void requestPermission(Activity activity, String permission) {
        // A single permission goes in a one-element array; the shared request code lets the screen
        // recognise the answer.
        ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * @param context  Context
     * @param colorRes Colour resource
     * @return The colour
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * @param info Package info
     * @return The version code
     */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(PackageInfo info) {
        // getLongVersionCode exists from API 28 (P); it joins versionCodeMajor with the int code,
        // so newer devices report the full long value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        // Below API 28 only the int versionCode field exists; it is widened to long.
        return info.versionCode;
    }

    /**
     * Deletes a saved media document and tells the media store.
     * @param context Context
     * @param media   Document
     * @return true when it was deleted
     */
    public static boolean deleteMedia(Context context, DocumentFile media) {
        // DocumentFile.delete returns false on failure; the media store is told only when the file
        // is really gone, so a failed delete leaves galleries unchanged.
        boolean deleted = media.delete();
        if (deleted) {
            refreshMediaStore(context, media);
        }
        return deleted;
    }

    /**
     * Publishes a saved (or deleted) capture to the media store, so galleries see it.
     * @param context Context
     * @param media   Document
     */
    @SuppressWarnings("deprecation")
    public static void refreshMediaStore(Context context, DocumentFile media) {
        Uri uri = media.getUri();
        // A file URI is handed to the scanner by its path; any other scheme, such as a content URI
        // from the storage framework, goes out as the scan broadcast carrying the URI itself.
        if ("file".equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(context, new String[] {uri.getPath()}, null, null);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }
}
