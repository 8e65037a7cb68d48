/*
 * Saves captured images and recorded videos into one gallery folder and finds them again by name.
 * Callers check needsSafAccess, start the picker with requestSafAccess and hand the activity
 * result to handleSafResult, which stores the granted tree in preferences; after that, saveImage
 * and saveVideo write through createFile, and listMedia and findMedia read. Every path resolves
 * the folder fresh through getFolder, so a new grant takes effect at once, while the name cache
 * links lookups to files created by this instance.
 */
package com.tallazo.security.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.tallazo.security.common.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import kr.co.hcncctv.security.R;

/**
 * The app's gallery folder, where captures (images) and recordings (videos) are saved.
 * Before Android 10 it is a folder in the public Pictures directory; from Android 10 on it is a
 * folder that the user grants once through the system folder picker (SAF). The grant is stored
 * in preferences, so every instance sees it.
 */
public class MediaFileManager {
    /** Request code of the folder picker; the result must be passed to handleSafResult. */
    public static final int REQUEST_CODE_SAF = 54959;

    private static final String TAG = "3R_MediaFileManager";
    private static final String PREFS_NAME = "media_file_manager";
    private static final String KEY_TREE_URI = "treeUri";

    /**
     * The application context, not the caller's activity, so the manager does not hold on to an
     * activity.
     */
    private final Context context;
    /** Documents found by name, filled by listMedia and findMedia. */
    private final Map<String, DocumentFile> cache = new HashMap<>();

    public MediaFileManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Q is API 29, Android 10; every branch between the legacy folder and the granted tree is
     * chosen here.
     */
    private static boolean usesSaf() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private Uri getTreeUri() {
        // Null until handleSafResult has stored a grant; the preferences are per app, so every
        // instance reads the same value.
        String uri = getPrefs().getString(KEY_TREE_URI, null);
        return (uri == null) ? null : Uri.parse(uri);
    }

