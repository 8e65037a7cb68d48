/*
 * Drives the security-mode screen for the selected device. The screen has a three-position slider
 * (secure, release, at home), an option menu that mirrors it, a device list, and buttons for
 * refresh, dispatch and access control. User choices are confirmed in dialogs and sent to the
 * shared manager from DvrManager.getInstance(). Results come back later through the inner
 * listener, which updates the dialogs, the progress overlay and the controls. Three AsyncTasks run
 * the network calls off the main thread, and each makes two attempts. Most task starts cancel the
 * task in the base class's currentTask slot first. Views are bound in setupContent, and they must
 * be bound before updateControls or the listener handlers that use them can run.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;
import com.tallazo.security.view.SlideController;

import kr.co.hcncctv.security.R;

/**
 * Slider position and security state map to each other. Position 0 is secure (state 2), position 1
 * is release (state 1) and position 2 is at home (state 3). updateControls turns a state into a
 * position, and the slide listener turns a chosen position back into a request.
 */
public class VigilanceFragment extends BaseMenuFragment {

    /**
     * These are the slider's three layers. Their enabled flags, set in updateControls, also decide
     * whether the option menu's fallback may move the slider.
     */
    private ViewGroup secureLayer;
    private ViewGroup releaseLayer;
    private ViewGroup athomeLayer;
    private Button secureButton;
    private Button releaseButton;
    private Button athomeButton;
    private Button requestButton;
    private Button accessControlButton;
    private TextView areaText;
    /**
     * Overlay shown while connecting, while a task runs and during disconnect. It is hidden by
     * hideProgress, by the task results and by the disconnect events.
     */
    private LinearLayout progressPopup;
    private TextView progressMessage;
    private LinearLayout sliderLayer;

    /**
     * A sub-account is checked against the session's own permission set, and any other login
     * against the account object. Both checks use the same "100" key that the device checks in
     * this screen use.
     */
    public static boolean hasVigilancePermission() {
        if (SessionManager.isSubAccount()) {
            return SessionManager.hasPermission("100");
        }
        final Account account = SessionManager.getAccount();
        return account.hasPermission("100");
    }

    /**
     * Shared connection manager. It is set in setupContent before that method can return early,
     * and every connect, disconnect, state change and access-control request goes through it.
     */
    private com.tallazo.security.dra.DvrManager vigilanceManager;
    /**
     * Registered in setupContent and again in onResume, and removed and cleared in onDestroyView.
     */
    private VigilanceDeviceListener deviceListener = null;
    /**
     * Owns the three layer views and receives the touches on sliderLayer. setReady and setLocked
     * hold it back while a connection or a state change is pending.
     */
    private SlideController slider;
    /**
     * Holds at most one visible dialog. Each show path dismisses the old dialog before storing the
     * new one, and most button and cancel handlers reset the field to null.
     */
    private AlertDialog dialog = null;
    /**
     * Becomes true only in onConnected for the current device. It is cleared by a device switch,
     * by onConnecting and by both disconnect events. onDisconnectedByError offers its reconnect
     * dialog only while this is true, so a device that never connected gets no reconnect prompt.
     */
    private boolean deviceConnected = false;

