/*
 * Keeps one Connection per deviceId and runs the DVR library's blocking work on a single daemon
 * worker thread, then returns to the main thread to update Device fields and notify listeners.
 * connect and disconnect capture handles and login on the caller's thread, do the library work on
 * the worker, and post the outcome. Stream, PTZ, audio and recording calls go straight to the
 * library on the caller's thread. Library events arrive through onLibraryEvent, are posted to the
 * main thread and matched to a Device by handle in findDevice. A fixed-delay poll on the same
 * worker re-reads the alarm outputs of every known device.
 */
package com.tallazo.security.dra;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallazo.security.manager.DeviceStore;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.TimeSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Connections to the DVRs through the DVR library (Dra2JniLib). One connection per device
 * (keyed by deviceId), with a live session and/or a playback session. Blocking library calls run
 * on one worker thread; every DeviceEventListener callback is delivered on the main thread, and
 * the Device fields that the callbacks read are updated on the main thread just before them.
 */
public class DvrManager {
    private static final String TAG = "DvrManager";
    /** Interval of the device state polling (alarm outputs). */
    private static final long POLL_INTERVAL_MS = 10000L;

    /**
     * Created lazily and only once by getInstance under the class lock; construction installs the
     * library event listener.
     */
    private static DvrManager instance = null;

    /** State of one device's connection. */
    private static final class Connection {
        /**
         * The Device object last passed for this deviceId; getConnection overwrites it on every
         * call, so poll and findDevice always use the most recent instance.
         */
        Device device;
        /**
         * live and play are the sides asked for by the last connect; finishConnect replaces a
         * Device handle only for a side that was asked for.
         */
        boolean live;
        boolean play;
        /**
         * User level from updateDevice, sent to the DVR again after every successful connect.
         */
        int staffFlag = 0;
        /**
         * Filled from the DVR at connect; while it is empty, getChannelName returns null for every
         * channel.
         */
        String[] channelNames = new String[0];
        /**
         * Per-channel result of the last searchRecordDay; disconnect sets it back to null.
         */
        TimeSegment[] segments = null;
        /** The login ("user\npassword") that the DVR refused last, null after a connect. */
        String refusedLogin = null;
    }

    /**
     * Every listener callback, and every Device write that follows worker results, goes through
     * this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes all blocking library work (connect, disconnect, searches, polling);
     * the daemon flag keeps it from holding the process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "DvrManager");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Copy-on-write lets fire iterate on the main thread while a listener adds or removes itself
     * inside a callback.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
    /** Guarded by itself. */
    private final Map<String, Connection> connections = new HashMap<>();
    /**
     * True by default, but no task runs until startPolling is reached, which connect does through
     * setPolling(true).
     */
    private boolean polling = true;
    private ScheduledFuture<?> pollTask = null;

    public static synchronized DvrManager getInstance() {
        if (instance == null) {
            instance = new DvrManager();
        }
        return instance;
    }

    private DvrManager() {
        // Library events carry only a handle; onLibraryEvent maps it back to the Device that holds
        // it.
        Dra2JniLib.setEventListener(this::onLibraryEvent);
    }