    @SuppressWarnings("deprecation")
    private File getLegacyFolder() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(pictures, context.getString(R.string.media_folder_name));
    }

    /**
     * @return The gallery folder, or null when it is not available (no grant yet, or it cannot
     * be created)
     */
    private DocumentFile getFolder() {
        // On the SAF branch nothing is created: without a stored grant the result is null, so
        // saving and listing fail until the picker has run.
        if (usesSaf()) {
            Uri tree = getTreeUri();
            return (tree == null) ? null : DocumentFile.fromTreeUri(context, tree);
        }
        File folder = getLegacyFolder();
        // mkdirs runs only when the folder is missing; a failed creation makes every caller treat
        // the folder as unavailable.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Failed to create " + folder);
            return null;
        }
        return DocumentFile.fromFile(folder);
    }

    /**
     * @return true on Android 10 and later while no folder has been granted
     */
    public boolean needsSafAccess() {
        // Always false before Android 10, where the public Pictures folder needs no grant.
        return usesSaf() && getTreeUri() == null;
    }

    private static Intent createPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets handleSafResult take lasting permission on the returned tree;
        // without it the grant would end with the process.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

    /**
     * Starts the system folder picker; the result comes back to the fragment's
     * onActivityResult with REQUEST_CODE_SAF.
     * @param fragment Fragment
     */
    @SuppressWarnings("deprecation")
    public void requestSafAccess(Fragment fragment) {
        fragment.startActivityForResult(createPickerIntent(), REQUEST_CODE_SAF);
    }

    /**
     * Starts the system folder picker; the result comes back to the activity's
     * onActivityResult with REQUEST_CODE_SAF.
     * @param activity Activity
     */
    public void requestSafAccess(Activity activity) {
        activity.startActivityForResult(createPickerIntent(), REQUEST_CODE_SAF);
    }

    /**
     * Takes the folder picker's answer: keeps the chosen folder with lasting read and write
     * access.
     * @return true when a folder was granted
     */
    public boolean handleSafResult(Context context, int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancel or an empty answer returns false with nothing stored,
        // so a caller can pass every activity result here.
        if (requestCode != REQUEST_CODE_SAF || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return false;
        }
        Uri tree = data.getData();
        try {
            // If lasting permission cannot be taken, the tree is not stored and the old grant, if
            // any, stays in use.
            context.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.e(TAG, "No lasting access to " + tree, e);
            return false;
        }
        getPrefs().edit().putString(KEY_TREE_URI, tree.toString()).apply();
        // Cached documents belong to the previous folder, so they are dropped before any lookup in
        // the new one.
        cache.clear();
        return true;
    }

    /**
     * @return The documents in the gallery folder (possibly none), or null when the folder
     * cannot be read
     */
    public DocumentFile[] listMedia() {
        DocumentFile folder = getFolder();
        if (folder == null) {
            return null;
        }
        // The cache is rebuilt from this listing, so names of files removed elsewhere drop out;
        // documents without a name are listed but not cached, and with two equal names the later
        // one wins.
        DocumentFile[] files = folder.listFiles();
        cache.clear();
        for (DocumentFile file : files) {
            String name = file.getName();
            if (name != null) {
                cache.put(name, file);
            }
        }
        return files;
    }

    /**
     * Drops a remembered document, so that the next findMedia looks it up again.
     * @param name File name (or document address)
     */
    public void forget(String name) {
        cache.remove(name);
    }

    /**
     * Finds a saved file of the gallery folder.
     * @param name File name, or a "content:" document address
     * @return The document, or null when there is none
     */
    public DocumentFile findMedia(String name) {
        if (name == null) {
            return null;
        }
        // A document address is opened directly, without the cache or the folder, so it works even
        // for documents outside the current folder.
        if (name.startsWith("content:")) {
            return DocumentFile.fromSingleUri(context, Uri.parse(name));
        }
        DocumentFile file = cache.get(name);
        if (file != null) {
            return file;
        }
        // Only hits are cached; a name that is not found is searched again by findFile, a scan of
        // the folder, on every call.
        DocumentFile folder = getFolder();
        if (folder == null) {
            return null;
        }
        file = folder.findFile(name);
        if (file != null) {
            cache.put(name, file);
        }
        return file;
    }

    private static String getMimeType(String name) {
        // An extension outside this list gives a generic binary type; the type only matters on the
        // SAF branch, where createFile passes it to the provider.
        switch (MediaUtil.getExtension(name)) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp4":
                return "video/mp4";
            case "avi":
                return "video/x-msvideo";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Opens a new file of the gallery folder for writing.
     * @return The stream, or null when the file cannot be created
     */
    private OutputStream createFile(Context context, String fileName) throws IOException {
        // The legacy branch writes the file directly; FileOutputStream replaces an existing file
        // of the same name, and the cache is left untouched.
        if (!usesSaf()) {
            File folder = getLegacyFolder();
            if (!folder.exists() && !folder.mkdirs()) {
                return null;
            }
            return new FileOutputStream(new File(folder, fileName));
        }
        DocumentFile folder = getFolder();
        if (folder == null) {
            return null;
        }
        DocumentFile file = folder.createFile(getMimeType(fileName), fileName);
        if (file == null) {
            return null;
        }
        // Caching under the requested name lets findMedia reach the new document without scanning
        // the folder.
        cache.put(fileName, file);
        return context.getContentResolver().openOutputStream(file.getUri());
    }

    /**
     * Saves a captured image (JPEG, or PNG for a ".png" name) in the gallery folder.
     * @param context  Context
     * @param bitmap   Image
     * @param fileName File name
     * @return true when it was written
     */
    public boolean saveImage(Context context, Bitmap bitmap, String fileName) {
        // The extension alone picks the format: "shot.png" is written as PNG, any other name, such
        // as "shot.jpg", as JPEG.
        Bitmap.CompressFormat format = "png".equals(MediaUtil.getExtension(fileName)) ?
                Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // A null resource is allowed in try-with-resources and is simply not closed, so the null
        // check below covers the unavailable folder.
        try (OutputStream out = createFile(context, fileName)) {
            if (out == null) {
                return false;
            }
            // Quality 95 applies to JPEG; PNG is lossless and ignores it.
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "Failed to save " + fileName, e);
            return false;
        }
    }

    /**
     * Copies a recorded video into the gallery folder.
     * @param context  Context
     * @param source   Recorded file
     * @param fileName File name in the gallery
     * @return true when it was copied
     */
    public boolean saveVideo(Context context, File source, String fileName) {
        // The source is opened first, so a missing recording throws before createFile runs and no
        // empty gallery file is made.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = createFile(context, fileName)) {
            if (out == null) {
                return false;
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 at the end of the file, which ends the copy in 64 KiB chunks.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save " + fileName, e);
            return false;
        }
    }
}
