/*
 * Robolectric tests that drive the Main activity against a stub server seeded per test, checking
 * which screen shows, the side menu, device choice, title-bar menus and manual pages. setUp must
 * start the server and point the app's base URL at it before any test calls open, which logs a
 * seeded user in and stores the activity in the shared field main. Each action helper (tapMenu,
 * key, drag, pick) ends with settle, so animations and delayed messages finish before the next
 * assertion. Results are read back through content(), the side menu's views, the latest toast,
 * intents Robolectric recorded as started, and the shared preferences.
 */
package com.tallazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.api.AppConfig;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.fragment.LiveStreamFragment;
import com.tallazo.security.fragment.LogFragment;
import com.tallazo.security.fragment.ManualFragment;
import com.tallazo.security.fragment.SelectDeviceFragment;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.fragment.VigilanceFragment;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.server.StubServer;
import com.tallazo.security.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.hcncctv.security.R;

/**
 * Main's first screen, the side menu, the device choice, the title-bar menus and the manual.
 * Seed main_screen_seed.json (password admin1234 for all): admin main account, guard sub-account,
 * viewer without permissions, kiosk a registered device, owner0 without devices; DVR-0003 is disabled;
 * the site offers a manual link and a call number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainScreenTest {
    /**
     * Current activity, replaced by each open call; tests finish the previous one before
     * reopening, and every helper below reads this field.
     */
    private Main main;

    @Before
    public void setUp() throws Exception {
        // The server must run before its URL is handed to AppConfig, and both must be in place
        // before any login.
        StubServer.start("main_screen_seed.json");
        AppConfig.setBaseUrl(StubServer.baseUrl());
        // Off by default so the logo's long press is refused until a test switches it on.
        DebugConfig.debugMode = false;
        // Clears startMenuIndex and lastDevice so one test's choices cannot decide another test's
        // first screen.
        prefs().edit().clear().commit();
    }

    @After
    public void tearDown() {
        TestApp.close();
    }

    private static SharedPreferences prefs() {
        return PrefsHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    private Main open(String user) {
        // Every seeded account shares this password, so only the user name varies between calls.
        main = TestApp.logInAndOpen(user, "admin1234");
        settle();
        return main;
    }

    /** Runs the main looper with its clock moving, so animations and delayed messages end. */
    private static void settle() {
        TestApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Fragment content() {
        // The fragment in the contents layer is the screen the user sees; assertions compare its
        // class.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    private View sideMenu() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_side_menu).getView();
    }

    private boolean sideMenuOpen() {
        // Both must hold: a menu that is only partly slid in, or one slid in without the dim
        // layer, counts as closed.
        return sideMenu().getTranslationX() == 0f
                && main.findViewById(R.id.main_dimmed_layer).getVisibility() == View.VISIBLE;
    }

    private void tapMenu(int id) {
        sideMenu().findViewById(id).performClick();
        settle();
    }

    private void key(int code) {
        // Both halves are sent so handling tied to either key-down or key-up takes place.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    /** A touch on the window at (x, y), as the finger gives it. */
    private void touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, y, 0);
        main.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch has returned.
        event.recycle();
    }

    /** A finger drag from x to x2 at height y, in steps. */
    private void drag(float x, float x2, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Ten moves, each 10% further along: for drag(5, 290, y) the first move is at 33.5 and the
        // tenth at 290.
        for (int i = 1; i <= 10; i++) {
            // Moves the clock on so each move's timestamp, read from uptimeMillis in touch, is 30
            // ms later than the last, which gives the gesture a speed.
            SystemClock.sleep(30);
            touch(MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 10, y);
        }
        touch(MotionEvent.ACTION_UP, x2, y);
        settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstScreenFollowsStartIndexAndPermissions() {
        open("admin");
        assertTrue(content() instanceof VigilanceFragment);
        assertFalse(sideMenu().findViewById(R.id.security_menu).isEnabled());
        assertTrue(sideMenu().findViewById(R.id.log_menu).isEnabled());
        // The start index is read when Main opens, so it is changed between finish and the next
        // open.
        main.finish();

        // Index 2 selects the log screen, which then has its own menu button disabled while
        // security becomes selectable again.
        prefs().edit().putInt("startMenuIndex", 2).commit();
        open("admin");
        assertTrue(content() instanceof LogFragment);
        assertFalse(sideMenu().findViewById(R.id.log_menu).isEnabled());
        assertTrue(sideMenu().findViewById(R.id.security_menu).isEnabled());
        main.finish();

        // Without the start screen's permission the first permitted screen, else settings.
        open("viewer");
        assertTrue(content() instanceof SettingFragment);
        assertFalse(sideMenu().findViewById(R.id.env_setting_menu).isEnabled());
        main.finish();

        // Index 4 selects the gallery, and the sub-account guard is allowed to reach it.
        prefs().edit().putInt("startMenuIndex", 4).commit();
        open("guard");
        assertTrue(content() instanceof GalleryFragment);
    }

    @Test
    public void sideMenuOpensAndClosesAndBackTwiceLeaves() {
        open("admin");
        assertFalse(sideMenuOpen());
        // The account line is expected to end in two spaces followed by the user name.
        assertTrue(((TextView) sideMenu().findViewById(R.id.account_text)).getText().toString().endsWith("  admin"));

        content().getView().findViewById(R.id.menu_btn).performClick();
        settle();
        assertTrue(sideMenuOpen());
        // A tap beside the menu closes it.
        float beside = sideMenu().getWidth() + 10f;
        touch(MotionEvent.ACTION_DOWN, beside, 100f);
        touch(MotionEvent.ACTION_UP, beside, 100f);
        settle();
        assertFalse(sideMenuOpen());

        key(KeyEvent.KEYCODE_MENU);
        assertTrue(sideMenuOpen());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(sideMenuOpen());
        // With the menu open, Back only closes it and the activity keeps running.
        assertFalse(main.isFinishing());

        // A drag on the handle (at the screen's left edge) opens it, a drag on the menu closes it.
        View handle = sideMenu().findViewById(R.id.side_menu_handler);
        // Starts at x=5, on the handle at the left edge, and pulls right to 290.
        drag(5f, 290f, 100f);
        assertTrue(sideMenuOpen());
        // Starts inside the open menu near its bottom and pulls left to the edge.
        drag(250f, 5f, sideMenu().getHeight() - 20f);
        // Closed, the menu sits off screen except for its handle: a 280-pixel menu with a 20-pixel
        // handle would rest at -260, within one pixel.
        assertEquals(-(sideMenu().getWidth() - handle.getWidth()), sideMenu().getTranslationX(), 1f);
        // The closed menu lets touches through again: the menu key opens it (not a close).
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(sideMenuOpen());
        key(KeyEvent.KEYCODE_BACK);

        // Back twice within 2 s leaves; after 2 s the first press only warns again.
        key(KeyEvent.KEYCODE_BACK);
        // The first Back shows a warning toast and keeps the activity.
        assertEquals(main.getString(R.string.press_back_for_exit), toast());
        assertFalse(main.isFinishing());
        // 2100 ms is past the 2-second window, so the earlier press no longer counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Clears the previous warning so the assertion below can only see a toast from the next
        // press.
        ShadowToast.reset();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(main.getString(R.string.press_back_for_exit), toast());
        assertFalse(main.isFinishing());
        // Second press inside the window finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuButtonsOpenScreensOrRefuseWithToast() {
        open("admin");
        // buttons and screens are paired by index; the security button comes last because it is
        // disabled at the start, while the security screen is showing.
        int[] buttons = {R.id.log_menu, R.id.gallery_menu, R.id.manual_menu, R.id.env_setting_menu,
                R.id.live_stream_menu, R.id.security_menu};
        Class<?>[] screens = {LogFragment.class, GalleryFragment.class, ManualFragment.class,
                SettingFragment.class, LiveStreamFragment.class, VigilanceFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            key(KeyEvent.KEYCODE_MENU);
            tapMenu(buttons[i]);
            assertEquals(screens[i], content().getClass());
            assertFalse(sideMenuOpen());
            assertFalse(sideMenu().findViewById(buttons[i]).isEnabled());
            // Live security turns the menu dark.
            assertEquals(screens[i] == LiveStreamFragment.class, sideMenu().findViewById(R.id.gallery_menu).isSelected());
        }

        // The site's manual link and sign-up number.
        tapMenu(R.id.manual_link);
        // Each call takes the oldest started intent off Robolectric's queue, so the next call gets
        // the dial intent.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://manual.example/guide", view.getDataString());
        tapMenu(R.id.sign_up_call_menu);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1588-0000", dial.getDataString());
        main.finish();

        open("viewer");
        // Each pair is a menu button and the refusal text it should toast for the viewer, who has
        // none of these permissions.
        int[][] refusals = {{R.id.security_menu, R.string.menu_permission_vigilance},
                {R.id.live_stream_menu, R.string.menu_permission_security},
                {R.id.log_menu, R.string.menu_permission_event_log}};
        for (int[] refusal : refusals) {
            ShadowToast.reset();
            tapMenu(refusal[0]);
            assertEquals(main.getString(refusal[1]), toast());
            // A refused tap leaves the fallback settings screen in place.
            assertTrue(content() instanceof SettingFragment);
        }
        main.finish();

        open("kiosk");
        // The registered device kiosk is refused both security screens with the same message, yet
        // may still open the event log.
        for (int id : new int[] {R.id.security_menu, R.id.live_stream_menu}) {
            ShadowToast.reset();
            tapMenu(id);
            assertEquals(main.getString(R.string.menu_registered_device), toast());
        }
        tapMenu(R.id.log_menu);
        assertTrue(content() instanceof LogFragment);
    }

    @Test
    public void linksAreHiddenWithoutSiteValuesAndRebootRestarts() throws Exception {
        // The test expects the server started here to offer neither a manual link nor a call
        // number, so both entries are gone.
        TestApp.startServer();
        open("admin");
        assertEquals(View.GONE, sideMenu().findViewById(R.id.manual_link).getVisibility());
        assertEquals(View.GONE, sideMenu().findViewById(R.id.sign_up_call_menu).getVisibility());

        // The logo's command trigger answers only in debug mode.
        View logo = sideMenu().findViewById(R.id.logo_img);
        // performLongClick returns true only when a long-click listener consumed the press.
        assertFalse(logo.performLongClick());
        DebugConfig.debugMode = true;
        assertTrue(logo.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" reboot ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), restart.getComponent().getClassName());
        // The Login intent clears the task, and Main itself finishes.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    /**
     * Shows a fresh device choice with the given arguments, which may be null, and returns its
     * list.
     */
    private ListView selectDevice(Bundle args) {
        SelectDeviceFragment select = new SelectDeviceFragment();
        select.setArguments(args);
        main.replaceFragment(select);
        settle();
        assertTrue(content() instanceof SelectDeviceFragment);
        return content().getView().findViewById(R.id.listview);
    }

    private void pick(ListView list, int position) {
        // The item id passed equals the position.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void selectDeviceRemembersAreaAndOpensScreen() {
        open("admin");
        Bundle args = new Bundle();
        args.putInt("fragmentMenuId", R.id.log_menu);
        ListView list = selectDevice(args);
        // admin owns three devices, listed in order DVR-0001 to DVR-0003.
        assertEquals(3, list.getAdapter().getCount());

        // DVR-0003 is disabled: the tap is ignored.
        pick(list, 2);
        assertTrue(content() instanceof SelectDeviceFragment);
        // lastDevice keeps DVR-0001, the device in use before the ignored tap.
        assertEquals("DVR-0001", prefs().getString("lastDevice", null));

        pick(list, 1);
        assertEquals("DVR-0002", prefs().getString("lastDevice", null));
        assertTrue(content() instanceof LogFragment);
        // A valid pick saves the device, makes it the session's current device and opens the
        // screen named by fragmentMenuId.
        assertEquals("DVR-0002", SessionManager.getCurrentDevice().deviceId);

        // Without a screen in the arguments the start index names it.
        prefs().edit().putInt("startMenuIndex", 3).commit();
        // Start index 3 names the settings screen, and picking row 0 stores DVR-0001.
        pick(selectDevice(null), 0);
        assertTrue(content() instanceof SettingFragment);
        assertEquals("DVR-0001", prefs().getString("lastDevice", null));
        main.finish();

        // Security control without a device to restore sends the user to the choice, naming itself.
        prefs().edit().remove("startMenuIndex").commit();
        open("owner0");
        assertTrue(content() instanceof SelectDeviceFragment);
        assertEquals(R.id.security_menu, content().getArguments().getInt("fragmentMenuId"));
    }

    @Test
    public void subAccountsChooseByThePickedDevicesPermissions() {
        // guard: DVR-0001 grants 200 and 300, DVR-0002 grants 100, 200 and 300.
        open("guard");
        assertTrue(SessionManager.isSubAccount());
        assertTrue(content() instanceof VigilanceFragment);

        // With no screen named, the sub-account lands on what the picked device allows: DVR-0001's
        // grants give live streaming, while DVR-0002's extra 100 gives security control.
        pick(selectDevice(null), 0);
        assertTrue(content() instanceof LiveStreamFragment);
        pick(selectDevice(null), 1);
        assertTrue(content() instanceof VigilanceFragment);
    }

    @Test
    public void titleBarDeviceListAndOptionMenuOpenCloseAndDim() {
        open("admin");
        View root = content().getView();
        ListView devices = root.findViewById(R.id.device_listview);
        View dim = root.findViewById(R.id.listview_dimmed_layer);
        assertEquals(View.VISIBLE, root.findViewById(R.id.select_security_area_btn).getVisibility());

        root.findViewById(R.id.select_security_area_btn).performClick();
        settle();
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals(View.VISIBLE, dim.getVisibility());
        // The dim layer has faded fully in within settle's 600 ms.
        assertEquals(1f, dim.getAlpha(), 0.01f);
        assertEquals(3, devices.getAdapter().getCount());
        // The current device, DVR-0001, is the activated row.
        assertTrue(devices.getChildAt(0).isActivated());
        assertFalse(devices.getChildAt(1).isActivated());
        // Tapping the dim layer hides both the list and the dim.
        dim.performClick();
        settle();
        assertEquals(View.INVISIBLE, devices.getVisibility());
        assertEquals(View.INVISIBLE, dim.getVisibility());
        // Picking another site switches to it and closes the list.
        root.findViewById(R.id.select_security_area_btn).performClick();
        settle();
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        // The switch completes only after more looper time passes, so each check first runs the
        // looper 50 ms further.
        TestApp.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return devices.getVisibility() == View.INVISIBLE;
        });
        assertEquals("DVR-0002", SessionManager.getCurrentDevice().deviceId);
        // The area text shows the new device's name.
        assertEquals("Warehouse", ((TextView) root.findViewById(R.id.select_security_area_text)).getText().toString());
        assertEquals(View.INVISIBLE, dim.getVisibility());

        ListView options = root.findViewById(R.id.option_menu);
        View optionDim = root.findViewById(R.id.option_dimmed_layer);
        // The option list is filled before it is shown.
        assertTrue(options.getAdapter().getCount() > 0);
        root.findViewById(R.id.option_btn).performClick();
        settle();
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.VISIBLE, optionDim.getVisibility());
        // Back closes the open menu first, and leaves the screen as it is.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, options.getVisibility());
        assertEquals(View.INVISIBLE, optionDim.getVisibility());
        assertFalse(main.isFinishing());
        root.findViewById(R.id.option_btn).performClick();
        settle();
        // A second press on the same button closes the menu it opened.
        root.findViewById(R.id.option_btn).performClick();
        settle();
        assertEquals(View.INVISIBLE, options.getVisibility());
    }

    @Test
    public void manualShowsFourPagesOfEachSet() {
        open("admin");
        key(KeyEvent.KEYCODE_MENU);
        tapMenu(R.id.manual_menu);
        View root = content().getView();
        ListView pages = root.findViewById(R.id.listview);
        // Pages arrive over time, so the test waits until the first set's four are in.
        TestApp.waitUntil(() -> pages.getAdapter().getCount() == 4);
        Bitmap first = (Bitmap) pages.getAdapter().getItem(0);
        assertNotNull(first);
        // The set on display has its own button disabled.
        assertFalse(root.findViewById(R.id.manual_type_1_btn).isEnabled());

        root.findViewById(R.id.manual_type_2_btn).performClick();
        TestApp.waitUntil(() -> pages.getAdapter().getCount() == 4);
        settle();
        assertEquals(4, pages.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(pages.getAdapter().getItem(i));
        }
        // sameAs compares pixels, so the second set's first page must differ from the first set's.
        assertFalse(first.sameAs((Bitmap) pages.getAdapter().getItem(0)));
        assertTrue(root.findViewById(R.id.manual_type_1_btn).isEnabled());
        assertFalse(root.findViewById(R.id.manual_type_2_btn).isEnabled());

        // the first set, tapped and left while it loads, adds none of its pages to the second
        Bitmap second = (Bitmap) pages.getAdapter().getItem(0);
        root.findViewById(R.id.manual_type_1_btn).performClick();
        root.findViewById(R.id.manual_type_2_btn).performClick();
        TestApp.waitUntil(() -> pages.getAdapter().getCount() == 4);
        // Gives any page still loading for the first set time to arrive before the count and first
        // page are checked again.
        TestApp.idle();
        assertEquals(4, pages.getAdapter().getCount());
        assertTrue(second.sameAs((Bitmap) pages.getAdapter().getItem(0)));
    }
}
