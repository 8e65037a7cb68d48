/*
 * Shows a device's cameras live or in playback, with a timeline, PTZ, talk, speaker, alarm
 * outputs, door opening, capture and recording, all driven from a button panel, an option menu and
 * gestures on the render view. connectDevice asks DvrManager to connect, and most
 * DeviceEventListener callbacks act only for the device SessionManager holds as current.
 * playTimestamp decides the mode, null meaning live, and restartStream, startLiveStream and
 * startPlaybackStream turn that into stream requests while StreamDataListener feeds frame sizes
 * and times to the render view and timeline. Delayed work such as reconnects, record event
 * searches, sensor polling, menu hiding and device release runs through the handler built in
 * createHandler, which drops its messages once the view is destroyed. Recording writes into a
 * cache folder that RecordSaveTask copies into media storage after the device reports the
 * recording stopped.
 */
package com.tallazo.security.fragment;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.AppPermissions;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.FileUtil;
import com.tallazo.security.common.FormatUtil;
import com.tallazo.security.common.MediaUtil;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.dra.Dra2JniLib;
import com.tallazo.security.dra.DvrManager;
import com.tallazo.security.manager.AudioPlayer;
import com.tallazo.security.manager.DeviceStore;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.model.TimeSegment;
import com.tallazo.security.network.AppSessionManager;
import com.tallazo.security.utils.DialogUtils;
import com.tallazo.security.utils.MediaFileManager;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RecordSearchDialog;
import com.tallazo.security.view.RenderListener;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;
import com.tallazo.security.view.frame.FrameData;
import com.tallazo.security.view.module.ClassicViewRenderModule;
import com.tallazo.security.view.module.MultiViewRenderModule;
import com.tallazo.security.view.module.PtzModule;
import com.tallazo.security.view.module.RenderModule;
import com.tallazo.security.view.module.SingleViewRenderModule;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.hcncctv.security.R;

/**
 * Most handlers read SessionManager's current device each time instead of keeping their own
 * reference, so a device switch reaches all of them at once; the mode follows from playTimestamp
 * and playMode together.
 */
public class LiveStreamFragment extends BaseMenuFragment {
    private static final String TAG = "3R_LiveSecure";

    /**
     * Bottom panel holding the buttons, the playback slider row and the PTZ function layer; it is
     * hidden and shown by its translationY, not by its visibility.
     */
    private ViewGroup buttonLayer;

    private RenderView renderView;
    private TimelineView timelineView;
    private Button viewerButton;
    private Button dispatchButton;
    private Button ptzControlButton;
    private Button captureButton;
    private Button recordButton;
    private Button alertButton;
    private Button alert2Button;
    private Button doorButton;
    private Button talkButton;
    private Button speakerButton;
    private Button osdToggleButton;
    private Button policeCallButton;
    private Button policeSmsButton;
    private Button calendarButton;
    private ImageButton liveButton;
    private SeekBar playRateSlider;
    private TextView toastText;
    private TextView securityAreaText;
    private CheckBox menuLockCheckBox;
    private View bottomMenuHandleLayer;
    private ImageButton bottomMenuShowButton;
    private Button ptzZoomButton;
    private Button ptzFocusButton;
    private Button ptzIrisButton;
    private Button ptzSpeedButton;
    private Button ptzPresetButton;
    private Button ptzOnePushButton;
    private Button ptzMenuButton;
    private Button ptzSelectButton;
    private HorizontalScrollView scrollView;
    private FrameLayout ptzFunctionLayer;
    private View ptzControlLayer;
    private ImageButton subMenuButton;
    private ImageButton subOptionButton;
    private OverlayButton overlayButton;
    private ViewGroup disconnectMessageLayer;
    private ViewGroup connectionProgressLayer;

    /**
     * At most one message dialog is kept here; each place in this class that shows a new one
     * dismisses the old one first.
     */
    private AlertDialog messageDialog = null;
    /**
     * Open while the user picks one of several recordings for a day; set back to null when it is
     * dismissed or cancelled.
     */
    private AlertDialog recordListDialog;
    private OverlayMenuListener overlayMenuListener;
    private DeviceEventListener deviceListener = null;
    private StreamDataListener streamListener = null;
    private MediaFileManager fileStore;
    private AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * Non-null while the calendar search dialog is open, and showCalendar does nothing while it
     * is.
     */
    private RecordSearchDialog recordSearchDialog = null;
    /**
     * DvrManager singleton fetched in setupContent; connection, stream, PTZ, alarm, recording and
     * audio requests all go through it.
     */
    private DvrManager draController = null;

    /**
     * Set while a recording runs and until RecordSaveTask has copied its files out; the code tests
     * it as the recording flag.
     */
    private String recordFolderPath = null;
    // Screen requested while a recording was being saved; RecordSaveTask shows it afterwards
    private BaseMenuFragment pendingFragment = null;
    /**
     * Automatic reconnects left. onConnected sets 5 and each MSG_RECONNECT_LIVE spends one, while
     * user-driven connects set 0, so a device gets automatic retries only after it has connected
     * once in this fragment.
     */
    private int connectRetryCount = 0;
    /**
     * Channel asked for by the launching arguments, -1 for none; restartStream opens it, and the
     * first frame received or a double tap clears it.
     */
    private int pendingChannel = -1;
    /**
     * Channels the stream was started for, one bit per channel, or -1 for all;
     * onVisibleChannelsChanged compares it with the visible set to decide whether a recording must
     * stop.
     */
    private int recordChannelMask = 0;
    /**
     * Position of the current device in deviceAdapter, the start point for flinging to the next
     * device.
     */
    private int deviceIndex = -1;
    /**
     * 0 for live and 1 for playback, as stored by updateMenuItems, and -1 before its first call;
     * sensor polling and the playback rate slider check it.
     */
    private int playMode = -1;
    /**
     * Speed sent with PTZ commands, from 1 up: the speed seek bar stores progress + 1 and drag
     * gestures store ceil(value) capped at 6.
     */
    private int ptzSpeed = 1;
    /**
     * Null in live; otherwise {year, month, day, hour, minute, second} of the playback position,
     * moved forward by key frames as playback runs.
     */
    private int[] playTimestamp = null;
    /**
     * Which of a day's recordings the day search asks for; searchRecordDay only gets it in
     * playback.
     */
    private int selectedRecordIndex = 0;
    /** Record event searches asked for whose answers have not come yet. */
    private int pendingSearches = 0;
    /** Answers to come up to that of reloadTimeline's last search, which restarts the stream. */
    private int answersToRestart = 0;
    /**
     * 0, 1 or 2: how far the bottom panel is slid in. 0 leaves only the handle showing, 1 also the
     * slider row and any PTZ function layer, 2 the whole panel.
     */
    private int bottomMenuState = 0;
    /**
     * State that a tap on the video restores when the panel is at 0; the show button stores it as
     * it cycles.
     */
    private int freeMenuState = 0;

    /**
     * Set by the to-settings button so the permission dialog's dismiss listener knows to open app
     * settings rather than only close.
     */
    private boolean settingPermissionPending = false;
    /**
     * Whether the all-channel view uses the classic module instead of the multi-view one; kept in
     * preferences under viewerTypeClassic.
     */
    private boolean classicViewer = false;
    private boolean talkOn = false;
    private boolean menuHidden = false;
    private boolean ptzMode = false;
    /**
     * Which action a storage grant resumes: true after requestRecording, false after captureFrame.
     */
    private boolean recordPending = false;
    /**
     * False until the first onResume ends, so only later resumes reconnect; the first connection
     * comes from initDevice.
     */
    private boolean resumed = false;

    /**
     * Whether the device list button and flinging between devices are offered; setupContent sets
     * it from permission "200" or sub account status.
     */
    private boolean dvrListEnabled = true;

    /**
     * Extra gates that setControlsEnabled puts on the two alarm output buttons.
     */
    private boolean alertEnabled = true;
    private boolean alert2Enabled = true;

    /**
     * Sub accounts are checked for permission "200" through SessionManager, other accounts through
     * their Account object.
     */
    public static boolean isAccessControlAllowed() {
        if (SessionManager.isSubAccount()) {
            return SessionManager.hasPermission("200");
        } else {
            return SessionManager.getAccount().hasPermission("200");
        }
    }

    /**
     * Turns both the title bar menu button and the sub menu button into back buttons that finish
     * the activity; setupContent calls it when the account has no security area. It needs
     * subMenuButton, which setupDeviceSelector binds.
     */
    private void setBackButton() {
        ImageButton menuButton = titleBar.findViewById(R.id.menu_btn);
        if (menuButton != null) {
            menuButton.setImageResource(R.drawable.icon_back_btn);
            menuButton.setOnClickListener(v->getMainActivity().finish());
        }
        subMenuButton.setImageResource(R.drawable.icon_back_btn);
        subMenuButton.setOnClickListener(v->getMainActivity().finish());
    }

