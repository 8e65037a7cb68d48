/*
 * Opens one gallery item full screen. onCreate rebuilds the filtered, newest-first file list from
 * MediaFileManager, picks the entry at the passed index and hands it to showMedia. showMedia plays
 * videos in a VideoView with media controls and decodes pictures into an ImageView. The chosen
 * file is kept in mediaFile, which is what the confirmed delete later stops playing, removes and
 * reports through RESULT_OK.
 */
package com.tallazo.security.activity.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.common.AppPermissions;
import com.tallazo.security.common.MediaUtil;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.MediaFileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * Shows one saved picture or video of the gallery. The extra "selectedIndex" is the item's place
 * in the gallery, which lists the png/jpg/mp4/avi files newest first; the same listing is made
 * here. Deleting the file returns RESULT_OK so the gallery scans again.
 */
public class GalleryDetail extends BaseActivity {
    private static final String TAG = "3R_GalleryDetail";

    /**
     * Created in onCreate before the listing; deleteMedia also uses it.
     */
    private MediaFileManager fileStore;
    /**
     * Set only once the index has passed the range check.
     */
    private DocumentFile mediaFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        fileStore = new MediaFileManager(getBaseContext());
        // The default of -1 makes a missing extra fail the range check below, as does an index
        // past the end, for example 5 with five files (indexes 0 to 4).
        int index = getIntent().getIntExtra("selectedIndex", -1);
        List<DocumentFile> files = listGalleryFiles();

        if (index < 0 || index >= files.size()) {
            Log.w(TAG, "No gallery item at " + index);
            finish();
            return;
        }

        mediaFile = files.get(index);
        showMedia(mediaFile);
    }

    /**
     * The gallery's files in the gallery's order: png, jpg, mp4 and avi, newest first.
     */
    private List<DocumentFile> listGalleryFiles() {
        List<DocumentFile> result = new ArrayList<>();
        DocumentFile[] files = fileStore.listMedia();

        // A null listing gives an empty list, so any index then leads to the early finish in
        // onCreate.
        if (files == null)
            return result;

        for (DocumentFile file : files) {
            // Folders and nameless entries are skipped, so getExtension is only given a non-empty
            // name.
            if (file.isDirectory())
                continue;
            String name = file.getName();
            if (name == null || name.isEmpty())
                continue;
            String ext = MediaUtil.getExtension(name);
            if (ext.equals("png") || ext.equals("jpg") || ext.equals("mp4") || ext.equals("avi"))
                result.add(file);
        }

        Collections.sort(result, new Comparator<DocumentFile>() {
            @Override
            public int compare(DocumentFile a, DocumentFile b) {
                // Comparing b before a gives descending order: files modified at 200 and 100 come
                // out as 200 at index 0, then 100 at index 1.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return result;
    }

    private void showMedia(DocumentFile file) {
        TextView titleText = findViewById(R.id.title_text);
        ImageView imageView = findViewById(R.id.detail_image);
        VideoView videoView = findViewById(R.id.detail_video);
        String name = file.getName();
        String ext = MediaUtil.getExtension(name);

        titleText.setText(name);

        // Every other extension takes the picture branch; after the listing's filter that is png
        // or jpg.
        if (ext.equals("mp4") || ext.equals("avi")) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // A MediaController anchored to the VideoView gives play, pause and seek controls over
            // the video.
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoURI(file.getUri());
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // On a failed decode the ImageView keeps whatever the layout gave it.
            Bitmap bitmap = loadBitmap(file.getUri());
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
    }

    private Bitmap loadBitmap(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // try-with-resources closes the stream after decoding. decodeStream returns null for
            // data it cannot decode, and any exception, such as from a missing file, also ends in
            // null.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "Image load failed: " + uri + " " + e);
            return null;
        }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(R.string.gallery_detail_delete_confirm)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteMedia();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
    }

    private void deleteMedia() {
        String name = mediaFile.getName();

        VideoView videoView = findViewById(R.id.detail_video);
        // Playback is stopped first so that the player is no longer reading the file when it is
        // removed.
        videoView.stopPlayback();

        // The name was read before the delete, and fileStore is given it before the file goes.
        fileStore.forget(name);
        AppPermissions.deleteMedia(getBaseContext(), mediaFile);

        setResult(RESULT_OK);
        finish();
    }
}