    /**
     * requestButton and accessControlButton are kept in fields because updateMenu shows or hides
     * them by device features, and the option menu triggers them with performClick.
     */
    private void bindButtons(ViewGroup rootView) {
        final Button refreshButton = (Button) rootView.findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshStatus();
            }
        });

        final Button customerServiceButton = (Button) rootView.findViewById(R.id.cs_btn);
        customerServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                DialogUtils.openCustomerService(activity);
            }
        });

        final Button settingsButton = (Button) rootView.findViewById(R.id.setting_btn);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(SettingFragment.class);
            }
        });

        requestButton = (Button) rootView.findViewById(R.id.request_btn);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDispatchPopup();
            }
        });

        accessControlButton = (Button) rootView.findViewById(R.id.access_control_btn);
        accessControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Access control needs a live connection; without one the click is only logged and
                // no task starts.
                final Device device = SessionManager.getCurrentDevice();
                if (device == null || !device.liveConnected) {
                    Log.v("3R_Fragment", "Device not connected");
                    return;
                }

                // The task shows the progress overlay, fetches fresh status and opens access only
                // when the returned state allows it.
                currentTask = new AccessControlTask().execute(device);
            }
        });
    }

    private void bindStatusViews(ViewGroup rootView) {
        areaText = (TextView) rootView.findViewById(R.id.select_security_area_text);

        // The current name is shown at once; ConnectWaitTask, onConnecting and onDeviceNameChanged
        // replace it later.
        final Device device = SessionManager.getCurrentDevice();
        if (device != null) {
            areaText.setText(device.name);
        }

        progressPopup = (LinearLayout) rootView.findViewById(R.id.progress_popup);
        // Capture all touch events
        progressPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        progressMessage = (TextView) progressPopup.findViewById(R.id.progress_message);
    }

    private void setupSlider(ViewGroup rootView) {
        secureLayer = (ViewGroup) rootView.findViewById(R.id.security_secure_layer);
        releaseLayer = (ViewGroup) rootView.findViewById(R.id.security_release_layer);
        athomeLayer = (ViewGroup) rootView.findViewById(R.id.security_athome_layer);
        // The order of the layers passed here fixes positions 0, 1 and 2, which onSlideSelected
        // receives and updateControls moves to.
        slider = new SlideController(secureLayer, releaseLayer, athomeLayer);
        slider.setSlideListener(new SlideController.SlideListener() {
            @Override
            public void onSlideSelected(final int state) {
                // Position 0 asks to confirm mode 2 (secure) and position 2 asks to confirm mode 3
                // (at home). Position 1, release, opens an extra screen instead of a plain
                // confirmation.
                switch (state) {
                    case 0:
                        showConfirmDialog(2);
                        break;
                    case 1: {
                        final Context context = getContext();
                        if (context != null) {
                            final Intent intent = new Intent(context, ReleaseSecure.class);
                            // Release first goes through the ReleaseSecure screen. Its result
                            // comes back in onActivityResult under the same request code, and
                            // only there is the release sent.
                            startActivityForResult(intent, 34576);
                        }
                        break;
                    }
                    case 2:
                        showConfirmDialog(3);
                        break;
                }
            }
        });

        sliderLayer = (LinearLayout) rootView.findViewById(R.id.slider_layer);
        // Touches on sliderLayer go to the slider, which reports the chosen position through the
        // listener set above.
        sliderLayer.setOnTouchListener(slider);
    }

    /**
     * Restarts the status poll for the current device. It also reconnects the device when the
     * device is allowed vigilance and is not live. The poll starts before the service-type and
     * permission check, so a disallowed device still has its status fetched and shown; only the
     * connect is skipped. With no current device nothing happens.
     */
    private void refreshStatus() {
        final Device device = SessionManager.getCurrentDevice();
        if (device != null) {
            cancelTask();
            currentTask = new ConnectWaitTask().execute(device);
            if (device.serviceType != 1 ||
                    (SessionManager.isSubAccount() && !device.hasPermission("100")))
            {
                Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
                return;
            }

            if (!device.liveConnected) {
                final Account account = SessionManager.getAccount();
                // connectMode is set to 1 before the connect calls in this method, the device
                // list, the start task and the reconnect dialog.
                device.connectMode = 1;
                vigilanceManager.connect(device, account, true, false);
            }
        }
    }

    /**
     * Passes the current device's deviceId to the dispatch screen under the key deviceIndex. With
     * no device the click does nothing.
     */
    private void openDispatchPopup() {
        final Device device = SessionManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        final Intent intent = new Intent(getActivity(), DispatchPopup.class);
        intent.putExtra("deviceIndex", device.deviceId);
        launchIntent(intent);
    }

    /**
     * Rebuilds the option menu from scratch for the current device. Actions are identified by item
     * id, not by position. When dispatch is unsupported, secure is the first row but still has id
     * 2, and both the click handler in setupOptionMenu and setItemEnabled in updateControls rely
     * on that. Example: a device with access control but no dispatch gets ids 2, 3, 4, 5 and 6.
     */
    private void updateMenu() {
        final Device device = SessionManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        requestButton.setVisibility(device.supportsDispatch() ? View.VISIBLE : View.GONE);
        accessControlButton.setVisibility(device.supportsAccessControl() ? View.VISIBLE : View.GONE);

        optionAdapter.clearItems();
        if (device.supportsDispatch()) {
            optionAdapter.addItem(R.string.request_dispatch, 1L);
        }
        optionAdapter.addItem(R.string.security_secure, 2L);
        optionAdapter.addItem(R.string.security_release, 3L);
        optionAdapter.addItem(R.string.security_athome, 4L);
        optionAdapter.addItem(R.string.refresh, 5L);
        if (device.supportsAccessControl()) {
            optionAdapter.addItem(R.string.access_control_open, 6L);
        }
        optionAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the user to confirm a switch to mode 2 or 3; any value other than 2 is labelled as at
     * home. Yes sends the change. A nonzero return shows the failure dialog. Otherwise the
     * controls stay locked until the listener reports success or failure and hideProgress unlocks
     * them. No or back calls updateControls(true), which also snaps the slider back to the
     * position of the actual state.
     */
    private void showConfirmDialog(final int mode) {
        final String modeString = getString(mode == 2 ?
                R.string.security_secure : R.string.security_athome);
        final String message = getString(R.string.security_confirm, modeString);
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.security_control)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Account account = SessionManager.getAccount();
                        final Device device = SessionManager.getCurrentDevice();
                        if (device != null && vigilanceManager.changeSecurityState(device, account, mode) != 0) {
                            // A returnValue of 0 carries no door bits, so this failure dialog
                            // shows only its title.
                            showFailureDialog(device, 0);
                        } else {
                            updateControls(false);
                        }
                        dialogInterface.dismiss();
                        dialog = null;
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateControls(true);
                        dialogInterface.dismiss();
                        dialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        updateControls(true);
                        dialogInterface.dismiss();
                        dialog = null;
                    }
                })
                .show();
    }

    /**
     * Titles the failure with the mode the device had requested: requestedState 1, 2 or 3 names a
     * mode, and any other value leaves the name empty. A returnValue of -1 selects the
     * reader-disconnect message. Any other value is decoded as open-door bits.
     */
    private void showFailureDialog(final Device device, final int returnValue) {
        String modeString = "";
        switch (device.requestedState) {
            case 2:
                modeString = getString(R.string.security_secure);
                break;
            case 1:
                modeString = getString(R.string.security_release);
                break;
            case 3:
                modeString = getString(R.string.security_athome);
                break;
        }

        // Runs before the dialog is built, so the slider leaves the requested position and returns
        // to the one for the actual state.
        updateControls(true);

        final String title = getString(R.string.security_failed, modeString);
        if (dialog != null) {
            dialog.dismiss();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    dialog = null;
                }
            })
            .setCancelable(false);

        if (returnValue == -1) {
            builder.setMessage(R.string.security_error_reader_disconnect);
        } else {
            // Drops the two low bits, and each bit that remains stands for one door. Example:
            // returnValue 20 (binary 10100) gives errorCode 5 (binary 101), so bits 0 and 2 are
            // set and the message lists "1, 3". Zero after the shift leaves the dialog without a
            // message. Only the lowest 16 door bits are read.
            final int errorCode = returnValue >> 2;
            if (errorCode != 0) {
                // Each remaining bit marks an open door, listed 1-based
                final StringBuilder openDoors = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    if ((errorCode & (1 << i)) != 0) {
                        if (openDoors.length() > 0) {
                            openDoors.append(", ");
                        }

                        openDoors.append(i + 1);
                    }
                }

                builder.setMessage(getString(R.string.security_error_door_open, openDoors.toString()));
            }
        }

        // The dialog cannot be cancelled and is cleared only by its OK button.
        dialog = builder.show();
    }

    /**
     * Only shows the overlay with the given message and does not lock the slider. onConnecting
     * locks the slider separately.
     */
    private void showProgress(final int resId) {
        progressMessage.setText(resId);
        progressPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Names the device's current securityState rather than requestedState, so the message reflects
     * the state the device reports after the change.
     */
    private void showSuccessDialog(final Device device) {
        String modeString = "";

        switch (device.securityState) {
            case 2:
                modeString = getString(R.string.security_secure);
                break;
            case 1:
                modeString = getString(R.string.security_release);
                break;
            case 3:
                modeString = getString(R.string.security_athome);
                break;
        }

        final String message = getString(R.string.security_succeed, modeString);
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.info)
            .setMessage(message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    dialogInterface.dismiss();
                    dialog = null;
                }
            })
            .setCancelable(true)
            .show();
    }

    /**
     * Hides the overlay and clears the slider's not-ready flag. updateControls(true) then enables
     * only what the connection and the current state allow. It runs after onConnected and after
     * each state-change result.
     */
    private void hideProgress() {
        progressPopup.setVisibility(View.GONE);
        slider.setReady(true);
        updateControls(true);
    }

    /**
     * Recomputes the slider lock, the slider position and the enabled items from the current
     * device. The argument can only narrow the result, because a missing or non-live device forces
     * false. Example: a live device in state 1 with enabled true puts the slider at 1, with secure
     * and at home enabled and release disabled. In state 2 the slider sits at 0 and only release
     * is enabled.
     */
    private void updateControls(boolean enabled) {
        final Device device = SessionManager.getCurrentDevice();
        // With no device, enabled becomes false, so the short-circuit && below never reads
        // device.securityState on a null device.
        enabled = device != null && device.liveConnected && enabled;

        final int slideStatus;
        if (device == null) {
            slideStatus = 1;
        } else {
            // State 2 maps to position 0 and state 3 to position 2. State 1 and any unknown state
            // map to the middle release position 1.
            switch (device.securityState) {
                case 2:
                    slideStatus = 0;
                    break;
                case 3:
                    slideStatus = 2;
                    break;
                case 1:
                default:
                    slideStatus = 1;
                    break;
            }
        }

        slider.setLocked(!enabled);
        slider.moveTo(sliderLayer, slideStatus, true);

        // From release (state 1) only secure and at home can be chosen; from any other state only
        // release can be chosen.
        secureLayer.setEnabled(enabled && device.securityState == 1);
        releaseLayer.setEnabled(enabled && device.securityState != 1);
        athomeLayer.setEnabled(enabled && device.securityState == 1);

        // The same rule is applied to the menu items through their ids 2, 3 and 4 from updateMenu.
        optionAdapter.setItemEnabled(2L, enabled && device.securityState == 1);
        optionAdapter.setItemEnabled(3L, enabled && device.securityState != 1);
        optionAdapter.setItemEnabled(4L, enabled && device.securityState == 1);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vigilance_slider;
    }

    /**
     * Registers the listener, then either redirects to device selection or binds all views and
     * connects. Binding order matters here. updateMenu needs requestButton from bindButtons and
     * the adapter from setupOptionMenu. updateControls needs the slider and its layers from
     * setupSlider.
     */
    @Override
    protected void setupContent(ViewGroup rootView) {
        deviceListener = new VigilanceDeviceListener();
        // The manager and the listener are set up before the early return below, so onResume and
        // onDestroyView can use them even when the view is never bound.
        vigilanceManager = com.tallazo.security.dra.DvrManager.getInstance();
        vigilanceManager.addListener(deviceListener);

        // 기기 선택
        if (restoreLastDevice() < 0) {
            // With no restorable device, the screen switches to device selection and passes this
            // menu's id along. None of the views here are bound, so the method must stop.
            final Bundle args = new Bundle();
            args.putInt("fragmentMenuId", getMenuId());
            final Fragment selectDeviceFragment = replaceFragment(SelectDeviceFragment.class);
            if (selectDeviceFragment != null) {
                selectDeviceFragment.setArguments(args);
            }
            return;
        }

        bindButtons(rootView);
        setupDeviceSelector(rootView);
        setupOptionMenu(rootView);
        bindStatusViews(rootView);
        updateMenu();
        setupSlider(rootView);

        final Device device = SessionManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        // A device outside service type 1, or a sub-account without the "100" permission, still
        // gets its views but with locked controls and no connection.
        if (device.serviceType != 1) {
            DialogUtils.showMessage(getMainActivity(), R.string.info, R.string.standalone_dev_vigilance);
            updateControls(false);
            return;
        }

        if (SessionManager.isSubAccount() && !device.hasPermission("100")) {
            DialogUtils.showMessage(getMainActivity(), R.string.info, R.string.no_permission_vigilance);
            updateControls(false);
            return;
        }

        final Account account = SessionManager.getAccount();
        vigilanceManager.connect(device, account, true, false);
    }

    @Override
    protected void setupDeviceSelector(ViewGroup rootView) {
        super.setupDeviceSelector(rootView);

        deviceAdapter.reload();
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Account account = SessionManager.getAccount();
                final Device device = (Device) deviceAdapter.getItem(i);
                if (device == null) {
                    return;
                }

                final Context context = getContext();
                if (context == null) {
                    return;
                }

                if (!device.supported) {
                    ToastUtil.showToast(context, R.string.external_device_not_support, Toast.LENGTH_SHORT);
                    return;
                }

                if (device.serviceType != 1) {
                    DialogUtils.showMessage(getMainActivity(), R.string.info, R.string.standalone_dev_vigilance);
                    return;
                }

                if (SessionManager.isSubAccount() && !device.hasPermission("100")) {
                    DialogUtils.showMessage(getMainActivity(), R.string.info, R.string.no_permission_vigilance);
                    return;
                }

                final Device prevDevice = SessionManager.getCurrentDevice();
                if (prevDevice != null && !prevDevice.deviceId.equals(device.deviceId)) {
                    deviceConnected = false;
                    updateControls(false);
                    slider.setReady(false);
                    vigilanceManager.disconnect(prevDevice);
                }

                device.connectMode = 1;
                vigilanceManager.connect(device, account, true, false);
            }
        });
    }

    @Override
    public int getMenuId() {
        return R.id.security_menu;
    }

    @Override
    protected void setupOptionMenu(ViewGroup rootView) {
        super.setupOptionMenu(rootView);

        optionMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch ((int) l) {
                    case 1:
                        requestButton.performClick();
                        break;
                    case 2:
                        // The button is used when it exists and is enabled. Otherwise the slider
                        // moves to the matching position, but only if that layer is enabled, which
                        // means the current state allows the change.
                        if (secureButton != null && secureButton.isEnabled()) {
                            secureButton.performClick();
                        } else if (secureLayer != null && secureLayer.isEnabled()) {
                            slider.moveTo(sliderLayer, 0, false);
                        }
                        break;
                    case 3:
                        if (releaseButton != null && releaseButton.isEnabled()) {
                            releaseButton.performClick();
                        } else if (releaseLayer != null && releaseLayer.isEnabled()) {
                            slider.moveTo(sliderLayer, 1, false);
                        }
                        break;
                    case 4:
                        if (athomeButton != null && athomeButton.isEnabled()) {
                            athomeButton.performClick();
                        } else if (athomeLayer != null && athomeLayer.isEnabled()) {
                            slider.moveTo(sliderLayer, 2, false);
                        }
                        break;
                    case 5:
                        refreshStatus();
                        break;
                    case 6:
                        accessControlButton.performClick();
                        break;
                    //no default
                }

                toggleOptionMenu(false);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 34576) {
            boolean enabled = true;
            if (resultCode == Activity.RESULT_OK) {
                final Account account = SessionManager.getAccount();
                final Device device = SessionManager.getCurrentDevice();
                final int error = vigilanceManager.changeSecurityState(device, account, 1);
                if (error != 0 && device != null) {
                    showFailureDialog(device, 0);
                    return;
                } else {
                    enabled = false;
                }
            }

            updateControls(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        vigilanceManager.addListener(deviceListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        vigilanceManager.removeListener(deviceListener);
        deviceListener = null;
    }

    @SuppressLint("StaticFieldLeak")
    private class ConnectWaitTask extends AsyncTask<Device, Void, Device> {
        @Override
        protected Device doInBackground(final Device... devices) {
            final Account account = SessionManager.getAccount();
            final Device device = devices[0];
            // retryCount-- > 0 allows exactly two attempts: the test sees 2 and then 1, and the
            // logged counts are 1 and 0. After each failed attempt, the last one included, the
            // thread sleeps for one second. Cancellation is checked only before an attempt.
            int retryCount = 2;
            while (retryCount-- > 0) {
                if (isCancelled()) {
                    return null;
                }

                if (ApiClient.requestDeviceStatus(account, device)) {
                    return device;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                if (DebugConfig.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + retryCount + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Device device) {
            // The result is dropped once the view, activity or context is gone, because the views
            // used below would no longer be on screen.
            if (viewDestroyed) {
                return;
            }

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            final Context context = getContext();
            if (context == null) {
                return;
            }

            // A null result, from two failed attempts or from cancellation, is treated the same as
            // a status above 399.
            if (device == null || device.statusCode > 399) {
                // 유효하지 않은 상태값을 받은 경우(네트워크 오류 등)
                ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // Errors 1103 and 1008 open the session-expired dialog, and 1009 opens the
            // duplicate-login dialog. These checks run before the success flag, so each of them
            // ends handling.
            if (device.errorCode == 1103 || device.errorCode == 1008) {
                DialogUtils.showSessionExpired(getMainActivity());
                return;
            } else if (device.errorCode == 1009) {
                DialogUtils.showDuplicateLogin(getMainActivity());
                return;
            }

            if (device.success) {
                areaText.setText(device.name);
                toggleDeviceList(false);
                updateMenu();
                updateControls(true);
            } else {
                DialogUtils.showResponseError(activity, device);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class VigilanceStartTask extends AsyncTask<Device, Void, Account> {
        Device device;

        @Override
        protected Account doInBackground(final Device... devices) {
            final Account account = SessionManager.getAccount();
            device = devices[0];
            // Same two-attempt loop as ConnectWaitTask, but it calls requestDeviceInfo with the
            // device id.
            int retryCount = 2;
            while (retryCount-- > 0) {
                if (isCancelled()) {
                    return null;
                }

                if (ApiClient.requestDeviceInfo(account, device.deviceId)) {
                    return account;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                if (DebugConfig.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + retryCount + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_device);
        }

        @Override
        protected void onPostExecute(final Account account) {
            if (viewDestroyed) {
                return;
            }

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            final Context context = getContext();
            if (context == null) {
                return;
            }

            // Hidden before the result checks so that every error path below leaves the overlay
            // closed.
            progressPopup.setVisibility(View.GONE);

            if (account == null || account.statusCode > 399) {
                // 유효하지 않은 상태값을 받은 경우(네트워크 오류 등)
                ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if (account.errorCode == 1103 || account.errorCode == 1008) {
                DialogUtils.showSessionExpired(getMainActivity());
                return;
            } else if (account.errorCode == 1009) {
                DialogUtils.showDuplicateLogin(getMainActivity());
                return;
            }

            if (!account.success) {
                DialogUtils.showResponseError(activity, account);
                return;
            }

            // Applies the same service-type and permission rule as refreshStatus; a device that
            // fails it is only logged.
            if (device.serviceType != 1 ||
                    (SessionManager.isSubAccount() && !device.hasPermission("100")))
            {
                Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
                return;
            }

            // Without an IP address no connect is attempted, and an error message is shown
            // instead.
            if (device.hasIpAddress()) {
                device.setAddress(device.remoteAddress);
                device.connectMode = 1;
                vigilanceManager.connect(device, account, true, false);
            } else {
                DialogUtils.showMessage(activity, R.string.error, R.string.dvr_no_ip);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AccessControlTask extends AsyncTask<Device, Void, Device> {
        @Override
        protected Device doInBackground(final Device... devices) {
            final Account account = SessionManager.getAccount();
            final Device device = devices[0];
            int retryCount = 2;
            while (retryCount-- > 0) {
                if (isCancelled()) {
                    return null;
                }

                if (ApiClient.requestDeviceStatus(account, device)) {
                    return device;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                if (DebugConfig.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + retryCount + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_default);
        }

        @Override
        protected void onPostExecute(final Device response) {
            if (viewDestroyed) {
                return;
            }

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            final Context context = getContext();
            if (context == null) {
                return;
            }

            progressPopup.setVisibility(View.GONE);

            if (response == null || response.statusCode > 399) {
                // 유효하지 않은 상태값을 받은 경우(네트워크 오류 등)
                ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if (response.errorCode == 1103 || response.errorCode == 1008) {
                DialogUtils.showSessionExpired(getMainActivity());
                return;
            } else if (response.errorCode == 1009) {
                DialogUtils.showDuplicateLogin(getMainActivity());
                return;
            }

            if (!response.success) {
                DialogUtils.showResponseError(activity, response);
                return;
            }

            // Access is refused while the state is secure (2) or at home (3). Any other state,
            // release included, tries to open access, and a false return is reported as a network
            // error.
            if (response.securityState == 2) {
                ToastUtil.showToast(context, R.string.access_control_deny_lock, Toast.LENGTH_LONG);
            } else if (response.securityState == 3) {
                ToastUtil.showToast(context, R.string.access_control_deny_athome, Toast.LENGTH_LONG);
            } else {
                if (vigilanceManager.openAccessControl(response, true)) {
                    ToastUtil.showToast(context, R.string.access_control_opened_msg, Toast.LENGTH_LONG);
                } else {
                    ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Receives connection and security events from the shared manager, which may concern any
     * device. Every handler that acts, except onConnecting, first compares deviceId with the
     * current device and ignores the event on a mismatch. Events this screen does not use have
     * empty bodies.
     */
    private class VigilanceDeviceListener implements com.tallazo.security.dra.DeviceEventListener {
        @Override
        public void onConnectInfoRequested(final Device device) {
            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }

            // A connect-info request cancels whatever task was running and starts
            // VigilanceStartTask, which ends by calling connect again with the remote address.
            cancelTask();
            currentTask = new VigilanceStartTask().execute(device);
        }

        @Override
        public void onSearchDayRequested(Device device) {

        }

        @Override
        public void onRecordEventsSearched(Device device) {

        }

        @Override
        public void onEndOfStream(final Device device) {
        }

        @Override
        public void onConnected(final Device device) {
            if (DebugConfig.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + device.name + " device connected");
            }

            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                // Marks the device connected, which later lets onDisconnectedByError offer a
                // reconnect, and unlocks the controls.
                deviceConnected = true;
                hideProgress();
            } else if (DebugConfig.debugMode) {
                Log.v("3R_Fragment", "[Connected] Device not matched, ignore");
            }
        }

        @Override
        public void onSensorData(Device device) {
        }

        @Override
        public void onAlarmChanged(final Device device) {
        }

        @Override
        public void onSecurityStateFailed(final Device device, final int result) {
            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                // The failure dialog runs first and calls updateControls(true); hideProgress then
                // repeats that call after marking the slider ready.
                showFailureDialog(device, result);
                hideProgress();
            } else if (DebugConfig.debugMode) {
                Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
            }
        }

        @Override
        public void onVideoLoss(Device device, int videoLossMap) {

        }

        @Override
        public void onSecurityStateChanged(final Device device, final int state) {
            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                // Shows the success dialog, then hides the overlay and re-enables the controls for
                // the new state, which also moves the slider to that state's position.
                showSuccessDialog(device);
                hideProgress();
            } else if (DebugConfig.debugMode) {
                Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
            }
        }

        @Override
        public void onPtzInfo(final Device device, final int ptzInfo) {
            // 미사용
        }

        @Override
        public void onDisconnecting(final Device device) {
            if (DebugConfig.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + device.name + " device disconnecting");
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Disconnecting] Device not matched, ignore");
                }
                return;
            }

            // Shows the disconnect message; the overlay stays until a later event hides it.
            showProgress(R.string.progress_disconnect);
        }

        @Override
        public void onDisconnected(final Device device) {
            if (DebugConfig.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + device.name + " device disconnected");
            }

            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Disconnected] Device not matched, ignore");
                }
                return;
            }

            deviceConnected = false;
            // Only the overlay is hidden here; the controls are left as they are.
            progressPopup.setVisibility(View.GONE);
        }

        @Override
        public void onDisconnectedByError(final Device device, final int errorCode) {
            if (DebugConfig.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + device.name + " device disconnected by error: " + errorCode);
            }

            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Disconnect by Error] Device not matched, ignore");
                }
                return;
            }

            progressPopup.setVisibility(View.GONE);

            // The flag is cleared before the dialog, so a second error for the same session shows
            // no second reconnect prompt.
            if (deviceConnected) {
                deviceConnected = false;
                if (dialog != null) {
                    dialog.dismiss();
                }

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(R.string.dvr_disconnected)
                        .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Account account = SessionManager.getAccount();
                                // Reconnect applies the same service-type and permission rule as
                                // elsewhere; if the rule fails, the dialog just closes.
                                if (device.serviceType != 1 ||
                                        (SessionManager.isSubAccount() && !device.hasPermission("100")))
                                {
                                    Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
                                } else {
                                    device.connectMode = 1;
                                    vigilanceManager.connect(device, account, true, false);
                                }
                                dialogInterface.dismiss();
                                dialog = null;
                            }
                        })
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                dialog = null;
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onPortUnavailable(final Device device) {
            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }

            // A port problem closes the overlay and shows a message, but leaves the controls
            // unchanged.
            progressPopup.setVisibility(View.GONE);
            DialogUtils.showMessage(getMainActivity(), R.string.error, R.string.dvr_no_port);
        }

        @Override
        public void onTourStatus(Device device, int tourStatus) {

        }

        @Override
        public void onDeviceNameChanged(final Device device) {
            if (viewDestroyed) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }

            areaText.setText(device.name);
        }

        @Override
        public void onFileProgress(Device device, boolean isProgress, int currentPackSize, String file) {

        }

        @Override
        public void onRecordStateChanged(Device device, boolean recording) {

        }

        @Override
        public void onConnectFailed(final Device device) {
            if (DebugConfig.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + device.name + " device connect failed");
            }

            if (viewDestroyed) {
                return;
            }

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            final Device currentDevice = SessionManager.getCurrentDevice();
            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v("3R_Fragment", "[Connect Failed] Device not matched, ignore");
                }
                return;
            }

            progressPopup.setVisibility(View.GONE);
            DialogUtils.showMessage(activity, R.string.error, R.string.dvr_error);
            updateControls(false);
        }

        @Override
        public void onConnecting(final Device device) {
            if (DebugConfig.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + device.name + " device connecting");
            }

            final Context context = getContext();
            if (context == null) {
                return;
            }

            deviceConnected = false;

            final SharedPreferences prefs = PrefsHelper.getPreferences(context);
            // apply() writes the preference asynchronously, so the main thread is not blocked.
            prefs.edit().putString("lastDevice", device.deviceId).apply();
            SessionManager.setCurrentDevice(device);
            device.prepareConnection();
            showProgress(R.string.progress_connect);
            slider.setReady(false);
            areaText.setText(device.name);
            updateControls(false);
            deviceAdapter.setSelectedDevice(device);
            deviceAdapter.notifyDataSetChanged();
            // The running task is cancelled and the status poll is started only when the device
            // already has an IP address.
            if (device.hasIpAddress()) {
                cancelTask();
                currentTask = new ConnectWaitTask().execute(device);
            }
        }
    }
}
