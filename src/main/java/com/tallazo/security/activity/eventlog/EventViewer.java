/*
 * Plays back recorded video around a single event from a recorder device. The intent's event
 * bundle picks the device, the channel and a time window, and the shared DvrManager connects to
 * that device. DeviceListener callbacks start playback once the device reports it is connected or
 * its record events were searched. FrameListener takes playback frames, keeps timeParts at the
 * latest key frame's time on the window's day, and pauses playback at the window's edges through
 * MESSAGE_END_OF_STREAM. One Handler, built in onCreate before initViewer, runs the delayed work:
 * hiding controls and toasts, permission steps, reconnects and a delayed device release after
 * onPause.
 */
package com.tallazo.security.activity.eventlog;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.AppPermissions;
import com.tallazo.security.common.BottomMenuController;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.FormatUtil;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.dra.DeviceEventListener;
import com.tallazo.security.dra.Dra2JniLib;
import com.tallazo.security.dra.DvrManager;
import com.tallazo.security.network.AppSessionManager;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;
import com.tallazo.security.utils.MediaFileManager;
import com.tallazo.security.view.RenderListener;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.frame.FrameData;
import com.tallazo.security.view.module.MultiViewRenderModule;
import com.tallazo.security.view.module.RenderModule;
import com.tallazo.security.view.module.SingleViewRenderModule;

import java.util.List;
import java.util.Locale;

import kr.co.hcncctv.security.R;

/**
 * Activity whose fields are shared by UI callbacks, messageHandler, DeviceListener and
 * FrameListener. timeParts, rangeStartMillis and rangeEndMillis together describe the event window
 * and the current playback time.
 */
public class EventViewer extends BaseActivity {
    private static final String TAG = "3R_EventViewer";

    /**
     * Preference keys that keep whether the bottom play controls are shown and pinned across
     * launches. They are read in initBottomMenu and at the first layout in initRenderView.
     */
    private static final String KEY_CONTROLS_VISIBLE = "playControlOpen";
    private static final String KEY_CONTROLS_PINNED = "playControlPin";
    /**
     * Written true after the first storage permission result. From then on, requestPermission
     * explains or points to app settings instead of asking the system directly.
     */
    private static final String PREF_KEY_STORAGE_PERMISSION_REQUESTED = "storagePremissionRequested";

    /**
     * Length in milliseconds of every slide and fade animation in this activity.
     */
    private static final long ANIMATION_DURATION = 200L;

    /**
     * The storage request code is also passed as requestCode to requestPermission and
     * showPermissionDialog, and those post it back to messageHandler as a message.
     */
    private static final int MESSAGE_REQUEST_STORAGE_PERMISSION = 30210;
    private static final int MESSAGE_OPEN_APP_SETTINGS = 30221;
    private static final int MESSAGE_END_OF_STREAM = 41216;
    /**
     * Shares its value with AppSessionManager.MSG_SESSION_EVENT. Session events that
     * networkMonitor posts to messageHandler therefore land in the reconnect case.
     */
    private static final int MESSAGE_RECONNECT = AppSessionManager.MSG_SESSION_EVENT;
    private static final int MESSAGE_HIDE_MENU = 58368;
    private static final int MESSAGE_HIDE_TOAST = 58370;
    private static final int MESSAGE_RELEASE_DEVICE = 58381;

    /**
     * Reuses the codes of MediaFileManager and AppPermissions so that onActivityResult and
     * onRequestPermissionsResult can recognize the results of their requests.
     */
    private static final int REQUEST_OPEN_DOCUMENT_TREE = MediaFileManager.REQUEST_CODE_SAF;
    private static final int REQUEST_PERMISSIONS = AppPermissions.REQUEST_CODE_PERMISSIONS;

    protected ViewGroup titleBar = null;
    protected ViewGroup securityAreaLayer = null;
    private ImageButton bottomMenuShowButton;
    private View bottomMenuHandleLayer;

    private CheckBox pinCheckBox;

    private SeekBar playRateSlider;
    private RenderView renderView;
    private ViewGroup disconnectMessageLayer;
    private ViewGroup connectionProgressLayer;
    private TextView toastText;
    private Button primaryControlButton;
    private Button secondaryControlButton;
    private BottomMenuController bottomMenuController;
    private ViewGroup buttonLayer;
    private TextView securityAreaText;

    private DeviceListener deviceListener = null;
    private FrameListener frameListener = null;
    /**
     * Shared instance from DvrManager.getInstance. It stays null until initViewer runs, and
     * onDestroy uses that to tell whether setup ever happened.
     */
    private DvrManager dvrManager = null;
    /**
     * Device named by the event bundle. It is null when the lookup fails, and initViewer then
     * closes the activity.
     */
    private Device currentDevice = null;
    private AppSessionManager networkMonitor = null;

    /**
     * Created in onCreate on the main thread. Every delayed UI step and permission step is posted
     * here, and its callback does nothing once the activity is destroyed.
     */
    private Handler messageHandler = null;

    private MediaFileManager storageHelper = null;

    /**
     * Channel index taken from the event, or -1. A negative value makes startPlaybackByTimestamp
     * use the render view's high-res channel instead.
     */
    private int initialChannel = -1;

    private ImageButton subCloseButton;

    /**
     * Year, month, day, hour, minute and second at indexes 0 to 5. Set from the event, then
     * updated by key frames. Null means there is no event time.
     */
    private int[] timeParts = null;
    /**
     * Bounds of the event window in milliseconds. They are compared against
     * FormatUtil.toMillis(timeParts) in getPlaybackPosition.
     */
    private long rangeStartMillis = 0;
    private long rangeEndMillis = 0;

    /**
     * Whether the controls are shown. setPlayControlVisible keeps it and also saves it under
     * KEY_CONTROLS_VISIBLE.
     */
    private boolean controlsVisible = true;
    /**
     * Set only by the settings button of the permission dialog, so the dismiss listener can tell
     * that choice apart from cancel or back.
     */
    private boolean permissionSettingRequested = false;
    /**
     * True from onConnected until the next disconnect callback. onDisconnectedByError uses it to
     * choose between the reconnect layer and simply hiding progress.
     */
    private boolean deviceConnected = false;
    /**
     * False until the first onResume ends. This keeps that first resume from connecting again on
     * top of the connect already started by initViewer.
     */
    private boolean resumedOnce = false;
    protected AsyncTask connectTask;

