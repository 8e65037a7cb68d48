/*
 * Exercises the Settings fragment of Main after a real login against the test server, and the
 * activities it launches. Each test logs in through TestApp, opens Settings from the side menu,
 * and drives dialogs and buttons by performing clicks and idling the looper. Results are checked
 * at three levels: the on-screen text or toast, the cached account in SessionManager, and the
 * server's own copy fetched freshly through ApiClient. Debug mode and channel name mode are
 * statics that outlive any activity, so they are reset before each test. Server calls complete
 * asynchronously, so checks that follow them poll with TestApp.waitUntil.
 */
package com.tallazo.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.setting.ManageDevice;
import com.tallazo.security.activity.setting.ManageUserAccount;
import com.tallazo.security.activity.setting.ModifyMemberInfo;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.activity.setting.PushSetting;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.fcm.PushNotificationBuilder;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.server.StubServer;
import com.tallazo.security.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.hcncctv.security.R;

/** Settings, opened from the side menu after a login, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Controller for the running Main, kept so a test can deliver new intents to it.
     */
    private ActivityController<Main> controller;
    private Main main;
    /**
     * The Settings fragment now shown; view looks up children in it, so it must be reassigned
     * whenever Main replaces the fragment.
     */
    private SettingFragment settings;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // Both are statics that survive between tests in one JVM; setting them gives every test
        // debug mode off and channel names shown by name (mode 0).
        DebugConfig.debugMode = false;
        SessionManager.setChannelNameMode(0);
    }

    @After
    public void tearDown() {
        TestApp.close();
    }

    private void logIn(String id, String password) {
        // The intent returned by the login screen is the one that opens Main, so Main starts with
        // the logged-in session.
        controller = TestApp.open(Main.class, TestApp.logIn(TestApp.openLogin(), id, password));
        main = controller.get();
        // Lets Main's startup work finish before the test looks at it.
        TestApp.idle();
    }

    private void openSettings(String id, String password) {
        logIn(id, password);
        // The side-menu item swaps the content area to Settings; the assertion message prints
        // whatever fragment was found instead.
        main.findViewById(R.id.env_setting_menu).performClick();
        TestApp.idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        assertTrue(String.valueOf(fragment), fragment instanceof SettingFragment);
        settings = (SettingFragment) fragment;
    }

    private View view(int id) {
        // Searches only the fragment's view, not the whole activity.
        return settings.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private AlertDialog clickForDialog(int buttonId) {
        view(buttonId).performClick();
        TestApp.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks the dialog's own button, so the dialog's validation runs and can keep it open.
        dialog.getButton(which).performClick();
        TestApp.idle();
    }

    private void waitForToast(int resId) {
        String expected = main.getString(resId);
        // Polls because the toast appears only after the server answers.
        TestApp.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the dialog that reports the server's refusal, and closes it. */
    private static void waitForErrorDialog(String refusal) {
        // Dismissing it keeps the error dialog from being taken as the latest dialog by later
        // steps.
        TestApp.dialogWith(refusal).dismiss();
    }

    /** The account as the server holds it now. */
    private static Account onServer() {
        Account probe = new Account();
        // Borrows the session token but fills a separate Account, so what the screen cached cannot
        // leak into the check.
        probe.token = SessionManager.getAccount().token;
        // The server's reply fills probe; a false result fails the test at this point.
        assertTrue(ApiClient.fetchSettings(probe));
        return probe;
    }

    /** Starts the screen that the last click asked for. */
    private <T extends Activity> T started(Class<T> type) {
        // Read from Main because Settings is a fragment, whose activity starts go through its host
        // activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Launches the recorded intent, since Robolectric only records activity starts.
        return TestApp.start(intent);
    }

    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter and reads its android.R.id.text1, so rows yields
            // the text a user would see whether or not the row is on screen.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1))
                    .getText().toString());
        }
        return rows;
    }

    @Test
    public void eventTimeIsSavedThroughTheServerWithinRange() {
        openSettings("admin", "admin1234");
        // The dialog opens with the account's current values, 10 and 20.
        AlertDialog dialog = clickForDialog(R.id.event_time_btn);
        EditText prev = dialog.findViewById(R.id.event_time_prev_input);
        EditText post = dialog.findViewById(R.id.event_time_post_input);
        assertEquals("10", prev.getText().toString());
        assertEquals("20", post.getText().toString());

        // Three rejected inputs: 121 is above the upper bound, -1 below zero, and an empty field
        // is no number. Each shows the invalid toast and leaves the dialog open.
        for (String[] bad : new String[][] {{"121", "30"}, {"30", "-1"}, {"", "30"}}) {
            ShadowToast.reset();
            prev.setText(bad[0]);
            post.setText(bad[1]);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(main.getString(R.string.event_time_invalid), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // None of the rejected values reached the server.
        assertEquals(10, onServer().eventPrevTime);

        // The bounds themselves, 0 and 120, are accepted, so the valid range is 0 to 120
        // inclusive.
        prev.setText("0");
        post.setText("120");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.event_time_changed);
        assertFalse(dialog.isShowing());
        // Both the session's cached account and the server now hold the new values.
        assertEquals(0, SessionManager.getAccount().eventPrevTime);
        assertEquals(120, onServer().eventPostTime);
    }

    @Test
    public void vigilancePasswordChecksInOrderThenChangesOnTheServer() {
        openSettings("admin", "admin1234");
        AlertDialog dialog = clickForDialog(R.id.vigilance_password_btn);
        EditText current = dialog.findViewById(R.id.user_pw_input);
        EditText next = dialog.findViewById(R.id.new_pw_input);
        EditText confirm = dialog.findViewById(R.id.confirm_input);
        // Three incomplete entries in order: empty current password, then empty new password, then
        // a confirmation one character short. Each gives its own message, so the checks run in
        // that order and the first failing one wins.
        String[][] steps = {{"", "", ""}, {"admin1234", "", ""}, {"admin1234", "new5678", "new567"}};
        int[] messages = {R.string.vigilance_pass_no_user, R.string.vigilance_pass_no_pass,
                R.string.vigilance_pass_not_match};
        for (int i = 0; i < steps.length; i++) {
            current.setText(steps[i][0]);
            next.setText(steps[i][1]);
            confirm.setText(steps[i][2]);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(main.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        // A wrong current password is refused by the server; the dialog stays.
        current.setText("wrong");
        // The new-password field still holds "new5678" from the last step, so setting current and
        // confirm makes a complete, matching entry.
        confirm.setText("new5678");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Local checks pass, so the request reaches the server, whose refusal text is shown in an
        // error dialog.
        waitForErrorDialog("Incorrect ID or password.");
        assertTrue(dialog.isShowing());

        current.setText("admin1234");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.vigilance_pass_changed);
        assertFalse(dialog.isShowing());
        Account again = new Account();
        again.userId = "admin";
        // A fresh login with the new password succeeds, so the change is on the server.
        assertTrue(ApiClient.login(again, Account.encrypt("new5678")));
        assertTrue(again.success);
    }

    @Test
    public void dispatchMessageOsdTypeStartMenuAndVersion() throws Exception {
        openSettings("admin", "admin1234");
        AlertDialog dialog = clickForDialog(R.id.dispatch_message_btn);
        // The dialog's custom view is the EditText itself, prefilled with the current dispatch
        // message.
        EditText message = (EditText) shadowOf(dialog).getView();
        assertEquals("Please check the site.", message.getText().toString());
        // The server refuses an empty message: the error shows and the message stays as it was.
        message.setText("");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The empty message passes the client and is refused by the server with this text.
        waitForErrorDialog("Missing dispatch_message");
        // The cached account keeps the old message after the refusal.
        assertEquals("Please check the site.", SessionManager.getAccount().dispatchMessage);
        message.setText("Send a guard to the gate.");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.dispatch_message_changed);
        assertFalse(dialog.isShowing());
        assertEquals("Send a guard to the gate.", onServer().dispatchMessage);

        // OSD type: row 1 is the channel index.
        assertEquals(main.getString(R.string.name), text(R.id.channel_osd_text));
        // The OSD dialog's view is a ListView; choosing row 1 switches channel naming from name
        // (mode 0) to index (mode 1).
        ListView osd = (ListView) shadowOf(clickForDialog(R.id.channel_osd_btn)).getView();
        shadowOf(osd).performItemClick(1);
        assertEquals(main.getString(R.string.index), text(R.id.channel_osd_text));
        assertEquals(1, SessionManager.getChannelNameMode());

        // Start menu: the admin holds 100, 200 and 300, so all five screens are offered.
        assertEquals(main.getString(R.string.security_service), text(R.id.start_menu_text));
        // Five rows, with gallery at index 3; choosing index 2 selects the event log, stored as
        // startMenuIndex 2.
        ListView menus = (ListView) shadowOf(clickForDialog(R.id.start_menu_btn)).getView();
        assertEquals(5, menus.getAdapter().getCount());
        assertEquals(main.getString(R.string.gallery), menus.getAdapter().getItem(3));
        shadowOf(menus).performItemClick(2);
        assertEquals(main.getString(R.string.event_log), text(R.id.start_menu_text));
        assertEquals(2, PrefsHelper.getPreferences(main).getInt("startMenuIndex", 0));

        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The version row appends ".1" to the package's versionName.
        assertEquals(version + ".1", text(R.id.version_meta));

        // Both are kept: after a new start of the app (statics lost) and login, Settings shows them.
        SessionManager.setChannelNameMode(0);
        openSettings("admin", "admin1234");
        assertEquals(main.getString(R.string.index), text(R.id.channel_osd_text));
        assertEquals(main.getString(R.string.event_log), text(R.id.start_menu_text));
    }

    @Test
    public void debugModeByLongPressAndLogUploadWithItsHeader() {
        openSettings("admin", "admin1234");
        // The log upload button is hidden until debug mode is on.
        assertFalse(view(R.id.send_log_btn).isShown());
        // A long press on the title toggles DebugConfig.debugMode; the same gesture later switches
        // it off.
        view(R.id.title_text).performLongClick();
        assertTrue(DebugConfig.debugMode);
        assertEquals("Debug Mode Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.send_log_btn).isShown());
        assertEquals(View.VISIBLE, view(R.id.send_log_split_line).getVisibility());

        AlertDialog dialog = clickForDialog(R.id.send_log_btn);
        ((EditText) shadowOf(dialog).getView()).setText("camera 2 freezes");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The upload is confirmed by this fixed toast text, compared literally.
        TestApp.waitUntil(() -> "로그가 전송되었습니다".equals(ShadowToast.getTextOfLatestToast()));
        String log = StubServer.lastUploadedLog();
        // The uploaded log carries a header with the user's name and id, then the memo, followed
        // by a separator line of '=' characters.
        assertTrue(log, log.contains("\nUser: Site Manager (admin)\n"));
        assertTrue(log, log.contains("\nMemo: camera 2 freezes\n=========="));

        view(R.id.title_text).performLongClick();
        assertFalse(DebugConfig.debugMode);
        assertFalse(view(R.id.send_log_btn).isShown());
    }

    @Test
    public void permissionButtonsFollowTheAccount() {
        openSettings("admin", "admin1234");
        // All five account-management buttons are enabled for the admin.
        for (int id : new int[] {R.id.manage_user_btn, R.id.manage_device_btn, R.id.dispatch_message_btn,
                R.id.event_time_btn, R.id.vigilance_password_btn}) {
            assertTrue(view(id).isEnabled());
        }

        // The sub-account has "100" on one device: only the security password stays open to it.
        openSettings("guard", "guard1234");
        // Reopening Settings under the guard's login replaced main and settings; none of these
        // four buttons is enabled for it.
        for (int id : new int[] {R.id.manage_user_btn, R.id.manage_device_btn, R.id.dispatch_message_btn,
                R.id.event_time_btn}) {
            assertFalse(view(id).isEnabled());
        }
        assertTrue(view(R.id.vigilance_password_btn).isEnabled());
        ListView menus = (ListView) shadowOf(clickForDialog(R.id.start_menu_btn)).getView();
        // The start menu still offers all five screens to the sub-account.
        assertEquals(5, menus.getAdapter().getCount());
    }

    @Test
    public void settingsLoadReportsALoginElsewhereAndANetworkError() {
        logIn("admin", "admin1234");
        // A second login for the same user outside the app; the next settings load reports it as a
        // duplicate login.
        Account elsewhere = new Account();
        elsewhere.userId = "admin";
        assertTrue(ApiClient.login(elsewhere, Account.encrypt("admin1234")));
        main.findViewById(R.id.env_setting_menu).performClick();
        AlertDialog duplicate = TestApp.dialogWith(main.getString(R.string.dialog_duplicate_login));

        // With the server stopped, the next load cannot reach it.
        StubServer.stop();
        duplicate.dismiss();
        // Showing the gallery first moves away from Settings, so the next click opens Settings
        // again and triggers a new load.
        main.findViewById(R.id.gallery_menu).performClick();
        TestApp.idle();
        main.findViewById(R.id.env_setting_menu).performClick();
        // A failed connection gives a toast, not a dialog.
        waitForToast(R.string.network_error_occur);
    }

    @Test
    public void modifyMemberInfoChangesTheMembersDetailsOnTheServer() {
        openSettings("admin", "admin1234");
        view(R.id.member_btn).performClick();
        // The member button starts ModifyMemberInfo, prefilled with the cached name and id.
        ModifyMemberInfo screen = started(ModifyMemberInfo.class);
        EditText name = screen.findViewById(R.id.name_input);
        assertEquals("Site Manager", name.getText().toString());
        assertEquals("admin", ((EditText) screen.findViewById(R.id.id_input)).getText().toString());

        // A name of a single space counts as empty and is rejected.
        name.setText(" ");
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(screen.getString(R.string.no_user_name), ShadowToast.getTextOfLatestToast());

        name.setText("Head Manager");
        ((EditText) screen.findViewById(R.id.phone_input)).setText("010-1234-5678");
        screen.findViewById(R.id.ok_btn).performClick();
        // The screen finishes itself once the server accepts the change.
        TestApp.waitUntil(screen::isFinishing);
        Account stored = onServer();
        assertEquals("Head Manager", stored.userName);
        assertEquals("010-1234-5678", stored.phone);
        // The session's cached account is updated too, not only the server's copy.
        assertEquals("Head Manager", SessionManager.getAccount().userName);
    }

    @Test
    public void manageUserAccountChangesASubAccountsPermissionCodes() {
        openSettings("admin", "admin1234");
        view(R.id.manage_user_btn).performClick();
        ManageUserAccount screen = started(ManageUserAccount.class);
        // The adapter is set only after the server's user list arrives.
        TestApp.waitUntil(() -> ((ListView) screen.findViewById(R.id.listview)).getAdapter() != null);
        // One row per sub-account and device: name, id in brackets, device name, then that
        // device's permission codes.
        assertEquals(Arrays.asList("Night Guard (guard) · Front Gate: 200, 300",
                "Night Guard (guard) · Warehouse: 100, 200, 300"), rows(screen));

        // Row 1 is the guard's Warehouse entry, holding 100, 200 and 300.
        shadowOf((ListView) screen.findViewById(R.id.listview)).performItemClick(1);
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The permission dialog is a multi-choice list; clicking items 0 and 2 unticks 100 and
        // 300, leaving only 200.
        ListView codes = dialog.getListView();
        codes.performItemClick(null, 0, 0);
        codes.performItemClick(null, 2, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The row shows the change once the update round trip finishes.
        TestApp.waitUntil(() -> rows(screen).get(1).endsWith("Warehouse: 200"));

        // The guard now has live only on the Warehouse; its alarm-output code 201 is kept.
        Account guard = new Account();
        guard.userId = "guard";
        assertTrue(ApiClient.login(guard, Account.encrypt("guard1234")));
        // The guard's own device list, where index 1 is the Warehouse.
        Device warehouse = ApiClient.requestDeviceList(guard).get(1);
        assertFalse(warehouse.hasPermission("100"));
        assertFalse(warehouse.hasPermission("300"));
        // 201 is not among the codes listed in the row, yet it survives the edit, so the dialog
        // changes only the codes it shows.
        assertTrue(warehouse.hasPermission("201"));
    }

    @Test
    public void manageDeviceRenamesADeviceThroughTheServer() {
        openSettings("admin", "admin1234");
        view(R.id.manage_device_btn).performClick();
        ManageDevice screen = started(ManageDevice.class);
        // One row per device name, in the server's order.
        assertEquals(Arrays.asList("Front Gate", "Warehouse", "Parking Lot"), rows(screen));

        shadowOf((ListView) screen.findViewById(R.id.listview)).performItemClick(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Cold Store");
        // The rename dialog's view is the name field; OK sends the new name.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> rows(screen).get(1).equals("Cold Store"));
        // The server's device list carries the new name, not only the on-screen row.
        assertEquals("Cold Store", ApiClient.requestDeviceList(SessionManager.getAccount()).get(1).name);
    }

    @Test
    public void noticeListOpensFromANoticePushAndFromTheButton() {
        logIn("admin", "admin1234");
        // Builds a notice push in the pushData form Main reads from its intent.
        IntentDeviceParser push = new IntentDeviceParser();
        push.isNotice = true;
        push.title = "Service maintenance";
        // Delivered to the running Main, the notice push switches the content area to Settings and
        // starts NoticeList.
        controller.newIntent(new Intent(main, Main.class).putExtra("pushData", push.toBundle()));
        TestApp.idle();
        // The fragment was replaced, so settings must point at the new instance before view is
        // used.
        settings = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        started(NoticeList.class);

        view(R.id.notice_btn).performClick();
        NoticeList notices = started(NoticeList.class);
        TestApp.waitUntil(() -> ((ListView) notices.findViewById(R.id.listview)).getAdapter() != null);
        // Each row is the notice title, two spaces, then its date.
        assertEquals(Arrays.asList("Service maintenance  2026-12-10", "Welcome  2026-11-01"),
                rows(notices));
    }

    @Test
    public void pushSettingKeepsWhatPushNotificationBuilderReads() {
        openSettings("admin", "admin1234");
        view(R.id.push_setting_btn).performClick();
        PushSetting screen = started(PushSetting.class);
        SharedPreferences prefs = PrefsHelper.getPreferences(screen);
        // Each checkbox click toggles its preference and saves it at once, with no separate save
        // step.
        screen.findViewById(R.id.sos_alert_check).performClick();
        screen.findViewById(R.id.vibration_check).performClick();
        assertTrue(prefs.getBoolean("useSosAlert", false));
        assertFalse(prefs.getBoolean("useVibration", true));
        Map<String, String> data = new HashMap<>();
        data.put("title", "Motion");
        data.put("body", "Motion detected");
        // The builder reads the same preferences: with the SOS alert on, a push with only a title
        // and body alerts.
        assertTrue(new PushNotificationBuilder(screen, data).shouldAlert());

        screen.findViewById(R.id.sos_start_btn).performClick();
        // The latest dialog is the time picker; updateTime sets the time as a user would before
        // pressing OK.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Saved zero-padded with spaces around the colon, the form the SOS-hours check reads.
        assertEquals("07 : 05", prefs.getString("sosStartTime", null));
        assertTrue(((TextView) screen.findViewById(R.id.sos_start_btn)).getText().toString().contains("07 : 05"));
        screen.findViewById(R.id.sos_end_btn).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 6);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Only 07:05 to 07:06 now: outside that window the SOS-hours switch silences the alert.
        screen.findViewById(R.id.sos_specific_check).performClick();
        // The end 07:06 is excluded, so the window holds only the minute 07:05; the expected
        // result comes from the current clock rather than a fixed value.
        boolean inWindow = java.time.LocalTime.now().withSecond(0).withNano(0).equals(java.time.LocalTime.of(7, 5));
        assertEquals(inWindow, new PushNotificationBuilder(screen, data).shouldAlert());

        screen.findViewById(R.id.ringtone_btn).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The button launches the system ringtone picker; its result is fed back through
        // receiveResult.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is stored as a string under ringtoneUri, the key PushTest sets for the
        // chosen sound.
        assertEquals(tone.toString(), prefs.getString("ringtoneUri", null));
    }
}
