/*
 * Robolectric tests that log in through TestApp against the stub server, open the event log from
 * Main's side menu, and drive the EventViewer activity that a tapped event starts. The helpers
 * chain together. openLog logs in and returns the log's ListView, openEvent taps a row and builds
 * the viewer from the intent the tap recorded, and viewerIntent builds such an intent directly for
 * devices the list does not show. Playback is judged from RenderView frame data and from a copy of
 * the viewer's private timeParts array. Each test starts from a cleared DvrManager singleton and
 * the default server data, and some switch to a second data file through startSeed.
 */
package com.tallazo.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.eventlog.EventViewer;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.api.AppConfig;
import com.tallazo.security.dra.DvrManager;
import com.tallazo.security.fragment.LogFragment;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.network.AppSessionManager;
import com.tallazo.security.server.StubServer;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.MediaFileManager;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.frame.FrameData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;

import kr.co.hcncctv.security.R;

/** The event log (side menu "Log") and the event viewer, against the server and DVR stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * The authority under which grantedFolderGetsTheFrameCapture builds PickedFolder; the tree URI
     * handed to the viewer is built from the same value, so the two must match.
     */
    private static final String AUTHORITY = "eventlog.documents";
    /**
     * Static because Robolectric creates the provider instance, which reads this from
     * openDocument; the capture test sets it before building the provider.
     */
    private static File folder;
    /**
     * Set by openLog or by tests that log in directly; content() and the shadow lookups of started
     * activities read it.
     */
    private Main main;

    /** The folder that the user grants in the system's folder picker. */
    public static class PickedFolder extends DocumentsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE});
            // Only the id "root" reports a directory MIME type, so the tree URI resolves to a
            // folder; every other id reports a JPEG.
            cursor.addRow(new Object[] {id, id.equals("root") ? DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg"});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // The child listing is always empty, whatever has been created under the parent.
            return new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) {
            // Every created document gets the id "root/<name>", the form that isChildDocument and
            // openDocument expect; a capture named x.jpg becomes "root/x.jpg".
            return "root/" + name;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // Lets tree checks accept created ids: "root/x.jpg" starts with "root" plus a slash.
            return id.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // substring(5) drops the five-character "root/" prefix, so "root/x.jpg" opens x.jpg
            // inside folder; the caller's mode string, such as "w", becomes the descriptor flags.
            return ParcelFileDescriptor.open(new File(folder, id.substring(5)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void setUp() throws IOException {
        // a fresh DVR manager: the screens of earlier tests stay registered with the old one
        ReflectionHelpers.setStaticField(DvrManager.class, "instance", null);
        // Each test starts from the server's default data; tests that need other accounts or
        // devices call startSeed afterwards.
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.close(); // the user leaves: the viewers stop their playback
    }

    private static void startSeed() throws IOException {
        // Restarts the stub server on a second data file, with more devices and the guard account.
        StubServer.start("eventlog_seed.json");
        // AppConfig is pointed at the restarted server's baseUrl so that later API calls reach
        // this data.
        AppConfig.setBaseUrl(StubServer.baseUrl());
    }

    private Fragment content() {
        // The fragment shown in Main's content area; tests check its type to learn which screen
        // the side menu switched to.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    /** Logs in and opens the log from the side menu; returns its list once the events came. */
    private ListView openLog(String id, String password) {
        main = TestApp.logInAndOpen(id, password);
        // The side menu must be opened before its log entry is tapped.
        main.findViewById(R.id.menu_btn).performClick();
        main.findViewById(R.id.log_menu).performClick();
        // Runs the fragment transaction and the event request before the fragment is checked.
        TestApp.idle();
        // The message is the shown fragment, so a failure names the screen that opened instead of
        // the log.
        assertTrue(String.valueOf(content()), content() instanceof LogFragment);
        return content().getView().findViewById(R.id.log_listview);
    }

    private static IntentDeviceParser event(ListView list, int position) {
        // Adapter items are IntentDeviceParser records, the same type the viewer's intent carries.
        return (IntentDeviceParser) list.getAdapter().getItem(position);
    }

    /** Taps an event of the log and starts the viewer that the tap opened. */
    private EventViewer openEvent(ListView list, int position) {
        // Events arrive asynchronously; without the wait the click could target a row that does
        // not exist yet.
        TestApp.waitUntil(() -> list.getAdapter().getCount() > position);
        shadowOf(list).performItemClick(position);
        // The tap only records the start on Main's shadow; no viewer exists until startViewer
        // builds one from this intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventViewer.class.getName(), intent.getComponent().getClassName());
        return startViewer(intent);
    }

    private EventViewer startViewer(Intent intent) {
        // TestApp.open brings the activity through its lifecycle, and idle then runs the
        // connection work it posted.
        ActivityController<EventViewer> viewer = TestApp.open(EventViewer.class, intent);
        TestApp.idle();
        return viewer.get();
    }

    private static Intent viewerIntent(String deviceId, String channel, String time) {
        IntentDeviceParser event = new IntentDeviceParser();
        event.deviceId = deviceId;
        event.channel = channel;
        event.eventTime = time;
        // The bundle goes under "eventData", the extra that a tap in the log produces, as the
        // first test's parse shows.
        return new Intent(RuntimeEnvironment.getApplication(), EventViewer.class).putExtra("eventData", event.toBundle());
    }

    private static boolean playing(RenderView view, int channel) {
        FrameData frame = view.getFrameData(channel);
        // A channel counts as playing only when the view holds a valid frame for it; a null frame
        // means no frame has arrived yet.
        return frame != null && frame.isValid();
    }

    /** The playback position that the viewer keeps from the key frames: {y, M, d, h, m, s}. */
    private static int[] position(EventViewer viewer) {
        // A copy, so that two snapshots taken at different moments can be compared rather than one
        // shared array.
        return ((int[]) ReflectionHelpers.getField(viewer, "timeParts")).clone();
    }

    private static long seconds(int[] time) {
        // Only hour, minute and second count, so comparisons hold within one day; 07:42:00 gives
        // 7*3600 + 42*60 = 27720.
        return time[3] * 3600L + time[4] * 60L + time[5];
    }

    /** One finger: ACTION_DOWN, ACTION_MOVE..., ACTION_UP through the points {ms, x, y}. */
    private static void touch(View view, float[]... points) {
        // All events share one down time t, and each point's first value is its offset in ms from
        // t.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is the down and the last the up, with moves between; two points give
            // a tap with no move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Dispatched straight to the view with meta state 0, so only that view and its
            // children see the gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) points[i][0], action, points[i][1], points[i][2], 0));
        }
    }


    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void logListsTheCurrentDevicesEventsNewestFirstAndTapOpensTheViewer() {
        ListView list = openLog("admin", "admin1234");
        // The default data gives the current device exactly two events.
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("DVR-0001", SessionManager.getCurrentDevice().deviceId);
        // Newest first: the later time is at position 0.
        assertEquals("2026-12-15 07:42:10", event(list, 0).eventTime);
        assertEquals("2026-12-14 22:15:03", event(list, 1).eventTime);
        assertEquals("Front Gate", text(main, R.id.select_security_area_text));

        // Row 1, the older event, must put that row's own device, channel and time into the
        // viewer's bundle.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        IntentDeviceParser opened = new IntentDeviceParser();
        assertTrue(opened.parse(intent.getBundleExtra("eventData")));
        assertEquals("DVR-0001", opened.deviceId);
        // The channel travels as a string index.
        assertEquals("0", opened.channel);
        assertEquals("2026-12-14 22:15:03", opened.eventTime);
    }

    @Test
    public void pushArgumentsOpenThatDevicesEvents() {
        main = TestApp.logInAndOpen("admin", "admin1234");
        // the first screen (vigilance) connects its device first
        TestApp.waitUntil(() -> SessionManager.getCurrentDevice().liveConnected);
        IntentDeviceParser push = new IntentDeviceParser();
        push.deviceId = "DVR-0002";
        push.deviceName = "Warehouse";
        // onNewIntent is not public, so it is called by reflection with "pushData" holding the
        // pushed device, as an intent reaching a running Main does.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ClassParameter.from(Intent.class, new Intent().putExtra("pushData", push.toBundle())));
        TestApp.idle();
        // No menu tap here: the push alone must have switched the content to the log.
        ListView list = content().getView().findViewById(R.id.log_listview);
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 2);
        // The push also makes the pushed device the current one.
        assertEquals("DVR-0002", SessionManager.getCurrentDevice().deviceId);
        assertEquals("DVR-0002", event(list, 0).deviceId);
        assertEquals("2026-12-15 01:05:44", event(list, 0).eventTime);
    }

    @Test
    public void logNeedsTheEventPermissionAndShowsAnEmptyState() throws IOException {
        // The second data file holds the guard account, which lacks the event permission, and
        // gives admin one front-gate event and none for the warehouse.
        startSeed();
        main = TestApp.logInAndOpen("guard", "admin1234");
        // Tapped without opening the menu; the permission check refuses before any screen change.
        main.findViewById(R.id.log_menu).performClick();
        TestApp.idle();
        // The content must not become the log; a toast explains the missing permission.
        assertFalse(content() instanceof LogFragment);
        assertEquals(main.getString(R.string.menu_permission_event_log), ShadowToast.getTextOfLatestToast());

        // openLog logs in again as admin and replaces main.
        ListView list = openLog("admin", "admin1234");
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 1);
        View root = content().getView();
        ListView devices = root.findViewById(R.id.device_listview);
        root.findViewById(R.id.select_security_area_btn).performClick();
        shadowOf(devices).performItemClick(1); // Warehouse, no events
        TestApp.idle();
        assertEquals("DVR-0002", SessionManager.getCurrentDevice().deviceId);
        // Switching device reloads the list, here to nothing, and the empty text appears.
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = root.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.log_empty), empty.getText().toString());
    }

    @Test
    public void viewerPlaysTheEventOnItsChannelAndSwitchesChannels() {
        EventViewer viewer = openEvent(openLog("admin", "admin1234"), 0); // CH 3 at 07:42:10
        RenderView view = viewer.findViewById(R.id.renderview);
        // The tapped event is on channel index 2, which must play while channel 0 stays dark.
        TestApp.waitUntil(() -> playing(view, 2));
        assertEquals("Front Gate", text(viewer, R.id.select_security_area_text));
        // The event's channel is shown alone at high resolution.
        assertEquals(2, view.getHighResChannel());
        assertFalse(playing(view, 0));
        int[] at = position(viewer);
        // Only the date part is checked exactly, because the time moves as playback runs.
        assertArrayEquals(new int[] {2026, 12, 15}, new int[] {at[0], at[1], at[2]});
        // playback starts 10 s (the account's event_prev_time) before the event
        long start = seconds(new int[] {0, 0, 0, 7, 42, 0});
        // 07:42:00 is 27720 s, so the position must fall in [27720, 27730) by the time channel 2
        // plays.
        assertTrue(seconds(at) >= start && seconds(at) < start + 10);

        // Points are {ms, x, y}: x falls by 280 px in 20 ms, a fast right-to-left swipe that moves
        // the single view from channel 2 to 3.
        touch(view, new float[] {0, 300, 100}, new float[] {10, 160, 100}, new float[] {20, 20, 100}); // fling: next channel
        TestApp.waitUntil(() -> playing(view, 3));
        assertEquals(3, view.getHighResChannel());

        // Two 30 ms taps with 100 ms of looper time between them make a double tap; idleFor
        // advances the clock so the second tap falls inside the double-tap window.
        touch(view, new float[] {0, 100, 100}, new float[] {30, 100, 100});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(view, new float[] {0, 100, 100}, new float[] {30, 100, 100}); // double tap: all channels
        TestApp.idle();
        // -1 means no single high-resolution channel, the view of all channels.
        assertEquals(-1, view.getHighResChannel());
        TestApp.waitUntil(() -> playing(view, 0) && playing(view, 1));
    }

    @Test
    public void rateSliderPausesChangesRateAndStopsAtTheEventWindow() {
        EventViewer viewer = openEvent(openLog("admin", "admin1234"), 0);
        RenderView view = viewer.findViewById(R.id.renderview);
        TestApp.waitUntil(() -> playing(view, 2));
        SeekBar slider = viewer.findViewById(R.id.playrate_slider);

        // Progress 5 is the slider's pause point and shows the pause symbol.
        slider.setProgress(5);
        assertEquals("❚❚", text(viewer, R.id.toast_text));
        TestApp.idle();
        int[] paused = position(viewer);
        TestApp.idle();
        TestApp.idle();
        // Two more idle passes must leave the paused position unchanged.
        assertArrayEquals(paused, position(viewer));

        // Progress 9 reads x2.0 forward, and the position must then move past the paused one.
        slider.setProgress(9);
        assertEquals("x2.0", text(viewer, R.id.toast_text));
        TestApp.waitUntil(() -> seconds(position(viewer)) > seconds(paused));

        slider.setProgress(0); // x4 backwards, past the window's start
        // On reaching the window's start the viewer puts the slider back to 5, pausing, and toasts
        // the end-of-file message.
        TestApp.waitUntil(() -> slider.getProgress() == 5);
        assertEquals(viewer.getString(R.string.dvr_eof), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlDrawerHidesShowsAndStaysWhenPinned() {
        EventViewer viewer = openEvent(openLog("admin", "admin1234"), 0);
        View show = viewer.findViewById(R.id.bottom_menu_show_button);
        View controls = viewer.findViewById(R.id.button_layer);
        // The drawer starts open.
        assertTrue(show.isSelected());

        // Closing it is stored as playControlOpen false, which the next viewer reads.
        show.performClick();
        assertFalse(show.isSelected());
        assertFalse(PrefsHelper.getPreferences(viewer).getBoolean("playControlOpen", true));
        show.performClick();
        assertTrue(show.isSelected());
        // Unpinned, the reopened drawer hides itself; 4 s of looper time covers the 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse("hidden after 3 s", show.isSelected());

        // dragging the panel up shows it
        float y = controls.getHeight();
        // A slow upward drag from the panel's bottom edge to its top over 900 ms; the last move
        // and the up share y 0.
        touch(controls, new float[] {0, 10, y}, new float[] {300, 10, y / 2}, new float[] {600, 10, 0}, new float[] {900, 10, 0});
        assertTrue(show.isSelected());

        ((CheckBox) viewer.findViewById(R.id.menu_lock_checkbox)).setChecked(true);
        // Once pinned, the same 4 s leave the drawer open, and the pin is stored as
        // playControlPin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("pinned", show.isSelected());
        assertTrue(PrefsHelper.getPreferences(viewer).getBoolean("playControlPin", false));
    }

    @Test
    public void grantedFolderGetsTheFrameCapture() {
        // Sets the static folder that PickedFolder.openDocument reads, before the provider is
        // built.
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider's attach step requires exported, grantUriPermissions and
        // MANAGE_DOCUMENTS for both read and write; with any of them missing, create fails.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(PickedFolder.class).create(info);

        EventViewer viewer = openEvent(openLog("admin", "admin1234"), 0);
        TestApp.waitUntil(() -> playing(viewer.findViewById(R.id.renderview), 2));
        // The request code that both calls below answer, as the result of the viewer's folder
        // request.
        ClassParameter<Integer> code = ClassParameter.from(int.class, MediaFileManager.REQUEST_CODE_SAF);
        // A cancelled picker with no data must toast permission denied and write nothing.
        ReflectionHelpers.callInstanceMethod(viewer, "onActivityResult", code,
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        assertEquals(viewer.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        // A granted tree whose document id is "root" maps, through PickedFolder, to folder.
        ReflectionHelpers.callInstanceMethod(viewer, "onActivityResult", code,
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(tree)));
        // The capture is written asynchronously, so the test waits for its toast before listing
        // the folder.
        TestApp.waitUntil(() -> viewer.getString(R.string.frame_captured).equals(ShadowToast.getTextOfLatestToast()));
        String[] files = folder.list();
        assertEquals(1, files.length);
        // The name has the device name, channel 3 for index 2, the event's date and a time of
        // 07:4x:xx, because playback runs on from 07:42:00.
        assertTrue(files[0], files[0].matches("capture_Front Gate_3ch_2026-12-15_07\\.4\\d\\.\\d\\d\\.jpg"));
        // A non-empty file shows the frame went through openDocument into folder.
        assertTrue(new File(folder, files[0]).length() > 0);
    }

    @Test
    public void connectionErrorsShowDialogsAndReconnectAfterANetworkLoss() throws IOException {
        startSeed();
        main = TestApp.logInAndOpen("admin", "admin1234");
        // Each failing viewer starts on top of main, and its dialog is found by its message text.
        startViewer(viewerIntent("DVR-0005", "0", "2026-12-15 07:00:00")); // no port
        TestApp.dialogWith(main.getString(R.string.dvr_no_port));
        startViewer(viewerIntent("DVR-0006", "0", "2026-12-15 07:00:00")); // the site gives no address
        TestApp.dialogWith(main.getString(R.string.dvr_no_ip));
        Account elsewhere = new Account(); // the same user logs in on another phone
        elsewhere.userId = "admin";
        // The same account logs in again from a separate Account, and the next viewer start then
        // meets the duplicate-login dialog.
        assertTrue(ApiClient.login(elsewhere, Account.encrypt("admin1234")));
        startViewer(viewerIntent("DVR-0006", "0", "2026-12-15 07:00:00"));
        TestApp.dialogWith(main.getString(R.string.dialog_duplicate_login));

        // A viewer that does connect, on channel 1, which the network loss below interrupts.
        EventViewer player = startViewer(viewerIntent("DVR-0001", "1", "2026-12-15 07:42:10"));
        RenderView view = player.findViewById(R.id.renderview);
        TestApp.waitUntil(() -> playing(view, 1));
        // the network service that the app watches (kept from the first screen that watched it)
        ConnectivityManager network = ReflectionHelpers.getStaticField(AppSessionManager.class, "connectivity");
        // Kept so that exactly this network can be restored later.
        NetworkInfo up = network.getActiveNetworkInfo();
        // Setting the shadow fires no callback, so update is called by hand next.
        shadowOf(network).setActiveNetworkInfo(null);
        AppSessionManager.update(); // what the system's network callback runs
        TestApp.idle();
        View lost = player.findViewById(R.id.disconnect_message_layer);
        assertEquals(View.VISIBLE, lost.getVisibility());
        // The loss empties the view of all channels and shows the disconnect layer.
        assertEquals(0, view.getChannelCount());

        int[] stopped = position(player);
        TestApp.idle();
        // While disconnected the position stays where it stopped.
        assertArrayEquals(stopped, position(player));

        shadowOf(network).setActiveNetworkInfo(up);
        // Restoring the network alone is not enough; the reconnect button resumes playback past
        // the stopped position.
        player.findViewById(R.id.reconnect_button).performClick();
        TestApp.waitUntil(() -> playing(view, 1) && seconds(position(player)) > seconds(stopped));
        assertEquals(View.GONE, lost.getVisibility());
        AppSessionManager.update(); // the network is back for the app's other screens too
    }

    @Test
    public void viewerRefusesWhatItCannotPlay() {
        main = TestApp.logInAndOpen("admin", "admin1234");
        // a live-only device connects but plays nothing
        EventViewer liveOnly = startViewer(viewerIntent("DVR-0003", "5", "2026-12-15 09:30:00"));
        // Waits for the playback connection itself; channel 5 is requested, yet nothing renders.
        TestApp.waitUntil(() -> SessionManager.findDevice("DVR-0003").playConnected);
        TestApp.idle();
        // A live-only device gives the view no channels.
        assertEquals(0, ((RenderView) liveOnly.findViewById(R.id.renderview)).getChannelCount());

        // a device that the account does not have; the system destroys a viewer that finished in onCreate
        ActivityController<EventViewer> unknown =
                Robolectric.buildActivity(EventViewer.class, viewerIntent("DVR-9999", "0", "2026-12-15 07:00:00")).create();
        // With only create run, a finish called in onCreate shows as isFinishing, and a toast
        // names the unknown device.
        assertTrue(unknown.get().isFinishing());
        assertEquals(unknown.get().getString(R.string.failed_device_not_found), ShadowToast.getTextOfLatestToast());
        // destroy releases the half-built activity, since no later lifecycle step runs.
        unknown.destroy();

        // without a session the viewer leaves for Login; the system then destroys it at once
        SessionManager.setAccount(null);
        ActivityController<EventViewer> controller =
                Robolectric.buildActivity(EventViewer.class, viewerIntent("DVR-0001", "0", "2026-12-15 07:42:10")).create();
        assertTrue(controller.get().isFinishing());
        // The viewer's only start is the Login screen.
        assertEquals(Login.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }
}