    /**
     * Reads the "eventData" bundle, finds the matching device in the session list, and sets
     * initialChannel, the event window and timeParts. It returns null when the bundle is missing
     * or fails to parse, when the device is not found, or when the event has no time.
     */
    private Device loadDeviceFromIntent() {
        Intent intent = getIntent();
        Bundle eventBundle = intent.getBundleExtra("eventData");
        if (eventBundle == null) {
            return null;
        }

        IntentDeviceParser parser = new IntentDeviceParser();
        if (parser.parse(eventBundle)) {
            // An unknown id gives index -1 from findDeviceIndex, and getDeviceAt then logs the
            // error and returns null.
            Device device = getDeviceAt(findDeviceIndex(parser.deviceId));
            if (device != null) {
                // Set channel
                initialChannel = SessionManager.toChannelIndex(parser.channel);

                if (parser.eventTime != null) {
                    Account account = SessionManager.getAccount();
                    long eventStartTime = FormatUtil.parseTime(parser.eventTime, FormatUtil.FORMAT_DATE_TIME);

                    int[] eventTimeParts = FormatUtil.toDateArray(eventStartTime);
                    // The window runs from eventPrevTime seconds before the event to eventPostTime
                    // seconds after it, in milliseconds. Playback starts at the window's start. If
                    // that start falls on an earlier day, it starts at 00:00:00 of the event's own
                    // day instead. That keeps the date used by onSearchDayRequested and by the date
                    // check in onPlaybackFrame on the event's day. Example: an event at 00:00:20
                    // with eventPrevTime 30 gives a start of 23:59:50 the day before, so timeParts
                    // becomes the event day at 00:00:00.
                    rangeStartMillis = eventStartTime - account.eventPrevTime * 1000;
                    rangeEndMillis = eventStartTime + account.eventPostTime * 1000;
                    timeParts = FormatUtil.toDateArray(rangeStartMillis);
                    if (timeParts[2] != eventTimeParts[2]) {
                        // timeParts now shares the array made for the event time, and its time
                        // fields are zeroed in place.
                        timeParts = eventTimeParts;
                        timeParts[3] = 0;
                        timeParts[4] = 0;
                        timeParts[5] = 0;
                    }
                } else {
                    Log.w(TAG, "No event time data");
                    // Without an event time there is no window to play, so the device is dropped
                    // and initViewer closes the activity.
                    device = null;
                }
            } else {
                Log.e(TAG, "Device not found");
            }
            return device;
        }
        return null;
    }

