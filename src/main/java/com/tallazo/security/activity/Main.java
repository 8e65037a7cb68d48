/*
 * Hosts the signed-in main screen: a side menu fragment beside one content fragment, chosen at
 * start from push data, a pending live link, the saved start menu index and the account's
 * permissions. onCreate checks the session first. It then builds the message handler, registers it
 * with AppSessionManager and calls setupContent, which adds the first fragment and posts a
 * deferred token check; the handler must exist before setupContent posts to it. Later screens come
 * in through replaceFragment, which also restyles the status bar and side menu. One Handler
 * carries the back-to-exit timeout, session events that refresh device permission flags, and the
 * one-time token check.
 */
package com.tallazo.security.activity;

import androidx.fragment.app.FragmentTransaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.dra.DvrManager;
import com.tallazo.security.fragment.BaseMenuFragment;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.fragment.LiveStreamFragment;
import com.tallazo.security.fragment.LogFragment;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.fragment.SideMenu;
import com.tallazo.security.fragment.VigilanceFragment;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.network.AppSessionManager;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * Main screen with a side menu and a content fragment
 */
public class Main extends BaseActivity {
    // Constants
    private static final int MSG_CHECK_DEFER = 22272;
    /**
     * MSG_EXIT_WINDOW ends the two-second back-to-exit window; like MSG_CHECK_DEFER it must differ
     * from AppSessionManager.MSG_SESSION_EVENT, since all three are cases of one switch.
     */
    private static final int MSG_EXIT_WINDOW = 52480;