    /**
     * Binds the playback rate slider, the PTZ layers and the toast text. Scrolling the button row
     * delays the menu auto-hide; that listener is only set above LOLLIPOP_MR1, because
     * View.setOnScrollChangeListener is not available below it.
     */
    private void initPlaybackSlider(ViewGroup fragmentLayer) {
        scrollView = fragmentLayer.findViewById(R.id.scroll_view);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                scheduleMenuHide();
            });
        }

        ptzFunctionLayer = fragmentLayer.findViewById(R.id.ptz_function_layer);
        playRateSlider = fragmentLayer.findViewById(R.id.playrate_slider);
        playRateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Changes reach the device only in playback while the play side is connected, at the
            // rate getPlaySpeed derives, so progress 11 sends x1.0 and 8 pauses. setProgress calls
            // from code land here too, which is why startLiveStream's reset to 11 sends nothing:
            // updateMenuItems has set playMode to 0 by then.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Device device = SessionManager.getCurrentDevice();
                if (device != null && device.playConnected) {
                    if (playMode == 1) {
                        double speed = getPlaySpeed();
                        String message;
                        if (speed == 0.0) {
                            message = "\u275A\u275A";
                        } else {
                            message = String.format(Locale.getDefault(), "x%.1f", speed);
                        }
                        showToast(message);
                        draController.setPlaybackRate(device, speed);
                    }
                } else {
                    Log.v(TAG, "Device not connected");
                }
            }

            // While the slider is dragged the auto-hide is cancelled, and releasing it schedules a
            // new one.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(MSG_HIDE_MENUS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleMenuHide();
            }
        });
        toastText = fragmentLayer.findViewById(R.id.toast_text);
        ptzControlLayer = fragmentLayer.findViewById(R.id.ptz_control_layer);
    }

    /**
     * Puts both layers straight at the offsets for bottomMenuState without animating, cancelling
     * any running slide first. Example for state 1 with a 300 px panel, a 40 px handle, a 60 px
     * slider row and no PTZ layer: translationY = 300 - 40 - 60 = 200, leaving the bottom 100 px
     * showing. Timeline updates run only in state 2.
     */
    private void restoreMenuPosition() {
        selectAreaLayer.animate().cancel();
        buttonLayer.animate().cancel();
        if (bottomMenuState == 2) {
            selectAreaLayer.setTranslationY(0);
            buttonLayer.setTranslationY(0);
            timelineView.resumeUpdate();
        } else {
            if (bottomMenuState == 1) {
                int y = buttonLayer.getHeight() - bottomMenuHandleLayer.getHeight()
                        - scrollView.getHeight();
                if (ptzFunctionLayer.getVisibility() == View.VISIBLE) {
                    y -= ptzFunctionLayer.getHeight();
                }
                selectAreaLayer.setTranslationY(0);
                buttonLayer.setTranslationY(y);
            } else {
                selectAreaLayer.setTranslationY(-selectAreaLayer.getHeight());
                buttonLayer.setTranslationY(buttonLayer.getHeight()
                        - bottomMenuHandleLayer.getHeight());
            }
            timelineView.pauseUpdate();
        }
    }

    /**
     * Collapses the panel to the state-1 offset, hides the handle and pushes the title area up by
     * its height; the panel layout listener in initTopMenu uses it when menuHidden is set. Unlike
     * setBottomMenuState it changes neither bottomMenuState nor the saved preferences.
     */
    private void slideMenus(boolean animate) {
        bottomMenuHandleLayer.setVisibility(View.INVISIBLE);
        int y = buttonLayer.getHeight() - bottomMenuHandleLayer.getHeight()
                - scrollView.getHeight();
        if (ptzFunctionLayer.getVisibility() == View.VISIBLE) {
            y -= ptzFunctionLayer.getHeight();
        }
        if (animate) {
            selectAreaLayer.animate()
                    .translationY(-selectAreaLayer.getHeight())
                    .setDuration(200L)
                    .setInterpolator(new AccelerateInterpolator())
                    .start();
            buttonLayer.animate()
                    .translationY(y)
                    .setDuration(200L)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else {
            selectAreaLayer.setTranslationY(-selectAreaLayer.getHeight());
            buttonLayer.setTranslationY(y);
        }
        timelineView.pauseUpdate();
    }

    /**
     * Logs in to the device on a worker thread and, on success, opens its access control for the
     * door button. The login is tried twice, one second apart, and a sleep follows the second
     * failure too, so a full failure returns null after about two seconds.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeviceConnectTask extends AsyncTask<Device, Void, Device> {

        @Override
        protected void onPreExecute() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            DialogUtils.showProgress(activity, R.string.progress_default);
        }

        @Override
        protected Device doInBackground(Device... params) {
            Account account = SessionManager.getAccount();
            int retryCount = 2;
            Device device = params[0];
            // retryCount-- > 0 runs the body with 2 and then 1, so the debug log reports 1 and
            // then 0 tries left.
            while (retryCount-- > 0) {
                if (isCancelled()) {
                    return null;
                }
                if (ApiClient.loginDevice(account, device)) {
                    return device;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
                if (DebugConfig.debugMode) {
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
                }
            }
            return null;
        }

        /**
         * Runs on the main thread and stops early when the view or host is gone. Only status codes
         * up to 399 go on to errorCode: 1103 and 1008 show the session expired dialog, 1009 the
         * duplicate login dialog, an unsuccessful answer the response error. After a success,
         * accessState 2 and 3 refuse with their own messages, and any other state opens the door
         * through draController.
         */
        @Override
        protected void onPostExecute(Device device) {
            if (viewDestroyed) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            DialogUtils.dismissProgress(activity);
            if (device != null && device.statusCode <= 399) {
                if (device.errorCode == 1103
                        || device.errorCode == 1008) {
                    DialogUtils.showSessionExpired(getMainActivity());
                } else if (device.errorCode == 1009) {
                    DialogUtils.showDuplicateLogin(getMainActivity());
                } else if (!device.success) {
                    DialogUtils.showResponseError(activity, device);
                } else {
                    if (device.accessState == 2) {
                        ToastUtil.showToast(context,
                                R.string.access_control_deny_lock, Toast.LENGTH_LONG);
                    } else if (device.accessState == 3) {
                        ToastUtil.showToast(context,
                            R.string.access_control_deny_athome, Toast.LENGTH_LONG);
                    } else {
                        if (draController.openAccessControl(device, true)) {
                            ToastUtil.showToast(context,
                                    R.string.access_control_opened_msg, Toast.LENGTH_LONG);
                        } else {
                            ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                        }
                    }
                }
            } else {
                ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Fetches connection info from the server for a device whose needsConnectInfo is set, with the
     * same two tries one second apart as DeviceConnectTask. The result is SessionManager's
     * Account, whose status and error codes onPostExecute reads.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectInfoTask extends AsyncTask<Device, Void, Account> {
        /**
         * Kept so onPostExecute can check whether the answer left the device an address.
         */
        Device device;

        @Override
        protected Account doInBackground(Device... params) {
            Account account = SessionManager.getAccount();
            int retryCount = 2;
            device = params[0];
            while (retryCount-- > 0) {
                if (isCancelled()) {
                    return null;
                }
                if (ApiClient.requestDeviceInfo(account, device.deviceId)) {
                    return account;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
                if (DebugConfig.debugMode) {
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
                }
            }
            return null;
        }

        /**
         * Closes the device list first. The error-code dialogs return at once; a success with an
         * address connects the current device and returns with the player kept. The no-address
         * dialog and the network-error toast both end in resetPlayerView, which shows the
         * disconnected layer.
         */
        @Override
        protected void onPostExecute(Account account) {
            if (viewDestroyed) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            toggleDeviceList(false);
            if (account != null && account.statusCode <= 399) {
                if (account.errorCode == 1103
                        || account.errorCode == 1008) {
                    DialogUtils.showSessionExpired(getMainActivity());
                    return;
                }
                if (account.errorCode == 1009) {
                    DialogUtils.showDuplicateLogin(getMainActivity());
                    return;
                }
                if (!account.success) {
                    DialogUtils.showResponseError(activity, account);
                    return;
                }
                // Connects SessionManager's current device, not this task's field. The listener
                // starts this task only after matching device.deviceId against the current device.
                if (device.hasIpAddress()) {
                    Device current = SessionManager.getCurrentDevice();
                    draController.connect(current, account, true, true);
                    return;
                }
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
                messageDialog = DialogUtils.showMessage(activity, R.string.error, R.string.dvr_no_ip);
            } else {
                ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
            resetPlayerView();
        }
    }

    /**
     * Keeps the render view's OSD flag, the OSD button and option item 10 in step, and redraws.
     */
    private void setOsdEnabled(boolean enabled) {
        renderView.osdEnabled = enabled;
        renderView.requestRender();
        osdToggleButton.setSelected(enabled);
        optionAdapter.setItemSelected(10L, enabled);
    }

    /**
     * Fills the PTZ function layer with plus and minus buttons shared by zoom, focus and iris;
     * getPtzAction reads which of those is selected at the moment of the press. A press sends that
     * command at ptzSpeed, and any release, cancel, outside or pointer-up sends 100 with speed 0,
     * the code every PTZ release in this class sends. Without a live connection the listeners
     * return false and leave the event unconsumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPtzZoomLayer() {
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        ptzFunctionLayer.removeAllViews();
        ViewGroup plusMinusLayer = (ViewGroup) View.inflate(context, R.layout.layer_ptz_plus_minus, null);
        ImageButton plusButton = plusMinusLayer.findViewById(R.id.plus_btn);
        plusButton.setOnTouchListener((v, event) -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    int code = getPtzAction(1);
                    draController.ptzCommand(device, renderView.getCurrentChannel(), code, ptzSpeed);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    draController.ptzCommand(device, renderView.getCurrentChannel(), 100, 0);
                    break;
            }
            return true;
        });
        ImageButton minusButton = plusMinusLayer.findViewById(R.id.minus_btn);
        minusButton.setOnTouchListener((v, event) -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    int code = getPtzAction(-1);
                    draController.ptzCommand(device, renderView.getCurrentChannel(), code, ptzSpeed);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    draController.ptzCommand(device, renderView.getCurrentChannel(), 100, 0);
                    break;
            }
            return true;
        });
        ptzFunctionLayer.addView(plusMinusLayer);
        ptzFunctionLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a three-digit preset picker. The hundreds picker has six positions shown as 0, 1, 2,
     * 0, 1, 2, and value % 3 recovers the shown digit; the preset sent is the shown number minus
     * one. Example: pickers at 4, 2 and 5 show 125 and send 1 * 100 + 2 * 10 + 5 - 1 = 124, with
     * code 23, 24 or 25 for the set, delete and call buttons. Showing 000 gives -1, which is
     * ignored.
     */
    private void showPtzPresetLayer() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ptzFunctionLayer.removeAllViews();
        ViewGroup presetLayer = (ViewGroup) View.inflate(context, R.layout.layer_ptz_preset, null);
        NumberPicker presetNum1 = presetLayer.findViewById(R.id.preset_num_1_input);
        NumberPicker presetNum2 = presetLayer.findViewById(R.id.preset_num_2_input);
        NumberPicker presetNum3 = presetLayer.findViewById(R.id.preset_num_3_input);
        presetNum1.setMinValue(0);
        presetNum2.setMinValue(0);
        presetNum3.setMinValue(0);
        presetNum1.setMaxValue(5);
        presetNum2.setMaxValue(9);
        presetNum3.setMaxValue(9);
        int color = AppPermissions.getColor(context, R.color.white);
        tintNumberPicker(presetNum1, color);
        tintNumberPicker(presetNum2, color);
        tintNumberPicker(presetNum3, color);
        String[] names = new String[] { "0", "1", "2", "0", "1", "2" };
        presetNum1.setDisplayedValues(names);
        Button setButton = presetLayer.findViewById(R.id.preset_set_btn);
        setButton.setText(R.string.ptz_func_set);
        setButton.setOnClickListener(v -> {
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.liveConnected) {
                return;
            }
            int preset = presetNum1.getValue() % 3 * 100
                    + presetNum2.getValue() * 10 + presetNum3.getValue() - 1;
            if (preset < 0) {
                return;
            }
            draController.ptzCommand(current, renderView.getCurrentChannel(), 23, preset);
        });
        Button delButton = presetLayer.findViewById(R.id.preset_del_btn);
        delButton.setText(R.string.ptz_func_delete);
        delButton.setOnClickListener(v -> {
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.liveConnected) {
                return;
            }
            int preset = presetNum1.getValue() % 3 * 100
                    + presetNum2.getValue() * 10 + presetNum3.getValue() - 1;
            if (preset < 0) {
                return;
            }
            draController.ptzCommand(current, renderView.getCurrentChannel(), 24, preset);
        });
        Button callButton = presetLayer.findViewById(R.id.preset_call_btn);
        callButton.setText(R.string.ptz_func_call);
        callButton.setOnClickListener(v -> {
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.liveConnected) {
                return;
            }
            int preset = presetNum1.getValue() % 3 * 100
                    + presetNum2.getValue() * 10 + presetNum3.getValue() - 1;
            if (preset < 0) {
                return;
            }
            draController.ptzCommand(current, renderView.getCurrentChannel(), 25, preset);
        });
        ptzFunctionLayer.addView(presetLayer);
        ptzFunctionLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a seek bar whose progress is ptzSpeed - 1, so progress 0 is speed 1. Moving it updates
     * ptzSpeed and the label at once and sends nothing to the device.
     */
    private void showPtzSpeedLayer() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ptzFunctionLayer.removeAllViews();
        String speedText = getString(R.string.ptz_func_speed) + " " + ptzSpeed;
        ViewGroup viewGroup = (ViewGroup) View.inflate(context,
            R.layout.layer_ptz_speed, null);
        TextView speedTextView = viewGroup.findViewById(R.id.ptz_speed_text);
        speedTextView.setText(speedText);
        SeekBar speedSeeker = viewGroup.findViewById(R.id.ptz_speed_seeker);
        speedSeeker.setProgress(ptzSpeed - 1);
        speedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ptzSpeed = progress + 1;
                String text = getString(R.string.ptz_func_speed) + " " + ptzSpeed;
                speedTextView.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ptzFunctionLayer.addView(viewGroup);
        ptzFunctionLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Colours the picker's wheel and its text. The wheel paint is NumberPicker's private
     * mSelectorWheelPaint field, read by reflection; when that read fails the exception is only
     * printed, and the text colour for that child is not set either, because setTextColor comes
     * after it in the same try.
     */
    private void tintNumberPicker(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(numberPicker);
                    if (paint != null) {
                        paint.setColor(color);
                    }
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Emptying and hiding the layer also removes its height from the state-1 panel offset.
     */
    private void hidePtzLayer() {
        ptzFunctionLayer.removeAllViews();
        ptzFunctionLayer.setVisibility(View.GONE);
    }

    /**
     * Switches to live for one channel or, with -1, all channels. Leaving playback turns the
     * speaker off; the rate slider is parked at 11 (x1.0) and disabled, and the timeline shows
     * 24:00:00. For one channel the mask is its bit, so channel 3 gives 1 << 3 = 8, passed with 0
     * as the last argument; for all channels 0 and -1 are passed and the mask becomes -1, with a
     * LIVE toast. Sensor polling is restarted at the end.
     */
    private void startLiveStream(int channel) {
        if (DebugConfig.debugMode) {
            Log.v(TAG, channel + "ch start live stream");
        }
        // Checked before playTimestamp is cleared: a non-null value means playback was running.
        if (playTimestamp != null) {
            toggleSpeaker(-1);
        }
        playTimestamp = null;
        updateDateLabel();
        if (DebugConfig.debugMode) {
            Log.i(TAG, "timeline set to 24h");
        }
        // updateMenuItems(0) comes before setControlsEnabled, which copies button states onto the
        // option items this call has just rebuilt.
        updateMenuItems(0);
        setControlsEnabled(true);
        timelineView.setTime(24, 0, 0);
        playRateSlider.setProgress(11);
        playRateSlider.setEnabled(false);
        liveButton.setSelected(true);
        ptzControlLayer.setVisibility(View.GONE);
        Device device = SessionManager.getCurrentDevice();
        if (channel == -1) {
            recordChannelMask = channel;
            draController.startLive(device, 0, channel);
            showToast("LIVE");
        } else {
            recordChannelMask = 1 << channel;
            draController.startLive(device, recordChannelMask, 0);
        }
        scheduleSenCamRequest();
    }

    /**
     * Needs playTimestamp set; its hour, minute and second place the timeline and, for all
     * channels, the toast. Recording, PTZ and talk are stopped first, since they belong to live.
     * Masks work as in startLiveStream, and the rate comes from the slider through getPlaySpeed.
     */
    private void startPlaybackStream(int channel) {
        if (recordFolderPath != null) {
            stopRecording();
        }
        setPtzMode(false);
        setTalk(false);
        updateMenuItems(1);
        setControlsEnabled(true);
        timelineView.setTime(playTimestamp[3], playTimestamp[4], playTimestamp[5]);
        playRateSlider.setEnabled(true);
        liveButton.setSelected(false);
        ptzControlLayer.setVisibility(View.GONE);
        Device device = SessionManager.getCurrentDevice();
        if (channel == -1) {
            recordChannelMask = channel;
            draController.startPlayback(device, 0, channel, playTimestamp, getPlaySpeed());
            showToast(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    playTimestamp[3], playTimestamp[4], playTimestamp[5]));
        } else {
            recordChannelMask = 1 << channel;
            draController.startPlayback(device, recordChannelMask, 0, playTimestamp, getPlaySpeed());
        }
    }

    /**
     * The first selected button among zoom, focus and iris decides the command, and direction > 0
     * picks the plus code. With none selected it returns 100, the code sent on release.
     */
    private int getPtzAction(int direction) {
        if (ptzZoomButton != null && ptzZoomButton.isSelected()) {
            if (direction > 0) {
                return 4;
            } else {
                return 5;
            }
        }
        if (ptzFocusButton != null && ptzFocusButton.isSelected()) {
            if (direction > 0) {
                return 6;
            } else {
                return 7;
            }
        }
        if (ptzIrisButton != null && ptzIrisButton.isSelected()) {
            if (direction > 0) {
                return 8;
            } else {
                return 9;
            }
        }
        return 100;
    }

    /**
     * Maps slider progress, which the option menu sets between 0 and 16, to a signed speed that
     * doubles per step away from 8. delta = |progress - 8| - 1 and speed = 2^delta * 0.25:
     * progress 9 gives 0.25, 11 gives 1.0 and 16 gives 32, while 8 gives 0 (pause). Below 8 the
     * same magnitudes are negated, so 7 gives -0.25 and 0 gives -32.
     */
    private double getPlaySpeed() {
        int progress = playRateSlider.getProgress();
        int delta = progress - 8;
        if (delta < 0) {
            delta = -delta;
        }
        delta--;
        double ratio = Math.pow(2.0, delta) * 0.25;
        if (progress == 8) {
            ratio = 0.0;
        } else if (progress < 8) {
            ratio = -ratio;
        }
        return ratio;
    }

    /**
     * Redraws the timeline for playTimestamp's day, or at 24:00:00 in live, and starts a new
     * record event search with the stream stopped; the matching answer in onRecordEventsSearched
     * restarts the stream. The speaker goes off, PTZ item 14 is disabled, and a periodic search
     * not yet sent is cancelled.
     */
    private void reloadTimeline() {
        toggleSpeaker(-1);
        timelineView.clear();
        if (playTimestamp == null) {
            timelineView.setTime(24, 0, 0);
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Change playback date, live");
                Log.i(TAG, "timeline set to 24h");
            }
        } else {
            timelineView.setTime(playTimestamp[3], playTimestamp[4], playTimestamp[5]);
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Change playback date: " + playTimestamp[0] + "-" + playTimestamp[1]
                        + "-" + playTimestamp[2]);
                Log.i(TAG, "timeline set to " + playTimestamp[3] + ":" + playTimestamp[4] + ":"
                        + playTimestamp[5]);
            }
        }
        setControlsEnabled(true);
        liveButton.setSelected(false);
        optionAdapter.setItemEnabled(14L, false);
        handler.removeMessages(MSG_SEARCH_RECORD_EVENTS);
        Device device = SessionManager.getCurrentDevice();
        draController.stopStream(device);
        if (draController.searchRecordEvents(device)) {
            // Example: with one periodic search still unanswered, pendingSearches becomes 2 and
            // answersToRestart 2, so only the second answer restarts the stream. If the search
            // cannot be sent, nothing is counted.
            answersToRestart = ++pendingSearches;
        }
        updateDateLabel();
    }

    /**
     * Takes seconds since midnight and splits them: 3725 gives hour 1, leaves 125, then minute 2
     * and second 5. From live it starts playback at today's date and that time; in playback it
     * seeks the running stream and moves the timeline. A paused slider (8) is set to 11, which
     * through the slider listener resumes at x1.0.
     */
    private void seekTimeline(int x) {
        boolean liveMode = false;
        if (playTimestamp == null) {
            // Live has no date of its own, so today's is used.
            playTimestamp = FormatUtil.toDateArray(System.currentTimeMillis());
            liveMode = true;
        }
        playTimestamp[3] = x / 3600;
        x -= playTimestamp[3] * 3600;
        playTimestamp[4] = x / 60;
        x -= playTimestamp[4] * 60;
        playTimestamp[5] = x;
        showToast(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                playTimestamp[3], playTimestamp[4], playTimestamp[5]));
        if (liveMode) {
            toggleSpeaker(-1);
            startPlaybackStream(renderView.getHighResChannel());
        } else {
            Device device = SessionManager.getCurrentDevice();
            draController.seekPlayback(device, playTimestamp);
            timelineView.setTime(playTimestamp[3], playTimestamp[4], playTimestamp[5]);
        }
        if (playRateSlider.getProgress() == 8) {
            playRateSlider.setProgress(11);
        }
    }

    /**
     * Refuses below 300 MB free, then creates a folder named by the current time in milliseconds
     * under the app's external cache dir and asks the device to record into it. recordFolderPath
     * is set before the request and cleared again on each failure path, and the record button and
     * item 4 show the outcome.
     */
    private void startRecording() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        long freeSpace = FileUtil.getFreeSpace();
        if (freeSpace < 314572800L) { // 300 MB
            Log.w(TAG, "Not enough space for recording: " + freeSpace + " byte(s)");
            if (messageDialog != null) {
                messageDialog.dismiss();
            }
            messageDialog = DialogUtils.showMessage(activity,
                    R.string.warning, R.string.not_enough_space);
            return;
        }
        File saveRecordFolder = context.getExternalCacheDir();
        if (saveRecordFolder == null || !saveRecordFolder.exists()) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        recordFolderPath = saveRecordFolder.getAbsolutePath() + File.separator + timestamp;
        File recordFolder = new File(recordFolderPath);

        if (!recordFolder.exists()) {
            if (!recordFolder.mkdirs()) {
                Log.e(TAG, "Failed to create save folder");
                recordFolderPath = null;
                return;
            }
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Create new save folder");
            }
        }
        Device device = SessionManager.getCurrentDevice();
        if (draController.startRecording(device, recordFolderPath)) {
            recordButton.setSelected(true);
            optionAdapter.setItemSelected(4L, true);
        } else {
            recordFolderPath = null;
            recordButton.setSelected(false);
            optionAdapter.setItemSelected(4L, false);
        }
    }

    /**
     * Shows the saving progress through the handler and asks the device to stop. The files are
     * copied later: onRecordStateChanged(false) starts RecordSaveTask, which also hides the
     * progress and clears recordFolderPath.
     */
    private void stopRecording() {
        if (recordFolderPath == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_SHOW_PROGRESS;
        message.arg1 = R.string.progress_recording;
        handler.sendMessage(message);
        Device device = SessionManager.getCurrentDevice();
        draController.stopRecording(device);
    }

    /**
     * Captures every visible channel. recordPending is cleared before the permission check so that
     * a storage grant arriving later resumes capture rather than recording; when the check fails
     * it has already started the request or dialog, and capture ends here.
     */
    private void captureFrame() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FrameData[] frames = renderView.getVisibleChannels();
        if (frames == null) {
            Log.w(TAG, "No frame for capture");
            ToastUtil.showToast(context, R.string.frame_capture_failed, Toast.LENGTH_SHORT);
            return;
        }
        recordPending = false;
        if (!checkCaptureStoragePermission()) {
            Log.i(TAG, "Storage permission not allowed");
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_SHOW_PROGRESS;
        message.arg1 = R.string.progress_capture;
        handler.sendMessage(message);
        currentTask = new CaptureTask().execute(frames);
    }

    /**
     * Explains the need and then starts the storage access request; the answer arrives in
     * onActivityResult under REQUEST_CODE_SAF, which resumes recording or capture. The dialog can
     * only be confirmed, not cancelled.
     */
    private void showSafDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_saf)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                MediaFileManager target = new MediaFileManager(context);
                target.requestSafAccess(LiveStreamFragment.this);
                dialog.dismiss();
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Below Q this is the runtime WRITE_EXTERNAL_STORAGE permission; from Q on, storage goes
     * through the storage access framework and a missing grant opens showSafDialog. True means the
     * caller may go on at once.
     */
    private boolean checkRecordStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "storagePremissionRequested",
                    MSG_PERMISSION_RECORD,
                    R.string.permission_desc_record);
        } else {
            if (fileStore.needsSafAccess()) {
                showSafDialog();
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as checkRecordStoragePermission, but with the capture message and
     * MSG_PERMISSION_STORAGE.
     */
    private boolean checkCaptureStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "storagePremissionRequested",
                    MSG_PERMISSION_STORAGE,
                    R.string.permission_desc_storage);
        } else {
            if (fileStore.needsSafAccess()) {
                showSafDialog();
                return false;
            }
        }
        return true;
    }

    /**
     * Starts or stops sending microphone audio to the current device. Turning it on needs
     * RECORD_AUDIO; without it talkOn keeps its value, and a later grant calls setTalk(true) from
     * onRequestPermissionsResult. Each buffer AudioPlayer delivers goes to the device and channel
     * current at that moment, not those current when talk started.
     */
    private void setTalk(boolean enabled) {
        if (enabled && !checkAudioPermission()) {
            Log.i(TAG, "Audio permission not allowed");
            return;
        }
        talkOn = enabled;
        if (enabled) {
            audioPlayer.start(8000, 1024,
                    new AudioPlayer.AudioDataListener() {

                        @Override
                        public void onAudioData(byte[] data, int size) {
                            Device device = SessionManager.getCurrentDevice();
                            draController.sendAudio(device, renderView.getCurrentChannel(),
                                    data, size);
                        }

                        @Override
                        public void onError(int errorCode) {
                            Log.e(TAG, "Audio read error: " + errorCode);
                        }
                    });
        } else {
            audioPlayer.stop();
        }
        talkButton.setSelected(talkOn);
        optionAdapter.setItemSelected(7L, talkOn);
    }

    /**
     * Sets which channel's audio plays, -1 for none, then reads device.audioChannel back so the
     * button and item 9 show the device's state rather than the request.
     */
    private void toggleSpeaker(int channel) {
        Device device = SessionManager.getCurrentDevice();
        if (device == null) {
            return;
        }
        draController.setAudioChannel(device, channel);
        boolean speakerOn = device.audioChannel > -1;
        speakerButton.setSelected(speakerOn);
        optionAdapter.setItemSelected(9L, speakerOn);
    }

    /**
     * Builds the screen in an order the helpers rely on: initRenderView before bindControlButtons,
     * whose OSD button reads renderView.osdEnabled; bindControlButtons before initOverlayButton,
     * which anchors to viewerButton; setupDeviceSelector before setBackButton, which uses
     * subMenuButton. initDevice comes last, once every view it may touch exists.
     */
    @Override
    protected void setupContent(ViewGroup contentLayer) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        deviceListener = new DeviceEventListener();
        draController = DvrManager.getInstance();
        streamListener = new StreamDataListener();

        Account account = SessionManager.getAccount();
        // Sub accounts always get the list; their device permission is checked on each connect and
        // when flinging to the next device instead.
        dvrListEnabled = account.hasPermission("200") || SessionManager.isSubAccount();
        fileStore = new MediaFileManager(context);
        initRenderView(contentLayer);
        initTimeline(contentLayer);
        bindControlButtons(contentLayer);
        bindConnectionLayer(contentLayer);
        initPlaybackSlider(contentLayer);
        initOverlayButton(contentLayer);
        setupDeviceSelector(contentLayer);
        setupOptionMenu(contentLayer);
        initTopMenu(contentLayer);
        String mySecurityAreaLabel = account.securityArea;
        // A missing or empty security area becomes an empty string, and the screen gets back
        // buttons in place of the side menu.
        if (mySecurityAreaLabel == null || mySecurityAreaLabel.isEmpty()) {
            account.securityArea = "";
            setBackButton();
        }
        updateButtonVisibility();
        updateViewerMenu();
        deviceAdapter.reload();
        initDevice();
    }

    /**
     * Picks the device to show: first the one getDeviceFromUri returns, then one from the fragment
     * arguments, then the current device. Both parsers run each time and each may set
     * playTimestamp, and the URI is read second, so its date wins. When the device list is
     * disabled, getDeviceFromUri returns the default device even without a URI. With no stored
     * index and neither source it hands over to device selection, passing this menu's id. The
     * connect is posted 100 ms later as MSG_DEVICE_CHANGED.
     */
    private void initDevice() {
        deviceIndex = restoreLastDevice();
        Device current = SessionManager.getCurrentDevice();
        Device bundledDevice = getDeviceFromArgs();
        Device schemeDevice = getDeviceFromUri();
        if (deviceIndex < 0 && bundledDevice == null && schemeDevice == null) {
            Bundle args = new Bundle();
            args.putInt("fragmentMenuId", R.id.live_stream_menu);
            Fragment next = replaceFragment(SelectDeviceFragment.class);
            if (next != null) {
                next.setArguments(args);
            }
            return;
        }
        Message message;
        if (schemeDevice != null) {
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Has DVR in scheme, change device");
            }
            SessionManager.setCurrentDevice(schemeDevice);
            message = Message.obtain();
            message.what = MSG_DEVICE_CHANGED;
            message.obj = schemeDevice;
            handler.sendMessageDelayed(message, 100L);
        } else if (bundledDevice == null) {
            if (current != null) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "No bundle, show current DVR live");
                }
                SessionManager.setCurrentDevice(current);
                message = Message.obtain();
                message.what = MSG_DEVICE_CHANGED;
                message.obj = current;
                handler.sendMessageDelayed(message, 100L);
            } else {
                if (DebugConfig.debugMode) {
                    Log.e(TAG, "No selected device");
                }
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                messageDialog = DialogUtils.showMessage(activity,
                        R.string.error, R.string.dvr_no_ip);
            }
        } else {
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Has DVR in bundle, change device");
            }
            SessionManager.setCurrentDevice(bundledDevice);
            message = Message.obtain();
            message.what = MSG_DEVICE_CHANGED;
            message.obj = bundledDevice;
            handler.sendMessageDelayed(message, 100L);
        }
        scheduleMenuHide();
    }

    /**
     * Reads a device id, channel and optional event time from the arguments. A known device
     * becomes the target with pendingChannel and playTimestamp taken from them, so the screen
     * opens in playback at the event time; the view is switched back to multi-view first. An
     * unknown id shows the not-found dialog and yields null.
     */
    private Device getDeviceFromArgs() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        IntentDeviceParser deviceParser = new IntentDeviceParser();
        if (deviceParser.parse(args)) {
            int targetIndex = findDeviceIndex(deviceParser.deviceId);
            Device target = getDevice(targetIndex);
            overlayMenuListener.switchToNormal();
            if (target != null) {
                pendingChannel = SessionManager.toChannelIndex(deviceParser.channel);
                if (deviceParser.eventTime != null) {
                    playTimestamp = FormatUtil.toDateArray(
                        FormatUtil.parseTime(deviceParser.eventTime, FormatUtil.FORMAT_DATE_TIME));
                } else {
                    playTimestamp = null;
                }
                updateDateLabel();
                if (deviceIndex != targetIndex) {
                    deviceIndex = targetIndex;
                }
                return target;
            } else {
                Log.e(TAG, "Device not found");
                showDeviceNotFound();
            }
        }
        return null;
    }

    /**
     * Builds an external device from the pending URI's id, pw, ip and port parameters, clearing
     * the URI first so it is handled once. id, ip and a non-negative port are required and a
     * missing pw becomes empty. date and time together start playback there, and name is appended
     * to the external prefix, else host:port. The device goes to the end of the adapter, so
     * deviceIndex is the old list size, and becomes SessionManager's external device with
     * permission "200". Without a URI it returns the default device when the list is disabled,
     * else null.
     */
    private Device getDeviceFromUri() {
        Device external, current = null;
        if (!dvrListEnabled) {
            current = SessionManager.getDefaultDevice();
        }
        Uri uri = SessionManager.getPendingUri();
        if (uri == null) {
            return current;
        }
        SessionManager.setPendingUri(null);
        String login = uri.getQueryParameter("id");
        String password = uri.getQueryParameter("pw");
        String address = uri.getQueryParameter("ip");
        // parseInt falls back to -1 for a missing or unparsable port, which the port check below
        // rejects.
        int portNumber = FormatUtil.parseInt(uri.getQueryParameter("port"), -1);
        if (login == null || login.isEmpty()) {
            Log.e(TAG, "No ID");
            return null;
        }
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "No IP or address");
            return null;
        }
        if (portNumber < 0) {
            Log.e(TAG, "No port");
            return null;
        }
        if (password == null) {
            password = "";
        }
        external = new Device();
        external.external = true;
        // The id joins login, password and the fixed word external with line breaks.
        external.deviceId = login + "\n" + password + "\nexternal";
        external.address = address;
        external.port = portNumber;
        external.name = getString(R.string.external_device_prefix);
        external.grantPermission("200");
        String deviceName = uri.getQueryParameter("name");
        String paramDate = uri.getQueryParameter("date");
        String paramTime = uri.getQueryParameter("time");
        if (paramDate == null || paramDate.isEmpty() || paramTime == null || paramTime.isEmpty()) {
            playTimestamp = null;
        } else {
            int[] converted = FormatUtil.toDateArray(FormatUtil.parseTime(paramDate + " " + paramTime,
                FormatUtil.FORMAT_DATE_TIME));
            // Copies the first six fields, the six that the rest of the class indexes.
            playTimestamp = new int[] {
                    converted[0], converted[1], converted[2],
                    converted[3], converted[4], converted[5],
            };
        }
        updateDateLabel();
        if (deviceName != null && !deviceName.isEmpty()) {
            external.name += deviceName;
        } else {
            external.name += address + ":" + portNumber;
        }
        List<Device> deviceList = SessionManager.getDeviceList();
        int index;
        if (deviceList != null) {
            index = deviceList.size();
        } else {
            index = 0;
        }
        deviceIndex = index;
        deviceAdapter.addDevice(external);
        SessionManager.resetExternalDevice();
        SessionManager.setExternalDevice(external);
        return external;
    }

    /**
     * Resets connection state and channel order, then connects the device again. The order is
     * saved only for devices that are not external.
     */
    private void reconnectDevice() {
        Device current = SessionManager.getCurrentDevice();
        if (current == null) {
            return;
        }
        current.resetState();
        renderView.resetSort();
        if (!current.external) {
            DeviceStore.save(current);
        }
        connectDevice(current);
    }

    /**
     * Turns off PTZ and talk and clears both alarm buttons and option items 5 and 6; used after an
     * error disconnect.
     */
    private void resetDeviceControls() {
        setPtzMode(false);
        setTalk(false);
        alertButton.setSelected(false);
        alert2Button.setSelected(false);
        optionAdapter.setItemSelected(5L, false);
        optionAdapter.setItemSelected(6L, false);
    }

    /**
     * Empties the render view and timeline and shows the disconnected layer with its reconnect
     * button, hiding the progress layer.
     */
    private void resetPlayerView() {
        renderView.setHighResChannel(-1);
        renderView.setChannelCount(0);
        timelineView.setChannelCount(0);
        timelineView.clear();
        disconnectMessageLayer.setVisibility(View.VISIBLE);
        connectionProgressLayer.setVisibility(View.GONE);
    }

    /**
     * Binds the panel's buttons. Most first require a live-connected current device and end by
     * scheduling the auto-hide, so the panel stays up 3 s after use.
     */
    private void bindControlButtons(ViewGroup contentLayer) {
        viewerButton = contentLayer.findViewById(R.id.viewer_btn);
        viewerButton.setSelected(classicViewer);
        viewerButton.setOnClickListener(v -> {
            if (ptzMode) {
                return;
            }
            overlayButton.toggle();
            scheduleMenuHide();
        });
        dispatchButton = contentLayer.findViewById(R.id.dispatch_btn);
        dispatchButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            openDispatchPopup();
            scheduleMenuHide();
        });

        ptzControlButton = contentLayer.findViewById(R.id.ptz_control_btn);
        ptzControlButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            setPtzMode(!ptzMode);
            scheduleMenuHide();
        });
        captureButton = contentLayer.findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            captureFrame();
            scheduleMenuHide();
        });

        recordButton = contentLayer.findViewById(R.id.record_btn);
        recordButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            if (recordFolderPath != null) {
                stopRecording();
            } else {
                requestRecording();
            }
            scheduleMenuHide();
        });
        alertButton = contentLayer.findViewById(R.id.alert_btn);
        alertButton.setOnClickListener(v -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }

            scheduleMenuHide();
            if (SessionManager.isSubAccount() && !device.hasPermission("201")) {
                ToastUtil.showToast(context,
                        R.string.no_permission_alarm_out_1, Toast.LENGTH_SHORT);
            } else {
                // Bit 0 of alarmOutState is output 1: the request turns it on when the bit is
                // clear and off when it is set. A sub account needs device permission "201"; other
                // accounts are not checked here.
                draController.setAlarmOut(device, 1, (device.alarmOutState & 0x1) == 0);
            }
        });
        alert2Button = contentLayer.findViewById(R.id.alert_2_btn);
        alert2Button.setOnClickListener(v -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            scheduleMenuHide();
            // Turning output 2 off needs no permission; turning it on needs "202" for sub accounts
            // and then the confirmation in confirmAlarmOut.
            if (alert2Button.isSelected()) {
                draController.setAlarmOut(device, 2, false);
            } else if (SessionManager.isSubAccount() && !device.hasPermission("202")) {
                ToastUtil.showToast(context,
                        R.string.no_permission_alarm_out_2, Toast.LENGTH_SHORT);
            } else {
                confirmAlarmOut(device);
            }
        });
        doorButton = contentLayer.findViewById(R.id.door_btn);
        doorButton.setOnClickListener(v -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            // Sub accounts need "100" on the device, other accounts on their Account; either way
            // DeviceConnectTask logs in and opens the door.
            if (SessionManager.isSubAccount()) {
                if (!device.hasPermission("100")) {
                    ToastUtil.showToast(context,
                            R.string.access_control_deny_permission, Toast.LENGTH_SHORT);
                } else {
                    currentTask = new DeviceConnectTask().execute(device);
                }
            } else {
                Account account = SessionManager.getAccount();
                if (!account.hasPermission("100")) {
                    ToastUtil.showToast(context,
                            R.string.access_control_deny_permission, Toast.LENGTH_SHORT);
                } else {
                    currentTask = new DeviceConnectTask().execute(device);
                }
            }
            scheduleMenuHide();
        });
        talkButton = contentLayer.findViewById(R.id.talk_btn);
        talkButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            setTalk(!talkOn);
            scheduleMenuHide();
        });
        speakerButton = contentLayer.findViewById(R.id.speaker_btn);
        speakerButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            toggleSpeaker(renderView.getCurrentChannel());
            scheduleMenuHide();
        });
        osdToggleButton = contentLayer.findViewById(R.id.osd_toggle_btn);
        osdToggleButton.setSelected(renderView.osdEnabled);
        osdToggleButton.setOnClickListener(v -> {
            setOsdEnabled(!renderView.osdEnabled);
            scheduleMenuHide();
        });
        policeCallButton = contentLayer.findViewById(R.id.police_call_btn);
        policeCallButton.setOnClickListener(v -> callPolice());
        policeSmsButton = contentLayer.findViewById(R.id.police_sms_btn);
        policeSmsButton.setOnClickListener(v -> callPolice());

        ptzZoomButton = contentLayer.findViewById(R.id.ptz_zoom_btn);
        // The zoom, focus, iris, speed and preset buttons act as one group: clearPtzTouch
        // deselects all five, then the tapped one is selected again and its layer shown, unless it
        // was already on, in which case the layer closes.
        ptzZoomButton.setOnClickListener(v -> {
            boolean nextState = !ptzZoomButton.isSelected();
            clearPtzTouch();
            if (nextState) {
                ptzZoomButton.setSelected(true);
                showPtzZoomLayer();
            } else {
                hidePtzLayer();
            }
        });
        ptzFocusButton = contentLayer.findViewById(R.id.ptz_focus_btn);
        // Focus and iris reuse the plus and minus layer; getPtzAction tells the three apart by
        // which button is selected.
        ptzFocusButton.setOnClickListener(v -> {
            boolean nextState = !ptzFocusButton.isSelected();
            clearPtzTouch();
            if (nextState) {
                ptzFocusButton.setSelected(true);
                showPtzZoomLayer();
            } else {
                hidePtzLayer();
            }
        });
        ptzIrisButton = contentLayer.findViewById(R.id.ptz_iris_btn);
        ptzIrisButton.setOnClickListener(v -> {
            boolean nextState = !ptzIrisButton.isSelected();
            clearPtzTouch();
            if (nextState) {
                ptzIrisButton.setSelected(true);
                showPtzZoomLayer();
            } else {
                hidePtzLayer();
            }
        });
        ptzSpeedButton = contentLayer.findViewById(R.id.ptz_speed_btn);
        ptzSpeedButton.setOnClickListener(v -> {
            boolean nextState = !ptzSpeedButton.isSelected();
            clearPtzTouch();
            if (nextState) {
                ptzSpeedButton.setSelected(true);
                showPtzSpeedLayer();
            } else {
                hidePtzLayer();
            }
        });
        ptzPresetButton = contentLayer.findViewById(R.id.ptz_preset_btn);
        ptzPresetButton.setOnClickListener(v -> {
            boolean nextState = !ptzPresetButton.isSelected();
            clearPtzTouch();
            if (nextState) {
                ptzPresetButton.setSelected(true);
                showPtzPresetLayer();
            } else {
                hidePtzLayer();
            }
        });
        ptzOnePushButton = contentLayer.findViewById(R.id.ptz_one_push_btn);
        ptzOnePushButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            // One-push, menu and select send the fixed codes 33, 29 and 31, with no release
            // command after them.
            draController.ptzCommand(device, renderView.getCurrentChannel(), 33, 1);
        });
        ptzMenuButton = contentLayer.findViewById(R.id.ptz_menu_btn);
        ptzMenuButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            draController.ptzCommand(device, renderView.getCurrentChannel(), 29, 0);
        });
        ptzSelectButton = contentLayer.findViewById(R.id.ptz_select_btn);
        ptzSelectButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            draController.ptzCommand(device, renderView.getCurrentChannel(), 31, 0);
        });
        calendarButton = contentLayer.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            showCalendar();
        });
        liveButton = contentLayer.findViewById(R.id.live_btn);
        // In live it only sets the timeline to 24:00:00. From playback it first redraws the
        // timeline when the played day is not today; the day search that follows reads
        // playTimestamp through onSearchDayRequested, which startLiveStream has cleared by then,
        // so it asks for today. Then live starts for the high-res channel, -1 for all.
        liveButton.setOnClickListener(v -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Live button activated");
            }
            if (playTimestamp == null) {
                timelineView.setTime(24, 0, 0);
            } else {
                if (!isLiveTime()) {
                    reloadTimeline();
                }
                renderView.clearFrames();
                startLiveStream(renderView.getHighResChannel());
            }
        });
    }

    /**
     * True in live, or when the playback day is today; only year, month and day are compared, so
     * today's playback at any hour counts.
     */
    private boolean isLiveTime() {
        if (playTimestamp == null) {
            return true;
        }
        int[] now = FormatUtil.toDateArray(System.currentTimeMillis());
        return now[0] == playTimestamp[0]
                && now[1] == playTimestamp[1]
                && now[2] == playTimestamp[2];
    }

    /**
     * Rebuilds the option menu for mode 0 (live) or 1 (playback) and stores the mode. Item ids are
     * the longs given to addItem and match the cases in setupOptionMenu; in live, access-control
     * devices get door item 15 in place of alert item 5. Without a live connection only reset sort
     * (17) is added, since it follows both branches.
     */
    private void updateMenuItems(int currentMode) {
        optionAdapter.clearItems();
        this.playMode = currentMode;
        Device device = SessionManager.getCurrentDevice();
        if (device != null && device.liveConnected) {
            if (playMode == 0) {
                optionAdapter.addItem(R.string.calendar, 1L);
                if (device.supportsDispatch()) {
                    optionAdapter.addItem(R.string.request_dispatch, 2L);
                }
                optionAdapter.addItem(R.string.ptz_control, 14L);
                optionAdapter.setItemSelected(14L, ptzMode);
                optionAdapter.addItem(R.string.capture_screen, 3L);
                optionAdapter.addItem(R.string.record, 4L);
                optionAdapter.setItemSelected(4L, recordFolderPath != null);
                if (device.supportsAccessControl()) {
                    optionAdapter.addItem(R.string.access_control_open, 15L);
                } else {
                    optionAdapter.addItem(R.string.play_alert, 5L);
                    optionAdapter.setItemSelected(5L, (device.alarmOutState & 0x01) != 0);
                    optionAdapter.setItemEnabled(5L, alertButton.isEnabled());
                }
                optionAdapter.addItem(R.string.talk, 7L);
                optionAdapter.setItemSelected(7L, talkOn);
                optionAdapter.addItem(R.string.speaker, 9L);
                optionAdapter.setItemSelected(9L, device.audioChannel > -1);
                optionAdapter.addItem(R.string.osd, 10L);
                optionAdapter.setItemSelected(10L, renderView.osdEnabled);
                optionAdapter.addItem(R.string.request_dispatch_police, 16L);
            } else if (playMode == 1) {
                optionAdapter.addItem(R.string.calendar, 1L);
                if (device.supportsDispatch()) {
                    optionAdapter.addItem(R.string.request_dispatch, 2L);
                }
                optionAdapter.addItem(R.string.capture_screen, 3L);
                if (device.supportsAccessControl()) {
                    optionAdapter.addItem(R.string.access_control_open, 15L);
                }
                optionAdapter.addItem(R.string.speaker, 9L);
                optionAdapter.setItemSelected(9L, device.audioChannel > -1);
                optionAdapter.addItem(R.string.osd, 10L);
                optionAdapter.setItemSelected(10L, renderView.osdEnabled);
                optionAdapter.addItem(R.string.request_dispatch_police, 16L);
                optionAdapter.addItem(R.string.playback_play, 8L);
                optionAdapter.addItem(R.string.playback_pause, 11L);
                optionAdapter.addItem(R.string.playback_ff, 13L);
                optionAdapter.addItem(R.string.playback_rew, 12L);
            }
        } else {
            Log.v(TAG, "Device not connected");
        }
        optionAdapter.addItem(R.string.reset_sort, 17L);
        optionAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each button's enabled and selected state onto its option item so the menu and the
     * panel agree. The playback items and reset sort follow the calendar button, which
     * setControlsEnabled enables whenever controls are enabled.
     */
    private void updateControlStates() {
        optionAdapter.setItemEnabled(1L, calendarButton.isEnabled());
        optionAdapter.setItemEnabled(2L, dispatchButton.isEnabled());
        optionAdapter.setItemEnabled(14L, ptzControlButton.isEnabled());
        optionAdapter.setItemSelected(14L, ptzControlButton.isSelected());
        optionAdapter.setItemEnabled(3L, captureButton.isEnabled());
        optionAdapter.setItemEnabled(4L, recordButton.isEnabled());
        optionAdapter.setItemSelected(4L, recordButton.isSelected());
        optionAdapter.setItemEnabled(15L, doorButton.isEnabled());
        optionAdapter.setItemEnabled(5L, alertButton.isEnabled());
        optionAdapter.setItemSelected(5L, alertButton.isSelected());
        optionAdapter.setItemEnabled(6L, alert2Button.isEnabled());
        optionAdapter.setItemSelected(6L, alert2Button.isSelected());
        optionAdapter.setItemEnabled(7L, talkButton.isEnabled());
        optionAdapter.setItemSelected(7L, talkOn);
        optionAdapter.setItemEnabled(9L, speakerButton.isEnabled());
        optionAdapter.setItemSelected(9L, speakerButton.isSelected());
        optionAdapter.setItemEnabled(10L, osdToggleButton.isEnabled());
        optionAdapter.setItemSelected(10L, osdToggleButton.isSelected());
        optionAdapter.setItemEnabled(16L,
                policeCallButton.isEnabled() || policeSmsButton.isEnabled());
        boolean playbackEnabled = calendarButton.isEnabled();
        optionAdapter.setItemEnabled(8L, playbackEnabled);
        optionAdapter.setItemEnabled(11L, playbackEnabled);
        optionAdapter.setItemEnabled(13L, playbackEnabled);
        optionAdapter.setItemEnabled(12L, playbackEnabled);
        optionAdapter.setItemEnabled(17L, playbackEnabled);
    }

    /**
     * The calendar button shows the year above month-day, for the playback day or for today.
     */
    private void updateDateLabel() {
        String text;
        if (playTimestamp == null) {
            int[] now = FormatUtil.toDateArray(System.currentTimeMillis());
            text = String.format(Locale.getDefault(), "%04d\n%02d-%02d",
                    now[0], now[1], now[2]);
        } else {
            text = String.format(Locale.getDefault(), "%04d\n%02d-%02d",
                    playTimestamp[0], playTimestamp[1], playTimestamp[2]);
        }
        calendarButton.setText(text);
    }

    /**
     * Enables the panel for the current device, or disables it when there is none. PTZ, record,
     * talk and both alarm outputs also need live mode, and the alarms their enable flags. Selected
     * states show only while enabled, and the result is copied onto the option menu at the end.
     */
    private void setControlsEnabled(boolean enabled) {
        Device device = SessionManager.getCurrentDevice();
        if (device == null) {
            enabled = false;
        }
        viewerButton.setEnabled(enabled);
        boolean canDispatch = enabled && device.supportsDispatch();
        dispatchButton.setEnabled(canDispatch);
        boolean liveMode = playTimestamp == null;
        ptzControlButton.setEnabled(enabled && liveMode);
        captureButton.setEnabled(enabled);
        recordButton.setEnabled(enabled && liveMode);
        talkButton.setEnabled(enabled && liveMode);
        speakerButton.setEnabled(enabled);
        osdToggleButton.setEnabled(enabled);
        doorButton.setEnabled(enabled);
        policeCallButton.setEnabled(enabled);
        policeSmsButton.setEnabled(enabled);
        alertButton.setEnabled(enabled && liveMode && alertEnabled);
        alert2Button.setEnabled(enabled && liveMode && alert2Enabled);
        calendarButton.setEnabled(enabled);
        liveButton.setEnabled(enabled);
        ptzControlButton.setSelected(enabled && ptzMode);
        recordButton.setSelected(enabled && recordFolderPath != null);
        talkButton.setSelected(enabled && talkOn);
        speakerButton.setSelected(enabled && device.audioChannel > -1);
        osdToggleButton.setSelected(enabled && renderView.osdEnabled);
        alertButton.setSelected(enabled && (device.alarmOutState & 0x01) != 0);
        alert2Button.setSelected(enabled && (device.alarmOutState & 0x02) != 0);
        updateControlStates();
    }

    /**
     * Lists a day's recordings as 1 to n. Picking one stores its index and reloads the timeline so
     * the next day search asks for it; cancelling reloads with the index left at 0, as onSearched
     * set it.
     */
    private void showRecordList(int recordCount) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (int i = 0; i < recordCount; i++) {
            arrayAdapter.add(getString(R.string.select_record_index, i + 1));
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(arrayAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.gray_d7);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedRecordIndex = position;
            reloadTimeline();
            recordListDialog.dismiss();
            recordListDialog = null;
        });
        recordListDialog = new AlertDialog.Builder(activity)
            .setView(listView)
            .setOnCancelListener(dialog -> {
                reloadTimeline();
                recordListDialog.dismiss();
                recordListDialog = null;
            })
            .setCancelable(true)
            .show();
    }

    /**
     * Opens the record search dialog for the playback day or today, stopping recording and the
     * stream while it is open. Cancelling restarts the stream as it was. A search with no
     * recordings shows a toast and leaves the dialog open; otherwise the found time becomes
     * playTimestamp and the timeline reloads, with a list offered too when the day has several
     * recordings, and a paused rate goes back to x1.0.
     */
    private void showCalendar() {
        if (recordSearchDialog != null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (playTimestamp != null) {
            timelineView.savePosition(playTimestamp);
        }
        int[] day = playTimestamp;
        if (day == null) {
            day = FormatUtil.toDateArray(System.currentTimeMillis());
        }
        if (recordFolderPath != null) {
            stopRecording();
        }
        Device device = SessionManager.getCurrentDevice();
        draController.stopStream(device);
        recordSearchDialog = new RecordSearchDialog(activity, day, new RecordSearchDialog.RecordSearchListener() {
            @Override
            public void onCancelled() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                restartStream();
                recordSearchDialog.dismiss(activity);
                recordSearchDialog = null;
            }

            @Override
            public void onSearched(int[] timestamps, int recordCount) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (recordCount < 1) {
                    ToastUtil.showToast(context, R.string.no_record_data, Toast.LENGTH_SHORT);
                } else {
                    if (timestamps != null) {
                        playTimestamp = timestamps;
                        selectedRecordIndex = 0;
                        if (recordCount > 1) {
                            showRecordList(recordCount);
                        }
                        reloadTimeline();
                    } else {
                        restartStream();
                    }
                    if (playRateSlider.getProgress() == 8) {
                        playRateSlider.setProgress(11);
                    }
                    recordSearchDialog.dismiss(activity);
                    recordSearchDialog = null;
                }
            }
        });
    }

    /**
     * Restarts the stream that fits playTimestamp, returning when either side is suspended or that
     * side is not connected. It loads channel names (from the device when the name mode is 0, else
     * CH 1, CH 2 and on), the device's channel order and channel count first. pendingChannel wins
     * over the high-res channel, and applyHighResChannel then switches the view module to match.
     */
    private void restartStream() {
        if (DebugConfig.debugMode) {
            Log.v(TAG, "startPlayByTimestamp");
        }
        Device device = SessionManager.getCurrentDevice();
        if (device == null || device.liveSuspended || device.playSuspended) {
            return;
        }
        if (recordFolderPath != null) {
            stopRecording();
        }
        int desiredChannel;
        if (playTimestamp == null) {
            if (!device.liveConnected) {
                return;
            }
            int channels = device.channelCount;
            int channelNameMode = SessionManager.getChannelNameMode();
            if (channelNameMode == 0) {
                loadChannelNames(channels);
            } else {
                setDefaultChannelNames(channels);
            }
            renderView.setSort(device.channelOrder);
            renderView.setChannelCount(channels);
            timelineView.setChannelCount(channels);
            if (pendingChannel < 0) {
                startLiveStream(renderView.getHighResChannel());
                desiredChannel = renderView.getHighResChannel();
            } else {
                startLiveStream(pendingChannel);
                desiredChannel = pendingChannel;
            }
        } else {
            if (!device.playConnected) {
                return;
            }
            int channels = device.channelCount;
            int channelNameMode = SessionManager.getChannelNameMode();
            if (channelNameMode == 0) {
                loadChannelNames(channels);
            } else {
                setDefaultChannelNames(channels);
            }
            renderView.setSort(device.channelOrder);
            renderView.setChannelCount(channels);
            timelineView.setChannelCount(channels);
            if (pendingChannel < 0) {
                startPlaybackStream(renderView.getHighResChannel());
                desiredChannel = renderView.getHighResChannel();
            } else {
                startPlaybackStream(pendingChannel);
                desiredChannel = pendingChannel;
            }
        }
        applyHighResChannel(desiredChannel);
        renderView.applyChannelLayout();
    }

    /**
     * Receives DvrManager's connection and data callbacks. Most handlers first check that the view
     * still exists and that the device is SessionManager's current one, and ignore the callback
     * otherwise.
     */
    private class DeviceEventListener implements com.tallazo.security.dra.DeviceEventListener {

        @Override
        public void onDeviceNameChanged(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Device name changed] Device not matched, ignore");
                }
                return;
            }
            securityAreaText.setText(device.name);
        }

        /**
         * Acts only in live: reads each channel's sensor string from the native library, draws the
         * non-empty ones, and schedules the next request a second on. MSG_SEND_SEN_CAM_REQUEST
         * asks and this callback answers, so together they keep polling while live runs.
         */
        @Override
        public void onSensorData(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[SenCam] Device not matched, ignore");
                }
                return;
            }
            if (playMode != 0) {
                return;
            }
            for (int i = 0; i < device.channelCount; i++) {
                String senCamValue = Dra2JniLib.byteArrToString(
                        Dra2JniLib.draLiveGetSenCamValue(device.liveHandle, i));
                if (senCamValue != null && !senCamValue.isEmpty()) {
                    showSensorData(i, senCamValue);
                }
            }
            scheduleSenCamRequest();
        }

        /**
         * Also called from onDisconnected and onDisconnectedByError when one side is still up. For
         * the current device it grants five reconnect tries, saves the device, hides the
         * connection layers, rebuilds menu and controls, restarts the stream, posts the first
         * record event search 2 s later and restarts sensor polling.
         */
        @Override
        public void onConnected(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device connected");
                securityAreaText.setText(device.name);
            }
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current != null && current.deviceId.equals(device.deviceId)) {
                connectRetryCount = 5;
                DeviceStore.save(device);
                hideConnectionLayers();
                updateMenuItems(playMode);
                setControlsEnabled(true);
                restartStream();
                Message message = Message.obtain();
                message.what = MSG_SEARCH_RECORD_EVENTS;
                message.obj = device;
                handler.sendMessageDelayed(message, 2000L);
                scheduleSenCamRequest();
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connected] Device not matched, ignore");
                }
            }
        }

        /**
         * Runs without the view or device checks: it makes this device current, stores it as
         * lastDevice unless external, shows the progress layer, disables controls and closes
         * overlays. The dispatch, door and alert buttons are shown or hidden by the device's
         * capabilities, and the device list marks it selected.
         */
        @Override
        public void onConnecting(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device connecting");
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            SessionManager.setCurrentDevice(device);
            if (!device.external) {
                PrefsHelper.getPreferences(context).edit()
                        .putString("lastDevice", device.deviceId)
                        .apply();
                device.prepareConnection();
            }
            connectionProgressLayer.setVisibility(View.VISIBLE);
            resetLayoutState();
            setControlsEnabled(false);
            LiveStreamFragment.super.closeOverlays();
            if (!device.needsConnectInfo) {
                if (DebugConfig.debugMode) {
                    Log.i(TAG, "[CONN] " + device.name + " is local device. Ignore server data.");
                }
            }
            dispatchButton.setVisibility(device.supportsDispatch() ? View.VISIBLE : View.GONE);
            doorButton.setVisibility(device.supportsAccessControl() ? View.VISIBLE : View.GONE);
            alertButton.setVisibility(device.supportsAccessControl() ? View.GONE : View.VISIBLE);
            securityAreaText.setText(device.name);
            deviceAdapter.setSelectedDevice(device);
            deviceAdapter.notifyDataSetChanged();
        }

        /**
         * Decides how to get what the connection lacks: server info through ConnectInfoTask when
         * needsConnectInfo is set, a login dialog when there is no login token, otherwise the port
         * unavailable path.
         */
        @Override
        public void onConnectInfoRequested(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            if (device.needsConnectInfo) {
                LiveStreamFragment.super.closeOverlays();
                currentTask = new ConnectInfoTask().execute(device);
            } else if (device.loginToken == null || device.loginToken.isEmpty()) {
                showLoginDialog(device);
            } else {
                onPortUnavailable(device);
            }
        }

        /**
         * Shows the no-port error and resets the player; also reached from onConnectInfoRequested
         * for a device that has a login token.
         */
        @Override
        public void onPortUnavailable(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            if (messageDialog != null) {
                messageDialog.dismiss();
            }
            messageDialog = DialogUtils.showMessage(getMainActivity(),
                    R.string.error, R.string.dvr_no_port);
            resetPlayerView();
            if (device.needsConnectInfo) {
                // Devices served by the server lose their cached address, ports and host name
                // here. resetHandles(-1) runs for every device.
                device.address = null;
                device.port = 0;
                device.localAddress = null;
                device.localPort = 0;
                device.hostName = null;
            }
            device.resetHandles(-1);
        }

        @Override
        public void onSearchDayRequested(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Search DI] Device not matched, ignore");
                }
                return;
            }
            int[] day = playTimestamp;
            if (day == null) {
                day = FormatUtil.toDateArray(System.currentTimeMillis());
            }
            // The picked recording belongs to the picked day; live shows the day's first.
            draController.searchRecordDay(device, day[0], day[1], day[2],
                    playTimestamp == null ? 0 : selectedRecordIndex);
        }

        /**
         * Any device reporting a stopped recording starts RecordSaveTask, with no current-device
         * check; a started recording needs nothing here.
         */
        @Override
        public void onRecordStateChanged(Device device, boolean recording) {
            if (viewDestroyed) {
                return;
            }
            if (!recording) {
                currentTask = new RecordSaveTask().execute();
            }
        }

        /**
         * Clears the device's userId and password first, before the current-device check, so this
         * happens for whichever device disconnects. For the current one it stops sensor polling
         * and searches, stops recording, empties the views, ends PTZ and talk and disables
         * controls, with the progress layer up.
         */
        @Override
        public void onDisconnecting(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device disconnecting");
            }
            device.userId = null;
            device.password = null;
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Disconnecting] Device not matched, ignore");
                }
                return;
            }
            handler.removeMessages(MSG_SEND_SEN_CAM_REQUEST);
            handler.removeMessages(MSG_SEARCH_RECORD_EVENTS);
            connectionProgressLayer.setVisibility(View.VISIBLE);
            if (recordFolderPath != null) {
                stopRecording();
            }
            renderView.setHighResChannel(-1);
            renderView.setChannelCount(0);
            timelineView.setChannelCount(0);
            timelineView.clear();
            if (ptzMode) {
                setPtzMode(false);
            }
            if (talkOn) {
                setTalk(false);
            }
            alertButton.setSelected(false);
            alert2Button.setSelected(false);
            setControlsEnabled(false);
        }

        /**
         * A device with one side still connected is handled as connected. Without network only the
         * progress layer is hidden, isNetworkConnected having already reset the player. Otherwise
         * the player is reset and, while tries remain, a reconnect is posted 500 ms later.
         */
        @Override
        public void onDisconnected(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device disconnected");
            }
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Disconnected] Device not matched, ignore");
                }
                return;
            }
            if (device.liveConnected || device.playConnected) {
                Log.w(TAG, "[CONN] Partial connection: " +
                        ((device.liveConnected) ? "live" : "play") + " only");
                onConnected(device);
                return;
            }
            if (!isNetworkConnected()) {
                connectionProgressLayer.setVisibility(View.GONE);
                return;
            }
            resetPlayerView();
            connectionProgressLayer.setVisibility(View.GONE);
            if (connectRetryCount > 0) {
                Message message = Message.obtain();
                message.what = MSG_RECONNECT_LIVE;
                message.obj = device;
                handler.sendMessageDelayed(message, 500L);
            }
        }

        /**
         * Like onDisconnected, but it also clears the frames and resets PTZ, talk and alarm
         * buttons, and it does not check the network.
         */
        @Override
        public void onDisconnectedByError(Device device, int error) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device disconnected by error: " + error);
            }
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Disconnect by Error] Device not matched, ignore");
                }
                return;
            }
            if (device.liveConnected || device.playConnected) {
                Log.w(TAG, "[CONN] Partial connection: " +
                        ((device.liveConnected) ? "live" : "play") + " only");
                onConnected(device);
                return;
            }
            renderView.clearFrames();
            resetDeviceControls();
            resetPlayerView();
            if (connectRetryCount > 0) {
                Message message = Message.obtain();
                message.what = MSG_RECONNECT_LIVE;
                message.obj = device;
                handler.sendMessageDelayed(message, 500);
            }
        }

        /**
         * Saves the device state, then retries in 500 ms while tries remain. With none left it
         * shows the device error only while AppSessionManager reports a connection, and disables
         * and resets the player either way.
         */
        @Override
        public void onConnectFailed(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device connect failed");
            }
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connect Failed] Device not matched, ignore");
                }
                return;
            }
            DeviceStore.save(device);
            Context context = getContext();
            if (context == null) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (connectRetryCount > 0) {
                Message message = Message.obtain();
                message.what = MSG_RECONNECT_LIVE;
                message.obj = device;
                handler.sendMessageDelayed(message, 500);
                return;
            }
            if (AppSessionManager.isConnected()) {
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
                messageDialog = DialogUtils.showMessage(activity,
                        R.string.error, R.string.dvr_error);
            }
            setControlsEnabled(false);
            resetPlayerView();
        }


        @Override
        public void onFileProgress(Device device,
                      boolean isProgress,
                      int currentPackSize,
                      String file) {
        }

        /**
         * Bit i of the map clears channel i: 0b0101 clears channels 0 and 2.
         */
        @Override
        public void onVideoLoss(Device device, int videoLossMap) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Video loss] Device not matched, ignore");
                }
                return;
            }
            for (int i = 0; i < renderView.getChannelCount(); i++) {
                if (((1 << i) & videoLossMap) != 0) {
                    renderView.clearFrame(i);
                }
            }
        }

        /**
         * The alarm buttons and items follow the device's alarmOutState through
         * updateAlarmButtons.
         */
        @Override
        public void onAlarmChanged(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Alarm changed] Device not matched, ignore");
                }
                return;
            }
            updateAlarmButtons();
        }

        @Override
        public void onPtzInfo(Device device, int ptzIrAll) {

        }

        @Override
        public void onTourStatus(Device device, int mapTourStatus) {

        }

        /**
         * Setting the slider to 8 also runs its listener, which in playback sends the pause rate.
         */
        @Override
        public void onEndOfStream(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[End of stream] Device not matched, ignore");
                }
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            ToastUtil.showToast(context, R.string.dvr_eof, Toast.LENGTH_SHORT);
            playRateSlider.setProgress(8);
        }

        @Override
        public void onSecurityStateFailed(Device device, int isSubDev) {
        }

        /**
         * Each answer hides the progress layer, rebuilds menu and controls and lowers the pending
         * count, never below 0. Segments go one per channel into the timeline's record and event
         * rows. A missing result is asked for again in 10 s; a present one is refreshed every 10 s
         * only while the timeline shows today.
         */
        @Override
        public void onRecordEventsSearched(Device device) {
            if (viewDestroyed) {
                return;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null || !current.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Search REI] Device not matched, ignore");
                }
                return;
            }
            connectionProgressLayer.setVisibility(View.GONE);
            updateMenuItems(playMode);
            setControlsEnabled(true);
            pendingSearches = Math.max(0, pendingSearches - 1);
            // Answers come in the order asked. That of reloadTimeline's last search starts the
            // stream that it stopped, and the answers before it do not. Otherwise a stream that
            // already runs (today's search is refreshed every 10 s) goes on, and so does its
            // recording.
            if (answersToRestart > 0 ? --answersToRestart == 0
                    : !device.liveStreamActive && !device.playStreamActive) {
                restartStream();
            }
            TimeSegment[] segments = draController.getRecordSegments(device);
            if (segments == null) {
                handler.removeMessages(MSG_SEARCH_RECORD_EVENTS);
                handler.sendEmptyMessageDelayed(MSG_SEARCH_RECORD_EVENTS, 10000L);
                return;
            }
            for (int i = 0; i < segments.length; i++) {
                TimeSegment timeSegment = segments[i];
                timelineView.setRecordData(i, timeSegment.getRecordData());
                timelineView.setEventData(i, timeSegment.getEventData());
            }
            if (isLiveTime()) {
                handler.removeMessages(MSG_SEARCH_RECORD_EVENTS);
                handler.sendEmptyMessageDelayed(MSG_SEARCH_RECORD_EVENTS, 10000L);
            }
        }

        @Override
        public void onSecurityStateChanged(Device device, int status) {

        }
    }

    /**
     * Handles the viewer overlay: tag c selects classic, s the multi-view, and digits a column
     * count. Any choice first stops a running recording.
     */
    private class OverlayMenuListener implements OverlayButton.OnOverlayListener {
        /**
         * Only acts from a non-classic module. The current channel stays shown alone only when the
         * old module had one column; with more columns the view returns to all channels. The new
         * module copies the old one's state and the choice is saved.
         */
        private void switchToClassic() {
            Context context = getContext();
            if (context == null) {
                return;
            }
            SharedPreferences prefs = PrefsHelper.getPreferences(context);
            RenderModule module = renderView.getRenderModule();
            if (module == null || module instanceof ClassicViewRenderModule) {
                return;
            }
            int channel = renderView.getCurrentChannel();
            int columns = module.getColumnCount();
            if (columns > 1) {
                channel = -1;
            }
            classicViewer = true;
            prefs.edit().putBoolean("viewerTypeClassic", true).apply();
            ClassicViewRenderModule next = new ClassicViewRenderModule();
            next.copyStateFrom(module);
            renderView.setRenderModule(next);
            renderView.resetLayout();
            renderView.requestRender();
            updateViewerMenu();
            if (channel < 0) {
                applyHighResChannel(-1);
            } else {
                selectChannel(channel);
            }
        }

        /**
         * A single-view module becomes a one-column multi-view; others keep their column count
         * through copyStateFrom. The choice is saved and the view ends on all channels.
         */
        private void switchToNormal() {
            Context context = getContext();
            if (context == null) {
                return;
            }
            SharedPreferences prefs = PrefsHelper.getPreferences(context);
            RenderModule module = renderView.getRenderModule();
            if (module == null || module instanceof MultiViewRenderModule) {
                return;
            }
            classicViewer = false;
            prefs.edit().putBoolean("viewerTypeClassic", false).apply();
            MultiViewRenderModule next = new MultiViewRenderModule();
            next.copyStateFrom(module);
            if (module instanceof SingleViewRenderModule) {
                next.setColumnCount(1);
            }
            renderView.setRenderModule(next);
            renderView.resetLayout();
            renderView.requestRender();
            updateViewerMenu();
            applyHighResChannel(-1);
        }

        /**
         * Counts below 1 are ignored, and a tag that does not parse arrives as 1 from
         * onButtonClicked. In single view the count is set and the view returns to all channels;
         * otherwise it is saved as viewerColumnCount and applied in place.
         */
        private void setColumnCount(int columnCount) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            SharedPreferences prefs = PrefsHelper.getPreferences(context);
            RenderModule module = renderView.getRenderModule();
            if (module == null) {
                return;
            }
            if (columnCount < 1) {
                return;
            }
            // In classic view, one column selects the channel under currentChannel instead of
            // changing the module.
            if (columnCount == 1 && module instanceof ClassicViewRenderModule) {
                FrameData frame = renderView.getFrameData(renderView.currentChannel);
                if (frame != null) {
                    selectChannel(frame.channel);
                }
                return;
            }
            if (module instanceof SingleViewRenderModule) {
                module.setColumnCount(columnCount);
                selectChannel(-1);
            } else {
                prefs.edit().putInt("viewerColumnCount", columnCount).apply();
                module.setColumnCount(columnCount);
                module.updateLayout(true, false);
                renderView.requestRender();
            }
        }

        @Override
        public void onButtonClicked(View button) {
            if (recordFolderPath != null) {
                stopRecording();
            }
            String tag = (String) button.getTag();
            switch (tag) {
                case "c":
                    switchToClassic();
                    break;
                case "s":
                    switchToNormal();
                    break;
                default:
                    setColumnCount(FormatUtil.parseInt(tag, 1));
                    break;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                handler.removeMessages(MSG_HIDE_MENUS);
            } else {
                scheduleMenuHide();
            }
        }
    }

    /**
     * Labels fill from the last slot because initOverlayButton passes the six-column button first:
     * slot 0 labels six columns and slot 5 one column. Any other module leaves all six labels
     * null.
     */
    private void updateViewerMenu() {
        RenderModule module = renderView.getRenderModule();
        String[] menus = new String[6];
        if (module instanceof ClassicViewRenderModule) {
            menus[5] = getString(R.string.viewer_1x1);
            menus[4] = getString(R.string.viewer_2x2);
            menus[3] = getString(R.string.viewer_3x3);
            menus[2] = getString(R.string.viewer_4x4);
            menus[1] = getString(R.string.viewer_5x5);
            menus[0] = getString(R.string.viewer_6x6);
        } else if (module instanceof MultiViewRenderModule) {
            menus[5] = getString(R.string.viewer_1);
            menus[4] = getString(R.string.viewer_2);
            menus[3] = getString(R.string.viewer_3);
            menus[2] = getString(R.string.viewer_4);
            menus[1] = getString(R.string.viewer_5);
            menus[0] = getString(R.string.viewer_6);
        }
        overlayButton.setUpperLabels(menus);
        viewerButton.setSelected(classicViewer);
    }

    /**
     * Creates eight overlay buttons, six column counts above and classic and scroll below, each
     * carrying the tag onButtonClicked switches on.
     */
    private void initOverlayButton(ViewGroup viewerLayer) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        overlayMenuListener = new OverlayMenuListener();
        overlayButton = viewerLayer.findViewById(R.id.overlay_button);
        overlayButton.setAnchor(viewerButton);
        overlayButton.setOnOverlayListener(overlayMenuListener);
        overlayButton.setIndentOffsetDp(10);
        Button oneColumnButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button twoColumnButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button threeColumnButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button fourColumnButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button fiveColumnButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button sixColumnButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button classicButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button scrollButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        oneColumnButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_1by1_light, 0, 0, 0);
        twoColumnButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_2by2_light, 0, 0, 0);
        threeColumnButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_3by3_light, 0, 0, 0);
        fourColumnButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_4by4_light, 0, 0, 0);
        fiveColumnButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_5by5_light, 0, 0, 0);
        sixColumnButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_6by6_light, 0, 0, 0);
        classicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_classic_light, 0, 0, 0);
        scrollButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_scroll_light, 0, 0, 0);
        oneColumnButton.setTag("1");
        twoColumnButton.setTag("2");
        threeColumnButton.setTag("3");
        fourColumnButton.setTag("4");
        fiveColumnButton.setTag("5");
        sixColumnButton.setTag("6");
        classicButton.setTag("c");
        scrollButton.setTag("s");
        classicButton.setText(getString(R.string.viewer_classic));
        scrollButton.setText(getString(R.string.viewer_scroll));
        overlayButton.setUpperButtons(sixColumnButton, fiveColumnButton, fourColumnButton,
                threeColumnButton, twoColumnButton, oneColumnButton);
        overlayButton.setLowerButtons(classicButton, scrollButton);
    }

    /**
     * The reconnect button connects the current device directly, without connectDevice's network
     * and permission checks and without changing connectRetryCount.
     */
    private void bindConnectionLayer(ViewGroup liveLayer) {
        disconnectMessageLayer = liveLayer.findViewById(R.id.disconnect_message_layer);
        Button reconnectButton = disconnectMessageLayer.findViewById(R.id.reconnect_button);
        reconnectButton.setOnClickListener(v -> {
            Account account = SessionManager.getAccount();
            Device current = SessionManager.getCurrentDevice();
            hideConnectionLayers();
            draController.connect(current, account, true, true);
        });
        connectionProgressLayer = liveLayer.findViewById(R.id.connection_progress_layer);
    }

    private void hideConnectionLayers() {
        disconnectMessageLayer.setVisibility(View.GONE);
        connectionProgressLayer.setVisibility(View.GONE);
    }

    /**
     * Opens this app's system settings page in a new task that leaves no history, where the user
     * can grant a refused permission.
     */
    private void openAppSettings() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        launchIntent(intent);
    }

    /**
     * Native frame callbacks. A frame whose handle belongs to a device other than the current one
     * is not drawn; if that device's stream is neither active nor pending, a release is posted so
     * the handler disconnects it.
     */
    private class StreamDataListener implements Dra2JniLib.DraFrameCallback {
        @SuppressLint("WrongThread")
        @Override
        public void onLiveFrame(long handle,
                      int year, int month, int day,
                      int hour, int min, int sec, int msec,
                      int channel, int width, int height,
                      boolean isIFrame) {
            // A live frame for the current device clears pendingChannel and gives the render view
            // the channel's size and time.
            Device target = SessionManager.findLiveDevice(handle, null);
            Device current = SessionManager.getCurrentDevice();
            if (target != current) {
                if (target != null && !target.liveStreamActive && !target.liveStreamPending) {
                    Message releaseMessage = Message.obtain();
                    releaseMessage.what = MSG_RELEASE_DEVICE;
                    releaseMessage.obj = target;
                    handler.sendMessage(releaseMessage);
                }
                return;
            }
            pendingChannel = -1;
            renderView.setFrameSize(channel, width, height);
            renderView.setFrameTime(channel, hour, min, sec);
            renderView.requestRender();
        }

        @SuppressLint("WrongThread")
        @Override
        public void onPlaybackFrame(long handle,
                      int year, int month, int day,
                      int hour, int min, int sec, int msec,
                      int channel, int width, int height,
                      boolean isIFrame) {
            Device target = SessionManager.findPlayDevice(handle, null);
            Device current = SessionManager.getCurrentDevice();
            if (target != current) {
                if (target != null && !target.playStreamActive && !target.playStreamPending) {
                    Message releaseMessage = Message.obtain();
                    releaseMessage.what = MSG_RELEASE_DEVICE;
                    releaseMessage.obj = target;
                    handler.sendMessage(releaseMessage);
                }
                return;
            }
            // Only key frames are checked against the playback day: one from another day is
            // dropped without drawing, and one from the day moves playTimestamp and the timeline
            // when its second differs. Other frames are drawn without checks.
            if (!isIFrame) {
                if (DebugConfig.debugMode) {
                    Log.w(TAG, "Not a key frame, ignore");
                }
            } else {
                if (playTimestamp == null) {
                    if (DebugConfig.debugMode) {
                        Log.w(TAG, "Invalid action. timestamp is null.");
                    }
                    return;
                } else if (playTimestamp[0] != year
                        || playTimestamp[1] != month
                        || playTimestamp[2] != day) {
                    if (DebugConfig.debugMode) {
                        Log.w(TAG, "Invalid action. timestamp not matched");
                    }
                    return;
                } else {
                    if (playTimestamp[5] != sec) {
                        playTimestamp[3] = hour;
                        playTimestamp[4] = min;
                        playTimestamp[5] = sec;
                        timelineView.updateTime(hour, min, sec);
                    }
                }
            }
            pendingChannel = -1;
            renderView.setFrameSize(channel, width, height);
            renderView.setFrameTime(channel, hour, min, sec);
            renderView.requestRender();
        }
    }

    /**
     * -1 shows all channels in the classic or multi module, depending on classicViewer. Any other
     * channel uses the single-view module. copyStateFrom carries the old module's state over. The
     * speaker follows the new channel only if it was already on.
     */
    private void applyHighResChannel(int channel) {
        if (recordFolderPath != null) {
            stopRecording();
        }
        // Saves the timeline position before the module may change.
        if (playTimestamp != null) {
            timelineView.savePosition(playTimestamp);
        }
        RenderModule module = renderView.getRenderModule();
        RenderModule next = null;
        if (channel == -1) {
            if (classicViewer && !(module instanceof ClassicViewRenderModule)) {
                next = new ClassicViewRenderModule();
            } else if (!classicViewer && !(module instanceof MultiViewRenderModule)) {
                next = new MultiViewRenderModule();
            }
        } else {
            if (!(module instanceof SingleViewRenderModule)) {
                next = new SingleViewRenderModule(classicViewer);
            }
        }
        if (next != null) {
            if (module != null) {
                next.copyStateFrom(module);
            }
            renderView.setRenderModule(next);
        }
        renderView.setHighResChannel(channel);
        Device device = SessionManager.getCurrentDevice();
        int lastAudioChannel = -1;
        if (device != null) {
            lastAudioChannel = device.audioChannel;
        }
        if (channel > -1 && lastAudioChannel > -1) {
            if (lastAudioChannel != channel) {
                toggleSpeaker(channel);
            }
        }
        scheduleSenCamRequest();
    }

    /**
     * Copies a finished recording out of the cache folder. Each non-empty file is saved through
     * fileStore as the device name in brackets plus its file name, then the folder is deleted and
     * recordFolderPath cleared, all on the worker thread. The result lists the names saved; null
     * means there was no context or folder, and onPostExecute then does nothing.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecordSaveTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            if (recordFolderPath == null) {
                return null;
            }
            ArrayList<String> savedFileList = new ArrayList<>();
            Device device = SessionManager.getCurrentDevice();
            String recordNamePrefix = (device != null) ? "[" + device.name + "] " : "";
            File recordFolder = new File(recordFolderPath);
            File[] fileList = recordFolder.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.exists() && file.length() > 0L) {
                        String fileName = recordNamePrefix + MediaUtil.getFileName(file.getAbsolutePath());
                        if (fileStore.saveVideo(context, file, fileName)) {
                            savedFileList.add(fileName);
                        }
                    }
                }
            }
            FileUtil.deleteRecursive(recordFolder);
            recordFolderPath = null;
            return savedFileList;
        }

        /**
         * Refreshes the media store for each saved file, resets the record button and item 4, and
         * reports success when at least one file was saved. A screen change that canReplaceWith
         * deferred is carried out last.
         */
        @Override
        protected void onPostExecute(ArrayList<String> savedFileList) {
            if (viewDestroyed) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            if (savedFileList != null) {
                DialogUtils.dismissProgress(getMainActivity());
                for (String fileName : savedFileList) {
                    DocumentFile mediaObject = fileStore.findMedia(fileName);
                    if (mediaObject != null) {
                        AppPermissions.refreshMediaStore(context, mediaObject);
                    }
                }
                recordButton.setSelected(false);
                optionAdapter.setItemSelected(4L, false);
                ToastUtil.showToast(context, savedFileList.isEmpty()
                        ? R.string.record_failed
                        : R.string.record_succeed, Toast.LENGTH_SHORT);
                if (pendingFragment != null) {
                    getMainActivity().replaceFragment(pendingFragment);
                }
            }
        }
    }

    /**
     * Saves one JPEG per visible channel with a positive size: the native library draws the
     * channel into a new ARGB_8888 bitmap, named capture_, device name, channel counted from 1
     * with ch, and date and time from playTimestamp or now. Each saved name goes through
     * publishProgress so the media store is refreshed on the main thread. In debug mode the OSD
     * and sensor overlays are saved too, as PNGs. The result counts saved JPEGs, or is null
     * without context, device or frames.
     */
    @SuppressLint("StaticFieldLeak")
    private class CaptureTask extends AsyncTask<FrameData, String, Integer> {
        @Override
        protected Integer doInBackground(FrameData... frames) {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            Device current = SessionManager.getCurrentDevice();
            if (current == null) {
                return null;
            }
            if (frames == null) {
                Log.w(TAG, "Failed to capture frame: no frame");
                return null;
            }
            int savedCount = 0;
            for (FrameData frame : frames) {
                // Channels without a decoded size are skipped.
                if (frame.width < 1 || frame.height < 1) {
                    continue;
                }
                Bitmap bitmap = Bitmap.createBitmap(frame.width, frame.height,
                        Bitmap.Config.ARGB_8888);
                if (bitmap == null) {
                    continue;
                }
                Dra2JniLib.captureFrame(bitmap, frame.channel);
                int[] timestamp = playTimestamp;
                if (timestamp == null) {
                    timestamp = FormatUtil.toDateArray(System.currentTimeMillis());
                }
                String channelPostfix = "" + (frame.channel + 1) + "ch";
                String timestampPostfix = String.format(Locale.getDefault(), "%04d-%02d-%02d_%02d.%02d.%02d",
                        timestamp[0], timestamp[1], timestamp[2],
                        timestamp[3], timestamp[4], timestamp[5]);
                String fileName = "capture_" + current.name + "_"
                        + channelPostfix + "_"
                        + timestampPostfix + ".jpg";
                boolean saved = fileStore.saveImage(context, bitmap, fileName);
                if (saved) {
                    publishProgress(fileName);
                    bitmap.recycle();
                    savedCount++;
                }
                if (DebugConfig.debugMode) {
                    Bitmap osdBitmap = renderView.getOsdBitmap(frame.channel);
                    if (osdBitmap != null) {
                        String osdFileName = "capture_" + current.name + "_"
                                + channelPostfix + "_"
                                + timestampPostfix + "_osd.png";
                        fileStore.saveImage(context, osdBitmap, osdFileName);
                    }
                    Bitmap sensorBitmap = renderView.getSensorBitmap(frame.channel);
                    if (sensorBitmap != null) {
                        String sensorFileName = "capture_" + current.name + "_"
                                + channelPostfix + "_"
                                + timestampPostfix + "_sen.png";
                        fileStore.saveImage(context, sensorBitmap, sensorFileName);
                    }
                }
            }
            return savedCount;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            DocumentFile mediaObject = fileStore.findMedia(progress[0]);
            if (mediaObject != null) {
                AppPermissions.refreshMediaStore(context, mediaObject);
            }
        }

        @Override
        protected void onPostExecute(Integer savedCount) {
            if (viewDestroyed) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            DialogUtils.dismissProgress(getMainActivity());
            ToastUtil.showToast(context, (savedCount != null) && (savedCount > 0)
                    ? R.string.frame_captured
                    : R.string.frame_capture_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_security;
    }

    @Override
    public int getMenuId() {
        return R.id.live_stream_menu;
    }

    /**
     * Delayed and posted work runs here on the main thread. Every message is dropped once the view
     * is destroyed or the activity is gone.
     */
    @Override
    protected void createHandler() {
        handler = new Handler(message -> {
            if (viewDestroyed) {
                return true;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return true;
            }
            Device target;
            switch (message.what) {
                case MSG_SHOW_PROGRESS:
                    DialogUtils.showProgress(getMainActivity(), message.arg1);
                    break;
                case MSG_HIDE_PROGRESS:
                    DialogUtils.dismissProgress(getMainActivity());
                    break;
                case MSG_PERMISSION_AUDIO:
                    AppPermissions.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
                    break;
                case MSG_PERMISSION_STORAGE:
                case MSG_PERMISSION_RECORD:
                    AppPermissions.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case MSG_OPEN_SETTINGS:
                    openAppSettings();
                    break;
                // Polling step: asks for sensor values only in live with a live connection; the
                // answer arrives through onSensorData, which posts the next request.
                case MSG_SEND_SEN_CAM_REQUEST:
                    if (playMode == 0) {
                        Device device = SessionManager.getCurrentDevice();
                        if (device != null && device.liveConnected) {
                            Dra2JniLib.draLiveRequestSenCam(device.liveHandle);
                        }
                    }
                    break;
                // Auto-hide: slides the panel to state 0 unless the lock box is checked.
                case MSG_HIDE_MENUS:
                    if (!menuLockCheckBox.isChecked() && !menuHidden) {
                        setBottomMenuState(0);
                    }
                    break;
                case MSG_HIDE_TOAST:
                    showToast(null);
                    break;
                // Periodic search from onConnected or the 10 s refresh; it is counted so
                // onRecordEventsSearched can tell its answer from the one reloadTimeline waits
                // for.
                case MSG_SEARCH_RECORD_EVENTS: {
                    Device device = SessionManager.getCurrentDevice();
                    if (draController.searchRecordEvents(device)) {
                        pendingSearches++;
                    }
                    break;
                }
                // Spends one reconnect try and connects again.
                case MSG_RECONNECT_LIVE:
                    connectRetryCount--;
                    target = (Device) message.obj;
                    if (target != null) {
                        connectDevice(target);
                    }
                    break;
                // Initial, network-restored or user-driven connect: no automatic retries until it
                // succeeds.
                case MSG_DEVICE_CHANGED:
                    target = (Device) message.obj;
                    if (target != null) {
                        connectRetryCount = 0;
                        connectDevice(target);
                    }
                    break;
                // Disconnects unless both the live and the play side are marked in use. Posted 20
                // s after onPause and at once for frames from a device that is no longer current;
                // onResume cancels pending ones.
                case MSG_RELEASE_DEVICE: {
                    Device released = (Device) message.obj;
                    if (released != null && (!released.liveInUse || !released.playInUse)) {
                        connectRetryCount = 0;
                        draController.disconnect(released);
                    }
                    break;
                }
                default:
                    break;
            }
            return viewDestroyed;
        });
    }

    /**
     * Creates the render module from saved preferences (column count, default 3, letter box,
     * classic or multi) and wires the render view's gestures. The layout listener added here also
     * restores the saved bottom panel state on the first layout.
     */
    private void initRenderView(ViewGroup fragmentLayer) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PrefsHelper.getPreferences(context);
        int columnCount = prefs.getInt("viewerColumnCount", 3);
        boolean letterBox = prefs.getBoolean("viewerOsdLetterBox", false);
        classicViewer = prefs.getBoolean("viewerTypeClassic", false);
        RenderModule module;
        if (classicViewer) {
            module = new ClassicViewRenderModule();
        } else {
            module = new MultiViewRenderModule();
        }
        module.setColumnCount(columnCount);
        module.setLetterBox(letterBox);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        renderView = fragmentLayer.findViewById(R.id.renderview);
        renderView.setRenderModule(module);
        renderView.setOnRenderListener(new RenderListener(activity) {
            // In single view a fling steps to the next channel, wrapping: with 4 channels, forward
            // from 3 goes to 0 and backward from 0 to 3, and the speaker follows when it was on.
            // In the multi-view it moves to the next permitted device in live, if the device list
            // is enabled.
            @Override
            public void onFling(boolean forward) {
                if (recordFolderPath != null) {
                    stopRecording();
                }
                if (renderView == null) {
                    Log.e(TAG, "Fling, no renderView: ASSERT!");
                    return;
                }
                if (deviceAdapter == null) {
                    Log.e(TAG, "Fling, no deviceAdapter: ASSERT!");
                    return;
                }
                boolean singleView = renderView.isSingleView();
                if (singleView) {
                    int channel = renderView.currentChannel + ((forward) ? 1 : -1);
                    int channelCount = renderView.getChannelCount();
                    if (channel < 0) {
                        channel = channelCount - 1;
                    } else if (channel >= channelCount) {
                        channel = 0;
                    }
                    renderView.currentChannel = channel;
                    Device current = SessionManager.getCurrentDevice();
                    int lastAudioChannel = -1;
                    if (current != null) {
                        lastAudioChannel = current.audioChannel;
                    }
                    channel = renderView.getCurrentChannel();
                    if (channel > -1 && lastAudioChannel > -1 && lastAudioChannel != channel) {
                        draController.setAudioChannel(current, channel);
                    }
                    renderView.clearFrames();
                    applyHighResChannel(channel);
                    if (DebugConfig.debugMode) {
                        Log.v(TAG, "Fling, change channel");
                    }
                    if (playTimestamp == null) {
                        startLiveStream(channel);
                    } else {
                        startPlaybackStream(channel);
                    }
                } else {
                    if (dvrListEnabled) {
                        // findNextDevice returns the adapter count when no device qualifies, so
                        // nothing changes then.
                        int newIndex = findNextDevice(forward);
                        if (newIndex < deviceAdapter.getCount()) {
                            deviceIndex = newIndex;
                            playTimestamp = null;
                            Device device = (Device) deviceAdapter.getItem(deviceIndex);
                            if (DebugConfig.debugMode) {
                                if (device == null) {
                                    Log.w(TAG, "Fling, change DVR: null (" + deviceIndex + ")");
                                } else {
                                    Log.v(TAG, "Fling, change DVR: " + device.name + " ("
                                            + deviceIndex + ")");
                                }
                            }
                            if (device != null) {
                                connectRetryCount = 0;
                                connectDevice(device);
                            }
                        }
                    }
                }
            }

            // Recording stops when no recorded channel is visible any more: a mask of 8 (channel
            // 3) against visible 0b0111 gives 0. A mask of -1 overlaps any non-empty set. The
            // speaker follows the current channel, the live stream is limited to the visible
            // channels, and they become the new mask.
            @Override
            public void onVisibleChannelsChanged(int channels) {
                if (recordFolderPath != null) {
                    if ((recordChannelMask & channels) == 0) {
                        stopRecording();
                    }
                }
                Device current = SessionManager.getCurrentDevice();
                int lastAudioChannel = -1;
                if (current != null) {
                    lastAudioChannel = current.audioChannel;
                }
                int channel = renderView.getCurrentChannel();
                if (channel > -1 && lastAudioChannel > -1 && lastAudioChannel != channel) {
                    draController.setAudioChannel(current, channel);
                }
                recordChannelMask = channels;
                draController.updateLiveChannels(current, 0, channels);
            }

            @Override
            public void onRenderReady() {
            }

            // A tap on a channel moves the speaker there when it was on and, unless the panel is
            // locked, shows the panel in its free state or keeps it up 3 s longer.
            @Override
            public void onSingleTap(int event, int pointerCount, int channel) {
                Device device = SessionManager.getCurrentDevice();
                int lastAudioChannel = -1;
                if (device != null) {
                    lastAudioChannel = device.audioChannel;
                }
                if (channel > -1 && lastAudioChannel > -1 && lastAudioChannel != channel) {
                    draController.setAudioChannel(device, channel);
                }
                if (channel != -1) {
                    if (!menuLockCheckBox.isChecked()) {
                        if (bottomMenuState == 0) {
                            setBottomMenuState(freeMenuState);
                        } else {
                            scheduleMenuHide();
                        }
                    }
                }
            }

            @Override
            public void onDoubleTapped(int event, int pointerCount, int channel) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "Double clicked, change view: " + channel);
                }
                pendingChannel = -1;
                selectChannel(channel);
            }

            @Override
            public void onPtzGestureEnd(int channel) {
                Device device = SessionManager.getCurrentDevice();
                draController.ptzCommand(device, channel, 100, 0);
            }

            // Drag strength sets the speed, ceil(value) capped at 6, so 2.3 gives 3. The direction
            // bits pick the movement code, diagonals included; any other combination sends the
            // stop code 100.
            @Override
            public void onPtzGesture(int action, float value, int channel) {
                ptzSpeed = (int) Math.ceil(value);
                if (ptzSpeed > 6) {
                    ptzSpeed = 6;
                }
                Device device = SessionManager.getCurrentDevice();
                int command;
                switch (action) {
                    case PtzModule.UP:
                        command = 2;
                        break;
                    case PtzModule.DOWN:
                        command = 3;
                        break;
                    case PtzModule.LEFT:
                        command = 0;
                        break;
                    case PtzModule.UP | PtzModule.LEFT:
                        command = 10;
                        break;
                    case PtzModule.DOWN | PtzModule.LEFT:
                        command = 12;
                        break;
                    case PtzModule.RIGHT:
                        command = 1;
                        break;
                    case PtzModule.UP | PtzModule.RIGHT:
                        command = 11;
                        break;
                    case PtzModule.DOWN | PtzModule.RIGHT:
                        command = 13;
                        break;
                    default:
                        draController.ptzCommand(device, channel, 100, 0);
                        return;
                }
                draController.ptzCommand(device, channel, command, ptzSpeed);
            }

            // Copies Device.MAX_CHANNELS entries of the new order into the device and saves it,
            // except for external devices.
            @Override
            public void onChannelOrderChanged(int[] order) {
                Device current = SessionManager.getCurrentDevice();
                if (current == null) {
                    return;
                }
                System.arraycopy(order, 0, current.channelOrder, 0, Device.MAX_CHANNELS);
                if (!current.external) {
                    DeviceStore.save(current);
                }
            }

            // Pinching out or in sends 4 or 5, the same codes as zoom plus and minus, at speed 1;
            // a pinch of 0 sends the stop code.
            @Override
            public void onPinch(int pinch, int channel) {
                Device current = SessionManager.getCurrentDevice();
                if (pinch > 0) {
                    draController.ptzCommand(current, channel, 4, 1);
                } else if (pinch < 0) {
                    draController.ptzCommand(current, channel, 5, 1);
                } else {
                    draController.ptzCommand(current, channel, 100, 0);
                }
            }
        });
        ViewTreeObserver observer = fragmentLayer.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth = 0;
            int lastHeight = 0;
            boolean first = true;

            // Acts only when the panel's size changes. On the first such layout it reads the saved
            // panel states: an older playControlOpen flag is turned into playControlStatePin once,
            // 2 for open and 0 for closed, and a pinned, non-zero state is applied.
            @Override
            public void onGlobalLayout() {
                if (lastWidth != buttonLayer.getWidth()
                        || lastHeight != buttonLayer.getHeight()) {
                    lastWidth = buttonLayer.getWidth();
                    lastHeight = buttonLayer.getHeight();
                    renderView.requestRender();
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    if (first) {
                        first = false;
                        SharedPreferences prefs = PrefsHelper.getPreferences(context);
                        freeMenuState = prefs.getInt("playControlStateFree", 2);
                        boolean pinned = prefs.getBoolean("playControlPin", false);
                        int pinState = prefs.getInt("playControlStatePin", -1);
                        if (pinState < 0) {
                            boolean open = prefs.getBoolean("playControlOpen", true);
                            pinState = (open) ? 2 : 0;
                            prefs.edit().putInt("playControlStatePin", pinState)
                                    .apply();
                        }
                        if (pinned && pinState != 0) {
                            setBottomMenuState(pinState);
                        }
                    }
                }
            }
        });

        // Uses the context fetched at the top of initRenderView.
        PtzModule ptzModule = new PtzModule();
        ptzModule.init(context);
        renderView.setPtzModule(ptzModule);
    }

    /**
     * Needs at least seven slash-separated fields: temperature, humidity and smoke values, three
     * flags where "1" wraps the matching value in exclamation marks, and a dust level from 0 to 3.
     * Example: "21/45/8/0/1/0/2" gives 21°C, !45%!, 8μg/m³ and the bad dust text. Any other dust
     * value adds nothing after the dust label.
     */
    private void showSensorData(int channel, String value) {
        String[] items = value.split("/");
        if (items.length < 7) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.temperature));
        if (items[3].equals("1")) {
            builder.append("!").append(items[0]).append("\u00b0C!\n");
        } else {
            builder.append(items[0]).append("\u00b0C\n");
        }
        builder.append(getString(R.string.humidity));
        if (items[4].equals("1")) {
            builder.append("!").append(items[1]).append("%!\n");
        } else {
            builder.append(items[1]).append("%\n");
        }
        builder.append(getString(R.string.smoke));
        if (items[5].equals("1")) {
            builder.append("!").append(items[2]).append("\u03BCg/m\u00B3!\n");
        } else {
            builder.append(items[2]).append("\u03BCg/m\u00B3\n");
        }
        builder.append(getString(R.string.dust));
        int status;
        switch (items[6]) {
            case "0":
                status = 0;
                break;
            case "1":
                status = 1;
                break;
            case "2":
                status = 2;
                break;
            case "3":
                status = 3;
                break;
            default:
                status = -1;
                break;
        }
        switch (status) {
            case 0:
                builder.append(getString(R.string.dust_good));
                break;
            case 1:
                builder.append(getString(R.string.dust_normal));
                break;
            case 2:
                builder.append(getString(R.string.dust_bad));
                break;
            case 3:
                builder.append(getString(R.string.dust_worst));
                break;
        }
        renderView.setSensorText(channel, builder.toString());
    }

    /**
     * Binds the menu lock, the area title and the bottom panel. The lock is stored as
     * playControlPin, and while it is checked scheduleMenuHide posts no hide.
     */
    private void initTopMenu(ViewGroup contentLayer) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        boolean menuLocked = PrefsHelper.getPreferences(context)
                .getBoolean("playControlPin", false);
        menuLockCheckBox = contentLayer.findViewById(R.id.menu_lock_checkbox);
        menuLockCheckBox.setChecked(menuLocked);
        menuLockCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Context c = getContext();
            if (c == null) {
                return;
            }
            PrefsHelper.getPreferences(c).edit()
                    .putBoolean("playControlPin", isChecked)
                    .apply();
            scheduleMenuHide();
        });
        securityAreaText = contentLayer.findViewById(R.id.select_security_area_text);
        buttonLayer = contentLayer.findViewById(R.id.button_layer);
        ViewTreeObserver buttonLayerObserver = buttonLayer.getViewTreeObserver();
        buttonLayerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            // Reacts only when the panel grows past the largest height seen, then repositions it
            // without animating.
            @Override
            public void onGlobalLayout() {
                int newHeight = buttonLayer.getHeight();
                if (lastHeight < newHeight) {
                    lastHeight = newHeight;
                    if (menuHidden) {
                        slideMenus(false);
                    } else {
                        restoreMenuPosition();
                    }
                }
            }
        });
        bottomMenuHandleLayer = contentLayer.findViewById(R.id.bottom_menu_handle_layer);
        bottomMenuShowButton = contentLayer.findViewById(R.id.bottom_menu_show_button);
        bottomMenuShowButton.setSelected(bottomMenuState != 0);
        // Cycles the panel from 0 to 2 to 1 and back to 0. The two open choices are stored as the
        // free state a tap restores; closing is not.
        bottomMenuShowButton.setOnClickListener(v -> {
            Context c = getContext();
            if (c == null) {
                return;
            }
            SharedPreferences prefs = PrefsHelper.getPreferences(c);
            int state;
            switch (bottomMenuState) {
                case 0:
                    state = 2;
                    freeMenuState = state;
                    prefs.edit().putInt("playControlStateFree", state).apply();
                    break;
                case 2:
                    state = 1;
                    freeMenuState = state;
                    prefs.edit().putInt("playControlStateFree", state).apply();
                    break;
                default:
                    state = 0;
                    break;
            }
            setBottomMenuState(state);
        });
    }

    /**
     * Animates both layers to the state's offsets over 200 ms and stores the state as
     * playControlStatePin. State 0 slides the title area up and the panel down to its handle; any
     * other state brings the title area back and schedules the auto-hide. Panel offsets match
     * restoreMenuPosition, and timeline updates run only in state 2.
     */
    private void setBottomMenuState(int state) {
        bottomMenuState = state;
        bottomMenuShowButton.setSelected(state != 0);
        bottomMenuHandleLayer.setVisibility(View.VISIBLE);
        Context context = getContext();
        if (context != null) {
            PrefsHelper.getPreferences(context).edit()
                    .putInt("playControlStatePin", state)
                    .apply();
        }
        BaseInterpolator interpolator;
        if (state == 0) {
            interpolator = new AccelerateInterpolator();
            selectAreaLayer.animate().translationY(-selectAreaLayer.getHeight())
                .setDuration(200).setInterpolator(interpolator).start();
        } else {
            interpolator = new DecelerateInterpolator();
            selectAreaLayer.animate().translationY(0).setDuration(200)
                    .setInterpolator(interpolator).start();
            if (DebugConfig.debugMode) {
                Log.i(TAG, "timeline resume by overlay menu");
            }
            scheduleMenuHide();
        }
        if (state == 0) {
            interpolator = new AccelerateInterpolator();
            buttonLayer.animate()
                    .translationY(buttonLayer.getHeight() - bottomMenuHandleLayer.getHeight())
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .start();
        } else if (state == 1) {
            interpolator = new AccelerateDecelerateInterpolator();
            int y = buttonLayer.getHeight()
                    - bottomMenuHandleLayer.getHeight()
                    - scrollView.getHeight();
            if (ptzFunctionLayer.getVisibility() == View.VISIBLE) {
                y -= ptzFunctionLayer.getHeight();
            }
            buttonLayer.animate()
                    .translationY(y)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .start();
        } else {
            interpolator = new DecelerateInterpolator();
            buttonLayer.animate().translationY(0).setDuration(200)
                    .setInterpolator(interpolator).start();
            timelineView.resumeUpdate();
            return;
        }
        timelineView.pauseUpdate();
    }

    /**
     * Dragging shows the time under the finger as a toast and releasing seeks, both only while the
     * play side is connected. Seconds split as in seekTimeline: 45296 shows 12:34:56.
     */
    private void initTimeline(ViewGroup contentLayer) {
        timelineView = contentLayer.findViewById(R.id.timeline_view);
        timelineView.setOnTimelineListener(new TimelineView.OnTimelineListener() {
            @Override
            public void onTimeChanging(int seconds) {
                Device device = SessionManager.getCurrentDevice();
                if (device == null || !device.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }
                int hour = seconds / 3600;
                seconds -= hour * 3600;
                int min = seconds / 60;
                seconds -= min * 60;
                int sec = seconds;
                showToast(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        hour, min, sec));
            }

            @Override
            public void onTouchStateChanged(boolean touching) {
                if (touching) {
                    handler.removeMessages(MSG_HIDE_MENUS);
                } else {
                    scheduleMenuHide();
                }
            }

            @Override
            public void onTimeSelected(int seconds) {
                Device device = SessionManager.getCurrentDevice();
                if (device == null || !device.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "play stream " + seconds + " position");
                }
                renderView.clearFrames();
                seekTimeline(seconds);
            }
        });
    }

    /**
     * Replaces any message dialog with the device-not-found error.
     */
    private void showDeviceNotFound() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        messageDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(R.string.failed_device_not_found)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Asks for the device's id and password and stores them on the device, saving them only when
     * remember is checked, then connects with no retries. Cancel resets the player, and the dialog
     * cannot be dismissed any other way.
     */
    private void showLoginDialog(Device device) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = View.inflate(context, R.layout.popup_login, null);
        EditText idInput = view.findViewById(R.id.id_input);
        EditText passwordInput = view.findViewById(R.id.pw_input);
        CheckBox rememberCheck = view.findViewById(R.id.remember_check);
        idInput.setHint(R.string.id);
        passwordInput.setHint(R.string.password);
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        messageDialog = new AlertDialog.Builder(activity)
                .setTitle(device.name)
                .setMessage(R.string.input_id_and_password)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    device.userId = idInput.getText().toString();
                    device.password = passwordInput.getText().toString();
                    device.rememberLogin = rememberCheck.isChecked();
                    if (device.rememberLogin) {
                        device.saveLogin();
                    }
                    connectRetryCount = 0;
                    connectDevice(device);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    resetPlayerView();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Explains a permission. With toSettings the to-settings button sets settingPermissionPending
     * and the dismiss listener then opens app settings, while cancel only closes. Otherwise any
     * dismissal posts msgId, which asks the system again through the handler.
     */
    @SuppressLint("NewApi")
    private void showPermissionDialog(boolean toSettings, int msgId, int desc) {
        settingPermissionPending = false;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder;
        if (toSettings) {
            if (messageDialog != null) {
                messageDialog.dismiss();
            }
            builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_title)
                    .setMessage(desc)
                    .setPositiveButton(R.string.to_setting, (dialog, which) -> {
                        settingPermissionPending = true;
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> {
                        if (settingPermissionPending) {
                            handler.sendEmptyMessage(MSG_OPEN_SETTINGS);
                        }
                    });
        } else {
            if (messageDialog != null) {
                messageDialog.dismiss();
            }
            builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_title)
                    .setMessage(desc)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> handler.sendEmptyMessage(msgId));
        }
        messageDialog = builder.show();
    }

    /**
     * Null fades the text out over 200 ms and hides it when done. Text shows at full opacity at
     * once, cancelling a running fade, and is hidden after 2 s; each new text restarts that delay.
     */
    private void showToast(String message) {
        if (message == null) {
            toastText.animate().alpha(0)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toastText.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        } else {
            toastText.animate().cancel();
            toastText.setAlpha(1);
            toastText.setText(message);
            toastText.setVisibility(View.VISIBLE);
            handler.removeMessages(MSG_HIDE_TOAST);
            handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, TOAST_HIDE_DELAY);
        }
    }

    /**
     * The panel stays up while the device list is open and gets its usual delay once it closes.
     */
    @Override
    protected void toggleDeviceList(boolean visible) {
        super.toggleDeviceList(visible);
        if (visible) {
            handler.removeMessages(MSG_HIDE_MENUS);
        } else {
            scheduleMenuHide();
        }
    }

    /**
     * Restarts the 3 s auto-hide; with the lock checked a pending hide is only cancelled.
     */
    private void scheduleMenuHide() {
        handler.removeMessages(MSG_HIDE_MENUS);
        if (!menuLockCheckBox.isChecked()) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_MENUS, MENU_DELAY);
        }
    }

    public void refreshDevice() {
        Device device = SessionManager.getCurrentDevice();
        draController.requestDeviceInfo(device);
    }

    /**
     * Bits 0 and 1 of alarmOutState are outputs 1 and 2, so 3 selects both buttons and items.
     */
    private void updateAlarmButtons() {
        Device device = SessionManager.getCurrentDevice();
        if (device != null) {
            boolean alarmOut1 = (device.alarmOutState & 0x1) != 0;
            boolean alarmOut2 = (device.alarmOutState & 0x2) != 0;
            alertButton.setSelected(alarmOut1);
            alert2Button.setSelected(alarmOut2);
            optionAdapter.setItemSelected(5L, alarmOut1);
            optionAdapter.setItemSelected(6L, alarmOut2);
        }
    }

    /**
     * On a lost network it also shows a toast and resets the player, so callers only need to stop.
     */
    private boolean isNetworkConnected() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        if (AppSessionManager.isNetworkDisconnected()) {
            ToastUtil.showToast(context, R.string.network_disconnect, Toast.LENGTH_SHORT);
            resetPlayerView();
            return false;
        }
        return true;
    }

    /**
     * True only when the permission is already granted. Otherwise, while requestKey is unset, the
     * handler asks the system; after that PERMISSION_ASK_AGAIN gets a plain explanation that asks
     * again when dismissed, and any other refusal gets the settings dialog.
     * onRequestPermissionsResult sets requestKey.
     */
    private boolean requestPermission(String permissionName, String requestKey,
                                      final int msgId, final int desc) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        boolean permissionAlreadyRequested = PrefsHelper.getPreferences(context)
                .getBoolean(requestKey, false);
        int permissionCheck = AppPermissions.checkPermission(activity, permissionName);
        if (permissionCheck == AppPermissions.PERMISSION_GRANTED) {
            return true;
        }
        if (!permissionAlreadyRequested) {
            handler.sendEmptyMessage(msgId);
        } else {
            if (permissionCheck == AppPermissions.PERMISSION_ASK_AGAIN) {
                showPermissionDialog(false, msgId, desc);
            } else {
                showPermissionDialog(true, msgId, desc);
            }
        }
        return false;
    }

    private boolean checkAudioPermission() {
        return requestPermission(Manifest.permission.RECORD_AUDIO,
                "audioPremissionRequested",
                MSG_PERMISSION_AUDIO,
                R.string.permission_desc_audio);
    }

    /**
     * Names channels CH 1, CH 2 and on, counted from 1.
     */
    private void setDefaultChannelNames(int channelCount) {
        for (int i = 0; i < channelCount; i++) {
            String name = "CH " + (i + 1);
            renderView.setChannelName(i, name);
        }
    }

    /**
     * Uses the device's own names and CH n for missing or empty ones.
     */
    private void loadChannelNames(int channelCount) {
        Device device = SessionManager.getCurrentDevice();
        for (int i = 0; i < channelCount; i++) {
            String name = draController.getChannelName(device, i);
            if (name == null || name.isEmpty()) {
                name = "CH " + (i + 1);
            }
            renderView.setChannelName(i, name);
        }
    }

    @Override
    public boolean usesDarkStyle() {
        return true;
    }

    @Override
    public boolean allowsRotation() {
        return true;
    }

    /**
     * Closes one layer per call, in order: option menu, device list, viewer overlay. With none
     * open, a single view returns to all channels with mask -1, staying live or in playback as
     * before.
     */
    @Override
    public void closeOverlays() {
        if ((optionMenuView != null) && (optionMenuView.getVisibility() == View.VISIBLE)) {
            toggleOptionMenu(false);
        } else if ((deviceListView != null) && (deviceListView.getVisibility() == View.VISIBLE)) {
            toggleDeviceList(false);
        } else if (overlayButton.getVisibility() == View.VISIBLE) {
            overlayButton.dismiss();
        } else if (renderView.isSingleView()) {
            Device device = SessionManager.getCurrentDevice();
            int[] timestamp = playTimestamp;
            recordChannelMask = -1;
            if (timestamp == null) {
                draController.startLive(device, 0, -1);
            } else {
                draController.startPlayback(device, 0, -1, timestamp, getPlaySpeed());
            }
            renderView.setHighResChannel(-1);
            updateMenuVisibility();
        }
    }

    /**
     * menuVisible is true while any overlay is open or a single view is shown, the same cases
     * closeOverlays undoes.
     */
    @Override
    protected void updateMenuVisibility() {
        ListView activeView = null;
        if (optionMenuView != null && optionMenuView.getVisibility() == View.VISIBLE) {
            activeView = optionMenuView;
        } else {
            if (deviceListView != null && deviceListView.getVisibility() == View.VISIBLE) {
                activeView = deviceListView;
            }
        }
        menuVisible = activeView != null
                || overlayButton.getVisibility() == View.VISIBLE
                || renderView.isSingleView();
    }

    /**
     * Replaces any pending sensor request with one a second from now.
     */
    private void scheduleSenCamRequest() {
        handler.removeMessages(MSG_SEND_SEN_CAM_REQUEST);
        handler.sendEmptyMessageDelayed(MSG_SEND_SEN_CAM_REQUEST, 1000L);
    }

    /**
     * Sets the panel's visible buttons: the PTZ function buttons and layer, the second alarm and
     * police SMS are hidden here, and dispatch, door and alert follow the device. A hidden menu is
     * brought back to its last state.
     */
    private void updateButtonVisibility() {
        Device device = SessionManager.getCurrentDevice();
        viewerButton.setVisibility(View.VISIBLE);
        boolean canDispatch = device != null && device.supportsDispatch();
        dispatchButton.setVisibility((canDispatch) ? View.VISIBLE : View.GONE);
        ptzControlButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        boolean isAccessControl = device != null && device.supportsAccessControl();
        alertButton.setVisibility((isAccessControl) ? View.GONE : View.VISIBLE);
        alert2Button.setVisibility(View.GONE);
        resetLayoutState();
        doorButton.setVisibility((isAccessControl) ? View.VISIBLE : View.GONE);
        talkButton.setVisibility(View.VISIBLE);
        speakerButton.setVisibility(View.VISIBLE);
        osdToggleButton.setVisibility(View.VISIBLE);
        policeCallButton.setVisibility(View.VISIBLE);
        policeSmsButton.setVisibility(View.GONE);
        ptzZoomButton.setVisibility(View.GONE);
        ptzFocusButton.setVisibility(View.GONE);
        ptzIrisButton.setVisibility(View.GONE);
        ptzSpeedButton.setVisibility(View.GONE);
        ptzPresetButton.setVisibility(View.GONE);
        ptzOnePushButton.setVisibility(View.GONE);
        ptzMenuButton.setVisibility(View.GONE);
        ptzSelectButton.setVisibility(View.GONE);
        ptzFunctionLayer.removeAllViews();
        ptzFunctionLayer.setVisibility(View.GONE);
        if (menuHidden) {
            menuHidden = false;
            setBottomMenuState(bottomMenuState);
        }
    }

    /**
     * Deselects the five PTZ function buttons; getPtzAction then returns 100.
     */
    private void clearPtzTouch() {
        ptzZoomButton.setSelected(false);
        ptzFocusButton.setSelected(false);
        ptzIrisButton.setSelected(false);
        ptzSpeedButton.setSelected(false);
        ptzPresetButton.setSelected(false);
    }

    private void callPolice() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogUtils.callPolice(activity);
    }

    /**
     * Registers the device and frame listeners and cancels a pending device release. Only resumes
     * after the first reconnect the current device, sub accounts needing "200" on it; the first
     * resume and a lost network only hide the progress layer.
     */
    @Override
    public void onResume() {
        super.onResume();
        draController.addListener(deviceListener);
        Dra2JniLib.setStreamListener(streamListener);
        renderView.onResume();
        if (bottomMenuState == 2) {
            timelineView.resumeUpdate();
        }
        handler.removeMessages(MSG_RELEASE_DEVICE);
        if (resumed && isNetworkConnected()) {
            Account account = SessionManager.getAccount();
            Device current = SessionManager.getCurrentDevice();
            if (!SessionManager.isSubAccount() || (current != null && current.hasPermission("200"))) {
                draController.connect(current, account, true, true);
            }
        } else {
            connectionProgressLayer.setVisibility(View.GONE);
        }
        resumed = true;
    }

    /**
     * Stops what needs the screen in front: PTZ, talk, speaker and recording.
     */
    @Override
    public void onPause() {
        super.onPause();
        renderView.onPause();
        timelineView.pauseUpdate();
        if (playTimestamp != null) {
            timelineView.savePosition(playTimestamp);
        }
        // The current device is released 20 s after leaving, unless onResume cancels it first
        // or another screen connects it (and so uses its sides) by then.
        Device current = SessionManager.getCurrentDevice();
        if (current != null) {
            current.liveInUse = false;
            current.playInUse = false;
            Message message = Message.obtain();
            message.what = MSG_RELEASE_DEVICE;
            message.obj = current;
            handler.sendMessageDelayed(message, 20000);
        }
        setPtzMode(false);
        setTalk(false);
        toggleSpeaker(-1);
        if (recordFolderPath != null) {
            stopRecording();
        }
    }

    /**
     * Removes the render, device and frame listeners so later callbacks do not reach this
     * fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        renderView.setOnRenderListener(null);
        draController.removeListener(deviceListener);
        Dra2JniLib.resetStreamListener(streamListener);
    }

    /**
     * A lost network disconnects the current device with retries off and resets the player; a
     * restored one reconnects it after 1 s through MSG_DEVICE_CHANGED.
     */
    @Override
    public void onNetworkStateChanged(int state) {
        Device current = SessionManager.getCurrentDevice();
        if (AppSessionManager.isNetworkDisconnected()) {
            connectRetryCount = 0;
            draController.disconnect(current);
            resetPlayerView();
        } else {
            hideConnectionLayers();
            Message message = Message.obtain();
            message.what = MSG_DEVICE_CHANGED;
            message.obj = current;
            handler.sendMessageDelayed(message, 1000L);
        }
    }

    /**
     * A granted storage access resumes the action that asked for it, chosen by recordPending; a
     * refusal shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getContext();
        if (context == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SAF:
                if (fileStore.handleSafResult(context, requestCode, resultCode, data)) {
                    if (recordPending) {
                        startRecording();
                    } else {
                        captureFrame();
                    }
                } else {
                    ToastUtil.showToast(context, R.string.permission_denied, Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    /**
     * Marks each answered permission as requested. A grant resumes the waiting action: recording
     * or capture by recordPending, or talk. A denial on the first request shows the settings
     * dialog; later denials stay quiet, since requestPermission shows its own dialog before asking
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        int count = Math.min(permissions.length, grantResults.length);
        for (int i = 0; i < count; i++) {
            SharedPreferences prefs = PrefsHelper.getPreferences(context);
            String permission = permissions[i];
            int result = grantResults[i];
            Log.i(TAG, permission + " permission " + (result == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            int msgId;
            int desc;
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                boolean requested = prefs.getBoolean("storagePremissionRequested", false);
                prefs.edit().putBoolean("storagePremissionRequested", true).apply();
                if (result == PackageManager.PERMISSION_GRANTED) {
                    if (recordPending) {
                        startRecording();
                    } else {
                        captureFrame();
                    }
                    continue;
                }
                if (requested) {
                    continue;
                }
                Log.w(TAG, "Write external storage permission denied");
                if (recordPending) {
                    msgId = MSG_PERMISSION_RECORD;
                    desc = R.string.permission_desc_record;
                } else {
                    msgId = MSG_PERMISSION_STORAGE;
                    desc = R.string.permission_desc_storage;
                }
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                boolean requested = prefs.getBoolean("audioPremissionRequested", false);
                prefs.edit().putBoolean("audioPremissionRequested", true).apply();
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setTalk(true);
                    continue;
                }
                if (requested) {
                    continue;
                }
                Log.w(TAG, "Record audio permission denied");
                msgId = MSG_PERMISSION_AUDIO;
                desc = R.string.permission_desc_audio;
            } else {
                continue;
            }
            showPermissionDialog(true, msgId, desc);
        }
    }

    /**
     * After confirmation, bit 1 of alarmOutState decides whether output 2 is turned on or off.
     */
    private void confirmAlarmOut(Device device) {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        messageDialog = new AlertDialog.Builder(getMainActivity())
            .setTitle(R.string.warning)
            .setMessage(R.string.action_warning)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                draController.setAlarmOut(device, 2, (device.alarmOutState & 0x2 ) == 0);
                dialog.dismiss();
            })
            .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
            .setCancelable(false)
            .show();
    }

    /**
     * While recording, the switch is refused: the target is kept, saving starts, and
     * RecordSaveTask switches once the files are saved. Otherwise the device is disconnected with
     * retries off and the switch is allowed.
     */
    @Override
    public boolean canReplaceWith(BaseMenuFragment fragment) {
        if (recordFolderPath != null) {
            // Switch to the requested fragment once the recording has been saved
            pendingFragment = fragment;
            stopRecording();
            return false;
        } else {
            connectRetryCount = 0;
            Device device = SessionManager.getCurrentDevice();
            draController.disconnect(device);
            return true;
        }
    }

    /**
     * Handler message codes, read by the switch in createHandler, so each must differ.
     */
    private static final int MSG_SHOW_PROGRESS = 22784;
    private static final int MSG_HIDE_PROGRESS = 22785;
    private static final int MSG_PERMISSION_AUDIO = 30209;
    private static final int MSG_PERMISSION_STORAGE = 30210;
    private static final int MSG_PERMISSION_RECORD = 30211;
    private static final int MSG_OPEN_SETTINGS = 30221;
    private static final int MSG_SEND_SEN_CAM_REQUEST = 35328;
    private static final int MSG_HIDE_MENUS = 58368;
    private static final int MSG_HIDE_TOAST = 58370;
    private static final int MSG_SEARCH_RECORD_EVENTS = 58371;
    private static final int MSG_RECONNECT_LIVE = 58375;
    private static final int MSG_DEVICE_CHANGED = 58380;
    private static final int MSG_RELEASE_DEVICE = 58381;
    private static final int REQUEST_CODE_PERMISSIONS = AppPermissions.REQUEST_CODE_PERMISSIONS;
    private static final int REQUEST_CODE_SAF = MediaFileManager.REQUEST_CODE_SAF;
    private static final int MENU_DELAY = 3000; // 3 sec
    private static final int TOAST_HIDE_DELAY = 2000; // 2 sec

    /**
     * Also binds the landscape sub buttons and the device list. Picking a device starts it in live
     * with retries off; the sub option button opens the option menu only when it has items and is
     * closed. visibilityListener switches the title area's background.
     */
    @Override
    protected void setupDeviceSelector(ViewGroup prefixLayer) {
        super.setupDeviceSelector(prefixLayer);
        deviceAdapter.reset();
        ImageButton securityAreaButton = prefixLayer.findViewById(R.id.select_security_area_btn);
        securityAreaButton.setVisibility((dvrListEnabled) ? View.VISIBLE : View.GONE);
        subMenuButton = prefixLayer.findViewById(R.id.sub_menu_btn);
        subMenuButton.setOnClickListener(v -> {
            getMainActivity().openSideMenu(true);
        });
        subOptionButton = prefixLayer.findViewById(R.id.sub_option_btn);
        subOptionButton.setOnClickListener(v -> {
            boolean expand = optionAdapter.getCount() > 0
                    && optionMenuView.getVisibility() != View.VISIBLE;
            toggleOptionMenu(expand);
        });
        visibilityListener = new BaseMenuFragment.VisibilityListener() {
            @Override
            public void onHidden() {
                selectAreaLayer.setBackgroundResource(R.color.black);
            }

            @Override
            public void onShown() {
                selectAreaLayer.setBackgroundResource(R.color.dim_mid);
            }
        };
        deviceListView.setOnItemClickListener((parent, view, position, id) -> {
            Device device = (Device) deviceAdapter.getItem(position);
            playTimestamp = null;
            connectRetryCount = 0;
            connectDevice(device);
        });
    }

    /**
     * Dispatches option items by id, each requiring a live connection, then closes the menu. Items
     * 8, 11, 12 and 13 send rates 1, 0, -32 and 32 and move the slider to the matching progress
     * 11, 8, 0 and 16; in playback the slider listener then sends the same rate again.
     */
    @Override
    protected void setupOptionMenu(ViewGroup prefixLayer) {
        super.setupOptionMenu(prefixLayer);
        optionMenuView.setOnItemClickListener((parent, view, position, id) -> {
            Device device = SessionManager.getCurrentDevice();
            if (device == null || !device.liveConnected) {
                return;
            }
            switch ((int) id) {
                case 1:
                    showCalendar();
                    break;
                case 2:
                    openDispatchPopup();
                    break;
                case 14:
                    setPtzMode(!ptzMode);
                    break;
                case 3:
                    captureFrame();
                    break;
                case 4:
                    if (recordFolderPath == null) {
                        requestRecording();
                    } else {
                        stopRecording();
                    }
                    break;
                case 5:
                    if (alertButton.isEnabled()) {
                        alertButton.performClick();
                    }
                    break;
                case 6:
                    if (alert2Button.isEnabled()) {
                        alert2Button.performClick();
                    }
                    break;
                case 7:
                    setTalk(!talkOn);
                    break;
                case 9:
                    speakerButton.performClick();
                    break;
                case 10:
                    osdToggleButton.performClick();
                    break;
                case 15:
                    if (doorButton.isEnabled()) {
                        doorButton.performClick();
                    }
                    break;
                case 16:
                    callPolice();
                    break;
                case 17:
                    reconnectDevice();
                    break;
                case 8:
                    draController.setPlaybackRate(device, 1.0);
                    playRateSlider.setProgress(11);
                    break;
                case 11:
                    draController.setPlaybackRate(device, 0.0);
                    playRateSlider.setProgress(8);
                    break;
                case 12:
                    draController.setPlaybackRate(device, -32.0);
                    playRateSlider.setProgress(0);
                    break;
                case 13:
                    draController.setPlaybackRate(device, 32.0);
                    playRateSlider.setProgress(16);
                    break;
            }
            toggleOptionMenu(false);
        });
    }

    /**
     * Marks recording as the waiting action before the permission check, so a later grant starts
     * recording.
     */
    private void requestRecording() {
        recordPending = true;
        if (!checkRecordStoragePermission()) {
            Log.i(TAG, "Storage permission not allowed");
            return;
        }
        startRecording();
    }

    /**
     * Passes the device id under the deviceIndex extra.
     */
    private void openDispatchPopup() {
        Device device = SessionManager.getCurrentDevice();
        if (device == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, DispatchPopup.class);
        intent.putExtra("darkTheme", true);
        intent.putExtra("deviceIndex", device.deviceId);
        launchIntent(intent);
    }

    /**
     * In playback or when turning off, the device gets the stop code and the view leaves PTZ mode.
     * Turning on in live first switches to the current channel's single view, then shows the guide
     * and fades the hint layer out over 2 s. The panel is laid out again afterwards, since hiding
     * the PTZ layers changes the state-1 offset.
     */
    private void setPtzMode(boolean enabled) {
        ptzMode = enabled;
        if (playTimestamp != null || !enabled) {
            Device device = SessionManager.getCurrentDevice();
            draController.ptzCommand(device, renderView.getCurrentChannel(), 100, 0);
            renderView.setPTZmode(false);
            ptzControlLayer.setVisibility(View.GONE);
        } else {
            if (!renderView.isSingleView()) {
                selectChannel(renderView.getCurrentChannel());
            }
            renderView.setPTZmode(true);
            renderView.showPtzGuide();
            ptzControlLayer.setAlpha(1f);
            ptzControlLayer.setVisibility(View.VISIBLE);
            ptzControlLayer.animate().setDuration(2000L)
                    .setInterpolator(new AccelerateInterpolator()).alpha(0).start();
        }
        ptzControlButton.setSelected(ptzMode);
        optionAdapter.setItemSelected(14L, ptzMode);
        updateButtonVisibility();
        setBottomMenuState(bottomMenuState);
    }

    /**
     * Toggles between one channel and all: from a single view it always returns to all channels.
     * Only the chosen channel's frame is cleared, except for -1 and four-channel devices, which
     * clear every frame. The stream then restarts in the current mode for the new high-res
     * channel.
     */
    private void selectChannel(int channel) {
        if (recordFolderPath != null) {
            stopRecording();
        }
        Device device = SessionManager.getCurrentDevice();
        if (channel == -1 || (device != null && device.channelCount == 4)) {
            renderView.clearFrames();
        } else {
            renderView.clearFrame(channel);
        }
        channel = (renderView.isSingleView() ? -1 : channel);
        applyHighResChannel(channel);
        if (playTimestamp == null) {
            startLiveStream(renderView.getHighResChannel());
        } else {
            startPlaybackStream(renderView.getHighResChannel());
        }
    }

    /**
     * Does nothing without context or network. Switching to another device disconnects the current
     * one first. A sub account without "200" on the device gets a toast and disabled controls;
     * otherwise the device list closes and DvrManager connects, reporting back through
     * DeviceEventListener.
     */
    private void connectDevice(Device device) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (!isNetworkConnected()) {
            return;
        }
        hideConnectionLayers();
        Account account = SessionManager.getAccount();
        Device current = SessionManager.getCurrentDevice();
        if (current != null && device != null && !current.deviceId.equals(device.deviceId)) {
            draController.disconnect(current);
        }
        if (SessionManager.isSubAccount() && (device != null)
                && !device.hasPermission("200")) {
            ToastUtil.showToast(context,
                    R.string.no_permission_surveillance, Toast.LENGTH_LONG);
            setControlsEnabled(false);
        } else if (device != null) {
            toggleDeviceList(false);
            draController.connect(device, account, true, true);
        }
    }

    /**
     * Walks once around the adapter from deviceIndex, wrapping at both ends, and returns the first
     * non-null device: for a sub account only one with "200", for other accounts any. Example:
     * with 3 devices and index 2, forward checks 0, then 1, then 2. The count is returned when
     * none qualifies.
     */
    private int findNextDevice(boolean next) {
        int index = deviceIndex;
        int i = 0;
        Device device;
        while (i < deviceAdapter.getCount()) {
            index += (next) ? 1 : -1;
            if (index < 0) {
                index = deviceAdapter.getCount() - 1;
            } else if (index >= deviceAdapter.getCount()) {
                index = 0;
            }
            device = (Device) deviceAdapter.getItem(index);
            if (device != null) {
                if (SessionManager.isSubAccount()) {
                    if (device.hasPermission("200")) {
                        return index;
                    }
                } else {
                    return index;
                }
            }
            i++;
        }
        return deviceAdapter.getCount();
    }

    /**
     * Runs after setupContent and again after a configuration change, when all views are bound.
     */
    @Override
    protected void onViewsReady(ViewGroup view) {
        super.onViewsReady(view);
        setupTitleBar(view);
    }

    @Override
    protected void setupTitleBar(ViewGroup prefixLayer) {
        // The first call comes before setupContent has bound the sub buttons and the overlay
        // button: it sets up the base title bar. onViewsReady calls again for the orientation.
        if (subMenuButton == null) {
            super.setupTitleBar(prefixLayer);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setTitleBarVisible(false);
            subMenuButton.setVisibility(View.VISIBLE);
            subOptionButton.setVisibility(View.VISIBLE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            setTitleBarVisible(true);
            subMenuButton.setVisibility(View.INVISIBLE);
            subOptionButton.setVisibility(View.GONE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        overlayButton.dismiss();
    }

    private void resetLayoutState() {
    }
}