    /**
     * Landscape hides the title bar, shows the secondary close button and sets full screen.
     * Portrait undoes all three. It runs at init and again from onConfigurationChanged.
     */
    private void applyOrientation(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setTitleBarVisible(false);
            subCloseButton.setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            setTitleBarVisible(true);
            subCloseButton.setVisibility(View.INVISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Places the button layer without animation. Visible means offset 0; hidden pushes it down by
     * its height minus the handle height, so only the handle shows. Example: a 300 px layer with a
     * 60 px handle moves 240 px. Cancelling first keeps a running slide from overriding the new
     * position.
     */
    private void updateBottomMenuPosition() {
        buttonLayer.animate().cancel();
        buttonLayer.setTranslationY(controlsVisible ? 0 :
                buttonLayer.getHeight() - bottomMenuHandleLayer.getHeight());
    }

    // Hides the play controls after a delay unless they are pinned
    private void scheduleAutoHide() {
        // Removing the pending hide first restarts the 3 second countdown rather than stacking
        // several hides. While pinned, this only cancels the hide.
        messageHandler.removeMessages(MESSAGE_HIDE_MENU);
        if (!pinCheckBox.isChecked()) {
            messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_MENU, 3000L);
        }
    }

    /**
     * Labels the first displayChannelCount channels "CH 1", "CH 2" and so on, numbering from the
     * index plus one.
     */
    private void setDefaultChannelNames(int displayChannelCount) {
        for (int i = 0; i < displayChannelCount; i++) {
            String channelName = "CH " + (i + 1);
            renderView.setChannelName(i, channelName);
        }
    }

    /**
     * Uses the device's own channel names. A null or empty name falls back to "CH n", where n is
     * the index plus one.
     */
    private void setChannelNames(int displayChannelCount) {
        String channelName;
        for (int i = 0; i < displayChannelCount; i++) {
            channelName = dvrManager.getChannelName(currentDevice, i);
            if (channelName == null || channelName.isEmpty()) {
                channelName = "CH " + (i + 1);
            }
            renderView.setChannelName(i, channelName);
        }
    }

    /**
     * Clears the high-res channel and sets the channel count to zero so nothing is drawn. Then it
     * shows the reconnect layer and hides the progress layer.
     */
    private void showDisconnectedState() {
        renderView.setHighResChannel(-1);
        renderView.setChannelCount(0);

        disconnectMessageLayer.setVisibility(View.VISIBLE);
        connectionProgressLayer.setVisibility(View.GONE);
    }

    /**
     * Slides the top security-area bar in or out. The button layer also slides only when
     * isInteractionByUser is true; onDragFinished passes false and leaves that layer where the
     * drawer put it. Showing restarts the auto-hide timer. The new state is saved to preferences
     * whenever a base context exists.
     */
    private void setPlayControlVisible(boolean visible, boolean isInteractionByUser) {
        controlsVisible = visible;
        bottomMenuShowButton.setSelected(visible);

        Context context = getBaseContext();

        if (context != null) {
            SharedPreferences prefs = PrefsHelper.getPreferences(context);
            prefs.edit().putBoolean(KEY_CONTROLS_VISIBLE, visible).apply();
        }

        if (visible) {
            DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

            securityAreaLayer.animate()
                    .translationY(0)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(decelerateInterpolator)
                    .start();

            if (isInteractionByUser) {
                buttonLayer.animate()
                        .translationY(0)
                        .setDuration(ANIMATION_DURATION)
                        .setInterpolator(decelerateInterpolator)
                        .start();
            }

            scheduleAutoHide();
        } else {
            AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

            // Moves the bar up by its own height so that it sits just above the top edge.
            securityAreaLayer.animate()
                    .translationY(-securityAreaLayer.getHeight())
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(accelerateInterpolator)
                    .start();

            if (isInteractionByUser) {
                buttonLayer.animate()
                        .translationY(buttonLayer.getHeight() - bottomMenuHandleLayer.getHeight())
                        .setDuration(ANIMATION_DURATION)
                        .setInterpolator(accelerateInterpolator)
                        .start();
            }
        }
    }

    /**
     * With shouldOpenSettings, the dialog offers a settings button. The settings message is posted
     * from the dismiss listener, and only when that button set the flag, so cancel or back just
     * closes the dialog. Otherwise an OK-only explanation posts requestCode to messageHandler on
     * any dismiss, which asks the system again. The flag is reset first so an earlier dialog's
     * choice does not carry over.
     */
    @SuppressLint("NewApi")
    private void showPermissionDialog(boolean shouldOpenSettings, int requestCode, int messageResId) {
        permissionSettingRequested = false;

        AlertDialog.Builder builder;
        Context context = EventViewer.this;

        if (shouldOpenSettings) {
            builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_title)
                    .setMessage(messageResId)
                    .setPositiveButton(R.string.to_setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionSettingRequested = true;
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (permissionSettingRequested) {
                                messageHandler.sendEmptyMessage(MESSAGE_OPEN_APP_SETTINGS);
                            }
                        }
                    });
        } else {
            builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.permission_title)
                    .setMessage(messageResId)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            messageHandler.sendEmptyMessage(requestCode);
                        }
                    });
        }

        builder.show();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK starts MediaFileManager's
     * storage access request, and onActivityResult picks up its result by
     * REQUEST_OPEN_DOCUMENT_TREE.
     */
    private void showStorageAccessDialog() {
        new AlertDialog.Builder(EventViewer.this)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_saf)
                .setPositiveButton(
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MediaFileManager manager =
                                        new MediaFileManager(getBaseContext());
                                manager.requestSafAccess(EventViewer.this);
                                dialog.dismiss();
                            }
                        }
                ).setCancelable(false).show();
    }

    private void setTitleBarVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null message fades the in-view text out over ANIMATION_DURATION and then hides it. Any
     * other message shows the text at full alpha and schedules MESSAGE_HIDE_TOAST 2 seconds later,
     * which calls back here with null. Quick repeated messages keep pushing that hide back.
     */
    private void showToast(String message) {
        if (message == null) {
            toastText.animate()
                    .alpha(0)
                    .setDuration(ANIMATION_DURATION)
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
            // The cancel comes before the visibility change, so the end callback of a fade-out
            // that is stopped here cannot leave the new text hidden.
            toastText.animate().cancel();
            toastText.setAlpha(1f);
            toastText.setText(message);
            toastText.setVisibility(View.VISIBLE);
            messageHandler.removeMessages(MESSAGE_HIDE_TOAST);
            messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_TOAST, 2000L);
        }
    }

    /**
     * Called from onConnected and onRecordEventsSearched. It does nothing for live-only devices or
     * until playConnected is true, and with no timeParts it only logs. Otherwise it labels
     * channels (name mode 0 uses device names, any other mode uses "CH n"), applies channel order
     * and count, and starts playback on initialChannel or the current high-res channel. Last, it
     * switches the render module to match.
     */
    private void startPlaybackByTimestamp() {
        if (DebugConfig.debugMode) {
            Log.v(TAG, "startPlayByTimestamp");
        }

        if (currentDevice.liveOnly) {
            return;
        }

        if (timeParts == null) {
            new java.lang.Exception("Live not support").printStackTrace();
        } else if (currentDevice.playConnected) {
            final int displayChannelCount = currentDevice.channelCount;
            if (SessionManager.getChannelNameMode() == 0) {
                setChannelNames(displayChannelCount);
            } else {
                setDefaultChannelNames(displayChannelCount);
            }
            renderView.setSort(currentDevice.channelOrder);
            renderView.setChannelCount(displayChannelCount);

            final int startChannel;

            // A high-res channel of -1 asks startPlayback for all channels, and updateRenderModule
            // then picks the multi view.
            if (initialChannel < 0) {
                startPlayback(renderView.getHighResChannel());
                startChannel = renderView.getHighResChannel();
            } else {
                startPlayback(initialChannel);
                startChannel = initialChannel;
            }

            updateRenderModule(startChannel);
            renderView.applyChannelLayout();
        }
    }

    /**
     * Requests playback at timeParts with the slider's current rate and enables the slider. For -1
     * it passes mask 0 and -1 as the third argument. For a channel n it passes a one-bit mask with
     * 0: channel 2 gives 1 << 2 = 4.
     */
    private void startPlayback(int hiresChannel) {
        playRateSlider.setEnabled(true);

        if (hiresChannel == -1) {
            dvrManager.startPlayback(currentDevice, 0, -1, timeParts, getPlaybackRate());
        } else {
            dvrManager.startPlayback(currentDevice, 1 << hiresChannel, 0,
                    timeParts, getPlaybackRate());
        }
    }

    private void refreshAlarmButtons() {
        if (primaryControlButton != null && secondaryControlButton != null && currentDevice != null) {
            // Bit 0 of alarmOutState drives the primary button and bit 1 the secondary one.
            boolean hasPrimaryAlarm = (currentDevice.alarmOutState & 0x1) != 0;
            boolean hasSecondaryAlarm = (currentDevice.alarmOutState & 0x2) != 0;
            primaryControlButton.setSelected(hasPrimaryAlarm);
            secondaryControlButton.setSelected(hasSecondaryAlarm);
        }
    }

    /**
     * Used again after a storage grant in onRequestPermissionsResult and after a successful access
     * result in onActivityResult. When storage cannot be used yet, checkStoragePermission starts
     * its request flow and capture waits for that result. Otherwise FrameCaptureTask saves the
     * current channel's frame in the background; a missing or invalid frame shows a failure toast.
     */
    private void captureFrame() {
        if (!checkStoragePermission()) {
            Log.i(TAG, "Storage permission not allowed");
            return;
        }

        final FrameData frameData =
                renderView.getFrameData(renderView.getCurrentChannel());

        if (frameData != null && frameData.isValid()) {
            new FrameCaptureTask().execute(frameData);
        } else {
            Log.e(TAG, "Failed to get DVR image data from render view: " +
                    renderView.getCurrentChannel());
            ToastUtil.showToast(getBaseContext(), R.string.capture_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Channel -1 selects the multi-view module and any other channel the single-view module. A new
     * module is made only when the type changes, and it copies its state from the old one. The
     * high-res channel is set in every case.
     */
    private void updateRenderModule(int currentChannel) {
        RenderModule newModule = null;
        RenderModule oldModule = renderView.getRenderModule();

        if (currentChannel == -1) {
            if (!(oldModule instanceof MultiViewRenderModule)) {
                newModule = new MultiViewRenderModule();
            }
        } else {
            if (!(oldModule instanceof SingleViewRenderModule)) {
                newModule = new SingleViewRenderModule(false);
            }
        }

        if (newModule != null) {
            if (oldModule != null) {
                newModule.copyStateFrom(oldModule);
            }

            renderView.setRenderModule(newModule);
        }

        renderView.setHighResChannel(currentChannel);
    }

    /**
     * When the network is down, checkNetwork shows the toast and the disconnected layer, and
     * nothing is connected. Otherwise both overlays are hidden and the device is connected with
     * the session account; progress is shown later from onConnecting.
     */
    private void connectDevice(Device deviceToConnect) {
        if (checkNetwork()) {
            Account account = SessionManager.getAccount();
            hidePlaybackLayers();

            if (deviceToConnect != null) {
                dvrManager.connect(deviceToConnect, account, true, true);
            }
        }
    }

    /**
     * Has side effects when it fails: a toast and the disconnected state. Callers rely on those
     * and only hide the progress layer themselves.
     */
    private boolean checkNetwork() {
        if (AppSessionManager.isNetworkDisconnected()) {
            ToastUtil.showToast(getBaseContext(), R.string.network_disconnect,
                    Toast.LENGTH_SHORT);
            showDisconnectedState();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Below API level Q, capture needs WRITE_EXTERNAL_STORAGE through requestPermission. From Q
     * on, it needs storage access granted to MediaFileManager and asks through a dialog when
     * needsSafAccess is true. Returns true only when capture can go ahead right away.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PREF_KEY_STORAGE_PERMISSION_REQUESTED, MESSAGE_REQUEST_STORAGE_PERMISSION,
                    R.string.permission_desc_storage);
        } else if (storageHelper.needsSafAccess()) {
            showStorageAccessDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when already granted; otherwise it starts a request flow and returns
     * false. The first time (no pref flag yet), the system request is posted directly. After that,
     * state 1 from checkPermission shows an explanation that re-posts requestCode on dismiss.
     * Any other state shows a dialog that leads to app settings.
     */
    private boolean requestPermission(String permission, String prefKey, int requestCode, int messageResId) {
        SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
        // This flag is written only in onRequestPermissionsResult, so it stays false until the
        // system has answered a storage request at least once.
        boolean requestedBefore = prefs.getBoolean(prefKey, false);

        int permissionState = AppPermissions.checkPermission(EventViewer.this, permission);

        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (!requestedBefore) {
                messageHandler.sendEmptyMessage(requestCode);
            } else if (permissionState == AppPermissions.PERMISSION_ASK_AGAIN) {
                showPermissionDialog(false, requestCode, messageResId);
            } else {
                showPermissionDialog(true, requestCode, messageResId);
            }
        }

        return false;
    }

    // -1 before the event time range, 1 after it, 0 inside it
    private int getPlaybackPosition() {
        // timeParts follows the latest key frame, so this compares the playback time with the
        // event window. Example: a window of 10:00:00 to 10:00:40 with timeParts at 10:00:45
        // returns 1.
        long currentTimeMillis = FormatUtil.toMillis(timeParts);

        if (currentTimeMillis < rangeStartMillis) {
            return -1;
        } else if (currentTimeMillis > rangeEndMillis) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Built with a callback on the main thread in onCreate. Once the activity is destroyed, every
     * message is swallowed without action. Permission requests, auto-hide, toast hiding,
     * end-of-stream pauses, session events, delayed device release and opening settings all pass
     * through here.
     */
    private void createMessageHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isDestroyed()) {
                    return true;
                }

                switch (msg.what) {
                    case MESSAGE_REQUEST_STORAGE_PERMISSION:
                        AppPermissions.requestPermission(EventViewer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;
                    case MESSAGE_HIDE_MENU:
                        if (!pinCheckBox.isChecked()) {
                            setPlayControlVisible(false, true);
                        }
                        break;
                    case MESSAGE_HIDE_TOAST:
                        showToast(null);
                        break;
                    case MESSAGE_END_OF_STREAM:
                        // The toast appears only if playback was not already paused, so frames
                        // arriving at the edge do not repeat it. setProgress(5) also fires
                        // onProgressChanged when the value changes, and the rate is then set to 0
                        // directly here as well.
                        if (playRateSlider.getProgress() != 5) {
                            ToastUtil.showToast(getBaseContext(), R.string.dvr_eof, Toast.LENGTH_SHORT);
                        }

                        playRateSlider.setProgress(5);
                        dvrManager.setPlaybackRate(currentDevice, 0);
                        break;
                    case MESSAGE_RECONNECT:
                        // Reached through networkMonitor, which was given messageHandler as a
                        // listener. Losing the network shows the disconnected state and drops the
                        // device; otherwise both overlays are hidden and the device connects
                        // again.
                        if (AppSessionManager.isNetworkDisconnected()) {
                            showDisconnectedState();
                            dvrManager.disconnect(currentDevice);
                        } else {
                            Account account = SessionManager.getAccount();
                            hidePlaybackLayers();
                            dvrManager.connect(currentDevice, account, true, true);
                        }
                        break;
                    case MESSAGE_RELEASE_DEVICE:
                        Device device = (Device) msg.obj;

                        // Playback is stopped only for a device that is not fully loaded, meaning
                        // liveInUse or playInUse is still false.
                        if (device != null && (!device.liveInUse || !device.playInUse)) {
                            dvrManager.disconnect(device);
                        }
                        break;
                    case MESSAGE_OPEN_APP_SETTINGS:
                        // Posted by the settings dialog's dismiss listener, and only after its
                        // settings button was pressed.
                        openAppSettings();
                        break;
                }

                return isDestroyed();
            }
        });
    }

    /**
     * Linear search of the session's device list by deviceId. It returns -1 when the id is absent
     * or there is no list, and a null deviceId would throw.
     */
    private int findDeviceIndex(String deviceId) {
        List<Device> deviceList = SessionManager.getDeviceList();

        if (deviceList == null) {
            new Exception("No device list on account").printStackTrace();
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceId.equals(deviceList.get(i).deviceId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Checks the bounds, so the -1 from findDeviceIndex falls into the out-of-bound branch and
     * yields null.
     */
    private Device getDeviceAt(int index) {
        List<Device> deviceList = SessionManager.getDeviceList();

        if (deviceList == null) {
            new Exception("No device list on account").printStackTrace();
        } else if (index >= 0 && index < deviceList.size()) {
            return deviceList.get(index);
        } else {
            new Exception("Device index out of bound").printStackTrace();
        }

        return null;
    }

    // Slider position 5 pauses; each step away from it doubles the rate, starting at 0.25x
    private double getPlaybackRate() {
        int sliderProgress = playRateSlider.getProgress();

        // Example: progress 7 gives |7 - 5| - 1 = 1 and 0.25 * 2^1 = 0.5. Progress 2 gives 2 and
        // 1.0, which is negated to -1.0 for reverse. Progress 6 gives 0.25. At 5 the exponent is
        // -1, but the rate is replaced by 0.
        int rateMultiplier = Math.abs(sliderProgress - 5) - 1;
        double playbackRate = 0.25 * Math.pow(2, rateMultiplier);

        if (sliderProgress == 5) {
            playbackRate = 0;
        } else if (sliderProgress < 5) {
            playbackRate = -playbackRate;
        }

        return playbackRate;
    }

    /**
     * Hides both the reconnect layer and the progress layer. Every connect path calls it before
     * connecting.
     */
    private void hidePlaybackLayers() {
        disconnectMessageLayer.setVisibility(View.GONE);
        connectionProgressLayer.setVisibility(View.GONE);
    }

    private void initButtonLayers() {
        // Control buttons are not shown in this viewer
        final ViewGroup controlButtonLayer =
                (ViewGroup) findViewById(R.id.control_button_layer);
        final View line = findViewById(R.id.control_button_line);

        // The separator line is hidden along with the layer so that no stray divider remains.
        controlButtonLayer.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }

    /**
     * The reconnect button connects currentDevice directly, without the network check that
     * connectDevice makes.
     */
    private void initDisconnectLayer() {
        disconnectMessageLayer =
                (ViewGroup) findViewById(R.id.disconnect_message_layer);

        Button reconnectButton =
                (Button) disconnectMessageLayer.findViewById(R.id.reconnect_button);

        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = SessionManager.getAccount();
                hidePlaybackLayers();
                dvrManager.connect(currentDevice, account, true, true);
            }
        });

        connectionProgressLayer =
                (ViewGroup) findViewById(R.id.connection_progress_layer);
    }

    /**
     * The slider's middle value 5 means pause, lower values mean reverse and higher values mean
     * forward. Touching the slider holds off auto-hide until the touch ends.
     */
    private void initSeekBar() {
        playRateSlider = (SeekBar) findViewById(R.id.playrate_slider);

        playRateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for programmatic setProgress calls alike. Until the
                // device reports playConnected, changes are not sent to it.
                if (!currentDevice.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                String message;
                int playbackPosition = getPlaybackPosition();

                // A move that would carry playback further outside the window is refused and
                // snapped back to pause. Example: position 1 (past the end) with progress 7 resets
                // to 5, while progress 3 (reverse) is allowed.
                if ((playbackPosition > 0 && progress > 5) ||
                        (playbackPosition < 0 && progress < 5)) {
                    playRateSlider.setProgress(5);
                    dvrManager.setPlaybackRate(currentDevice, 0);
                    return;
                }

                double playbackRate = getPlaybackRate();

                if (playbackRate == 0) {
                    message = "❚❚"; // U+275A
                } else {
                    // Shows the rate with one decimal and a sign for reverse, for example x0.5 or
                    // x-1.0. The decimal separator follows the default locale.
                    message = String.format(Locale.getDefault(), "x%.1f", playbackRate);
                }
                showToast(message);

                dvrManager.setPlaybackRate(currentDevice, playbackRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                messageHandler.removeMessages(MESSAGE_HIDE_MENU);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleAutoHide();
            }
        });

        toastText = (TextView) findViewById(R.id.toast_text);
    }

    /**
     * The view starts as a two-column multi view in playback mode with frame times shown. A single
     * tap on a channel shows the controls, a fling steps through channels in single view, and a
     * double tap switches between single and multi view. The other gesture callbacks are left
     * empty.
     */
    private void initRenderView() {
        MultiViewRenderModule initialModule = new MultiViewRenderModule();
        initialModule.setColumnCount(2);
        renderView = (RenderView) findViewById(R.id.renderview);
        renderView.playbackMode = true;
        renderView.showFrameTime = true;
        renderView.setRenderModule(initialModule);
        renderView.setOnRenderListener(new RenderListener(this) {
            @Override
            public void onSingleTap(int event, int pointerCount, int channel) {
                // Channel -1 is a tap outside any channel; such taps and taps while pinned leave the
                // controls alone.
                if (channel != -1 && !pinCheckBox.isChecked()) {
                    setPlayControlVisible(true, true);
                }
            }

            @Override
            public void onFling(boolean isNext) {
                if (renderView == null) {
                    Log.e(TAG, "Fling, no renderView: ASSERT!");
                    return;
                }

                // Flinging cycles channels with wrap-around only in single view. With 4 channels,
                // next from 3 goes to 0 and previous from 0 goes to 3. Playback is re-requested
                // for the new channel only when an event time exists.
                if (renderView.isSingleView()) {
                    int nextChannel =
                            renderView.currentChannel + (isNext ? 1 : -1);
                    int channelCount = renderView.getChannelCount();

                    if (nextChannel < 0) {
                        nextChannel = channelCount - 1;
                    } else if (nextChannel >= channelCount) {
                        nextChannel = 0;
                    }

                    renderView.currentChannel = nextChannel;
                    renderView.clearFrames();
                    updateRenderModule(renderView.getCurrentChannel());

                    if (DebugConfig.debugMode) {
                        Log.v(TAG, "Fling, change channel");
                    }

                    if (timeParts != null) {
                        startPlayback(renderView.getCurrentChannel());
                    }
                }
            }

            @Override
            public void onRenderReady() {
            }

            @Override
            public void onPtzGesture(int action, float value, int channel) {
            }

            @Override
            public void onVisibleChannelsChanged(int channels) {
            }

            @Override
            public void onPtzGestureEnd(int channel) {
            }

            // In single view, a double tap goes back to all channels (-1). Otherwise the tapped
            // channel becomes the single view. Playback is requested again for that choice only
            // when an event time exists.
            @Override
            public void onDoubleTapped(int event, int pointerCount, int channel) {
                int renderModuleChannel;

                if (renderView.isSingleView()) {
                    renderModuleChannel = -1;
                } else {
                    renderModuleChannel = channel;
                }

                updateRenderModule(renderModuleChannel);

                if (timeParts != null) {
                    startPlayback(renderModuleChannel);
                }
            }

            @Override
            public void onPinch(int pinch, int channel) {
            }

            @Override
            public void onChannelOrderChanged(int[] order) {
            }
        });

        // Runs on every layout pass but acts only when the button layer's size changes. It then
        // sets the drawer's slide range to the layer height minus the handle height and
        // re-renders.
        renderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean firstLayout = true;
            int lastWidth = 0;
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if (lastWidth != buttonLayer.getWidth() ||
                        lastHeight != buttonLayer.getHeight()) {
                    if (bottomMenuController != null) {
                        bottomMenuController.setRange(0,
                                buttonLayer.getHeight() - bottomMenuHandleLayer.getHeight());
                    }

                    lastWidth = buttonLayer.getWidth();
                    lastHeight = buttonLayer.getHeight();

                    // Re-render after the layout size changed
                    renderView.requestRender();

                    // On the first size change it restores a saved hidden state, but only when the
                    // controls are pinned. Unpinned controls start visible and rely on auto-hide.
                    if (firstLayout) {
                        firstLayout = false;
                        SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
                        boolean controlsVisible = prefs.getBoolean(KEY_CONTROLS_VISIBLE, true);
                        boolean controlsPinned = prefs.getBoolean(KEY_CONTROLS_PINNED, false);

                        // The local controlsVisible is the saved value, while
                        // EventViewer.this.controlsVisible is the current field. Hiding happens
                        // only if it was saved hidden and is shown now.
                        if (controlsPinned && !controlsVisible && EventViewer.this.controlsVisible) {
                            setPlayControlVisible(false, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Restores the pin state, saves later pin changes and re-arms auto-hide, and sets up the
     * drawer that slides buttonLayer. Unchecking the pin schedules a hide; checking it only
     * cancels the pending one.
     */
    private void initBottomMenu() {
        SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
        boolean controlsPinned = prefs.getBoolean(KEY_CONTROLS_PINNED, false);

        pinCheckBox = (CheckBox) findViewById(R.id.menu_lock_checkbox);
        pinCheckBox.setChecked(controlsPinned);

        pinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.getPreferences(getBaseContext())
                        .edit()
                        .putBoolean(KEY_CONTROLS_PINNED, isChecked)
                        .apply();

                scheduleAutoHide();
            }
        });

        securityAreaText =
                (TextView) findViewById(R.id.select_security_area_text);

        buttonLayer =
                (ViewGroup) findViewById(R.id.button_layer);

        // Places the layer again whenever its height changes, because the hidden offset depends on
        // that height.
        buttonLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if (lastHeight != buttonLayer.getHeight()) {
                    lastHeight = buttonLayer.getHeight();
                    updateBottomMenuPosition();
                }
            }
        });

        bottomMenuController = new BottomMenuController(EventViewer.this);
        bottomMenuController.setSlideEnabled(true);
        bottomMenuController.setSlideTarget(buttonLayer);
        bottomMenuController.addDrawerListener(new BottomMenuController.DrawerListener() {
            @Override
            public void onDragStarted() {
                // no-op
            }

            @Override
            public void onDragging(boolean byUser) {
                // Only drags reported as not by the user restart the auto-hide timer.
                if (!byUser) {
                    scheduleAutoHide();
                }
            }

            @Override
            public void onDragFinished(boolean isHidden) {
                // Passes false so that setPlayControlVisible does not animate the button layer a
                // second time after the drawer has finished moving it.
                setPlayControlVisible(!isHidden, false);
            }
        });

        bottomMenuHandleLayer =
                findViewById(R.id.bottom_menu_handle_layer);

        bottomMenuShowButton =
                (ImageButton) findViewById(R.id.bottom_menu_show_button);
        bottomMenuShowButton.setSelected(controlsVisible);
        bottomMenuShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles both bars with animation and persists the result.
                setPlayControlVisible(!controlsVisible, true);
            }
        });
    }

    /**
     * Both close buttons finish the activity. applyOrientation runs last because it needs
     * subCloseButton to be found first.
     */
    private void initTitleBar() {
        securityAreaLayer = (ViewGroup) findViewById(R.id.select_security_area_layer);

        titleBar = (ViewGroup) findViewById(R.id.title_bar);
        titleBar.bringToFront();

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(closeListener);

        subCloseButton = (ImageButton) findViewById(R.id.sub_close_btn);
        subCloseButton.setOnClickListener(closeListener);

        applyOrientation(getResources().getConfiguration());
    }

    /**
     * Order matters here. The listeners are registered before connectDevice so its callbacks reach
     * this activity. The device is loaded before the views because its channel and time feed later
     * steps. Every view is bound before connecting, since checkNetwork and the callbacks touch
     * them. A missing device shows a toast and finishes, and no connection is made.
     */
    private void initViewer() {
        deviceListener = new DeviceListener();
        dvrManager = DvrManager.getInstance();
        dvrManager.addListener(deviceListener);

        frameListener = new FrameListener();
        // The stream listener is set through a static call on Dra2JniLib, and onDestroy resets it
        // with the same object.
        Dra2JniLib.setStreamListener(frameListener);

        currentDevice = loadDeviceFromIntent();

        initTitleBar();
        initRenderView();
        initButtonLayers();
        initDisconnectLayer();
        initSeekBar();
        initBottomMenu();

        if (currentDevice == null) {
            ToastUtil.showToast(getBaseContext(),
                    R.string.failed_device_not_found, Toast.LENGTH_SHORT);
            finish();
        } else {
            if (DebugConfig.debugMode) {
                Log.v(TAG, "Has DVR in bundle, change device");
            }

            connectDevice(currentDevice);
            scheduleAutoHide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only the storage access result is handled. A granted result retries the capture;
        // anything else shows a permission-denied toast.
        if (requestCode == REQUEST_OPEN_DOCUMENT_TREE) {
            if (storageHelper.handleSafResult(
                    getBaseContext(), requestCode, resultCode, resultData)) {
                captureFrame();
            } else {
                ToastUtil.showToast(getBaseContext(), R.string.permission_denied, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    /**
     * The session check comes before any other setup. On failure, onCreate returns early, which
     * leaves dvrManager null for onDestroy. The handler must exist before initViewer, and
     * networkMonitor gets it as a listener for session events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_viewer);
        ToastUtil.setStatusBarColor(this, R.color.indicator_color_dark, false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        if (!checkSession()) {
            handleInvalidSession();
            return;
        }

        storageHelper = new MediaFileManager(getBaseContext());
        createMessageHandler();
        networkMonitor = AppSessionManager.getInstance(this);
        networkMonitor.addListener(messageHandler);

        initViewer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ToastUtil.resetStatusBar(this);

        // Nothing below was set up when onCreate left early on an invalid session.
        if (dvrManager == null) {
            return;
        }

        // Releases the connection and unregisters the device and frame listeners, so later
        // callbacks stop reaching this activity.
        dvrManager.disconnect(currentDevice);
        dvrManager.removeListener(deviceListener);

        Dra2JniLib.resetStreamListener(frameListener);
        frameListener = null;

        if (networkMonitor != null) {
            networkMonitor.removeListener(this);
        }
    }

    /**
     * Marks the device unused and schedules its release 10 seconds later. If onResume runs within
     * that time it cancels the release, so a short absence keeps the connection.
     */
    @Override
    protected void onPause() {
        super.onPause();

        renderView.onPause();

        if (currentDevice != null) {
            // Left: neither side is in use until a screen connects the device again.
            currentDevice.liveInUse = false;
            currentDevice.playInUse = false;
            Message msg = Message.obtain();
            msg.what = MESSAGE_RELEASE_DEVICE;
            msg.obj = currentDevice;

            messageHandler.sendMessageDelayed(msg, 10000L);
        }
    }

    /**
     * For storage, the first result marks the permission as requested. A grant retries the
     * capture, and a denial on that first result shows the dialog that leads to settings. Later
     * denials show nothing here.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS) {
            // Using the smaller length guards against arrays of different sizes. Empty arrays, as
            // from an interrupted request, do nothing.
            final int count = Math.min(permissions.length, grantResults.length);

            for (int i = 0; i < count; i++) {
                SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
                String permission = permissions[i];
                int result = grantResults[i];
                Log.i(TAG, permission + " permission " +
                        (result == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    boolean previouslyRequested =
                            prefs.getBoolean(PREF_KEY_STORAGE_PERMISSION_REQUESTED, false);

                    prefs.edit().putBoolean(PREF_KEY_STORAGE_PERMISSION_REQUESTED, true).apply();

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        captureFrame();
                    } else if (!previouslyRequested) {
                        Log.w(TAG, "Write external storage permission denied");
                        showPermissionDialog(true,
                                MESSAGE_REQUEST_STORAGE_PERMISSION, R.string.permission_desc_storage);
                    }
                }
            }
        }
    }

    /**
     * The first resume only hides progress, since initViewer has already connected. Later resumes
     * reconnect when the network is up. When it is down, checkNetwork shows the disconnected layer
     * and progress is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        renderView.onResume();
        // A release still pending from onPause is cancelled, so returning keeps the connection.
        messageHandler.removeMessages(MESSAGE_RELEASE_DEVICE);

        if (!resumedOnce || !checkNetwork()) {
            connectionProgressLayer.setVisibility(View.GONE);
        } else {
            Account account = SessionManager.getAccount();
            dvrManager.connect(currentDevice, account, true, true);
        }

        resumedOnce = true;
    }

    /**
     * Receives DvrManager callbacks for every device. Each non-empty handler acts only when the
     * device id matches currentDevice, and most also return early once the activity is destroyed.
     */
    private class DeviceListener implements DeviceEventListener {
        @Override
        public void onRecordEventsSearched(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                connectionProgressLayer.setVisibility(View.GONE);
                startPlaybackByTimestamp();
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Search REI] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onPtzInfo(Device device, int ptzInfo) {}

        /**
         * Clears the connected flag, prepares the device for a new connection, shows progress and
         * puts the device name in the security-area text. Unlike most handlers, it does not check
         * whether the activity is destroyed.
         */
        @Override
        public void onConnecting(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device connecting");
            }

            if (currentDevice == null || !currentDevice.deviceId.equals(device.deviceId)) {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connecting] Device not matched, ignore");
                }
                return;
            }

            deviceConnected = false;
            device.prepareConnection();

            connectionProgressLayer.setVisibility(View.VISIBLE);
            showLoading();

            securityAreaText.setText(device.name);
        }

        @Override
        public void onFileProgress(Device device, boolean isProgress, int currentPackSize, String file) {}

        /**
         * When the device needs connect info, ConnectCheckTask asks ApiClient for it and connects
         * on success. The task is kept in connectTask. Otherwise the port is reported as
         * unavailable through onPortUnavailable.
         */
        @Override
        public void onConnectInfoRequested(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                if (device.needsConnectInfo) {
                    showLoading();
                    connectTask = new ConnectCheckTask().execute(device);
                } else {
                    onPortUnavailable(device);
                }
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connect info requested] Device not matched, ignore");
                }
            }
        }

        /**
         * Frames are cleared either way. An error after a connection shows the reconnect layer,
         * while an error during connecting only hides progress.
         */
        @Override
        public void onDisconnectedByError(Device device, int errorCode) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device disconnected by error: " + errorCode);
            }

            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                renderView.clearFrames();

                if (deviceConnected) {
                    showDisconnectedState();
                } else {
                    connectionProgressLayer.setVisibility(View.GONE);
                }
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Disconnect by Error] Device not matched, ignore");
                }
            }
        }

        /**
         * Hides progress, shows an error dialog and then the reconnect layer.
         */
        @Override
        public void onConnectFailed(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device connect failed");
            }

            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                connectionProgressLayer.setVisibility(View.GONE);
                DialogUtils.showMessage(EventViewer.this,
                        R.string.error, R.string.dvr_error);
                showDisconnectedState();
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connect Failed] Device not matched, ignore");
                }
            }
        }

        /**
         * Bit n of the mask clears channel n. Example: mask 5 (binary 101) clears channels 0 and
         * 2. Bits at or above the channel count are never examined.
         */
        @Override
        public void onVideoLoss(Device device, int videoLossMask) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                for (int ch = 0; ch < renderView.getChannelCount(); ch++) {
                    if (((1 << ch) & videoLossMask) != 0) {
                        renderView.clearFrame(ch);
                    }
                }
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Video loss] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onDeviceNameChanged(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                securityAreaText.setText(device.name);
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Device name changed] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onPortUnavailable(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                DialogUtils.showMessage(EventViewer.this,
                        R.string.error, R.string.dvr_no_port);
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connect info requested] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onAlarmChanged(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                refreshAlarmButtons();
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Alarm changed] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onSecurityStateFailed(Device device, int result) {
        }

        /**
         * Clears the connected flag and empties the render view at once, before the disconnect
         * completes.
         */
        @Override
        public void onDisconnecting(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device disconnecting");
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                deviceConnected = false;
                renderView.setHighResChannel(-1);
                renderView.setChannelCount(0);
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Disconnecting] Device not matched, ignore");
                }
            }
        }

        /**
         * Searches the recordings of the day in timeParts, or of today when there is no event
         * time. Only year, month and day are passed, followed by 0.
         */
        @Override
        public void onSearchDayRequested(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                int[] targetTimeParts = timeParts;

                if (targetTimeParts == null) {
                    targetTimeParts = FormatUtil.toDateArray(System.currentTimeMillis());
                }

                dvrManager.searchRecordDay(device,
                        targetTimeParts[0], targetTimeParts[1], targetTimeParts[2], 0);
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Search DI] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onTourStatus(Device device, int tourStatus) {}

        /**
         * Clears the connected flag. The progress layer is hidden only when the network is down,
         * and checkNetwork also shows the toast and reconnect layer in that case.
         */
        @Override
        public void onDisconnected(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device disconnected");
            }

            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                deviceConnected = false;

                if (!checkNetwork()) {
                    connectionProgressLayer.setVisibility(View.GONE);
                }
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Disconnected] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onSensorData(Device device) {}

        @Override
        public void onSecurityStateChanged(Device device, int state) {
        }

        /**
         * Marks the device connected, hides progress and tries to start playback at the event
         * time.
         */
        @Override
        public void onConnected(Device device) {
            if (DebugConfig.debugMode) {
                Log.i(TAG, "[CONN] " + device.name + " device connected");
            }

            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                deviceConnected = true;

                connectionProgressLayer.setVisibility(View.GONE);

                startPlaybackByTimestamp();
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[Connected] Device not matched, ignore");
                }
            }
        }

        /**
         * The slider is moved back to pause. When the value actually changes, onProgressChanged
         * passes the zero rate on to the device.
         */
        @Override
        public void onEndOfStream(Device device) {
            if (isDestroyed()) {
                return;
            }

            if (currentDevice != null && currentDevice.deviceId.equals(device.deviceId)) {
                ToastUtil.showToast(getBaseContext(), R.string.dvr_eof, Toast.LENGTH_SHORT);
                playRateSlider.setProgress(5);
            } else {
                if (DebugConfig.debugMode) {
                    Log.v(TAG, "[End of stream] Device not matched, ignore");
                }
            }
        }

        @Override
        public void onRecordStateChanged(Device device, boolean recording) {}
    }

    /**
     * Receives frames from Dra2JniLib. Live frames are ignored; playback frames update the shared
     * time, may trigger an auto-pause, and refresh the channel's size and time overlay.
     */
    private class FrameListener implements Dra2JniLib.DraFrameCallback {
        @Override
        public void onLiveFrame(long handle, int year, int month, int dayOfMonth,
                      int hour, int minute, int second, int millisecond, int channel,
                      int width, int height, boolean isKeyFrame) {
        }

        @SuppressLint("WrongThread")
        @Override
        public void onPlaybackFrame(long handle, int year, int month, int dayOfMonth,
                      int hour, int minute, int second, int millisecond, int channel,
                      int width, int height, boolean isKeyFrame) {

            // Key frames on a day other than the window's are dropped completely, and with no
            // timeParts every key frame is dropped. Non-key frames skip the time update but still
            // update size and render.
            if (isKeyFrame) {
                if (timeParts != null) {
                    if (timeParts[0] != year ||
                            timeParts[1] != month ||
                            timeParts[2] != dayOfMonth) {
                        if (DebugConfig.debugMode) {
                            Log.w(TAG, "Invalid action. timestamp not matched");
                        }

                        return;
                    }

                    // Hour, minute and second are rewritten when any of them changes, so timeParts
                    // always holds the last key frame's time of day. Both getPlaybackPosition and
                    // the capture file name read it.
                    if (timeParts[3] != hour || timeParts[4] != minute || timeParts[5] != second) {
                        timeParts[3] = hour;
                        timeParts[4] = minute;
                        timeParts[5] = second;
                    }
                } else {
                    if (DebugConfig.debugMode) {
                        Log.w(TAG, "Invalid action. timestamp is null.");
                    }

                    return;
                }
            } else {
                if (DebugConfig.debugMode) {
                    Log.w(TAG, "Not a key frame, ignore");
                }
            }

            // Auto-pause happens when playback is outside the window and still moving outward.
            // Example: forward at progress 8 with timeParts past rangeEndMillis gives position 1,
            // so MESSAGE_END_OF_STREAM goes to the handler.
            final int progress = playRateSlider.getProgress();
            final int position = getPlaybackPosition();

            if (((position < 0 && progress < 5) || (position > 0 && progress > 5)) &&
                    !isDestroyed()) {
                messageHandler.sendEmptyMessage(MESSAGE_END_OF_STREAM);
            }

            renderView.setFrameSize(channel, width, height);
            renderView.setFrameTime(channel, hour, minute, second);
            renderView.requestRender();
        }
    }

    /**
     * Makes up to two attempts to fetch the device info, one second apart, and stops early if
     * cancelled. A null result means every attempt failed and leads to a network error toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectCheckTask extends AsyncTask<Device, Void, Account> {
        /**
         * Kept from doInBackground so that onPostExecute can check the device's IP address.
         */
        Device device;

        @Override
        protected Account doInBackground(Device... params) {
            final Account account = SessionManager.getAccount();
            device = params[0];

            int retryCount = 2;

            while (retryCount-- > 0 && !isCancelled()) {
                if (ApiClient.requestDeviceInfo(account, device.deviceId)) {
                    return account;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }

                    if (DebugConfig.debugMode) {
                        Log.w(TAG, "Retry count left: " + retryCount + " / 2");
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Account account) {
            if (isDestroyed()) {
                return;
            }

            // Only status codes up to 399 count as an answer. Error codes 1103 and 1008 lead to
            // the session-expired dialog and 1009 to the duplicate-login dialog. A successful
            // account connects currentDevice if the device has an IP address, and any other answer
            // shows the response error.
            if (account != null && account.statusCode <= 399) {
                if (account.errorCode == 1103 || account.errorCode == 1008) {
                    DialogUtils.showSessionExpired(EventViewer.this);
                } else if (account.errorCode == 1009) {
                    DialogUtils.showDuplicateLogin(EventViewer.this);
                } else if (account.success) {
                    if (device.hasIpAddress()) {
                        dvrManager.connect(currentDevice, account, true, true);
                    } else {
                        DialogUtils.showMessage(EventViewer.this,
                                R.string.error, R.string.dvr_no_ip);
                    }
                } else {
                    DialogUtils.showResponseError(EventViewer.this, account);
                }
            } else {
                ToastUtil.showToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Copies a channel's frame into a new ARGB_8888 bitmap through Dra2JniLib and saves it with
     * MediaFileManager. The result is the file name on success or null on failure. onPostExecute
     * turns that into a toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class FrameCaptureTask extends AsyncTask<FrameData, Void, String> {
        @Override
        protected String doInBackground(FrameData... params) {
            if (currentDevice == null) {
                return null;
            }

            FrameData data = params[0];
            Bitmap bitmap = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_8888);
            String filename = null;

            Dra2JniLib.captureFrame(bitmap, data.channel);

            // timeParts holds the latest key frame's time, so the name reflects what was shown.
            // The current time is used when there is no event time.
            int[] targetTimeParts = timeParts;

            if (targetTimeParts == null) {
                targetTimeParts = FormatUtil.toDateArray(System.currentTimeMillis());
            }

            // The channel part counts from one: render channel index 1 gives "2ch". The time part
            // uses dots, as in hour.minute.second.
            String channelId = (renderView.getCurrentChannel() + 1) + "ch";
            String timeStr = String.format(Locale.getDefault(),
                    "%04d-%02d-%02d_%02d.%02d.%02d",
                    targetTimeParts[0], targetTimeParts[1], targetTimeParts[2],
                    targetTimeParts[3], targetTimeParts[4], targetTimeParts[5]);

            filename = "capture_" + currentDevice.name + "_" + channelId + "_" + timeStr + ".jpg";

            if (bitmap != null) {
                if (storageHelper.saveImage(EventViewer.this.getBaseContext(), bitmap, filename)) {
                    return filename;
                }
                Log.w(TAG, "Failed to capture frame");
            }

            return null;
        }

        @Override
        protected void onPostExecute(String filename) {
            if (isDestroyed()) {
                return;
            }

            if (filename == null || filename.isEmpty()) {
                ToastUtil.showToast(getBaseContext(), R.string.frame_capture_failed, Toast.LENGTH_SHORT);
            } else {
                DocumentFile media = storageHelper.findMedia(filename);

                if (media != null) {
                    AppPermissions.refreshMediaStore(EventViewer.this.getBaseContext(), media);
                }

                ToastUtil.showToast(getBaseContext(), R.string.frame_captured, Toast.LENGTH_SHORT);
            }
        }
    }
}
