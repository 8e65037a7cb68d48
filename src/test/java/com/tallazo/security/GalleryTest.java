/*
 * Robolectric tests of GalleryFragment in Main and of the GalleryDetail activity, reading files
 * from a cache folder that PickedFolder serves as if the user had picked it in the system's folder
 * picker. setUp wipes that folder, registers the provider and logs in through a controller. The
 * controller is kept so that Main can be paused and resumed around activity results, as the system
 * does. openGallery and answerFolderPicker drive the side menu and the folder request, save writes
 * dated files straight into the folder, and cells waits for the gallery's table and splits it into
 * section titles and cells. The last test fakes an older SDK_INT to take the runtime
 * storage-permission path, and tearDown restores it.
 */
package com.tallazo.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.gallery.GalleryDetail;
import com.tallazo.security.common.FileUtil;
import com.tallazo.security.common.FormatUtil;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.utils.MediaFileManager;
import com.tallazo.security.view.GalleryTableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/** The gallery, opened from the side menu, on files saved in the folder that the user picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The provider's authority; every tree URI the tests hand to the app is built from it.
     */
    private static final String AUTHORITY = "test.documents";
    /**
     * One day in ms: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Static because the Robolectric-created provider reads it; setUp empties and recreates it
     * before each test.
     */
    static File root;
    /**
     * Kept so that tests can pause and resume Main around results from other screens.
     */
    private ActivityController<Main> controller;
    private Main main;

    /** The folder that the user picks: answers tree URIs and calls as a DocumentsProvider (which Robolectric cannot query). */
    public static class PickedFolder extends ContentProvider {
        private static File file(String id) {
            // "root" is the folder itself; any other id has the form "root/<name>", and dropping
            // its five-character prefix names a file in the folder.
            return id.equals("root") ? root : new File(root, id.substring(5));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> ids = new ArrayList<>();
            // A children query's URI ends in "children", and it lists every file in the folder;
            // sortOrder is ignored, so any ordering is the app's.
            if (uri.getLastPathSegment().equals("children")) {
                for (String name : root.list()) {
                    ids.add("root/" + name);
                }
            } else {
                // Otherwise the cursor holds the single document named in the URI.
                ids.add(DocumentsContract.getDocumentId(uri));
            }
            // Columns come from the caller's projection, and add(column, value) skips columns not
            // asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String id : ids) {
                File f = file(id);
                // Every file is reported as octet-stream whatever its extension, and the
                // last-modified time comes from the file itself.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the URI's document id in the caller's mode.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The DocumentsContract helpers reach the provider through call with the target URI in
            // the extras; only create and delete are handled.
            Uri uri = extras.getParcelable("uri");
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                try {
                    // The file is created empty under its display name; if a file of that name
                    // exists, createNewFile returns false and it is reused.
                    new File(root, name).createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // The new document's URI stays under the caller's tree, so later writes reach
                // openFile.
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "root/" + name));
            } else if (method.equals("android:deleteDocument")) {
                // Deletes the file named by the document id.
                file(DocumentsContract.getDocumentId(uri)).delete();
            }
            // Unhandled methods get an empty bundle back.
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        TestApp.startServer();
        root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        // Emptied first, because the folder may still hold files from an earlier test.
        FileUtil.deleteRecursive(root);
        root.mkdirs();
        // Registered before Main starts, so the gallery's resolver finds the authority.
        Robolectric.setupContentProvider(PickedFolder.class, AUTHORITY);
        // Logs in as admin; the controller pauses and resumes Main as the system does around other screens.
        controller = TestApp.open(Main.class, TestApp.logIn(TestApp.openLogin(), "admin", "admin1234"));
        main = controller.get();
        // Lets the first screen finish its startup work before the test begins.
        TestApp.idle();
    }

    @After
    public void tearDown() {
        // Put back even when a test left SDK_INT alone; setting the real API level again changes
        // nothing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        TestApp.close();
    }

    /** Opens the side menu from the shown screen's title bar and taps one of its entries. */
    private void openFromSideMenu(int entry) {
        // The menu button sits in the shown fragment's title bar, so it is found through that
        // fragment's view.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        shown.getView().findViewById(R.id.menu_btn).performClick();
        TestApp.idle();
        // The entry itself is looked up in Main, where the side menu lives.
        main.findViewById(entry).performClick();
        TestApp.idle();
    }

    /** Opens the gallery from the side menu (through the manual when the gallery is shown already). */
    private void openGallery() {
        // When the gallery is already shown, the manual is opened first, so the gallery tap below
        // switches screens and builds the gallery anew.
        if (main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof GalleryFragment) {
            openFromSideMenu(R.id.manual_menu);
        }
        openFromSideMenu(R.id.gallery_menu);
    }

    /** Taps one of the buttons of the dialog with the message. */
    private void answer(int message, int button) {
        // The dialog is found by its message; the button argument is one of AlertDialog's BUTTON
        // constants.
        TestApp.dialogWith(main.getString(message)).getButton(button).performClick();
        TestApp.idle();
    }

    /** How many of the gallery's storage dialogs were shown (screens of earlier tests may still show others). */
    private int permissionDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are not AlertDialogs have no message to compare, so they never count.
            CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
            // Any of the three storage explanations counts as one dialog.
            for (int text : new int[] {R.string.permission_desc_storage, R.string.permission_desc_gallery, R.string.permission_saf}) {
                if (message != null && main.getString(text).contentEquals(message)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The latest started activity whose intent has the action (or the class); newer starts come first. */
    private Intent started(String action, Class<?> target) {
        ShadowActivity.IntentForResult next;
        // With an action the intent's action must match; otherwise the explicit component's class
        // must, and intents without a component are skipped.
        do {
            // Each call pops the next recorded start, so skipped starts are gone for later calls.
            next = shadowOf(main).getNextStartedActivityForResult();
            // Running out of starts fails the test, naming what was sought.
            assertNotNull("not started: " + action + target, next);
        } while (action != null ? !action.equals(next.intent.getAction())
                : next.intent.getComponent() == null || !next.intent.getComponent().getClassName().equals(target.getName()));
        return next.intent;
    }

    /** Answers the gallery's folder request: OK on the explanation, then the picker's answer. */
    private void answerFolderPicker(boolean grant) {
        answer(R.string.permission_saf, AlertDialog.BUTTON_POSITIVE);
        // After OK, the gallery must have launched the tree picker.
        Intent picker = started(Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        // Main is paused while the picker is up and resumed after its result, the order the system
        // uses.
        controller.pause();
        shadowOf(main).receiveResult(picker, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                grant ? new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")) : null);
        controller.resume();
        // Lets the gallery scan the granted folder before the caller checks it.
        TestApp.idle();
    }

    private void openGrantedGallery() {
        openGallery();
        answerFolderPicker(true);
    }

    private static void save(String name, long modified) throws IOException {
        File file = new File(root, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 PNG gives a decodable image whatever extension the name carries.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The time is set after the stream closes, because writing would move it.
        file.setLastModified(modified);
    }

    /** The gallery once it shows count items: the section titles (added to sections) and the cells, in display order. */
    private List<ViewGroup> cells(int count, List<String> sections) {
        GalleryTableView view = main.findViewById(R.id.gallery_view);
        // The table's first child holds the section titles and rows in display order.
        ViewGroup content = (ViewGroup) view.getChildAt(0);
        // Waits until the gallery counts the expected thumbnails and has laid out at least one
        // child.
        TestApp.waitUntil(() -> view.getThumbnailCount() == count && content.getChildCount() > 0);
        List<ViewGroup> cells = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // TextView children are section titles; the other children are rows whose children are
            // the cells.
            if (child instanceof TextView) {
                sections.add(((TextView) child).getText().toString());
            } else {
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    cells.add((ViewGroup) ((ViewGroup) child).getChildAt(j));
                }
            }
        }
        return cells;
    }

    /** Two fingers spread from 300 to 900 px apart over the view. */
    private static void spread(View view) {
        int pointerShift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each step is {action, pointers, distance in px}: pointer 1 goes down second and up
        // first, with its index shifted into the action.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, 300}, {MotionEvent.ACTION_POINTER_DOWN | 1 << pointerShift, 2, 300},
                {MotionEvent.ACTION_MOVE, 2, 500}, {MotionEvent.ACTION_MOVE, 2, 700}, {MotionEvent.ACTION_MOVE, 2, 900},
                {MotionEvent.ACTION_POINTER_UP | 1 << pointerShift, 2, 900}, {MotionEvent.ACTION_UP, 1, 900}};
        for (int i = 0; i < steps.length; i++) {
            int pointers = steps[i][1];
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
            for (int p = 0; p < pointers; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                // Both pointers sit symmetrically about x 500 at y 500: distance 300 puts them at
                // 350 and 650, and 900 at 50 and 950.
                coords[p].x = 500 + (p == 0 ? -1 : 1) * steps[i][2] / 2f;
                coords[p].y = 500;
                coords[p].pressure = 1;
            }
            // The down time is 0 and the steps are 20 ms apart, with precision 1 and no buttons,
            // flags or edge bits.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, steps[i][0], pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void listsSavedFilesNewestFirstInSectionsWithDurationsAndKeepsColumns() throws Exception {
        openGrantedGallery();
        // With the folder granted but empty, the empty text shows.
        TestApp.waitUntil(() -> main.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);

        // The live view saves captures and recordings through MediaFileManager, under names of its own.
        MediaFileManager store = new MediaFileManager(main);
        // An empty file handed to both saveVideo calls as the recording.
        File recorded = new File(main.getCacheDir(), "rec.tmp");
        new FileOutputStream(recorded).close();
        String[] names = {"[Gate] rec1.mp4", "[Gate] rec2.avi", "capture_Gate_1ch_osd.png", "capture_Gate_1ch_12.00.00.jpg"};
        // The current date with the hour set to 12, so that the time one hour earlier stays on the
        // same day.
        int[] noon = FormatUtil.toDateArray(System.currentTimeMillis());
        noon[3] = 12;
        long today = FormatUtil.toMillis(noon);
        // The times are 12:00 today, 11:00 today, yesterday and two days ago, so three sections
        // result and the first holds two items.
        long[] times = {today, today - 3600 * 1000L, today - DAY, today - 2 * DAY};
        for (int i = 0; i < names.length; i++) {
            // The first two names are saved as videos and the rest as images; each save must
            // succeed.
            assertTrue(i < 2 ? store.saveVideo(main, recorded, names[i])
                    : store.saveImage(main, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), names[i]));
            // The dates are set after saving, through the folder the provider serves.
            new File(root, names[i]).setLastModified(times[i]);
        }
        // A text file in the folder; the count of 4 below shows it is not listed.
        save("notes.txt", today);
        // Robolectric's retriever knows durations only for registered sources: 90000 ms is 1 min
        // 30 s, shown as 00:01:30.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, store.findMedia(names[0]).getUri()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");

        openGallery();
        List<String> sections = new ArrayList<>();
        List<ViewGroup> cells = cells(4, sections);
        assertEquals(View.GONE, main.findViewById(R.id.empty_text).getVisibility());
        // Three date titles, newest day first.
        assertEquals(List.of(FormatUtil.formatTime(today, FormatUtil.FORMAT_DATE),
                FormatUtil.formatTime(today - DAY, FormatUtil.FORMAT_DATE),
                FormatUtil.formatTime(today - 2 * DAY, FormatUtil.FORMAT_DATE)), sections);
        // On the first video, child 1 of the cell is its duration label.
        assertEquals("00:01:30", ((TextView) cells.get(0).getChildAt(1)).getText().toString());
        // The second cell, with no duration registered, has no TextView at child 1.
        assertFalse(cells.get(1).getChildAt(1) instanceof TextView);
        // Thumbnails load asynchronously, so the test waits for the last cell's image.
        TestApp.waitUntil(() -> ((ImageView) cells.get(3).getChildAt(0)).getDrawable() != null);
        main.findViewById(R.id.edit_btn).performClick();
        for (View cell : cells) {
            cell.performClick();
        }
        // The cells are tapped in display order, so the selection equals names, newest first.
        assertEquals(List.of(names), ((GalleryTableView) main.findViewById(R.id.gallery_view)).getSelectedList());
        main.findViewById(R.id.cancel_btn).performClick();

        // Three columns at first; spreading two fingers gives two, kept for the next visit.
        for (int i = 0; i < 3; i++) {
            // Four days old, so these three form their own section after the others.
            save("more" + i + ".png", today - 4 * DAY);
        }
        openGallery();
        // The first older file, cell index 4, starts its own row, which holds three cells: three
        // columns.
        assertEquals(3, ((ViewGroup) cells(7, new ArrayList<>()).get(4).getParent()).getChildCount());
        spread(main.findViewById(R.id.gallery_view));
        // The spread stores two columns under galleryColumnCount, whose default is 3.
        assertEquals(2, PrefsHelper.getPreferences(main).getInt("galleryColumnCount", 3));
        openGallery();
        // A freshly opened gallery reads the stored count back.
        assertEquals(2, ((ViewGroup) cells(7, new ArrayList<>()).get(4).getParent()).getChildCount());
    }

    @Test
    public void editModeSelectsAndDeletesAfterConfirmation() throws Exception {
        long now = System.currentTimeMillis();
        save("a.png", now - 3000);
        save("b.jpg", now - 2000);
        // The display order is c, b, a, newest first.
        save("c.png", now - 1000);
        openGrantedGallery();
        List<ViewGroup> cells = cells(3, new ArrayList<>());
        View edit = main.findViewById(R.id.edit_btn);
        View delete = main.findViewById(R.id.delete_btn);

        edit.performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Edit mode shows delete and hides the edit button.
        assertEquals(View.INVISIBLE, edit.getVisibility());
        delete.performClick();
        // Deleting with nothing selected only toasts.
        assertEquals(main.getString(R.string.delete_no_selection), ShadowToast.getTextOfLatestToast());

        cells.get(0).performClick();
        cells.get(2).performClick();
        cells.get(1).performClick();
        // c and a are selected, while b is tapped twice and ends unselected.
        cells.get(1).performClick();
        delete.performClick();
        // The negative button keeps every file.
        answer(R.string.delete_delete_selection, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(root, "c.png").exists());
        delete.performClick();
        answer(R.string.delete_delete_selection, AlertDialog.BUTTON_POSITIVE);
        // Only b.jpg remains.
        assertArrayEquals(new String[] {"b.jpg"}, root.list());
        assertEquals(View.VISIBLE, edit.getVisibility());

        // A long press starts edit mode with the pressed item selected.
        cells(1, new ArrayList<>()).get(0).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        answer(R.string.delete_delete_selection, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, root.list().length);
        TestApp.waitUntil(() -> main.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        // Nothing left to select: the edit button does nothing.
        edit.performClick();
        // With no items, edit mode does not start and delete stays hidden.
        assertEquals(View.INVISIBLE, delete.getVisibility());
    }

    @Test
    public void tappingAnItemOpensItsDetailWhichDeletesAndTheListRescans() throws Exception {
        long now = System.currentTimeMillis();
        save("old.png", now - 2000);
        save("mid.jpg", now - 1000);
        // Newest first, the display order is new.mp4, mid.jpg, old.png.
        save("new.mp4", now);
        openGrantedGallery();
        List<ViewGroup> cells = cells(3, new ArrayList<>());

        cells.get(0).performClick();
        Intent intent = started(null, GalleryDetail.class);
        // The detail receives the tapped position, here 0 for the newest.
        assertEquals(0, intent.getIntExtra("selectedIndex", -1));
        // Main is paused while the detail is in front, as the system does.
        controller.pause();
        GalleryDetail detail = TestApp.open(GalleryDetail.class, intent).get();
        assertEquals("new.mp4", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_video).getVisibility());
        detail.findViewById(R.id.back_btn).performClick();
        assertTrue(detail.isFinishing());
        // Back finishes the detail with no change, and Main gets a cancelled result before it
        // resumes.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        controller.resume();

        cells.get(1).performClick();
        intent = started(null, GalleryDetail.class);
        controller.pause();
        detail = TestApp.open(GalleryDetail.class, intent).get();
        assertEquals("mid.jpg", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.detail_image)).getDrawable());
        detail.findViewById(R.id.delete_btn).performClick();
        // The confirm dialog's text is fetched through main, since both activities share the app's
        // resources.
        TestApp.dialogWith(main.getString(R.string.gallery_detail_delete_confirm)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(new File(root, "mid.jpg").exists());
        // The detail reports RESULT_OK after a deletion, and on that result the gallery rescans
        // and shows two cells.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(2, cells(2, new ArrayList<>()).size());

        // An index past the list (the file went meanwhile) closes the detail at once.
        intent.putExtra("selectedIndex", 2);
        // With two files left, index 2 is past the end, so the detail finishes at once.
        assertTrue(TestApp.open(GalleryDetail.class, intent).get().isFinishing());
    }

    @Test
    public void folderAccessFromQIsAskedUntilGrantedAndKept() throws Exception {
        // The folder holds a file, yet the gallery shows nothing until access is granted.
        save("a.png", System.currentTimeMillis());
        openGallery();
        answerFolderPicker(false);
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // A refusal leaves folder access still needed, so the next visit asks again.
        assertTrue(new MediaFileManager(main).needsSafAccess());
        assertEquals(0, ((GalleryTableView) main.findViewById(R.id.gallery_view)).getThumbnailCount());

        openGallery();
        answerFolderPicker(true);
        cells(1, new ArrayList<>());
        // The granted tree is kept as a persisted URI permission.
        assertEquals(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"),
                main.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        int dialogs = permissionDialogs();
        openGallery();
        cells(1, new ArrayList<>());
        // A third visit shows no new storage dialog, because the stored grant is reused.
        assertEquals(dialogs, permissionDialogs());
    }

    /** The system's permission screen answers the latest request for WRITE_EXTERNAL_STORAGE. */
    private void answerPermission(boolean grant) {
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A runtime permission request shows up as a started intent with this action, answered
        // below through receiveResult.
        Intent request = started("android.content.pm.action.REQUEST_PERMISSIONS", null);
        if (grant) {
            // The grant goes to the shadow application first, so later permission checks see it.
            shadowOf(main.getApplication()).grantPermissions(write);
        }
        // The names and results extras are what the activity turns into its permission-result
        // callback.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", write)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        TestApp.idle();
    }

    @Test
    public void storagePermissionBelowQIsRequestedWithDeniedAndSettingsPaths() throws Exception {
        // Android 9 as the app sees it (Robolectric runs SDK 35 only); restored in tearDown.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Bitmap capture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A capture saved before the first visit; the last step expects it in the list.
        assertTrue(new MediaFileManager(main).saveImage(main, capture, "cap.jpg"));

        // First visit: the system is asked directly, without a dialog of the app's; denied, the gallery is empty
        // and cannot be edited, and the explanation offers the app settings.
        int dialogs = permissionDialogs();
        openGallery();
        // No app dialog precedes the system's request.
        assertEquals(dialogs, permissionDialogs());
        answerPermission(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_text).getVisibility());
        // Denied, the gallery lists nothing and its edit button is disabled.
        assertFalse(main.findViewById(R.id.edit_btn).isEnabled());
        answer(R.string.permission_desc_storage, AlertDialog.BUTTON_POSITIVE);
        // The settings screen opened is this package's details page.
        assertEquals("package:" + main.getPackageName(), started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null).getDataString());
        // A pause and resume, as when the user returns from the settings.
        controller.pause().resume();

        // Next visit, no rationale: only the settings can grant it; cancel starts nothing.
        openGallery();
        // Drains the recorded starts, so the check after the cancel sees only new ones.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            continue;
        }
        answer(R.string.permission_desc_gallery, AlertDialog.BUTTON_NEGATIVE);
        // Cancel starts nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // With a rationale, OK asks the system again; granted, the list shows the saved capture.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        openGallery();
        answer(R.string.permission_desc_gallery, AlertDialog.BUTTON_POSITIVE);
        answerPermission(true);
        // Granted, the saved capture appears as the single cell.
        cells(1, new ArrayList<>());
    }
}
