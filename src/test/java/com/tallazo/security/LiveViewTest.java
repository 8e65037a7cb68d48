/*
 * Drives the Main activity under Robolectric with native graphics against the DVR side that
 * Dra2JniLib controls, logging in through TestApp and then checking the live screen's layouts,
 * gestures, playback search, PTZ, capture and recording, alarms and link-opened devices. setUp
 * starts TestApp's server before every test and tearDown closes it. Most tests begin with
 * openLive, which fills main, controller, renderView and device for the test body. All waiting
 * goes through waitUntil, which advances the paused main looper between polls so that posted and
 * delayed work runs. Pixels are checked by drawing a view into a bitmap and sampling points taken
 * from the render module's cell geometry or the timeline's own formula.
 */
package com.tallazo.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.tallazo.security.activity.*;
import com.tallazo.security.dra.DeviceEventListener;
import com.tallazo.security.dra.Dra2JniLib;
import com.tallazo.security.dra.DvrManager;
import com.tallazo.security.fragment.LiveStreamFragment;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.view.*;
import com.tallazo.security.view.module.*;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import kr.co.hcncctv.security.R;

/** The live view against the DVR stand-in, each job from the side menu's Live item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * The activity under test, set by openLive or by a test that opens Main itself; JUnit makes a
     * new test instance per method, so these fields never carry over between tests.
     */
    private Main main;
    /**
     * Drives lifecycle and configuration changes; it stays null in the link test, which gets Main
     * through TestApp.start instead.
     */
    private org.robolectric.android.controller.ActivityController<Main> controller;
    private RenderView renderView;
    /**
     * The current device as captured by openLive's wait, so later assertions read the flags and
     * handles of that same object.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Paired with TestApp.close in tearDown; every test relies on the server being up before
        // it logs in.
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.close();
    }

    /**
     * Each poll first advances the main looper by 20 ms of virtual time, so delayed handlers and
     * main-thread callbacks can run before the condition is read. Without this step, a state that
     * only a main-thread callback sets would never turn true.
     */
    private static void waitUntil(BooleanSupplier condition) {
        TestApp.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits, as time passes, for the dialog that shows this string resource. */
    private AlertDialog dialogWith(int text) {
        waitUntil(() -> TestApp.shownDialog(main.getString(text)) != null);
        // The poll above ends only once the lookup is non-null, so this second lookup returns the
        // dialog that was found.
        return TestApp.shownDialog(main.getString(text));
    }

    /**
     * A settle step, not an exact delay: it lasts about 300 ms of wall time, and the virtual clock
     * moves 20 ms for each poll made in that time.
     */
    private static void idle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Logs in as admin, opens Live from the side menu and checks that the live fragment fills the
     * content layer. It returns only once the current device is live-connected and channel 0 has a
     * frame of non-zero width.
     */
    private void openLive() {
        controller = TestApp.open(Main.class, TestApp.logIn(TestApp.openLogin(), "admin", "admin1234"));
        main = controller.get();
        main.findViewById(R.id.live_stream_menu).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof LiveStreamFragment);
        renderView = main.findViewById(R.id.renderview);
        // The device is assigned inside the condition, so each poll re-reads the current device
        // and the field holds the one that satisfied the wait.
        waitUntil(() -> (device = SessionManager.getCurrentDevice()) != null && device.liveConnected
                && renderView.getChannelCount() > 0 && renderView.getFrameData(0).width > 0);
    }

    /**
     * Renders the whole view and samples the cell of the slot showing this channel, at its
     * horizontal centre plus dx and dy pixels below its top edge. For example, pixelOf(1, 0, 10)
     * reads the middle column of channel 1's cell, 10 px down.
     */
    private int pixelOf(int channel, int dx, int dy) {
        Bitmap bitmap = Bitmap.createBitmap(renderView.getWidth(), renderView.getHeight(), Bitmap.Config.ARGB_8888);
        renderView.draw(new Canvas(bitmap));
        Rect cell = new Rect();
        // Fails when the channel has no cell in the current layout, instead of sampling an empty
        // rect at the view's corner.
        assertTrue(renderView.getRenderModule().getCellRect(renderView.getSlotOfChannel(channel), cell));
        return bitmap.getPixel(cell.centerX() + dx, cell.top + dy);
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // The down time and the event time are passed in, so gestures are built on a synthetic
        // clock and do not depend on real elapsed time.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Takes x,y pairs: the first pair is DOWN, each later pair is a MOVE 50 ms after the one
     * before, and UP repeats the last point 50 ms after that. drag(v, 5, 5) gives DOWN at t and UP
     * at t + 50, which is a short press and release. An odd trailing value is ignored, and at
     * least one pair is required.
     */
    private static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, action, t, t + 50 * i, xy[2 * i], xy[2 * i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, t, t + 50 * n, xy[2 * n - 2], xy[2 * n - 1]);
    }

    /**
     * Pointer 0 stays at (x, y) throughout. Pointer 1 goes down at x + span0 and slides to x +
     * span1 over ten MOVE steps, 20 ms apart. Step 12 lifts pointer 1, and a final UP at t + 260
     * lifts pointer 0.
     */
    private static void pinch(View view, float x, float y, float span0, float span1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int step = 0; step <= 12; step++) {
            at[0].x = x;
            // The clamp to 0..10 of step - 1 keeps pointer 1 at span0 on steps 0 and 1 and at
            // span1 on steps 11 and 12. For example, step 6 puts it halfway between span0 and
            // span1.
            at[1].x = x + span0 + (span1 - span0) * Math.max(0, Math.min(10, step - 1)) / 10f;
            at[0].y = at[1].y = y;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step < 12 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_UP | second;
            // The first event carries only pointer 0, and every later event carries both. The
            // trailing arguments give zero meta and button state, precision 1, device 0, no edge
            // flags, a touchscreen source and no flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, step == 0 ? 1 : 2, props, at,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        touch(view, MotionEvent.ACTION_UP, t, t + 260, x, y);
    }

    /**
     * Two taps at the centre of the channel's cell, the second down 150 ms after the first, each
     * lifted 50 ms after its down. All times are synthetic, so the gesture detector sees the same
     * timing on every run.
     */
    private void doubleTap(int channel) {
        Rect cell = new Rect();
        renderView.getRenderModule().getCellRect(renderView.getSlotOfChannel(channel), cell);
        long t = SystemClock.uptimeMillis();
        for (long down : new long[]{t, t + 150}) {
            touch(renderView, MotionEvent.ACTION_DOWN, down, down, cell.centerX(), cell.centerY());
            touch(renderView, MotionEvent.ACTION_UP, down, down + 50, cell.centerX(), cell.centerY());
        }
        idle();
    }

    /**
     * Opens the viewer overlay and clicks its child that has the given tag; the tests use "4", "c"
     * and "s".
     */
    private void pickViewer(String tag) {
        main.findViewById(R.id.viewer_btn).performClick();
        OverlayButton overlay = main.findViewById(R.id.overlay_button);
        overlay.findViewWithTag(tag).performClick();
        idle();
    }

    @Test
    public void liveViewDrawsChannelsInLayouts() {
        // Written with commit, which is synchronous, before openLive, so the render module is
        // built from these values.
        PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("viewerOsdLetterBox", true).putInt("viewerColumnCount", 2).commit();
        openLive();
        // 2 columns of 16:9 cells, letter-boxed 16:9 frames fill them
        assertEquals(2, renderView.getRenderModule().getColumnCount());
        assertTrue(renderView.getRenderModule().isLetterBox());
        // ORing in 0xFF000000 makes the sample opaque, so only RGB is compared. With no bars, the
        // frame's colour already shows 10 px below the cell's top.
        assertEquals(Dra2JniLib.getChannelColor(1), pixelOf(1, 0, 10) | 0xFF000000);

        // the overlay's grid buttons set 1..6 columns and are kept
        pickViewer("4");
        assertEquals(4, renderView.getRenderModule().getColumnCount());
        assertEquals(4, PrefsHelper.getPreferences(main).getInt("viewerColumnCount", 0));
        // classic: a 4x4 page of the view's shape, letter-boxed 16:9 frames leave bars above them
        pickViewer("c");
        assertTrue(renderView.getRenderModule() instanceof ClassicViewRenderModule);
        assertTrue(PrefsHelper.getPreferences(main).getBoolean("viewerTypeClassic", false));
        // One pixel below the top of channel 0's cell lies in the bar, so it must not be the
        // channel's colour.
        assertNotEquals(Dra2JniLib.getChannelColor(0), pixelOf(0, 0, 1) | 0xFF000000);
        pickViewer("s");
        assertTrue(renderView.getRenderModule() instanceof MultiViewRenderModule);

        // OSD: the device's channel names, turned off and on by its button
        assertEquals("Camera 1", ((String[]) field(renderView, "channelNames"))[0]);
        main.findViewById(R.id.osd_toggle_btn).performClick();
        assertFalse(renderView.osdEnabled);
        main.findViewById(R.id.osd_toggle_btn).performClick();
        assertTrue(renderView.osdEnabled);

        // double tap enlarges a channel, a swipe steps on, a double tap returns to the grid
        doubleTap(2);
        assertTrue(renderView.isSingleView());
        assertEquals(2, renderView.getHighResChannel());
        float w = renderView.getWidth();
        float h = renderView.getHeight() / 2f;
        // A right-to-left swipe across the middle of the view, in three points 50 ms apart, which
        // steps the single view from channel 2 to 3.
        drag(renderView, w * 0.9f, h, w * 0.5f, h, w * 0.1f, h);
        idle();
        assertEquals(3, renderView.getHighResChannel());
        // Waits for channel 3's frame to reach the full frame width before leaving single view.
        waitUntil(() -> renderView.getFrameData(3).width == Dra2JniLib.FRAME_WIDTH);
        doubleTap(3);
        assertFalse(renderView.isSingleView());

        // the option menu's reset sort connects the device again
        ListView options = main.findViewById(R.id.option_menu);
        // Clicks every row whose adapter id is 17, going by id so the check does not depend on the
        // row's position in the menu.
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getAdapter().getItemId(i) == 17) {
                shadowOf(options).performItemClick(i);
            }
        }
        waitUntil(() -> device.liveConnected);

        // turned to landscape: the title bar gives way to the sub menu buttons
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(View.GONE, main.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sub_menu_btn).getVisibility());
    }

    @Test
    public void reconnectButtonAfterDrop() {
        openLive();
        // The finally block brings the DVR back online even when the wait or the assertion fails,
        // so the reconnect step and the later tests see an online DVR.
        try {
            Dra2JniLib.setDvrOnline(device.address, device.port, false);
            View message = main.findViewById(R.id.disconnect_message_layer);
            waitUntil(() -> message.getVisibility() == View.VISIBLE && !device.liveConnected);
            // After the drop the render view holds no channels, which the reconnect wait below
            // then checks are back.
            assertEquals(0, renderView.getChannelCount());
        } finally {
            Dra2JniLib.setDvrOnline(device.address, device.port, true);
        }
        main.findViewById(R.id.reconnect_button).performClick();
        waitUntil(() -> device.liveConnected && renderView.getChannelCount() == Dra2JniLib.CHANNEL_COUNT);
        assertEquals(View.GONE, main.findViewById(R.id.disconnect_message_layer).getVisibility());
    }

    /**
     * Reads a private field through reflection on the owner's runtime class. Only fields declared
     * directly on that class are found, and any reflection failure becomes an AssertionError that
     * fails the test.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the calendar dialog, sets the picker to the given day and confirms. It returns the
     * dialog so the caller can check whether it stayed open. Calendar and DatePicker both count
     * months from 0, so the month is passed through unchanged.
     */
    private AlertDialog searchDay(Calendar day) {
        main.findViewById(R.id.calendar_btn).performClick();
        idle();
        AlertDialog dialog = dialogWith(R.string.calendar);
        DatePicker picker = (DatePicker) shadowOf(dialog).getView();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Samples the timeline at a time of day on a channel's row. A label band 14 dp high sits at
     * the top, the rest is split into CHANNEL_COUNT equal rows, and the width spans 10800 s with
     * the current position at the centre. For example, with a width of 1080, position 3600 and
     * seconds 4200, x = 540 + 600 × 1080 / 10800 = 600. The upper half is sampled at 25 % of the
     * row's height and the lower half at 75 %.
     */
    private int timelinePixel(TimelineView timeline, int seconds, int row, boolean lowerHalf) {
        Bitmap bitmap = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(bitmap));
        int position = (int) field(timeline, "position");
        float label = 14 * main.getResources().getDisplayMetrics().density;
        float rowHeight = (timeline.getHeight() - label) / Dra2JniLib.CHANNEL_COUNT;
        int x = Math.round(timeline.getWidth() / 2f + (seconds - position) * timeline.getWidth() / 10800f);
        int y = Math.round(label + row * rowHeight + rowHeight * (lowerHalf ? 0.75f : 0.25f));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void playbackOfAPickedDay() {
        openLive();
        TextView toast = main.findViewById(R.id.toast_text);
        SeekBar slider = main.findViewById(R.id.playrate_slider);
        TimelineView timeline = main.findViewById(R.id.timeline_view);
        // a day older than the DVR's disk holds: no_record_data, the calendar stays open
        Calendar old = Calendar.getInstance();
        // Five days beyond RETENTION_DAYS, so the DVR has nothing for that day.
        old.add(Calendar.DAY_OF_MONTH, -(Dra2JniLib.RETENTION_DAYS + 5));
        AlertDialog dialog = searchDay(old);
        waitUntil(() -> main.getString(R.string.no_record_data).equals(ShadowToast.getTextOfLatestToast()));
        // The calendar dialog stays open after a search that finds no data.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        dialog = searchDay(yesterday);
        waitUntil(() -> device.playStreamActive && renderView.getChannelCount() == Dra2JniLib.CHANNEL_COUNT);
        assertFalse(dialog.isShowing());
        // Calendar months count from 0, hence the + 1 for the button's year-over-month-day text.
        assertEquals(String.format(Locale.getDefault(), "%04d\n%02d-%02d", yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH)),
                ((Button) main.findViewById(R.id.calendar_btn)).getText().toString());
        // the timeline's rows: recorded minutes (green) on every row, channel 1's events (red) in hour 1
        int recorded = timelinePixel(timeline, 3600 + 600, 1, false);
        int event = timelinePixel(timeline, 3600 + 60, 1, true);
        // The pixel's hex value becomes the failure message. Green must exceed red by more than
        // 60, and the event check below needs the reverse.
        assertTrue(Integer.toHexString(recorded), Color.green(recorded) > Color.red(recorded) + 60);
        assertTrue(Integer.toHexString(event), Color.red(event) > Color.green(event) + 60);

        // 1x plays forward from midnight; the slider's rates, 0 pauses
        waitUntil(() -> (int) field(timeline, "position") > 0);
        // The slider updates the toast at once, as the equality checks right after each
        // setProgress show: 13 gives "x4.0", 8 the pause glyphs and 3 "x-4.0".
        slider.setProgress(13);
        assertEquals("x4.0", toast.getText().toString());
        slider.setProgress(8);
        assertEquals("\u275A\u275A", toast.getText().toString());
        idle();
        // An unchanged position across two settle steps shows that playback is paused and not just
        // slow.
        int paused = (int) field(timeline, "position");
        idle();
        assertEquals(paused, (int) field(timeline, "position"));
        slider.setProgress(3);
        assertEquals("x-4.0", toast.getText().toString());

        // seek: dragging the timeline to the left moves playback later in the day
        float y = timeline.getHeight() / 2f;
        // A drag from 80 % to 20 % of the width. The slider is then moved to 11, and the wait
        // checks that the position has passed 5000 s.
        drag(timeline, timeline.getWidth() * 0.8f, y, timeline.getWidth() * 0.5f, y, timeline.getWidth() * 0.2f, y);
        slider.setProgress(11);
        waitUntil(() -> (int) field(timeline, "position") > 5000);
    }

    @Test
    public void eachDvrShowsItsOwnChannels() {
        openLive();
        // Warehouse has 8 channels: all of them are streamed and shown
        shadowOf((ListView) main.findViewById(R.id.device_listview)).performItemClick(1);
        waitUntil(() -> "DVR-0002".equals(SessionManager.getCurrentDevice().deviceId)
                && SessionManager.getCurrentDevice().liveConnected && renderView.getChannelCount() == 8
                && renderView.getFrameData(7).width > 0);
        assertEquals(8, SessionManager.getCurrentDevice().channelCount);
    }

    @Test
    public void aDayWithTwoRecordingsPlaysTheChosenOne() {
        openLive();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Two recordings for yesterday, ranges {0, 360} and {600, 660}, the second being 10:00 to
        // 11:00.
        Dra2JniLib.setDayRecordings(device.address, device.port, yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), new int[]{0, 360}, new int[]{600, 660});
        // a slow DVR: DvrManager's one worker waits for the test before the search for recording
        // 1 and again before that for recording 2, so "Recording 2" is tapped before the DVR has
        // answered for recording 1, and that answer comes before the DVR searches recording 2
        Semaphore dvr = new Semaphore(0);
        CountDownLatch searchedFirst = new CountDownLatch(1);
        ExecutorService worker = (ExecutorService) field(DvrManager.getInstance(), "worker");
        worker.execute(dvr::acquireUninterruptibly);
        try {
            searchDay(yesterday);
            String second = main.getString(R.string.select_record_index, 2);
            ListView[] list = new ListView[1];
            // Looks for a showing AlertDialog whose view is a two-row ListView with the Recording
            // 2 label as its second item. The one-element array lets the lambda hand that list
            // back.
            waitUntil(() -> {
                for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                    View view = shown instanceof AlertDialog ? shadowOf((AlertDialog) shown).getView() : null;
                    if (shown.isShowing() && view instanceof ListView && ((ListView) view).getCount() == 2
                            && second.equals(((ListView) view).getAdapter().getItem(1))) {
                        list[0] = (ListView) view;
                    }
                }
                return list[0] != null;
            });
            // Queued before Recording 2 is tapped, so it runs after the recording 1 search and
            // before the recording 2 one. It counts down, then blocks the worker again.
            worker.execute(() -> {
                searchedFirst.countDown();
                dvr.acquireUninterruptibly();
            });
            shadowOf(list[0]).performItemClick(1);
            // The single permit frees only the first blocker. The recording 1 search then runs,
            // and the second blocker signals searchedFirst.
            dvr.release();
            waitUntil(() -> searchedFirst.getCount() == 0);
            // Runs the main-thread handling of recording 1's answer before the worker is freed for
            // recording 2.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // the DVR searches recording 2, and a failed test leaves no search waiting
            dvr.release(2);
        }
        // the second recording (10:00 to 11:00) is on the timeline and plays from its start
        TimelineView timeline = main.findViewById(R.id.timeline_view);
        // 36000 s is 10:00, the start of the second recording.
        waitUntil(() -> device.playStreamActive && (int) field(timeline, "position") >= 36000);
        // 10:20 must be drawn as recorded and 09:40 must not, so only the chosen recording is on
        // the timeline.
        int recorded = timelinePixel(timeline, 36000 + 1200, 1, false);
        int before = timelinePixel(timeline, 36000 - 1200, 1, false);
        assertTrue(Integer.toHexString(recorded), Color.green(recorded) > Color.red(recorded) + 60);
        assertFalse(Integer.toHexString(before), Color.green(before) > Color.red(before) + 60);

        // back to live, today's timeline shows today's one recording
        Calendar today = Calendar.getInstance();
        // A single range {0, 1} for today, which the live timeline loads once the live button is
        // pressed.
        Dra2JniLib.setDayRecordings(device.address, device.port, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), new int[]{0, 1});
        main.findViewById(R.id.live_btn).performClick();
        waitUntil(() -> DvrManager.getInstance().getRecordSegments(device)[0].getRecordData()[0] != 0);
    }

    @Test
    public void aRefusedDvrLoginEndsInTheErrorDialog() {
        // Front Gate's DVR asks for a login that the site's connection info does not hold
        Dra2JniLib.setDvrLogin("127.0.0.1", 9001, "installer", "secret");
        int[] connects = {0};
        // A dynamic proxy listener that counts onConnecting calls. equals compares by identity, so
        // removeListener matches only this proxy, and every other method returns null.
        DeviceEventListener counter = (DeviceEventListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DeviceEventListener.class}, (proxy, method, args) -> {
                    connects[0] += method.getName().equals("onConnecting") ? 1 : 0;
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                });
        // Registered before the activity opens, so connection attempts made during login are
        // counted too.
        DvrManager.getInstance().addListener(counter);
        try {
            controller = TestApp.open(Main.class, TestApp.logIn(TestApp.openLogin(), "admin", "admin1234"));
            main = controller.get();
            // first on the security screen, then in the live view
            for (int screen = 0; screen < 2; screen++) {
                AlertDialog shown = dialogWith(R.string.dvr_error);
                int count = connects[0];
                // Five seconds of virtual time without any new onConnecting call show that the app
                // stopped retrying after the error. The bound allows at most 3 attempts per screen
                // so far: 3 after round 0 and 6 after round 1.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                idle();
                assertEquals(count, connects[0]);
                assertTrue(count <= 3 * (screen + 1));
                shown.dismiss();
                main.findViewById(R.id.live_stream_menu).performClick();
            }
        } finally {
            // DvrManager's instance outlives this activity, so the counter is removed even when an
            // assertion fails.
            DvrManager.getInstance().removeListener(counter);
        }
    }

    @Test
    public void leavingTheLiveViewReleasesTheDevice20sLater() {
        openLive();
        long live = device.liveHandle;
        long play = device.playHandle;
        // the user leaves the app and is back within 20 s: the sessions go on
        controller.pause().stop();
        // 15 s away, which is under the 20 s limit. The extra 10 s after coming back makes 25 s in
        // total, which would have closed the sessions had the timer kept running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        controller.restart().resume();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idle();
        assertEquals(live, device.liveHandle);
        // Both handles must still report channels, so neither session was closed.
        assertTrue(Dra2JniLib.draGetChannelCount(live) > 0 && Dra2JniLib.draGetChannelCount(play) > 0);
        // away for 20 s: both sessions are closed
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Channel counts below 0 are taken here as the handles being closed. 21 s is just past the
        // 20 s limit.
        waitUntil(() -> Dra2JniLib.draGetChannelCount(live) < 0 && Dra2JniLib.draGetChannelCount(play) < 0);
    }

    @Test
    public void captureAndRecordIntoTheGallery() {
        // The content provider registered below serves the tree URI under the test.documents
        // authority, and files saved through it land in this directory.
        File gallery = GalleryTest.root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        gallery.mkdirs();
        Robolectric.setupContentProvider(GalleryTest.PickedFolder.class, "test.documents");
        openLive();
        // capture: first the folder is asked for, granted, then a picture per visible channel
        main.findViewById(R.id.capture_btn).performClick();
        AlertDialog saf = dialogWith(R.string.permission_saf);
        saf.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Answers the folder picker that the SAF dialog launched with an OK result carrying the
        // tree URI of the provider's root.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("test.documents", "root")));
        waitUntil(() -> main.getString(R.string.frame_captured).equals(ShadowToast.getTextOfLatestToast()));
        // One JPEG per channel, named with the capture_ prefix and the device name. The first one
        // must be half the frame width wide.
        String[] pictures = gallery.list((dir, name) -> name.startsWith("capture_" + device.name + "_") && name.endsWith(".jpg"));
        assertEquals(Dra2JniLib.CHANNEL_COUNT, pictures.length);
        Bitmap picture = BitmapFactory.decodeFile(new File(gallery, pictures[0]).getPath());
        assertEquals(Dra2JniLib.FRAME_WIDTH / 2, picture.getWidth());

        // record: start, frames go into the clip, stop saves it into the gallery
        Button record = main.findViewById(R.id.record_btn);
        record.performClick();
        assertTrue(record.isSelected());
        // the recording goes on past the 10 s refresh of today's timeline
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        idle();
        assertTrue(record.isSelected());
        record.performClick();
        waitUntil(() -> main.getString(R.string.record_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(record.isSelected());
        // The saved clip is the only file with the bracketed device-name prefix, and it must not
        // be empty.
        File[] clips = gallery.listFiles((dir, name) -> name.startsWith("[" + device.name + "] "));
        assertEquals(1, clips.length);
        assertTrue(clips[0].length() > 0);

        // below 300 MB free (no storage at all here): refused with not_enough_space
        ShadowEnvironment.setExternalStorageDirectory(new File(main.getCacheDir(), "unmounted").toPath());
        record.performClick();
        idle();
        assertFalse(record.isSelected());
        dialogWith(R.string.not_enough_space);
    }

    /**
     * Returns the DVR's PTZ log entries from index from onward. Callers take the log's size first,
     * then compare only the entries that their actions appended.
     */
    private List<String> ptzSince(int from) {
        List<String> log = Dra2JniLib.getPtzLog(device.address, device.port);
        return log.subList(from, log.size());
    }

    @Test
    public void ptzControls() {
        openLive();
        // Turning PTZ mode on switches to single view, and ch is the channel that every command in
        // the log names.
        main.findViewById(R.id.ptz_control_btn).performClick();
        idle();
        assertTrue(main.findViewById(R.id.ptz_control_btn).isSelected());
        assertTrue(renderView.isSingleView());
        int ch = renderView.getCurrentChannel();
        ViewGroup layer = main.findViewById(R.id.ptz_function_layer);

        // speed 4, then zoom in, focus out and iris in at that speed; each release stops
        main.findViewById(R.id.ptz_speed_btn).performClick();
        ((SeekBar) layer.findViewById(R.id.ptz_speed_seeker)).setProgress(3);
        int from = ptzSince(0).size();
        main.findViewById(R.id.ptz_zoom_btn).performClick();
        // Each drag(view, 5, 5) is a press and release: the press logs the command at the chosen
        // speed, and the release logs "100 0".
        drag(layer.findViewById(R.id.plus_btn), 5, 5);
        main.findViewById(R.id.ptz_focus_btn).performClick();
        drag(layer.findViewById(R.id.minus_btn), 5, 5);
        main.findViewById(R.id.ptz_iris_btn).performClick();
        drag(layer.findViewById(R.id.plus_btn), 5, 5);
        assertEquals(Arrays.asList(ch + " 4 4", ch + " 100 0", ch + " 7 4", ch + " 100 0", ch + " 8 4", ch + " 100 0"),
                ptzSince(from));

        // presets: the pickers show 0-1-3, which is preset 12; set, call, delete; a second delete is refused
        main.findViewById(R.id.ptz_preset_btn).performClick();
        ((NumberPicker) layer.findViewById(R.id.preset_num_2_input)).setValue(1);
        ((NumberPicker) layer.findViewById(R.id.preset_num_3_input)).setValue(3);
        // After set, call and delete, the second call logs nothing, so the list holds a single "25
        // 12" entry. The one-push, menu and select buttons follow with their own entries.
        from = ptzSince(0).size();
        layer.findViewById(R.id.preset_set_btn).performClick();
        layer.findViewById(R.id.preset_call_btn).performClick();
        layer.findViewById(R.id.preset_del_btn).performClick();
        layer.findViewById(R.id.preset_call_btn).performClick();
        main.findViewById(R.id.ptz_one_push_btn).performClick();
        main.findViewById(R.id.ptz_menu_btn).performClick();
        main.findViewById(R.id.ptz_select_btn).performClick();
        assertEquals(Arrays.asList(ch + " 23 12", ch + " 25 12", ch + " 24 12", ch + " 33 1", ch + " 29 0", ch + " 31 0"),
                ptzSince(from));

        // a drag to the right pans right (command 1) at the drag's speed; lifting stops
        from = ptzSince(0).size();
        float density = main.getResources().getDisplayMetrics().density;
        float x = renderView.getWidth() / 4f;
        float y = renderView.getHeight() / 2f;
        // 60 dp to the right of a quarter of the width. The logged value is 3, and lifting adds
        // the "100 0" entry.
        drag(renderView, x, y, x + 60 * density, y);
        assertEquals(Arrays.asList(ch + " 1 3", ch + " 100 0"), ptzSince(from));

        // two fingers spreading zoom in (4, 1); lifting them stops
        from = ptzSince(0).size();
        // The fixed finger sits 5 px from the left, and the second finger spreads from 60 % of the
        // width out to 10 px short of the right edge.
        pinch(renderView, 5, y, renderView.getWidth() * 0.6f, renderView.getWidth() - 10);
        assertEquals(Arrays.asList(ch + " 4 1", ch + " 100 0"), ptzSince(from));

        // leaving PTZ mode stops the camera
        main.findViewById(R.id.ptz_control_btn).performClick();
        assertFalse(main.findViewById(R.id.ptz_control_btn).isSelected());
        // from + 2 skips the pinch's two entries, so only the single entry that leaving PTZ mode
        // adds is compared.
        assertEquals(Arrays.asList(ch + " 100 0"), ptzSince(from + 2));
    }

    @Test
    public void alarmsDoorTalkSpeakerPoliceDispatchSensors() {
        // Granted up front so talk can start without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openLive();
        // alarm output 1 toggles at once; output 2 asks first, and goes off without asking
        Button alert = main.findViewById(R.id.alert_btn);
        Button alert2 = main.findViewById(R.id.alert_2_btn);
        alert.performClick();
        waitUntil(alert::isSelected);
        alert2.performClick();
        AlertDialog confirm = dialogWith(R.string.action_warning);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(alert2::isSelected);
        // 3 with both outputs on and 0 with both off, as the two checks on alarmOutState show.
        // Turning output 2 off needs no confirmation.
        assertEquals(3, device.alarmOutState);
        alert.performClick();
        alert2.performClick();
        waitUntil(() -> !alert.isSelected() && !alert2.isSelected());
        assertEquals(0, device.alarmOutState);

        // door: the site lets the account in, the DVR opens it
        main.findViewById(R.id.door_btn).performClick();
        waitUntil(() -> main.getString(R.string.access_control_opened_msg).equals(ShadowToast.getTextOfLatestToast()));

        // talk sends the microphone to the DVR; the speaker plays the current channel and toggles off
        Button talk = main.findViewById(R.id.talk_btn);
        talk.performClick();
        assertTrue(talk.isSelected());
        // Talking is proven by audio bytes reaching the DVR on the live handle.
        waitUntil(() -> Dra2JniLib.getReceivedAudioBytes(device.liveHandle) > 0);
        talk.performClick();
        assertFalse(talk.isSelected());
        Button speaker = main.findViewById(R.id.speaker_btn);
        speaker.performClick();
        assertTrue(speaker.isSelected());
        // The speaker takes the current channel and sets -1 when switched off.
        assertEquals(renderView.getCurrentChannel(), device.audioChannel);
        speaker.performClick();
        assertFalse(speaker.isSelected());
        assertEquals(-1, device.audioChannel);

        // police call and SMS open the dialer; dispatch opens its popup for this device
        main.findViewById(R.id.police_call_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.police_sms_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.dispatch_btn).performClick();
        Intent dispatch = shadowOf(main).getNextStartedActivity();
        assertEquals(DispatchPopup.class.getName(), dispatch.getComponent().getClassName());
        // The popup gets the device's deviceId under the "deviceIndex" extra.
        assertEquals(device.deviceId, dispatch.getStringExtra("deviceIndex"));

        // the values of channel 1's sensor, set on the DVR, are asked for while live and shown on its cell
        // line by line, with the temperature alarm; channel 0 has no sensor
        Dra2JniLib.setSensorValues(device.address, device.port, 1, "31/60/80/1/0/0/2");
        // The array is read once, so the wait sees entries that the view fills into that same
        // array.
        String[] sensors = (String[]) field(renderView, "sensorTexts");
        waitUntil(() -> sensors[1] != null);
        assertEquals(main.getString(R.string.temperature) + "!31\u00b0C!\n" + main.getString(R.string.humidity) + "60%\n"
                + main.getString(R.string.smoke) + "80\u03BCg/m\u00B3\n" + main.getString(R.string.dust)
                + main.getString(R.string.dust_bad), sensors[1]);
        assertNull(sensors[0]);
        Bitmap bitmap = Bitmap.createBitmap(renderView.getWidth(), renderView.getHeight(), Bitmap.Config.ARGB_8888);
        renderView.draw(new Canvas(bitmap));
        Rect cell = new Rect();
        renderView.getRenderModule().getCellRect(renderView.getSlotOfChannel(1), cell);
        // The label's text size: cell height / 10, capped at 14 dp and at least 8 px. For example,
        // at density 1 with a 200 px cell it is min(14, 20) = 14.
        float textSize = Math.max(8f, Math.min(14 * main.getResources().getDisplayMetrics().density, cell.height() / 10f));
        int labelRows = 0;
        // Scans one column, a third of the text size in from the cell's left edge, from two text
        // sizes below the top down to 2 px above the bottom. It counts rows whose colour is not
        // the channel's colour, which are covered by label text or its background.
        for (int y = cell.top + Math.round(2 * textSize); y < cell.bottom - 2; y++) {
            labelRows += (bitmap.getPixel(Math.round(cell.left + textSize / 3), y) | 0xFF000000) != Dra2JniLib.getChannelColor(1) ? 1 : 0;
        }
        // More than three text sizes of covered rows means several lines of labels were drawn.
        assertTrue(labelRows + " rows of labels", labelRows > 3 * textSize);
    }

    @Test
    public void externalDeviceFromLinkWithLoginPopup() {
        // The DVR on port 9500 accepts only viewer/pw1, while the link below carries a different
        // password.
        Dra2JniLib.setDvrLogin("127.0.0.1", 9500, "viewer", "pw1");
        Uri link = Uri.parse("hcncctv://live?id=viewer&pw=wrong&ip=127.0.0.1&port=9500&name=Shop");
        // Login is opened with the link's VIEW intent before logging in, and Main is then taken
        // from TestApp.start, so controller stays unset in this test.
        Login login = TestApp.open(Login.class, new Intent(Intent.ACTION_VIEW, link)).get();
        main = TestApp.start(TestApp.logIn(login, "admin", "admin1234"));
        renderView = main.findViewById(R.id.renderview);
        // the link opens Live on an external device; its DVR refuses the link's password: the login popup
        AlertDialog popup = dialogWith(R.string.input_id_and_password);
        device = SessionManager.getCurrentDevice();
        assertTrue(device.external);
        assertEquals("External device: Shop", device.name);
        ((EditText) popup.findViewById(R.id.id_input)).setText("viewer");
        ((EditText) popup.findViewById(R.id.pw_input)).setText("pw1");
        ((CheckBox) popup.findViewById(R.id.remember_check)).setChecked(true);
        // With remember checked, the accepted credentials are kept on the device as its
        // loginToken, the id and password joined by a newline.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> device.liveConnected && renderView.getChannelCount() == Dra2JniLib.CHANNEL_COUNT
                && renderView.getFrameData(0).width > 0);
        assertEquals("viewer\npw1", device.loginToken);
    }
}