    // Inner class
    @SuppressLint("StaticFieldLeak")
    private class MainLogoutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Calls the server logout off the main thread; no result is checked, so the local sign-out
         * in onPostExecute follows whatever the server answers.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ApiClient.logout(SessionManager.getAccount());
            return null;
        }

        /**
         * The progress dialog shown here is dismissed in onPostExecute, unless the activity was
         * destroyed by then.
         */
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(Main.this, R.string.progress_logout);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A destroyed activity is left alone, so no dialog is touched and no screen is started
            // from it.
            if (isDestroyed()) {
                return;
            }

            DialogUtils.dismissProgress(Main.this);
            // Local sign-out: stored preferences are cleared, the session gets an empty Account
            // and any pending push is dropped, so Login starts with no leftover state.
            PrefsHelper.clear(getBaseContext());
            SessionManager.setAccount(new Account());
            SessionManager.setPushData(null);

            Intent intent = new Intent(getBaseContext(), Login.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Checks the stored token in the background; only a non-null result whose success flag is
     * false leads to the account alert.
     */
    @SuppressLint("StaticFieldLeak")
    private class TokenCheckTask extends AsyncTask<Account, Void, Account> {
        @Override
        protected Account doInBackground(Account... params) {
            Account account = params[0];

            // retry-- > 0 tests before it decrements: 2 gives a try, 1 gives a try, 0 stops, so
            // validateToken runs at most twice; the one-second sleep also follows the last
            // failure.
            int retry = 2;

            while (retry-- > 0 && !isCancelled()) {
                if (ApiClient.validateToken(account)) {
                    // The same account that was checked is returned, and onPostExecute decides on
                    // its success flag.
                    return account;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugConfig.debugMode)
                    Log.w("3R_Main", "Retry count left: " + retry + " / 2");
            }

            // Null after two failed tries or on cancellation; onPostExecute then shows nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Account result) {
            if (isDestroyed())
                return;

            // A successful account needs no action; a non-null account without success gets the
            // alert with its server message.
            if (result != null && result.success) {
                return;
            }
            if (result != null)
                showAccountAlert(result);
        }
    }

    private Handler messageHandler = null;
    private AppSessionManager sessionManager = null;
    /**
     * The single fragment in main_contents_layer; null until setupContent runs, and several
     * methods check for that before using it.
     */
    private BaseMenuFragment contentFragment = null;
    private SideMenu sideMenu = null;
    private DvrManager dvrManager = null;
    /**
     * True for two seconds after the first back press; a second press in that window falls through
     * to the superclass handling.
     */
    private boolean exitPending = false;
    /**
     * Set by openSideMenu, closeSideMenu and setSideMenuOpened; it drives toggling, touch
     * interception outside the menu and back-key handling.
     */
    private boolean menuOpen = false;
    /**
     * Lets the deferred token check run only once for this activity instance.
     */
    private boolean checkPending = true;
    // True from onCreate to onDestroy, so a push can be handed to the running screen
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Create the message handler
     */
    private void initMessageHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive after destruction are consumed here; returning true keeps
                // the Handler's own handleMessage from running.
                if (isDestroyed())
                    return true;

                switch (msg.what) {
                    case MSG_EXIT_WINDOW:
                        exitPending = false;
                        break;
                    case AppSessionManager.MSG_SESSION_EVENT:
                        // The event code is read from a static field on AppSessionManager, not
                        // from the message itself.
                        int code = AppSessionManager.sessionEvent;
                        applyPermissionFlags(code);
                        contentFragment.onNetworkStateChanged(code);
                        break;
                    case MSG_CHECK_DEFER:
                        // Cleared before the task starts, so a second MSG_CHECK_DEFER does
                        // nothing.
                        if (checkPending) {
                            checkPending = false;
                            Account account = SessionManager.getAccount();
                            // A null or empty token means there is nothing to validate, so no task
                            // starts.
                            if (account.token != null && !account.token.isEmpty()) {
                                task = new TokenCheckTask().execute(account);
                            }
                        }
                        break;
                    default:
                        break;
                } // End switch-case
                return false;
            } // End handleMessage
        });
    }

    /**
     * Select default fragment
     * @param startIndex Start index
     */
    private void createDefaultFragment(int startIndex) {
        // Used for a main account. Priority: push data (if logs are allowed), pending
        // live, the saved startIndex if its permission holds, then the first permitted of
        // vigilance, live, log, else settings. Indexes 3 and 4 need no permission.
        IntentDeviceParser data = SessionManager.getPushData();
        // Push data is cleared once used, so a later setupContent does not reopen it; without log
        // permission it stays stored and is ignored here.
        if (data != null && LogFragment.hasEventLogPermission()) {
            contentFragment = new LogFragment();

            contentFragment.setArguments(data.toBundle());
            SessionManager.setPushData(null);
        } else if (SessionManager.getPendingUri() != null) {
            contentFragment = new LiveStreamFragment();
        } else if (startIndex == 0 && VigilanceFragment.hasVigilancePermission()) {
            contentFragment = new VigilanceFragment();
        } else if (startIndex == 1 && LiveStreamFragment.isAccessControlAllowed()) {
            contentFragment = new LiveStreamFragment();
        } else if (startIndex == 2 && LogFragment.hasEventLogPermission()) {
            contentFragment = new LogFragment();
        } else if (startIndex == 4) {
            contentFragment = new GalleryFragment();
        } else if (startIndex == 3) {
            contentFragment = new SettingFragment();
        } else if (VigilanceFragment.hasVigilancePermission()) {
            contentFragment = new VigilanceFragment();
        } else if (LiveStreamFragment.isAccessControlAllowed()) {
            contentFragment = new LiveStreamFragment();
        } else if (LogFragment.hasEventLogPermission()) {
            contentFragment = new LogFragment();
        } else {
            contentFragment = new SettingFragment();
        }
    }

    /**
     * Select start fragment, checking the permission of the pushed device
     * @param startIndex Start index
     */
    private void createFragmentWithPermission(int startIndex) {
        // Sub-account variant: a push is judged by permission "300" of the pushed device rather
        // than the global log permission, and a device id that is not in the session is let
        // through.
        IntentDeviceParser data = SessionManager.getPushData();
        if (data != null) {
            // Retrieve a device from session
            Device device = SessionManager.findDevice(data.deviceId);
            // A denied push only shows a toast and falls to the start-index choice below; the push
            // stays stored, and the pending live link is not checked in that case.
            if (device == null || device.hasPermission("300")) {
                contentFragment = new LogFragment();

                contentFragment.setArguments(data.toBundle());
                SessionManager.setPushData(null);
                return;
            } else {
                ToastUtil.showToast(getBaseContext(), R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
            }
        } else if (SessionManager.getPendingUri() != null) {
            contentFragment = new LiveStreamFragment();
            return;
        }

        if (startIndex == 0 && VigilanceFragment.hasVigilancePermission()) {
            contentFragment = new VigilanceFragment();
        } else if (startIndex == 1 && LiveStreamFragment.isAccessControlAllowed()) {
            contentFragment = new LiveStreamFragment();
        } else if (startIndex == 2 && LogFragment.hasEventLogPermission()) {
            contentFragment = new LogFragment();
        } else if (startIndex == 4) {
            contentFragment = new GalleryFragment();
        } else if (startIndex == 3) {
            contentFragment = new SettingFragment();
        } else if (VigilanceFragment.hasVigilancePermission()) {
            contentFragment = new VigilanceFragment();
        } else if (LiveStreamFragment.isAccessControlAllowed()) {
            contentFragment = new LiveStreamFragment();
        } else if (LogFragment.hasEventLogPermission()) {
            contentFragment = new LogFragment();
        } else {
            contentFragment = new SettingFragment();
        }
    }

    /**
     * Default fragment setup with start index
     */
    private void setupContent() {
        // The side menu comes from the layout; closeSideMenu, openSideMenu and applyFragmentStyle
        // all use it later.
        sideMenu = (SideMenu) getSupportFragmentManager().findFragmentById(R.id.main_side_menu);

        // startMenuIndex defaults to 0; 0 to 4 map to vigilance, live, log, settings and gallery,
        // and any other value goes straight to the permission scan.
        int startIndex = PrefsHelper.getPreferences(getBaseContext()).getInt("startMenuIndex", 0);

        if (SessionManager.isSubAccount()) {
            createFragmentWithPermission(startIndex);
        } else {
            createDefaultFragment(startIndex);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first fragment is added here; every later change goes through replaceFragment.
        transaction.add(R.id.main_contents_layer, contentFragment);
        transaction.commit();

        // Defer the checking token
        messageHandler.sendEmptyMessageDelayed(MSG_CHECK_DEFER, 100);
    }
    
    /**
     * Saves the returned account to storage first, then shows its server message in a dialog that
     * cannot be cancelled and closes only through OK.
     */
    private void showAccountAlert(Account account) {
        account.saveTo(getBaseContext());

        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(account.message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Close side menu
     * @param animated Animated
     */
    public void closeSideMenu(boolean animated) {
        // Before any content fragment exists this does nothing; otherwise it notifies the fragment
        // and hides the menu even if already hidden, as replaceFragment calls it after every swap.
        if (contentFragment == null) {
            return;
        }
        contentFragment.onSideMenuToggle();
        sideMenu.hideMenu(animated);
        menuOpen = false;
    }

    // Push function
    public void openPushDetail(IntentDeviceParser data) {
        // Uses the global log permission, unlike the per-device check that
        // createFragmentWithPermission makes at start.
        if (LogFragment.hasEventLogPermission()) {
            LogFragment fragment = new LogFragment();
            fragment.setArguments(data.toBundle());
            replaceFragment(fragment);
        } else {
            ToastUtil.showToast(getBaseContext(), R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
        }
    }

    /**
     * A notice push opens the settings screen with the parsed data as arguments, with no
     * permission check.
     */
    public void openNoticeFragment(IntentDeviceParser data) {
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(data.toBundle());
        replaceFragment(fragment);
    }

    public void openSecurityFragment(IntentDeviceParser data) {
        // For a sub-account the device's "200" permission decides, and an unknown device is
        // refused. Otherwise the global access-control flag decides.
        if (SessionManager.isSubAccount()) {
            // Retrieve a device from session
            Device device = SessionManager.findDevice(data.deviceId);
            if (device == null || !device.hasPermission("200")) {
                ToastUtil.showToast(getBaseContext(), R.string.menu_permission_security, Toast.LENGTH_SHORT);
                return;
            }
        } else if (!LiveStreamFragment.isAccessControlAllowed()) {
            ToastUtil.showToast(getBaseContext(), R.string.menu_permission_security, Toast.LENGTH_SHORT);
            return;
        }

        LiveStreamFragment fragment = new LiveStreamFragment();
        fragment.setArguments(data.toBundle());
        replaceFragment(fragment);
    }

    public void openSideMenu(boolean animated) {
        // The menu stays shut while the fragment has a refresh pending or a dialog is showing;
        // menuOpen then stays false.
        if (contentFragment == null || contentFragment.pendingRefresh || DialogUtils.isDialogShowing(this))
            return;
        contentFragment.onSideMenuToggle();
        sideMenu.showMenu(animated);
        menuOpen = true;
    }

    public void refreshMonitor() {
        // Only a live-stream screen is refreshed; on any other screen this does nothing.
        if (contentFragment instanceof LiveStreamFragment) {
            LiveStreamFragment live = (LiveStreamFragment) contentFragment;
            live.refreshDevice();
        }
    }

    /**
     * Maps the access level to a flag, 2 for full and 1 for partial and 0 otherwise, full checked
     * first, and hands it to DvrManager for each session device; a missing or empty list skips the
     * work.
     */
    public void applyPermissionFlags(int networkState) {
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }

        int staffFlag = 0;

        if (AppSessionManager.isFullAccess()) {
            staffFlag = 2;
        } else if (AppSessionManager.isPartialAccess()) {
            staffFlag = 1;
        }

        for (Device device : deviceList) {
            dvrManager.updateDevice(device, staffFlag);
        }
    }

    /**
     * Replace the content fragment
     * @param fragment New content fragment
     */
    public void replaceFragment(BaseMenuFragment fragment) {
        // Screens are compared by menu id, so opening a screen already shown does nothing even
        // with new args. For example, a push to the log screen while a LogFragment is shown
        // changes nothing.
        if (contentFragment != null &&
                contentFragment.getMenuId() == fragment.getMenuId()) {
            return;
        }
        // The current fragment can veto the swap through canReplaceWith.
        if (contentFragment != null && !contentFragment.canReplaceWith(fragment)) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_contents_layer, fragment);
        // commitAllowingStateLoss lets the swap happen even after state has been saved; such a
        // change can then be lost if the activity is restored from that state.
        transaction.commitAllowingStateLoss();

        // Updated before applyFragmentStyle and closeSideMenu, which both read the current
        // fragment.
        contentFragment = fragment;

        applyFragmentStyle();
        closeSideMenu(true);
    }

    /**
     * Keeps the open flag in step with a drag of the side menu (SideMenu's drawer listener).
     */
    public void setSideMenuOpened(boolean opened) {
        menuOpen = opened;
    }

    /**
     * Debug "reboot" command: starts the launcher screen in a fresh task and closes this one.
     */
    public void restartApp() {
        Intent intent = new Intent(getBaseContext(), Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Chooses by menuOpen, so that flag must stay in step with the drawer through
     * setSideMenuOpened.
     */
    public void toggleSideMenu(boolean animated) {
        if (menuOpen) {
            closeSideMenu(animated);
        } else {
            openSideMenu(animated);
        }
    }

    public void applyFragmentStyle() {
        // A dark-style fragment gets the dark indicator color and a highlighted side menu; others
        // get the light color.
        int colorRes = (contentFragment.usesDarkStyle()) ?
                R.color.indicator_color_dark : R.color.indicator_color_light;
        ToastUtil.setStatusBarColor(this, colorRes, false);
        sideMenu.setActiveMenu(contentFragment.getMenuId());
        sideMenu.setHighlighted(contentFragment.usesDarkStyle());
        if (contentFragment.allowsRotation()) {
            // SCREEN_ORIENTATION_FULL_USER exists only from API 18, so older devices get
            // SCREEN_ORIENTATION_USER.
            int sensor = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                    ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
            setRequestedOrientation(sensor);
        } else {
            // A fragment without rotation gets the window insets applied again instead.
            ToastUtil.applyWindowInsets(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While touchDisabled is set, every touch event is consumed and logged.
        if (touchDisabled) {
            Log.i("3R_Main", "Touch disabled");
            return true;
        }

        // With the menu open, any touch to the right of the menu is consumed; only ACTION_DOWN
        // closes it, so the rest of that gesture reaches nothing.
        if (menuOpen && sideMenu != null && event.getX() > sideMenu.getMenuWidth()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                closeSideMenu(true);
            }
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Set before the session check, so it is true even when this instance fails the check;
        // onDestroy clears it.
        running = true;
        setContentView(R.layout.activity_main);
        
        ToastUtil.setStatusBarColor(this, R.color.indicator_color_light, false);
        ToastUtil.applyWindowInsets(this);

        // The early return leaves the handler and both managers null, which onDestroy checks for.
        if (!checkSession()) {
            handleInvalidSession();
            return;
        }
        initMessageHandler();
        sessionManager = AppSessionManager.getInstance(this);
        sessionManager.addListener(messageHandler);
        dvrManager = DvrManager.getInstance();
        setupContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        // DvrManager polling is switched off when this screen goes away.
        if (dvrManager != null)
            dvrManager.setPolling(false);
        if (sessionManager != null)
            sessionManager.removeListener(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled in order: close the menu, then close fragment overlays, then the
                // exit window.
                if (menuOpen) {
                    closeSideMenu(true);
                    return true;
                }
                if (contentFragment.menuVisible) {
                    contentFragment.closeOverlays();
                    return true;
                }
                // Example: a press at 0 s shows the toast; a press at 1.5 s finds exitPending set
                // and falls through; at 2 s the flag clears, so a press at 2.5 s starts a new
                // window.
                if (!exitPending) {
                    exitPending = true;
                    ToastUtil.showToast(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);
                    messageHandler.sendEmptyMessageDelayed(MSG_EXIT_WINDOW, 2000);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // The hardware menu key opens or closes the side menu.
                toggleSideMenu(true);
                return true;
            default:
                break;
        } // End Switch-Case
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (DebugConfig.debugMode)
            Log.v("3R_Main", "Here comes a new FCM");

        // Only intents that carry a "pushData" bundle are acted on; any other new intent is
        // ignored.
        Bundle fcm = intent.getBundleExtra("pushData");

        if (fcm != null) {
            IntentDeviceParser data = new IntentDeviceParser();
            data.parse(fcm);
            // Notice pushes go to the settings screen, all others to the event log detail.
            if (data.isNotice) {
                openNoticeFragment(data);
            } else {
                openPushDetail(data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the fragment only on API 23 and above and when a fragment
        // exists; otherwise they are only logged.
        if (contentFragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Log.e("3R_Main", "Request permission result ignored");
        }
    }

    @Override
    public void onLogoutRequested() {
        if (DebugConfig.debugMode)
            Log.v("3R_Main", "Logout process");
        // The logout task shows progress, signs out on the server and locally, then opens Login.
        task = new MainLogoutTask().execute();
    }

    @Override
    public void onPushAlertRequested() {
        Bundle pushBundle;
        if (DebugConfig.debugMode)
            Log.v("3R_Main", "Push alert process");
        pushBundle = SessionManager.getPushBundle();

        if (pushBundle != null) {
            // The stored bundle is cleared before it is parsed, so each push is handled only once.
            SessionManager.setPushBundle(null);
            IntentDeviceParser data = new IntentDeviceParser();
            data.parse(pushBundle);
            if (data.isNotice) {
                openNoticeFragment(data);
            } else {
                openPushDetail(data);
            }
        }
    }
}
