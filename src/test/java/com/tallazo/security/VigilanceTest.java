package com.tallazo.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.dra.Dra2JniLib;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.fragment.VigilanceFragment;
import com.tallazo.security.model.Device;
import com.tallazo.security.network.AppSessionManager;
import com.tallazo.security.server.StubServer;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.api.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import kr.co.hcncctv.security.R;

/** The security control screen (Vigilance) against the DVR and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VigilanceTest {
    /**
     * The tests reach Front Gate's DVR on port 9001 and Warehouse's on port 9002 at this address.
     */
    private static final String ADDRESS = "127.0.0.1";
    /**
     * Kept so that release can pause Main while ReleaseSecure is in front and resume it
     * afterwards.
     */
    private ActivityController<Main> controller;
    private Main main;
    /**
     * The Vigilance fragment's view. Every lookup by id goes through it, so it must be set again
     * whenever the fragment is replaced.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        // seed.json plus a customer service number and DVR-0004, an unsupported other-brand DVR
        StubServer.start("vigilance_seed.json");
        // The base URL is known only once the server has started.
        AppConfig.setBaseUrl(StubServer.baseUrl());
    }

    @After
    public void tearDown() {
        TestApp.close();
    }

    /** Logs in, opens Vigilance from the side menu and waits for the current device's connect. */
    private VigilanceFragment open(String id, String password) {
        Intent next = TestApp.logIn(TestApp.openLogin(), id, password);
        // Main is opened through TestApp.open rather than TestApp.start, so the test keeps its
        // controller.
        controller = TestApp.open(Main.class, next);
        main = controller.get();
        // Each idle lets the main looper run what the previous step posted before the next lookup.
        TestApp.idle();
        main.findViewById(R.id.security_menu).performClick();
        TestApp.idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        // When the check fails, the message shows the fragment that was found, or null.
        assertTrue(String.valueOf(fragment), fragment instanceof VigilanceFragment);
        root = fragment.getView();
        return (VigilanceFragment) fragment;
    }

    private VigilanceFragment openConnected(String id, String password) {
        VigilanceFragment fragment = open(id, password);
        // Both must hold: the device is connected and the progress popup is hidden again.
        // Otherwise waitUntil fails after 10 s.
        TestApp.waitUntil(() -> current().liveConnected && !isShown(R.id.progress_popup));
        return fragment;
    }

    private static Device current() {
        return SessionManager.getCurrentDevice();
    }

    private boolean isShown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The slider position shown: 0 secure, 1 release, 2 at home. */
    private int sliderPosition() {
        int[] layers = {R.id.security_secure_layer, R.id.security_release_layer, R.id.security_athome_layer};
        // Returns the index of the first selected layer: for example, 1 when only the release
        // layer is selected, and -1 when none is.
        for (int i = 0; i < layers.length; i++) {
            if (root.findViewById(layers[i]).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /** The user's finger on a layer of the slider. */
    private void slideTo(int layerId) {
        View slider = root.findViewById(R.id.slider_layer);
        View layer = root.findViewById(layerId);
        // The layer's centre comes from getLeft and getTop, which are relative to the layer's
        // parent. The point is therefore in the slider's coordinates only while the layer is a
        // direct child of slider_layer.
        float x = layer.getLeft() + layer.getWidth() / 2f;
        float y = layer.getTop() + layer.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the layer, not a drag
        // across the slider.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    private static String message(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        // Null when the dialog has no message.
        return message == null ? null : message.toString();
    }

    /** Waits for the dialog that shows this string resource (formatted with the names of states given). */
    private AlertDialog dialogWith(int text, int... states) {
        // With dialogWith(R.string.security_succeed, R.string.security_release), the release name
        // is fetched and formatted into the success text. TestApp then waits for a dialog whose
        // message or title equals the result.
        Object[] names = new Object[states.length];
        for (int i = 0; i < states.length; i++) {
            names[i] = main.getString(states[i]);
        }
        return TestApp.dialogWith(main.getString(text, names));
    }

    private static void press(AlertDialog dialog, int which) {
        // which is one of AlertDialog's BUTTON_ constants; for example, BUTTON_POSITIVE is the
        // dialog's yes button.
        dialog.getButton(which).performClick();
        TestApp.idle();
    }

    /** Slides to release, goes through ReleaseSecure with the password; returns its result code. */
    private int release(String password) {
        slideTo(R.id.security_release_layer);
        Intent request;
        do {
            // Skips what was started before (Login's start of Main).
            request = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!ReleaseSecure.class.getName().equals(request.getComponent().getClassName()));
        // Main is paused, as it would be behind ReleaseSecure, and is resumed only after its
        // result is handed over.
        controller.pause();
        ReleaseSecure screen = TestApp.start(request);
        ((EditText) screen.findViewById(R.id.pw_input)).setText(password);
        // Clears the last toast so that the wait below reacts only to a toast from this press.
        ShadowToast.reset();
        screen.findViewById(R.id.ok_btn).performClick();
        AlertDialog[] refusal = new AlertDialog[1];
        // The wait ends on one of three outcomes: ReleaseSecure finishes, a toast shows, or the
        // refusal dialog shows. The refusal dialog is kept in the array so it can be dismissed.
        TestApp.waitUntil(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null
                || (refusal[0] = TestApp.shownDialog("Incorrect ID or password.")) != null);
        if (refusal[0] != null) {
            // Dismissed so that it no longer counts as showing when later steps look for dialogs.
            refusal[0].dismiss();
        }
        // Counts as RESULT_CANCELED when ReleaseSecure is still open, for example after a toast or
        // the refusal dialog.
        int result = screen.isFinishing() ? shadowOf(screen).getResultCode() : Activity.RESULT_CANCELED;
        // ReleaseSecure ran under its own controller, so its result is handed to Main's
        // onActivityResult by hand, together with the original request.
        shadowOf(main).receiveResult(request, result, null);
        controller.resume();
        TestApp.idle();
        return result;
    }

    private void pickDevice(int position) {
        // Opens the title bar's device list. Positions follow the seed's order: 0 Front Gate, 1
        // Warehouse, 2 Parking Lot, 3 Shop.
        root.findViewById(R.id.select_security_area_btn).performClick();
        ListView list = root.findViewById(R.id.device_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A row view is built from the adapter for the click, as the list itself would pass one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        TestApp.idle();
    }

    @Test
    public void connectShowsTheDevicesSecurityState() {
        openConnected("admin", "admin1234");

        // Front Gate needs its connection info from the site first, then the DVR connects.
        assertEquals("DVR-0001", current().deviceId);
        assertEquals("Front Gate", ((TextView) root.findViewById(R.id.select_security_area_text)).getText().toString());
        assertEquals(0, sliderPosition());
        // From secure only release is offered.
        assertFalse(root.findViewById(R.id.security_secure_layer).isEnabled());
        assertTrue(root.findViewById(R.id.security_release_layer).isEnabled());
        assertFalse(root.findViewById(R.id.security_athome_layer).isEnabled());
    }

    @Test
    public void connectsWhileTheTokenCheckAnswersLate() {
        // The site answers slowly: Main's token check starts while the connect's site request
        // is under way and ends after the connect has read its answer.
        StubServer.holdAnswers("GetDeviceInfo", 1000);
        StubServer.holdAnswers("ValidateToken", 1500);
        controller = TestApp.open(Main.class,
                TestApp.logIn(TestApp.openLogin(), "admin", "admin1234"));
        main = controller.get();
        TestApp.idle();
        // idleFor moves Robolectric's clock 150 ms ahead and runs the tasks that fall due.
        // TestApp.idle never does this, since it only runs tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // root is set here directly, because this test does not use open.
        root = main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer).getView();
        TestApp.waitUntil(() -> current().liveConnected && !isShown(R.id.progress_popup));
        // Two seconds of real time pass so that the held ValidateToken answer can arrive before
        // the checks.
        long end = System.currentTimeMillis() + 2000;
        TestApp.waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, sliderPosition());
        // Any showing AlertDialog with a message fails the test; dialogs with only a title are not
        // counted.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown.isShowing()
                && shown instanceof AlertDialog && message((AlertDialog) shown) != null));
    }

    @Test
    public void armReleaseAndArmAtHome() {
        openConnected("admin", "admin1234");

        // Release asks for the password through ReleaseSecure, while the moves below go through a
        // confirm dialog.
        assertEquals(Activity.RESULT_OK, release("admin1234"));
        AlertDialog success = dialogWith(R.string.security_succeed, R.string.security_release);
        assertEquals(1, sliderPosition());
        // The DVR numbers its states differently from the slider: 1 is release, 3 at home and 2
        // secure, as the asserts in this test show.
        assertEquals(1, Dra2JniLib.getDvrSecurityState(ADDRESS, 9001));
        press(success, AlertDialog.BUTTON_POSITIVE);

        slideTo(R.id.security_athome_layer);
        press(dialogWith(R.string.security_confirm, R.string.security_athome), AlertDialog.BUTTON_POSITIVE);
        success = dialogWith(R.string.security_succeed, R.string.security_athome);
        assertEquals(2, sliderPosition());
        assertEquals(3, Dra2JniLib.getDvrSecurityState(ADDRESS, 9001));
        press(success, AlertDialog.BUTTON_POSITIVE);

        // From at home, the test goes back through release before arming secure.
        release("admin1234");
        press(dialogWith(R.string.security_succeed, R.string.security_release), AlertDialog.BUTTON_POSITIVE);
        slideTo(R.id.security_secure_layer);
        press(dialogWith(R.string.security_confirm, R.string.security_secure), AlertDialog.BUTTON_POSITIVE);
        dialogWith(R.string.security_succeed, R.string.security_secure);
        assertEquals(0, sliderPosition());
        assertEquals(2, Dra2JniLib.getDvrSecurityState(ADDRESS, 9001));
    }

    @Test
    public void refusedChangesNameTheirCause() {
        openConnected("admin", "admin1234");

        // A wrong password keeps the state.
        assertNotEquals(Activity.RESULT_OK, release("wrong-password"));
        assertEquals(0, sliderPosition());
        assertEquals(2, Dra2JniLib.getDvrSecurityState(ADDRESS, 9001));

        release("admin1234");
        press(dialogWith(R.string.security_succeed, R.string.security_release), AlertDialog.BUTTON_POSITIVE);

        // "No" in the confirm dialog snaps the slider back.
        slideTo(R.id.security_secure_layer);
        press(dialogWith(R.string.security_confirm, R.string.security_secure), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, sliderPosition());
        assertEquals(1, Dra2JniLib.getDvrSecurityState(ADDRESS, 9001));

        // Doors 1 and 3 open: arming is refused and the dialog lists them.
        Dra2JniLib.setOpenDoors(ADDRESS, 9001, 0b101);
        slideTo(R.id.security_secure_layer);
        press(dialogWith(R.string.security_confirm, R.string.security_secure), AlertDialog.BUTTON_POSITIVE);
        // Found by its formatted message, since that message takes the door list rather than a
        // state name.
        AlertDialog failure = TestApp.dialogWith(main.getString(R.string.security_error_door_open, "1, 3"));
        assertEquals(main.getString(R.string.security_failed, main.getString(R.string.security_secure)),
                shadowOf(failure).getTitle().toString());
        assertEquals(1, sliderPosition());
        // The secure layer stays enabled, so arming can be tried again.
        assertTrue(root.findViewById(R.id.security_secure_layer).isEnabled());
        press(failure, AlertDialog.BUTTON_POSITIVE);

        // The card reader is disconnected (-1).
        Dra2JniLib.setOpenDoors(ADDRESS, 9001, 0);
        Dra2JniLib.setReaderConnected(ADDRESS, 9001, false);
        slideTo(R.id.security_athome_layer);
        press(dialogWith(R.string.security_confirm, R.string.security_athome), AlertDialog.BUTTON_POSITIVE);
        failure = dialogWith(R.string.security_error_reader_disconnect);
        assertEquals(main.getString(R.string.security_failed, main.getString(R.string.security_athome)),
                shadowOf(failure).getTitle().toString());
        // The DVR stays at 1 (release) after the refusal.
        assertEquals(1, Dra2JniLib.getDvrSecurityState(ADDRESS, 9001));
    }

    @Test
    public void refreshAndSwitchSites() throws Exception {
        openConnected("admin", "admin1234");

        // Another phone releases the site; refresh shows the state the site now reports.
        long other = Dra2JniLib.draConnect(ADDRESS, 9001, null, null);
        Dra2JniLib.draSetSecurityState(other, 1);
        Dra2JniLib.draDisconnect(other);
        root.findViewById(R.id.refresh_btn).performClick();
        TestApp.waitUntil(() -> sliderPosition() == 1);
        // Secure becomes enabled because the screen now shows release.
        assertTrue(root.findViewById(R.id.security_secure_layer).isEnabled());

        // The title bar's list: Warehouse connects in place of Front Gate.
        Device frontGate = current();
        pickDevice(1);
        TestApp.waitUntil(() -> "DVR-0002".equals(current().deviceId) && current().liveConnected
                && !isShown(R.id.progress_popup));
        assertFalse(frontGate.liveConnected);
        assertEquals("Warehouse", ((TextView) root.findViewById(R.id.select_security_area_text)).getText().toString());
        // Warehouse offers neither dispatch nor the door.
        assertFalse(isShown(R.id.request_btn));
        assertFalse(isShown(R.id.access_control_btn));

        // Parking Lot is a standalone device.
        pickDevice(2);
        // Only the dialog is checked, and it is left showing.
        dialogWith(R.string.standalone_dev_vigilance);
        // Shop is another brand's DVR.
        pickDevice(3);
        assertEquals(main.getString(R.string.external_device_not_support), ShadowToast.getTextOfLatestToast());
        // Shop's toast leaves Warehouse as the current device.
        assertEquals("DVR-0002", current().deviceId);
    }

    @Test
    public void subAccountWithoutSecurityPermissionIsRefused() {
        // open, not openConnected, because Front Gate is refused for guard and never connects.
        open("guard", "guard1234");
        TestApp.idle();

        // guard has "100" on Warehouse only; Front Gate (first in the list) is refused.
        assertEquals("DVR-0001", current().deviceId);
        // Dismissed, because otherwise the dialogWith after switching back would find this dialog
        // at once and prove nothing.
        dialogWith(R.string.no_permission_vigilance).dismiss();
        assertFalse(current().liveConnected);
        assertFalse(root.findViewById(R.id.security_release_layer).isEnabled());

        pickDevice(1);
        TestApp.waitUntil(() -> "DVR-0002".equals(current().deviceId) && current().liveConnected);
        pickDevice(0);
        dialogWith(R.string.no_permission_vigilance);
        // Picking Front Gate again is refused, and Warehouse stays current.
        assertEquals("DVR-0002", current().deviceId);
    }

    @Test
    public void openTheDoor() {
        openConnected("admin", "admin1234");

        // Secured: the door stays shut.
        root.findViewById(R.id.access_control_btn).performClick();
        // The first press waits for any toast. Later presses reset the toast first, because the
        // earlier text would otherwise satisfy the wait at once.
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.access_control_deny_lock), ShadowToast.getTextOfLatestToast());

        release("admin1234");
        press(dialogWith(R.string.security_succeed, R.string.security_release), AlertDialog.BUTTON_POSITIVE);
        ShadowToast.reset();
        root.findViewById(R.id.access_control_btn).performClick();
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.access_control_opened_msg), ShadowToast.getTextOfLatestToast());

        slideTo(R.id.security_athome_layer);
        press(dialogWith(R.string.security_confirm, R.string.security_athome), AlertDialog.BUTTON_POSITIVE);
        press(dialogWith(R.string.security_succeed, R.string.security_athome), AlertDialog.BUTTON_POSITIVE);
        ShadowToast.reset();
        root.findViewById(R.id.access_control_btn).performClick();
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.access_control_deny_athome), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestDispatch() {
        openConnected("admin", "admin1234");

        root.findViewById(R.id.request_btn).performClick();
        // The request button starts DispatchPopup, and the device id travels in the deviceIndex
        // extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DispatchPopup.class.getName(), intent.getComponent().getClassName());
        assertEquals("DVR-0001", intent.getStringExtra("deviceIndex"));
        DispatchPopup popup = TestApp.start(intent);
        EditText message = popup.findViewById(R.id.dispatch_message_input);
        // The message field starts with the default text, which is replaced before sending.
        assertEquals("Please check the site.", message.getText().toString());
        message.setText("Alarm at the gate");
        popup.findViewById(R.id.dispatch_request_btn).performClick();
        TestApp.waitUntil(popup::isFinishing);
        assertEquals(main.getString(R.string.dispatch_requested), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerServiceSettingsAndReconnect() {
        openConnected("admin", "admin1234");

        root.findViewById(R.id.cs_btn).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        // The customer service button opens the dialer with the seeded number; ACTION_DIAL does
        // not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1588-0000", dial.getDataString());

        // The DVR drops off the network: the prompt offers a reconnect.
        Dra2JniLib.setDvrOnline(ADDRESS, 9001, false);
        AlertDialog prompt = dialogWith(R.string.dvr_disconnected);
        assertFalse(current().liveConnected);
        // The DVR is back online before the prompt's yes, so the reconnect that the yes starts can
        // succeed.
        Dra2JniLib.setDvrOnline(ADDRESS, 9001, true);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> current().liveConnected && !isShown(R.id.progress_popup));
        // After the reconnect, release is offered again from the secure state.
        assertTrue(root.findViewById(R.id.security_release_layer).isEnabled());

        root.findViewById(R.id.setting_btn).performClick();
        TestApp.idle();
        // The settings button replaces Vigilance in the same container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof SettingFragment);
    }

    /** The phone moves between Wi-Fi and mobile data (the system's network callbacks). */
    private void switchNetwork(int type) {
        // the network service that the app watches (kept from the first screen that watched it)
        ConnectivityManager connectivity = ReflectionHelpers.getStaticField(AppSessionManager.class, "connectivity");
        // The new network is CONNECTED, available and of the given type, with subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // Every callback that the app registered is told the network is available, as the system
        // would do on a switch.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        TestApp.idle();
    }

    @Test
    public void networkAccessIsHandedToEachDevice() {
        openConnected("admin", "admin1234");

        // Wi-Fi: full access (2) for the connected DVR; the others get it when they connect.
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(2, Dra2JniLib.getDvrUserLevel(ADDRESS, 9001));
        // Port 9002 (Warehouse) has level 0 because it is not connected yet.
        assertEquals(0, Dra2JniLib.getDvrUserLevel(ADDRESS, 9002));
        pickDevice(1);
        TestApp.waitUntil(() -> "DVR-0002".equals(current().deviceId) && current().liveConnected);
        assertEquals(2, Dra2JniLib.getDvrUserLevel(ADDRESS, 9002));

        // Mobile data: partial access (1).
        switchNetwork(ConnectivityManager.TYPE_MOBILE);
        // After the switch, the connected Warehouse drops to level 1.
        assertEquals(1, Dra2JniLib.getDvrUserLevel(ADDRESS, 9002));
    }
}
