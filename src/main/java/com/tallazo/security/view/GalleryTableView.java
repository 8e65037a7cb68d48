/*
 * Shows sections and thumbnail cells in rows, rebuilding all views from the entries list on each
 * refresh. addSection and addItem may run on any thread and share the entries lock with the
 * thumbnail cache, while views, cells and the edit state are touched only on the UI thread.
 * refresh snapshots the entries, lays out rows of columnCount weighted cells, then starts one
 * background thread that decodes thumbnails and posts them to the cells. loadGeneration, raised by
 * every refresh and clearItems, makes older loaders and their posted results stop, and decoded
 * thumbnails are kept by path across refreshes until clearItems.
 */
package com.tallazo.security.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.common.MediaUtil;
import com.tallazo.security.utils.MediaFileManager;
import com.tallazo.security.view.gallery.GalleryItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrolling table of thumbnails in titled sections. Sections and items are appended (also from a
 * background thread) with addSection/addItem and shown by refresh() on the UI thread. A tap opens
 * an item, a long press starts edit mode, and in edit mode a tap toggles the selection. Pinching
 * changes the column count.
 */
public class GalleryTableView extends ScrollView {
    private static final String TAG = "3R_Gallery";
    /**
     * Pinching and setColumnCount keep the column count within 2 to 6.
     */
    private static final int MIN_COLUMNS = 2;
    private static final int MAX_COLUMNS = 6;
    /**
     * Target size in pixels: images are subsampled toward it and video frames are scaled so their
     * longest side fits it.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Called on the UI thread, from cell clicks and from the end of a pinch.
     */
    public interface OnGalleryListener {
        void onItemClick(GalleryItem item, int index);

        void onItemLongClick(GalleryItem item);

        void onColumnCountChanged(int newColumnCount);
    }

    // A section title (String) or a GalleryItem, in display order
    private final List<Object> entries = new ArrayList<>();
    /**
     * Only the items, in the same order as in entries; used for counts and selection, guarded by
     * the entries lock.
     */
    private final List<GalleryItem> items = new ArrayList<>();
    /**
     * Cell of each item for the current layout; used only on the UI thread and rebuilt by refresh.
     */
    private final Map<GalleryItem, Cell> cells = new HashMap<>();
    /**
     * Decoded thumbnails by path, guarded by the entries lock; kept across refresh so a rebuild
     * does not decode again.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinearLayout content;
    private final ScaleGestureDetector scaleDetector;

    private OnGalleryListener listener = null;
    private int columnCount = 3;
    private boolean editMode = false;
    /**
     * Product of the scale steps of the current pinch, read once when it ends.
     */
    private float scaleFactor = 1.0f;
    // Incremented on each refresh/clear so a stale thumbnail load drops its results
    private volatile int loadGeneration = 0;

    public GalleryTableView(Context context) {
        this(context, null);
    }