    public void addListener(DeviceEventListener listener) {
        // A listener added twice is kept once, so it gets each event only once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects the device: onConnecting, then onConnected or onConnectFailed. Without an address
     * the caller is asked for the connection info (onConnectInfoRequested); with an address but
     * no valid port, onPortUnavailable. A login that the DVR refuses asks for the connection
     * info where other credentials can come, else onConnectFailed. An already connected device is
     * not connected again.
     *
     * @param account the account the connection is made for (the DVR library does not take it)
     * @param live    open the live session
     * @param play    open the playback session
     */
    public void connect(Device device, Account account, boolean live, boolean play) {
        if (device == null) {
            return;
        }
        // Created or reused under the lock and bound to this Device object, so later events and
        // polls find it.
        Connection connection = getConnection(device);
        connection.live = live;
        connection.play = play;
        // These flags are set on the caller's thread before any work is queued; whichever outcome
        // the worker posts clears the pending flags on the main thread.
        device.liveInUse = live;
        device.playInUse = play;
        device.liveStreamPending = live;
        device.playStreamPending = play;
        // Posted rather than fired, so onConnecting reaches listeners after connect returns and,
        // by the handler's queue order, before any result the worker posts.
        post(l -> l.onConnecting(device));
        // Address, port and handles are read now; the worker uses these copies even if the main
        // thread later changes the Device.
        final String address = device.address;
        final int port = device.port;
        // Without a typed login, the one kept with Device.saveLogin is used, else an external
        // device's link login (its id is "login\npassword\nexternal").
        String token = device.loginToken != null ? device.loginToken
                : (device.external ? device.deviceId : null);
        // A typed userId always wins over any token. Example: loginToken "user\npass" with no
        // userId gives userId "user" and password "pass"; the -1 limit keeps an empty trailing
        // part as "". An external id with three parts uses only the first two.
        String[] saved = device.userId == null && token != null
                ? token.split("\n", -1) : new String[]{device.userId, device.password};
        final String userId = saved[0];
        // A token without a newline yields a null password.
        final String password = saved.length > 1 ? saved[1] : null;
        final long oldLive = device.liveHandle;
        final long oldPlay = device.playHandle;
        // Everything in this block runs on the worker thread.
        worker.execute(() -> {
            // A handle is still usable when the library still knows its session.
            long liveHandle = oldLive > 0 && Dra2JniLib.draGetChannelCount(oldLive) >= 0
                    ? oldLive : -1;
            long playHandle = oldPlay > 0 && Dra2JniLib.draGetChannelCount(oldPlay) >= 0
                    ? oldPlay : -1;
            // Example: live=true, play=false with a live handle the library still knows skips all
            // library calls and only re-applies the handles through finishConnect.
            if ((!live || liveHandle > 0) && (!play || playHandle > 0)) {
                // Already connected on the asked sides.
                final long keptLive = liveHandle;
                final long keptPlay = playHandle;
                mainHandler.post(() -> finishConnect(device, connection, keptLive, keptPlay));
                return;
            }
            // Checked after the reuse test, so a device without an address whose sessions are
            // still alive still gets onConnected.
            if (address == null || address.isEmpty()) {
                mainHandler.post(() -> {
                    device.liveStreamPending = false;
                    device.playStreamPending = false;
                    fire(l -> l.onConnectInfoRequested(device));
                });
                return;
            }
            // 0 means success; otherwise it holds the first negative handle, which is the
            // library's error code.
            long error = 0;
            if (live && liveHandle <= 0) {
                liveHandle = Dra2JniLib.draConnect(address, port, userId, password);
                if (liveHandle < 0) {
                    error = liveHandle;
                }
            }
            // The play side is not tried once the live side failed, so only one error code is
            // reported.
            if (error == 0 && play && playHandle <= 0) {
                playHandle = Dra2JniLib.draConnect(address, port, userId, password);
                if (playHandle < 0) {
                    error = playHandle;
                }
            }
            if (error != 0) {
                // Only handles opened in this attempt are closed; a reused old handle stays open
                // and stays on the Device.
                if (liveHandle > 0 && liveHandle != oldLive) {
                    Dra2JniLib.draDisconnect(liveHandle);
                }
                if (playHandle > 0 && playHandle != oldPlay) {
                    Dra2JniLib.draDisconnect(playHandle);
                }
                final boolean noPort = error == Dra2JniLib.DRA_ERR_NO_PORT;
                // A refused login is asked for again only where other credentials can come: not
                // for a device whose connection info the site serves (it holds no login), nor
                // when the same login was refused before.
                final String login = userId + "\n" + password;
                final boolean askLogin;
                // Example: the first refusal of a login sets refusedLogin to it and asks for
                // connection info; a second refusal of the same login gives onConnectFailed. Any
                // other error resets refusedLogin to null.
                synchronized (connections) {
                    askLogin = error == Dra2JniLib.DRA_ERR_AUTH && !device.needsConnectInfo
                            && !login.equals(connection.refusedLogin);
                    connection.refusedLogin = error == Dra2JniLib.DRA_ERR_AUTH ? login : null;
                }
                Log.w(TAG, "Connect failed: " + address + ":" + port + " (" + error + ")");
                // The pending flags are cleared before listeners run, so they see the streams as
                // no longer starting; no onConnected follows a failure.
                mainHandler.post(() -> {
                    device.liveStreamPending = false;
                    device.playStreamPending = false;
                    if (noPort) {
                        fire(l -> l.onPortUnavailable(device));
                    } else if (askLogin) {
                        // The DVR asks for a login: the screens ask the user for it.
                        fire(l -> l.onConnectInfoRequested(device));
                    } else {
                        fire(l -> l.onConnectFailed(device));
                    }
                });
                return;
            }
            // Channel info is read from whichever session exists, the live one first.
            long handle = liveHandle > 0 ? liveHandle : playHandle;
            // A negative count (an error) is clamped to 0, so names ends up empty and the array
            // creation never gets a negative size.
            int channelCount = Math.max(0, Dra2JniLib.draGetChannelCount(handle));
            String[] names = new String[channelCount];
            for (int i = 0; i < channelCount; i++) {
                names[i] = Dra2JniLib.draGetChannelName(handle, i);
            }
            synchronized (connections) {
                connection.channelNames = names;
                connection.refusedLogin = null;
            }
            // Re-sends the staffFlag stored by updateDevice on every successful connect, so a
            // level set while disconnected still reaches the DVR.
            Dra2JniLib.draSetUserLevel(handle, connection.staffFlag);
            // A negative result leaves device.alarmOutState unchanged.
            final int alarmOut = Dra2JniLib.draGetAlarmOut(handle);
            final long newLive = liveHandle;
            final long newPlay = playHandle;
            mainHandler.post(() -> {
                // Clamped to Device.MAX_CHANNELS, while connection.channelNames keeps every
                // channel the DVR reported.
                device.channelCount = Math.min(channelCount, Device.MAX_CHANNELS);
                if (alarmOut >= 0) {
                    device.alarmOutState = alarmOut;
                }
                finishConnect(device, connection, newLive, newPlay);
            });
        });
        // Runs at once on the caller's thread, whatever the outcome: it turns polling back on even
        // after setPolling(false) and schedules the task if none exists.
        setPolling(true);
    }

    /**
     * Main thread only. A side that was not asked for keeps its current handle, so a live-only
     * connect leaves an existing playback session in place.
     */
    private void finishConnect(Device device, Connection connection, long liveHandle,
                               long playHandle) {
        device.liveHandle = connection.live ? liveHandle : device.liveHandle;
        device.playHandle = connection.play ? playHandle : device.playHandle;
        device.liveConnected = device.liveHandle > 0;
        device.playConnected = device.playHandle > 0;
        device.liveStreamPending = false;
        device.playStreamPending = false;
        if (!device.external) {
            DeviceStore.restore(device);
        }
        fire(l -> l.onConnected(device));
    }

    /** Closes both sessions: onDisconnecting, then onDisconnected. */
    public void disconnect(Device device) {
        if (device == null) {
            return;
        }
        // Posted before the worker closes anything, so onDisconnecting always reaches listeners
        // first.
        post(l -> l.onDisconnecting(device));
        // The handles are read now; a connect queued earlier on the worker may replace them before
        // the result is applied.
        final long liveHandle = device.liveHandle;
        final long playHandle = device.playHandle;
        worker.execute(() -> {
            if (liveHandle > 0) {
                Dra2JniLib.draDisconnect(liveHandle);
            }
            if (playHandle > 0) {
                Dra2JniLib.draDisconnect(playHandle);
            }
            mainHandler.post(() -> {
                // A handle is reset only while it still equals the one just closed, so a session
                // opened by a later connect stays on the Device; the connected, stream and in-use
                // flags are cleared regardless.
                if (device.liveHandle == liveHandle) {
                    device.liveHandle = -1;
                }
                if (device.playHandle == playHandle) {
                    device.playHandle = -1;
                }
                device.liveConnected = false;
                device.playConnected = false;
                device.liveStreamActive = false;
                device.liveStreamPending = false;
                device.playStreamActive = false;
                device.playStreamPending = false;
                device.liveInUse = false;
                device.playInUse = false;
                // The segments belong to the closed playback session and are dropped; the
                // Connection and its channel names stay.
                synchronized (connections) {
                    Connection connection = connections.get(device.deviceId);
                    if (connection != null) {
                        connection.segments = null;
                    }
                }
                fire(l -> l.onDisconnected(device));
            });
        });
    }

    /**
     * Starts the live stream (and stops playback): mainMask = channels in high resolution,
     * subMask = channels in low resolution, -1 = all channels.
     */
    public void startLive(Device device, int mainMask, int subMask) {
        if (device == null) {
            return;
        }
        // These library calls run on the caller's thread, not on the worker.
        if (device.playHandle > 0) {
            Dra2JniLib.draStreamStop(device.playHandle);
            device.playStreamActive = false;
        }
        // False when there is no live handle or the start did not return DRA_OK.
        device.liveStreamActive = device.liveHandle > 0
                && Dra2JniLib.draLiveStart(device.liveHandle, mainMask, subMask) == Dra2JniLib.DRA_OK;
    }

    /** Changes the channels of the running live stream, masks as in startLive. */
    public void updateLiveChannels(Device device, int mainMask, int subMask) {
        // Ignored unless a live stream is running, so masks never go to an idle session.
        if (device == null || device.liveHandle <= 0 || !device.liveStreamActive) {
            return;
        }
        Dra2JniLib.draLiveSetChannels(device.liveHandle, mainMask, subMask);
    }

    /**
     * Starts playback (and stops the live stream) at ts6 {year, month, day, hour, min, sec},
     * masks as in startLive; speed 0 = paused, negative = backwards.
     */
    public void startPlayback(Device device, int mainMask, int subMask, int[] ts6, double speed) {
        if (device == null) {
            return;
        }
        // Mirrors startLive: the live stream stops first, and playStreamActive is true only when
        // draPlayStart returned DRA_OK.
        if (device.liveHandle > 0) {
            Dra2JniLib.draStreamStop(device.liveHandle);
            device.liveStreamActive = false;
        }
        device.playStreamActive = device.playHandle > 0
                && Dra2JniLib.draPlayStart(device.playHandle, mainMask, subMask, ts6, speed)
                == Dra2JniLib.DRA_OK;
    }

    public void seekPlayback(Device device, int[] ts6) {
        // Does nothing without a playback session; the library's result is not checked.
        if (device == null || device.playHandle <= 0) {
            return;
        }
        Dra2JniLib.draPlaySeek(device.playHandle, ts6);
    }

    /** 0 = pause, 1.0 = normal, negative = backwards. */
    public void setPlaybackRate(Device device, double rate) {
        if (device == null || device.playHandle <= 0) {
            return;
        }
        Dra2JniLib.draPlaySetSpeed(device.playHandle, rate);
    }

    /** Stops the live stream and the playback of the device; the sessions stay open. */
    public void stopStream(Device device) {
        if (device == null) {
            return;
        }
        if (device.liveHandle > 0) {
            Dra2JniLib.draStreamStop(device.liveHandle);
        }
        if (device.playHandle > 0) {
            Dra2JniLib.draStreamStop(device.playHandle);
        }
        // The flags are cleared even when neither handle exists, so they never stay true after
        // stopStream.
        device.liveStreamActive = false;
        device.playStreamActive = false;
    }

    /**
     * Starts a search of the recordings: onSearchDayRequested asks the listener for the day,
     * which answers with searchRecordDay; onRecordEventsSearched follows. False when no search
     * is sent (no playback session).
     */
    public boolean searchRecordEvents(Device device) {
        if (device == null || device.playHandle <= 0) {
            return false;
        }
        // No library work here: the listener answers onSearchDayRequested with searchRecordDay,
        // which does the search.
        post(l -> l.onSearchDayRequested(device));
        return true;
    }

    /**
     * Searches the recordings of one day (recordIndex: which recording of the day); the result
     * is one TimeSegment per channel (getRecordSegments), then onRecordEventsSearched.
     */
    public void searchRecordDay(Device device, int year, int month, int day, int recordIndex) {
        if (device == null || device.playHandle <= 0) {
            return;
        }
        // Handle and channel count are read now, so a later reconnect does not change what this
        // search uses.
        final long handle = device.playHandle;
        final int channelCount = device.channelCount;
        worker.execute(() -> {
            // Example: count 2 and recordIndex 1 fetch the second recording; recordIndex 2 or
            // more, or an error count, leave records null, and every channel gets an empty
            // TimeSegment.
            int count = Dra2JniLib.draSearchRecordCount(handle, year, month, day);
            TimeSegment[] segments = new TimeSegment[channelCount];
            byte[] records = recordIndex < count
                    ? Dra2JniLib.draSearchRecordDay(handle, year, month, day, recordIndex) : null;
            for (int i = 0; i < channelCount; i++) {
                // Events are fetched per channel, and records is cloned for each channel so every
                // segment holds its own copy of the day's data.
                byte[] events = records != null ? Dra2JniLib.draSearchEventDay(handle, year,
                        month, day, recordIndex, i) : null;
                segments[i] = (records == null || events == null)
                        ? new TimeSegment() : new TimeSegment(records.clone(), events);
            }
            mainHandler.post(() -> {
                // Stored on the main thread before the callback, so a listener that reads
                // getRecordSegments in onRecordEventsSearched sees this result.
                getConnection(device).segments = segments;
                fire(l -> l.onRecordEventsSearched(device));
            });
        });
    }

    /**
     * Blocking (call it off the main thread): number of recordings of the day on the current
     * playback session, -1 when the device has none.
     */
    public int searchRecordCount(Device device, int year, int month, int day) {
        if (device == null || device.playHandle <= 0) {
            return -1;
        }
        // Every library error code is reported as -1.
        return Math.max(-1, Dra2JniLib.draSearchRecordCount(device.playHandle, year, month, day));
    }

    /** Result of the last searchRecordDay, one segment per channel; null before it arrives. */
    public TimeSegment[] getRecordSegments(Device device) {
        if (device == null) {
            return null;
        }
        synchronized (connections) {
            Connection connection = connections.get(device.deviceId);
            return connection == null ? null : connection.segments;
        }
    }

    /**
     * Records the live stream into a new file in folderPath; onRecordStateChanged(true), and
     * (false) after stopRecording once the file is complete.
     */
    public boolean startRecording(Device device, String folderPath) {
        if (device == null || device.liveHandle <= 0) {
            return false;
        }
        // onRecordStateChanged(true) is posted only after the library accepted the start.
        if (Dra2JniLib.draRecordStart(device.liveHandle, folderPath) != Dra2JniLib.DRA_OK) {
            return false;
        }
        post(l -> l.onRecordStateChanged(device, true));
        return true;
    }

    public void stopRecording(Device device) {
        if (device == null || device.liveHandle <= 0) {
            return;
        }
        // The matching onRecordStateChanged(false) comes from the library's EVENT_RECORD_STOPPED,
        // not from here.
        Dra2JniLib.draRecordStop(device.liveHandle);
    }

    /** Talk: microphone data for the channel's speaker. Called on the audio thread. */
    public void sendAudio(Device device, int channel, byte[] data, int size) {
        if (device == null || device.liveHandle <= 0) {
            return;
        }
        // Without a live session the data is dropped without notice.
        Dra2JniLib.draSendAudio(device.liveHandle, channel, data, size);
    }

    /**
     * Plays the audio of the channel, -1 = off; the channel already playing is switched off (a
     * toggle). device.audioChannel holds the result on return.
     */
    public void setAudioChannel(Device device, int channel) {
        if (device == null) {
            return;
        }
        // Example: with audioChannel 2, asking for 2 turns audio off (-1), and asking for 3
        // switches to 3.
        if (channel == device.audioChannel) {
            channel = -1;
        }
        // If the library call fails, audioChannel keeps its old value; only a request for off
        // always records -1.
        if (device.liveHandle > 0
                && Dra2JniLib.draSetAudioChannel(device.liveHandle, channel) == Dra2JniLib.DRA_OK) {
            device.audioChannel = channel;
        } else if (channel == -1) {
            device.audioChannel = -1;
        }
    }

    /** Alarm output 1 or 2; onAlarmChanged follows with device.alarmOutState updated. */
    public void setAlarmOut(Device device, int output, boolean on) {
        // Uses the live session, else the playback one; the new state comes back through
        // EVENT_ALARM_CHANGED or the next poll.
        long handle = controlHandle(device);
        if (handle <= 0) {
            return;
        }
        Dra2JniLib.draSetAlarmOut(handle, output, on);
    }

    /** Opens (true) or locks (false) the access-control door. @return true when done */
    public boolean openAccessControl(Device device, boolean open) {
        long handle = controlHandle(device);
        // Without a session the library is not called and false is returned.
        return handle > 0 && Dra2JniLib.draSetDoor(handle, open) == Dra2JniLib.DRA_OK;
    }

    /**
     * PTZ command on a channel: 0-3 and 10-13 move (param = speed), 4/5 zoom, 6/7 focus, 8/9
     * iris, 23/24/25 preset set/delete/call (param = preset), 29 menu, 31 select, 33 one push,
     * 100 stop.
     */
    public void ptzCommand(Device device, int channel, int code, int param) {
        if (device == null || device.liveHandle <= 0) {
            return;
        }
        // code and param go to the library unchecked.
        Dra2JniLib.draPtzControl(device.liveHandle, channel, code, param);
    }

    /**
     * Reads the device state again (alarm outputs); onAlarmChanged follows when they changed.
     * (device.securityState comes from the site; DvrManager only sets it from the device's
     * answer to changeSecurityState.)
     */
    public void requestDeviceInfo(Device device) {
        final long handle = controlHandle(device);
        if (handle <= 0) {
            return;
        }
        // Queued on the worker, so the read runs after any connect already waiting there.
        worker.execute(() -> refreshState(device, handle));
    }

    /** The channel's name from the device, null when it has none (or is not connected). */
    public String getChannelName(Device device, int channel) {
        if (device == null) {
            return null;
        }
        synchronized (connections) {
            Connection connection = connections.get(device.deviceId);
            // Bounds come from the names read at the last connect, which may be more than
            // device.channelCount.
            if (connection == null || channel < 0 || channel >= connection.channelNames.length) {
                return null;
            }
            return connection.channelNames[channel];
        }
    }

    /**
     * Asks the device for the security state (1 release, 2 secure, 3 at home).
     *
     * @return 0 when the request was sent (onSecurityStateChanged or onSecurityStateFailed
     * follows), otherwise an error code of the DVR library
     */
    public int changeSecurityState(Device device, Account account, int state) {
        if (device == null) {
            return Dra2JniLib.DRA_ERR_PARAM;
        }
        // requestedState is stored even when no session exists and nothing is sent.
        device.requestedState = state;
        long handle = controlHandle(device);
        if (handle <= 0) {
            return Dra2JniLib.DRA_ERR_HANDLE;
        }
        // The library's return value is passed through; the outcome comes later as
        // EVENT_SECURITY_STATE or EVENT_SECURITY_FAILED.
        return Dra2JniLib.draSetSecurityState(handle, state);
    }

    /** Periodic refresh of the connected devices' state (on by default; connect turns it on). */
    public void setPolling(boolean enabled) {
        // Written under the lock that startPolling reads it under.
        synchronized (connections) {
            polling = enabled;
        }
        if (enabled) {
            startPolling();
        } else {
            synchronized (connections) {
                if (pollTask != null) {
                    // cancel(false) lets a poll that is already running finish.
                    pollTask.cancel(false);
                    pollTask = null;
                }
            }
        }
    }

    /** User level for the device: 0 none, 1 partial, 2 full access (staff). */
    public void updateDevice(Device device, int staffFlag) {
        if (device == null) {
            return;
        }
        // Stored first, so the next connect applies it even when no session exists now.
        getConnection(device).staffFlag = staffFlag;
        final long handle = controlHandle(device);
        if (handle > 0) {
            // Queued on the worker, so it reaches the DVR after any connect already waiting there.
            worker.execute(() -> Dra2JniLib.draSetUserLevel(handle, staffFlag));
        }
    }

    /**
     * Entries are never removed here: a Connection stays for the life of the manager, keyed by
     * deviceId.
     */
    private Connection getConnection(Device device) {
        synchronized (connections) {
            Connection connection = connections.get(device.deviceId);
            if (connection == null) {
                connection = new Connection();
                connections.put(device.deviceId, connection);
            }
            connection.device = device;
            return connection;
        }
    }

    /**
     * Prefers the live session for control calls; a non-positive result means the device has no
     * session.
     */
    private static long controlHandle(Device device) {
        if (device == null) {
            return -1;
        }
        return device.liveHandle > 0 ? device.liveHandle : device.playHandle;
    }

    private void startPolling() {
        synchronized (connections) {
            if (!polling || pollTask != null) {
                return;
            }
            // The first run comes after one full interval; each later run starts 10 s after the
            // previous one ended.
            pollTask = worker.scheduleWithFixedDelay(this::poll, POLL_INTERVAL_MS,
                    POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** On the worker thread. */
    private void poll() {
        // Devices are copied out under the lock so the library calls below run without holding it.
        List<Device> devices = new ArrayList<>();
        synchronized (connections) {
            for (Connection connection : connections.values()) {
                devices.add(connection.device);
            }
        }
        for (Device device : devices) {
            // Devices with no session are skipped; refreshState checks the handle again on the
            // main thread.
            long handle = controlHandle(device);
            if (handle > 0) {
                refreshState(device, handle);
            }
        }
    }

    /** On the worker thread. */
    private void refreshState(Device device, long handle) {
        final int alarmOut = Dra2JniLib.draGetAlarmOut(handle);
        mainHandler.post(() -> {
            // Drops the result if the device's control session changed since the read, as after a
            // disconnect or reconnect.
            if (controlHandle(device) != handle) {
                return;
            }
            // Unlike EVENT_ALARM_CHANGED, which always fires, a poll fires onAlarmChanged only on
            // a real change.
            if (alarmOut >= 0 && alarmOut != device.alarmOutState) {
                device.alarmOutState = alarmOut;
                fire(l -> l.onAlarmChanged(device));
            }
        });
    }

    /** Events of the DVR library, on its stream thread. */
    private void onLibraryEvent(long handle, int event, int param) {
        // The lookup and every Device write happen on the main thread, where the handles are also
        // written.
        mainHandler.post(() -> {
            Device device = findDevice(handle);
            // Events for a handle that no Device holds any more are dropped.
            if (device == null) {
                return;
            }
            switch (event) {
                case Dra2JniLib.EVENT_ALARM_CHANGED:
                    device.alarmOutState = param;
                    fire(l -> l.onAlarmChanged(device));
                    break;
                case Dra2JniLib.EVENT_SENSOR_DATA:
                    fire(l -> l.onSensorData(device));
                    break;
                case Dra2JniLib.EVENT_END_OF_STREAM:
                    device.playStreamActive = false;
                    fire(l -> l.onEndOfStream(device));
                    break;
                case Dra2JniLib.EVENT_RECORD_STOPPED:
                    fire(l -> l.onRecordStateChanged(device, false));
                    break;
                case Dra2JniLib.EVENT_SECURITY_STATE:
                    device.securityState = param;
                    fire(l -> l.onSecurityStateChanged(device, param));
                    break;
                case Dra2JniLib.EVENT_SECURITY_FAILED:
                    fire(l -> l.onSecurityStateFailed(device, param));
                    break;
                case Dra2JniLib.EVENT_VIDEO_LOSS:
                    fire(l -> l.onVideoLoss(device, param));
                    break;
                case Dra2JniLib.EVENT_DISCONNECTED:
                    // Only the side whose handle broke is cleared; the other session stays
                    // connected.
                    if (device.liveHandle == handle) {
                        device.liveHandle = -1;
                        device.liveConnected = false;
                        device.liveStreamActive = false;
                    } else {
                        device.playHandle = -1;
                        device.playConnected = false;
                        device.playStreamActive = false;
                    }
                    fire(l -> l.onDisconnectedByError(device, param));
                    break;
                default:
                    break;
            }
        });
    }

    /** On the main thread. */
    private Device findDevice(long handle) {
        synchronized (connections) {
            for (Connection connection : connections.values()) {
                Device device = connection.device;
                // Both handles are compared, so events from either session reach the same Device;
                // the first match in map order wins.
                if (device != null && (device.liveHandle == handle || device.playHandle == handle)) {
                    return device;
                }
            }
        }
        return null;
    }

    private interface Event {
        void send(DeviceEventListener listener);
    }

    /**
     * Posts the event to the main thread, also when called there: like the library's callbacks,
     * the listeners are called after the caller's method has returned.
     */
    private void post(Event event) {
        mainHandler.post(() -> fire(event));
    }

    /** On the main thread. */
    private void fire(Event event) {
        // Iterates a snapshot, so a listener removed inside a callback may still get this event.
        for (DeviceEventListener listener : listeners) {
            event.send(listener);
        }
    }
}
