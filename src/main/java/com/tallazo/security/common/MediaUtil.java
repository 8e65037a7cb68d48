/*
 * Derives file names and extensions from paths, and decodes drawable resources with an application
 * context saved by init; loadBitmap returns null until init has run. Only the application context
 * is kept, so no activity is held in the static field.
 */
package com.tallazo.security.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;

/**
 * Media file names and bitmap loading
 */
public class MediaUtil {
    private static Context appContext = null;

    /**
     * Keeps the application context for loadBitmap (set by BaseActivity.onCreate).
     * @param context Any context of the app
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @param name File name or path
     * @return Lower-case extension without the dot, or "" when there is none
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        String fileName = getFileName(name);
        int dot = fileName.lastIndexOf('.');
        // "clip." or a name with no dot yields ""; "a/b.tar.MP4" yields "mp4". A dot in a folder
        // name is ignored because only the file name is searched.
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * @param path File path
     * @return The part after the last '/'
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // With no '/', lastIndexOf gives -1 and the whole text is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Decodes a drawable resource of the app (may run on a background thread).
     * @param drawableRes Drawable resource
     * @return The bitmap, or null when it cannot be decoded
     */
    public static Bitmap loadBitmap(int drawableRes) {
        // Before init there is no context to read resources from, so null is returned like a
        // failed decode.
        if (appContext == null) {
            return null;
        }
        return BitmapFactory.decodeResource(appContext.getResources(), drawableRes);
    }
}