    public GalleryTableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Each pinch starts counting from 1, so one gesture changes the column count at
                // most once.
                scaleFactor = 1.0f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The steps multiply: 1.1 then 1.2 gives 1.32, above 1.25, so the count drops by
                // one when the fingers lift.
                scaleFactor *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Spreading the fingers makes the thumbnails bigger (fewer columns).
                if (scaleFactor > 1.25f)
                    changeColumnCount(columnCount - 1);
                else if (scaleFactor < 0.8f)
                    changeColumnCount(columnCount + 1);
            }
        });
    }

    public void setOnGalleryListener(OnGalleryListener listener) {
        this.listener = listener;
    }

    public void setColumnCount(int columnCount) {
        // Clamped first: 1 becomes 2 and 9 becomes 6; an unchanged count skips the rebuild.
        columnCount = Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, columnCount));
        if (this.columnCount == columnCount)
            return;
        this.columnCount = columnCount;
        // Rebuilds views, so setColumnCount must be called on the UI thread.
        refresh();
    }

    public int getThumbnailCount() {
        synchronized (entries) {
            return items.size();
        }
    }

    /**
     * Paths of the selected items, in display order.
     */
    public List<String> getSelectedList() {
        List<String> selected = new ArrayList<>();
        synchronized (entries) {
            for (GalleryItem item : items) {
                if (item.selected && item.path != null)
                    selected.add(item.path);
            }
        }
        return selected;
    }

    public void clearItems() {
        synchronized (entries) {
            entries.clear();
            items.clear();
            thumbnails.clear();
        }
        // Makes a running loader stop and drops results it has already posted.
        loadGeneration++;
        cells.clear();
        content.removeAllViews();
    }

    /**
     * Not shown until the next refresh.
     */
    public void addSection(String name) {
        synchronized (entries) {
            entries.add(name);
        }
    }

    /**
     * The caller fills in the returned item before refresh: the cell reads its label when built
     * and the loader reads its path.
     */
    public GalleryItem addItem() {
        GalleryItem item = new GalleryItem();
        synchronized (entries) {
            entries.add(item);
            items.add(item);
        }
        return item;
    }

    public void setEditMode(boolean enabled) {
        editMode = enabled;
        if (!enabled) {
            // Leaving edit mode clears every selection, so getSelectedList is empty afterwards.
            synchronized (entries) {
                for (GalleryItem item : items)
                    item.selected = false;
            }
        }
        updateSelection();
    }

    /**
     * Rebuilds the table from the added sections and items and loads their thumbnails.
     */
    public void refresh() {
        List<Object> snapshot;
        synchronized (entries) {
            // Copy under the lock, so other threads can keep adding while the views are built.
            snapshot = new ArrayList<>(entries);
        }

        loadGeneration++;
        cells.clear();
        content.removeAllViews();

        Context context = getContext();
        LinearLayout row = null;
        int column = 0;
        int index = 0;

        for (Object entry : snapshot) {
            if (entry instanceof String) {
                // A header ends the current row, so the first item of the next section starts a
                // new one.
                row = null;
                TextView header = new TextView(context);
                header.setText((String) entry);
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                header.setTextColor(Color.DKGRAY);
                int padding = dpToPx(8);
                header.setPadding(padding, padding, padding, padding / 2);
                content.addView(header, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                continue;
            }

            // A row is full when column reaches columnCount; with 3 columns, 7 items give rows of
            // 3, 3 and 1.
            if (row == null || column == columnCount) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Each cell has weight 1 out of columnCount, so a cell in a short last row keeps
                // the width of one column instead of stretching.
                row.setWeightSum(columnCount);
                content.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                column = 0;
            }

            GalleryItem item = (GalleryItem) entry;
            // index counts items only, not headers, and is the item's position among the
            // snapshot's items; it is what onItemClick reports.
            Cell cell = new Cell(context, item, index);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            int margin = dpToPx(1);
            params.setMargins(margin, margin, margin, margin);
            row.addView(cell, params);
            cells.put(item, cell);
            column++;
            index++;
        }

        updateSelection();
        // The keys come from a HashMap, so thumbnails load in no fixed order; the current
        // generation ties the loader to this layout.
        loadThumbnails(new ArrayList<>(cells.keySet()), loadGeneration);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, including those of a pinch that ends up cancelled below.
        scaleDetector.onTouchEvent(ev);
        // While two fingers pinch, the thumbnails and the scrolling get nothing.
        if (scaleDetector.isInProgress() || ev.getPointerCount() > 1) {
            // A copy is cancelled so the original event is left as it was; it ends any tap, long
            // press or scroll that the first finger began, and the copy is recycled after use.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void changeColumnCount(int newColumnCount) {
        int previous = columnCount;
        // The listener hears only of a real change; at 2 or 6 columns a further pinch does
        // nothing.
        setColumnCount(newColumnCount);
        if (columnCount != previous && listener != null)
            listener.onColumnCountChanged(columnCount);
    }

    private void updateSelection() {
        for (Cell cell : cells.values())
            cell.updateSelection();
    }

    private int dpToPx(int dp) {
        // At a density of 2.0, dpToPx(8) gives 16 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void loadThumbnails(final List<GalleryItem> targets, final int generation) {
        if (targets.isEmpty())
            return;

        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The manager uses the application context, so this thread holds no reference to
                // the activity.
                MediaFileManager fileStore = new MediaFileManager(context);
                for (final GalleryItem item : targets) {
                    // Stops as soon as a newer refresh or clearItems has raised the generation.
                    if (generation != loadGeneration)
                        return;

                    final String path = item.path;
                    if (path == null)
                        continue;

                    Bitmap bitmap;
                    // Only the cache lookup and insert hold the lock; decoding runs outside it so
                    // addItem is not blocked meanwhile.
                    synchronized (entries) {
                        bitmap = thumbnails.get(path);
                    }
                    if (bitmap == null) {
                        bitmap = loadThumbnail(context, fileStore, path);
                        // A failed thumbnail is not cached, so its cell stays grey and the next
                        // refresh tries it again.
                        if (bitmap == null)
                            continue;
                        synchronized (entries) {
                            thumbnails.put(path, bitmap);
                        }
                    }

                    final Bitmap thumbnail = bitmap;
                    // Views may be changed only on the main thread; the generation is checked
                    // again there because a refresh can run between posting and running.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != loadGeneration)
                                return;
                            Cell cell = cells.get(item);
                            if (cell != null)
                                cell.imageView.setImageBitmap(thumbnail);
                        }
                    });
                }
            }
        }, "GalleryThumbnails").start();
    }

    /**
     * Decodes a reduced image of a picture, or the first frame of a video. Null when it cannot be
     * read.
     */
    private static Bitmap loadThumbnail(Context context, MediaFileManager fileStore, String path) {
        Uri uri;
        // A file address is used as it is; any other path, a name or a content address, is
        // resolved through findMedia.
        if (path.startsWith("file://")) {
            uri = Uri.parse(path);
        } else {
            DocumentFile file = fileStore.findMedia(path);
            if (file == null)
                return null;
            uri = file.getUri();
        }

        String ext = MediaUtil.getExtension(path);
        try {
            // Only these extensions are read as videos; everything else is decoded as an image.
            if (ext.equals("mp4") || ext.equals("avi")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    Bitmap frame = retriever.getFrameAtTime();
                    if (frame == null)
                        return null;
                    return scaleDown(frame);
                } finally {
                    retriever.release();
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Picks the largest power of two that keeps both sides at least 256: for 4000x3000,
            // the sizes halve to 2000x1500, 1000x750 and 500x375, the next step would give 250, so
            // sampleSize is 8 and the result is 500x375.
            while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE
                    && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE)
                sampleSize *= 2;

            // Fresh options without the bounds-only flag, and a new stream because the first pass
            // read the previous one.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            Log.w(TAG, "Thumbnail failed: " + path + " " + e);
            return null;
        }
    }

    private static Bitmap scaleDown(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int longest = Math.max(width, height);
        if (longest <= THUMBNAIL_SIZE || longest == 0)
            return frame;
        // The aspect ratio is kept: 1920x1080 gives a ratio of 0.1333 and a 256x144 frame;
        // Math.max keeps a very thin frame at least 1 pixel wide.
        float ratio = (float) THUMBNAIL_SIZE / longest;
        return Bitmap.createScaledBitmap(frame, Math.max(1, (int) (width * ratio)), Math.max(1, (int) (height * ratio)), true);
    }

    /**
     * A square thumbnail cell: the picture, the duration label of a video, and the selection mark
     * in edit mode.
     */
    private class Cell extends FrameLayout {
        final GalleryItem item;
        final ImageView imageView;
        final ImageView checkView;

        Cell(Context context, final GalleryItem item, final int index) {
            super(context);
            this.item = item;

            setBackgroundColor(Color.LTGRAY);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // The label is read only here, so a label set after refresh appears with the next
            // rebuild.
            if (item.label != null) {
                TextView labelView = new TextView(context);
                labelView.setText(item.label);
                labelView.setTextColor(Color.WHITE);
                // Semi-transparent black keeps white text readable over any thumbnail.
                labelView.setBackgroundColor(0x80000000);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                int padding = dpToPx(2);
                labelView.setPadding(padding, 0, padding, 0);
                addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.END));
            }

            checkView = new ImageView(context);
            int size = dpToPx(24);
            LayoutParams checkParams = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
            checkParams.setMargins(0, dpToPx(4), dpToPx(4), 0);
            addView(checkView, checkParams);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap only changes the selection and the listener is not
                    // called.
                    if (editMode) {
                        item.selected = !item.selected;
                        updateSelection();
                    } else if (listener != null) {
                        listener.onItemClick(item, index);
                    }
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onItemLongClick(item);
                    // The listener may have changed the edit mode and the selection.
                    GalleryTableView.this.updateSelection();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        void updateSelection() {
            // Outside edit mode the mark takes no space, whatever the item's selected flag.
            if (!editMode) {
                checkView.setVisibility(View.GONE);
                return;
            }
            checkView.setVisibility(View.VISIBLE);
            checkView.setImageResource(item.selected ?
                    android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Square: the height follows the width that the row gives.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
