/*
 * STAND-IN: this file stands in for the DVR vendor's native (JNI) library "Dra2JniLib", which is
 * not available here. It is plain Java and behaves as a small in-process DVR: it connects to any
 * device that has an address and a port (errors otherwise), keeps the security state and the
 * alarm outputs it is set to (per address:port, across reconnects), streams solid-colour frames
 * for each of its channels (CHANNEL_COUNT unless installDvr gives another count) through the
 * frame callback on its own thread, answers recording searches (every day up to now is one
 * recording, with one event per hour, unless setDayRecordings gives a day several) and plays the
 * recording last searched for back, answers the sensor values set on a channel
 * (setSensorValues; a channel with none has no sensor), records the live
 * stream of a session into a file, and reports asynchronous events through the event callback.
 * It refuses a security state change while its card reader is disconnected, and arming while a
 * door sensor reports an open door. The server stand-in installs the site's DVRs (installDvr)
 * and reads their security state (getDvrSecurityState), as the site learns it from its DVRs.
 * A DVR may ask for a login (setDvrLogin) and can be taken off the network (setDvrOnline, which
 * drops its sessions); its disk holds RETENTION_DAYS of recordings; its cameras keep the PTZ
 * presets they are set to and log the PTZ commands they get (getPtzLog), and its speaker counts
 * the talk audio it receives (getReceivedAudioBytes).
 * Only the members that DvrManager and the app's screens call are here.
 */
package com.tallazo.security.dra;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All state lives in static maps guarded by one lock: DVR records keyed by trimmed address and
 * port, created on first use, and sessions keyed by increasing handles that point at them. Calls
 * that change state queue their events instead of calling back, and a single daemon thread,
 * started on demand, drains that queue and then emits frames for every live or playing session
 * each FRAME_INTERVAL tick, ending itself once a tick finds neither. Listeners are read under the
 * lock but called outside it, so the callbacks never run on the caller's thread.
 */
public final class Dra2JniLib {

    /** Frames, called on the library's stream thread. handle is the session handle of draConnect. */
    public interface DraFrameCallback {
        void onLiveFrame(long handle, int year, int month, int day, int hour, int min, int sec,
                         int msec, int channel, int width, int height, boolean isIFrame);

        void onPlaybackFrame(long handle, int year, int month, int day, int hour, int min, int sec,
                             int msec, int channel, int width, int height, boolean isIFrame);
    }

    /** Asynchronous device events, called on the library's stream thread. */
    public interface DraEventCallback {
        void onDraEvent(long handle, int event, int param);
    }

    // Return codes.
    public static final int DRA_OK = 0;
    public static final int DRA_ERR_NO_ADDRESS = -1;
    public static final int DRA_ERR_NO_PORT = -2;
    public static final int DRA_ERR_HANDLE = -3;
    public static final int DRA_ERR_PARAM = -4;
    public static final int DRA_ERR_IO = -5;
    public static final int DRA_ERR_AUTH = -6;

    // Events (DraEventCallback.onDraEvent).
    /** param: the new alarm output bitmask. */
    public static final int EVENT_ALARM_CHANGED = 1;
    /** Sensor values asked with draLiveRequestSenCam can be read. */
    public static final int EVENT_SENSOR_DATA = 2;
    /** Playback left the recorded range. */
    public static final int EVENT_END_OF_STREAM = 3;
    /** Recording stopped and the file is closed. param: 1 when a file was written. */
    public static final int EVENT_RECORD_STOPPED = 4;
    /** param: the new security state (1 release, 2 secure, 3 at home). */
    public static final int EVENT_SECURITY_STATE = 5;
    /** param: bitmask of channels without video. */
    public static final int EVENT_VIDEO_LOSS = 6;
    /** The DVR dropped the session (param: DRA_ERR_IO). */
    public static final int EVENT_DISCONNECTED = 7;
    /** A security state change was refused. param: -1 reader disconnected, else open doors << 2. */
    public static final int EVENT_SECURITY_FAILED = 8;

    public static final int CHANNEL_COUNT = 4;
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 360;
    /** Days of recordings that the DVR's disk holds. */
    public static final int RETENTION_DAYS = 30;
    /** Milliseconds between two frames of a channel. */
    private static final long FRAME_INTERVAL = 200L;
    /** Every fifth frame is a key frame. */
    private static final int KEY_FRAME_INTERVAL = 5;
    /** Solid colour of each channel's frames. */
    private static final int[] CHANNEL_COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFDD835,
            0xFF8E24AA, 0xFF00ACC1, 0xFFFB8C00, 0xFF6D4C41
    };

    /** State that a DVR keeps between connections. */
    private static final class DvrState {
        int channelCount = CHANNEL_COUNT;
        int securityState = 1;
        int alarmOut = 0;
        int userLevel = 0;
        boolean doorOpen = false;
        boolean offline = false;
        /** Bit i set = the sensor of door i + 1 reports it open. */
        int openDoors = 0;
        boolean readerConnected = true;
        /** "user\npassword" the DVR asks for, null = no login needed. */
        String login = null;
        /** PTZ commands the cameras received, as "channel code param", oldest first. */
        final List<String> ptzLog = new ArrayList<>();
        /** Presets stored in the cameras, as "channel:preset". */
        final Set<String> presets = new HashSet<>();
        /** Sensor values per channel, as draLiveGetSenCamValue answers them. */
        final Map<Integer, String> sensorValues = new HashMap<>();
        /** Recordings of a day ("year-month-day"), each {first minute, minute after the last}. */
        final Map<String, int[][]> dayRecordings = new HashMap<>();
    }

    private static final class Session {
        final long handle;
        final DvrState dvr;
        boolean live = false;
        boolean playing = false;
        int mainMask = 0;      // channels sent as the main (high resolution) stream
        int subMask = 0;       // channels sent as the sub stream
        long playTime = 0L;    // playback position, millis
        double playSpeed = 0.0;
        int audioChannel = -1;
        long audioBytes = 0L;
        long frameCount = 0L;
        OutputStream recordOut = null;
        boolean sensorRequested = false;
        /** {day, start, end} millis of the recording that playback plays; null = every minute. */
        long[] recording = null;

        Session(long handle, DvrState dvr) {
            this.handle = handle;
            this.dvr = dvr;
        }
    }

    private static final Object lock = new Object();
    private static final Map<String, DvrState> dvrs = new HashMap<>();
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long nextHandle = 1L;
    private static DraFrameCallback streamListener = null;
    private static DraEventCallback eventListener = null;
    private static Thread streamThread = null;

    private Dra2JniLib() {
    }

    public static void setStreamListener(DraFrameCallback listener) {
        synchronized (lock) {
            streamListener = listener;
        }
    }

    /** Clears the frame callback if it is still the given one. */
    public static void resetStreamListener(DraFrameCallback listener) {
        synchronized (lock) {
            if (streamListener == listener) {
                streamListener = null;
            }
        }
    }

    public static void setEventListener(DraEventCallback listener) {
        synchronized (lock) {
            eventListener = listener;
        }
    }

    /**
     * Opens a session with the DVR at address:port.
     *
     * @return a handle greater than 0, or DRA_ERR_NO_ADDRESS / DRA_ERR_NO_PORT
     */
    public static long draConnect(String address, int port, String userId, String password) {
        if (address == null || address.trim().isEmpty()) {
            return DRA_ERR_NO_ADDRESS;
        }
        if (port <= 0 || port > 65535) {
            return DRA_ERR_NO_PORT;
        }
        synchronized (lock) {
            DvrState dvr = dvr(address, port);
            if (dvr.offline) {
                return DRA_ERR_IO;
            }
            if (dvr.login != null && !dvr.login.equals(userId + "\n" + password)) {
                return DRA_ERR_AUTH;
            }
            long handle = nextHandle++;
            sessions.put(handle, new Session(handle, dvr));
            return handle;
        }
    }

    /**
     * Stand-in control (no native counterpart): takes the DVR at address:port off the network or
     * back. Going offline drops its open sessions (EVENT_DISCONNECTED each); while offline,
     * draConnect fails with DRA_ERR_IO.
     */
    public static void setDvrOnline(String address, int port, boolean online) {
        List<Session> dropped = new ArrayList<>();
        synchronized (lock) {
            DvrState dvr = dvr(address, port);
            dvr.offline = !online;
            if (online) {
                return;
            }
            for (Session session : new ArrayList<>(sessions.values())) {
                if (session.dvr == dvr) {
                    sessions.remove(session.handle);
                    dropped.add(session);
                }
            }
        }
        for (Session session : dropped) {
            closeRecording(session);
            postEvent(session.handle, EVENT_DISCONNECTED, DRA_ERR_IO);
        }
    }

    /**
     * Stand-in control (no native counterpart): the DVR at address:port accepts only this user
     * and password from now on (draConnect fails with DRA_ERR_AUTH otherwise).
     */
    public static void setDvrLogin(String address, int port, String userId, String password) {
        synchronized (lock) {
            DvrState dvr = dvr(address, port);
            dvr.login = userId + "\n" + password;
        }
    }

    public static int draDisconnect(long handle) {
        Session session;
        synchronized (lock) {
            session = sessions.remove(handle);
        }
        if (session == null) {
            return DRA_ERR_HANDLE;
        }
        closeRecording(session);
        return DRA_OK;
    }

    public static int draGetChannelCount(long handle) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            return session != null ? session.dvr.channelCount : DRA_ERR_HANDLE;
        }
    }

    public static String draGetChannelName(long handle, int channel) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null || channel < 0 || channel >= session.dvr.channelCount) {
                return null;
            }
        }
        return "Camera " + (channel + 1);
    }

    /**
     * Starts live frames: the channels of mainMask as the main stream (FRAME_WIDTH x
     * FRAME_HEIGHT), those of subMask as the sub stream (half size). -1 = all channels.
     */
    public static int draLiveStart(long handle, int mainMask, int subMask) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.mainMask = mainMask;
            session.subMask = subMask;
            session.live = true;
            session.playing = false;
            startStreamThread();
            return DRA_OK;
        }
    }

    /** Changes the channels of the running live stream, masks as in draLiveStart. */
    public static int draLiveSetChannels(long handle, int mainMask, int subMask) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            if (!session.live) {
                return DRA_ERR_PARAM;
            }
            session.mainMask = mainMask;
            session.subMask = subMask;
            return DRA_OK;
        }
    }

    /**
     * Starts playback at ts6 {year, month, day, hour, min, sec} with the given speed (0 = paused,
     * negative = backwards), on the day of the recording last searched for not before its start;
     * channel masks as in draLiveStart.
     */
    public static int draPlayStart(long handle, int mainMask, int subMask, int[] ts6,
                                   double speed) {
        if (ts6 == null || ts6.length < 6) {
            return DRA_ERR_PARAM;
        }
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.mainMask = mainMask;
            session.subMask = subMask;
            session.playing = true;
            session.live = false;
            session.playTime = toMillis(ts6);
            long[] recording = session.recording;
            if (recording != null && session.playTime >= recording[0]
                    && session.playTime < recording[1]) {
                session.playTime = recording[1];
            }
            session.playSpeed = speed;
            startStreamThread();
            return DRA_OK;
        }
    }

    public static int draPlaySeek(long handle, int[] ts6) {
        if (ts6 == null || ts6.length < 6) {
            return DRA_ERR_PARAM;
        }
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.playTime = toMillis(ts6);
            return DRA_OK;
        }
    }

    public static int draPlaySetSpeed(long handle, double speed) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.playSpeed = speed;
            return DRA_OK;
        }
    }

    /** Stops live and playback frames of the session. */
    public static int draStreamStop(long handle) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.live = false;
            session.playing = false;
            return DRA_OK;
        }
    }

    /**
     * Number of recordings (record indexes) of one day: those set with setDayRecordings, else 1
     * for the days the disk still holds (the last RETENTION_DAYS up to today), 0 for older and
     * future days.
     */
    public static int draSearchRecordCount(long handle, int year, int month, int day) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            int[][] recordings = session.dvr.dayRecordings.get(dayKey(year, month, day));
            if (recordings != null) {
                return recordings.length;
            }
        }
        long dayStart = toMillis(new int[]{year, month, day, 0, 0, 0});
        long now = System.currentTimeMillis();
        return dayStart <= now && dayStart > now - RETENTION_DAYS * 86400000L ? 1 : 0;
    }

    /**
     * Recording recordIndex of one day, per minute: index = minute of the day, 1 = recorded.
     * Without recordings set for the day, every minute up to now is recorded; future days and
     * days beyond RETENTION_DAYS have none. Playback of the session plays this recording.
     */
    public static byte[] draSearchRecordDay(long handle, int year, int month, int day,
                                            int recordIndex) {
        long dayStart = toMillis(new int[]{year, month, day, 0, 0, 0});
        long now = System.currentTimeMillis();
        byte[] minutes = new byte[24 * 60];
        int[][] recordings;
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return null;
            }
            recordings = session.dvr.dayRecordings.get(dayKey(year, month, day));
            int[] span = recordings == null ? null
                    : recordings[Math.max(0, Math.min(recordIndex, recordings.length - 1))];
            session.recording = span == null ? null
                    : new long[]{dayStart, dayStart + span[0] * 60000L, dayStart + span[1] * 60000L};
            if (span != null) {
                for (int i = span[0]; i < span[1] && i < minutes.length; i++) {
                    minutes[i] = 1;
                }
                return minutes;
            }
        }
        for (int i = 0; i < minutes.length; i++) {
            if (dayStart + i * 60000L <= now && dayStart > now - RETENTION_DAYS * 86400000L) {
                minutes[i] = 1;
            }
        }
        return minutes;
    }

    /**
     * Stand-in control (no native counterpart): the DVR at address:port holds these recordings on
     * the day, each {first minute of the day, minute after its last}; none given = back to one
     * recording of every minute.
     */
    public static void setDayRecordings(String address, int port, int year, int month, int day,
                                        int[]... recordings) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            if (dvr != null) {
                dvr.dayRecordings.put(dayKey(year, month, day),
                        recordings.length == 0 ? null : recordings);
            }
        }
    }

    /**
     * Events of one day, recording and channel, per minute: 1 = event. Channel (hour % channel count) has an
     * event in the first two minutes of each recorded hour.
     */
    public static byte[] draSearchEventDay(long handle, int year, int month, int day,
                                           int recordIndex, int channel) {
        byte[] records = draSearchRecordDay(handle, year, month, day, recordIndex);
        int channelCount = draGetChannelCount(handle);
        if (records == null || channelCount <= 0) {
            return null;
        }
        byte[] minutes = new byte[records.length];
        for (int hour = 0; hour < 24; hour++) {
            if (hour % channelCount != channel) {
                continue;
            }
            for (int m = 0; m < 2; m++) {
                int index = hour * 60 + m;
                minutes[index] = records[index];
            }
        }
        return minutes;
    }

    /** Writes the session's live frames into a new file in folderPath until draRecordStop. */
    public static int draRecordStart(long handle, String folderPath) {
        Session session;
        synchronized (lock) {
            session = sessions.get(handle);
        }
        if (session == null) {
            return DRA_ERR_HANDLE;
        }
        if (folderPath == null) {
            return DRA_ERR_PARAM;
        }
        Calendar calendar = Calendar.getInstance();
        String name = String.format(Locale.US, "%04d%02d%02d_%02d%02d%02d.dra",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        try {
            OutputStream out = new FileOutputStream(new File(folderPath, name));
            out.write("DRA stand-in recording\n".getBytes(StandardCharsets.US_ASCII));
            synchronized (lock) {
                closeRecording(session);
                session.recordOut = out;
            }
            return DRA_OK;
        } catch (IOException e) {
            return DRA_ERR_IO;
        }
    }

    /** Closes the recording; EVENT_RECORD_STOPPED follows on the stream thread. */
    public static int draRecordStop(long handle) {
        Session session;
        synchronized (lock) {
            session = sessions.get(handle);
        }
        if (session == null) {
            return DRA_ERR_HANDLE;
        }
        boolean written = closeRecording(session);
        postEvent(handle, EVENT_RECORD_STOPPED, written ? 1 : 0);
        return DRA_OK;
    }

    /**
     * Sets the security state (1 release, 2 secure, 3 at home); EVENT_SECURITY_STATE follows, or
     * EVENT_SECURITY_FAILED when the reader is disconnected or (arming) a door is open.
     */
    public static int draSetSecurityState(long handle, int state) {
        if (state < 1 || state > 3) {
            return DRA_ERR_PARAM;
        }
        int refusal = 0;
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            if (!session.dvr.readerConnected) {
                refusal = -1;
            } else if (state != 1 && session.dvr.openDoors != 0) {
                refusal = session.dvr.openDoors << 2;
            } else {
                session.dvr.securityState = state;
            }
        }
        if (refusal != 0) {
            postEvent(handle, EVENT_SECURITY_FAILED, refusal);
        } else {
            postEvent(handle, EVENT_SECURITY_STATE, state);
        }
        return DRA_OK;
    }

    public static int draGetSecurityState(long handle) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            return session == null ? DRA_ERR_HANDLE : session.dvr.securityState;
        }
    }

    /** Switches alarm output 1 or 2; EVENT_ALARM_CHANGED follows. */
    public static int draSetAlarmOut(long handle, int output, boolean on) {
        if (output < 1 || output > 2) {
            return DRA_ERR_PARAM;
        }
        int state;
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            int bit = 1 << (output - 1);
            session.dvr.alarmOut = on ? (session.dvr.alarmOut | bit) : (session.dvr.alarmOut & ~bit);
            state = session.dvr.alarmOut;
        }
        postEvent(handle, EVENT_ALARM_CHANGED, state);
        return DRA_OK;
    }

    public static int draGetAlarmOut(long handle) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            return session == null ? DRA_ERR_HANDLE : session.dvr.alarmOut;
        }
    }

    /** Opens (true) or locks (false) the door of the access control. */
    public static int draSetDoor(long handle, boolean open) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.dvr.doorOpen = open;
            return DRA_OK;
        }
    }

    public static int draSetUserLevel(long handle, int level) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.dvr.userLevel = level;
            return DRA_OK;
        }
    }

    /**
     * PTZ command (codes as DvrManager.ptzCommand). Presets: 23 stores param, 24 deletes it and 25
     * moves to it; deleting or calling a preset that is not stored fails with DRA_ERR_PARAM.
     */
    public static int draPtzControl(long handle, int channel, int code, int param) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            if (channel < 0 || channel >= session.dvr.channelCount) {
                return DRA_ERR_PARAM;
            }
            String preset = channel + ":" + param;
            if ((code == 24 && !session.dvr.presets.remove(preset))
                    || (code == 25 && !session.dvr.presets.contains(preset))) {
                return DRA_ERR_PARAM;
            }
            if (code == 23) {
                session.dvr.presets.add(preset);
            }
            session.dvr.ptzLog.add(channel + " " + code + " " + param);
            return DRA_OK;
        }
    }

    /** Stand-in read-out (no native counterpart): the PTZ commands the DVR at address:port received. */
    public static List<String> getPtzLog(String address, int port) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            return dvr == null ? new ArrayList<>() : new ArrayList<>(dvr.ptzLog);
        }
    }

    /** -1 = speaker off. */
    public static int draSetAudioChannel(long handle, int channel) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            if (channel < -1 || channel >= session.dvr.channelCount) {
                return DRA_ERR_PARAM;
            }
            session.audioChannel = channel;
            return DRA_OK;
        }
    }

    public static int draSendAudio(long handle, int channel, byte[] data, int size) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session == null) {
                return DRA_ERR_HANDLE;
            }
            session.audioBytes += Math.max(0, Math.min(size, data == null ? 0 : data.length));
            return DRA_OK;
        }
    }

    /** Stand-in read-out (no native counterpart): talk audio bytes the session's speaker got. */
    public static long getReceivedAudioBytes(long handle) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            return session == null ? -1 : session.audioBytes;
        }
    }

    /** Asks for the sensor values of the live channels; EVENT_SENSOR_DATA follows. */
    public static void draLiveRequestSenCam(long handle) {
        synchronized (lock) {
            Session session = sessions.get(handle);
            if (session != null) {
                session.sensorRequested = true;
            }
        }
        postEvent(handle, EVENT_SENSOR_DATA, 0);
    }

    /**
     * Sensor values of a channel as "temp/hum/smoke/tempAlarm/humAlarm/smokeAlarm/dust", as set
     * with setSensorValues; a channel without a sensor answers an empty array.
     */
    public static byte[] draLiveGetSenCamValue(long handle, int channel) {
        String values;
        synchronized (lock) {
            Session session = sessions.get(handle);
            values = session == null || !session.sensorRequested ? null
                    : session.dvr.sensorValues.get(channel);
        }
        return values == null ? new byte[0] : values.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Stand-in control (no native counterpart): the sensor of the channel of the DVR at
     * address:port reads these values ("temp/hum/smoke/tempAlarm/humAlarm/smokeAlarm/dust");
     * null = the channel has no sensor.
     */
    public static void setSensorValues(String address, int port, int channel, String values) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            if (dvr != null) {
                dvr.sensorValues.put(channel, values);
            }
        }
    }

    /** Bytes up to the first 0, as ASCII. */
    public static String byteArrToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.US_ASCII);
    }

    /** Fills the bitmap with the last frame of the channel (each channel is one solid colour). */
    public static void captureFrame(Bitmap bitmap, int channel) {
        if (bitmap == null) {
            return;
        }
        bitmap.eraseColor(getChannelColor(channel));
    }

    public static int getChannelColor(int channel) {
        if (channel < 0) {
            return 0xFF000000;
        }
        return CHANNEL_COLORS[channel % CHANNEL_COLORS.length];
    }

    /**
     * Stand-in control (no native counterpart): the DVR at address:port starts over with the
     * given channels and security state, online, alarm outputs off, doors closed, reader
     * connected, no sensor values, every day one recording. Open sessions stay.
     */
    public static void installDvr(String address, int port, int channelCount, int securityState) {
        synchronized (lock) {
            DvrState dvr = dvr(address, port);
            dvr.channelCount = channelCount;
            dvr.securityState = securityState;
            dvr.alarmOut = 0;
            dvr.userLevel = 0;
            dvr.doorOpen = false;
            dvr.offline = false;
            dvr.openDoors = 0;
            dvr.readerConnected = true;
            dvr.ptzLog.clear();
            dvr.presets.clear();
            dvr.sensorValues.clear();
            dvr.dayRecordings.clear();
            dvr.login = null;
        }
    }

    /** Stand-in control: the security state of the DVR at address:port, -1 when there is none. */
    public static int getDvrSecurityState(String address, int port) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            return dvr == null ? -1 : dvr.securityState;
        }
    }

    /** Stand-in control: the user level last set on the DVR at address:port, -1 when none. */
    public static int getDvrUserLevel(String address, int port) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            return dvr == null ? -1 : dvr.userLevel;
        }
    }

    /** Stand-in control: the door sensors of the DVR, bit i set = door i + 1 is open. */
    public static void setOpenDoors(String address, int port, int openDoors) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            if (dvr != null) {
                dvr.openDoors = openDoors;
            }
        }
    }

    /** Stand-in control: connects or disconnects the DVR's card reader. */
    public static void setReaderConnected(String address, int port, boolean connected) {
        synchronized (lock) {
            DvrState dvr = dvrs.get(key(address, port));
            if (dvr != null) {
                dvr.readerConnected = connected;
            }
        }
    }

    /** Key of the DVR at address:port in dvrs. */
    private static String key(String address, int port) {
        return address.trim() + ":" + port;
    }

    /** The DVR at address:port, installed on first use; under lock. */
    private static DvrState dvr(String address, int port) {
        return dvrs.computeIfAbsent(key(address, port), ignored -> new DvrState());
    }

    /** Key of a day in DvrState.dayRecordings. */
    private static String dayKey(int year, int month, int day) {
        return year + "-" + month + "-" + day;
    }

    private static boolean closeRecording(Session session) {
        OutputStream out;
        synchronized (lock) {
            out = session.recordOut;
            session.recordOut = null;
        }
        if (out == null) {
            return false;
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private static final List<long[]> pendingEvents = new ArrayList<>();

    /** Events are delivered on the stream thread, as the native library does. */
    private static void postEvent(long handle, int event, int param) {
        synchronized (lock) {
            pendingEvents.add(new long[]{handle, event, param});
            startStreamThread();
        }
    }

    private static void startStreamThread() {
        if (streamThread != null) {
            return;
        }
        streamThread = new Thread(Dra2JniLib::streamLoop, "Dra2JniLib-stream");
        streamThread.setDaemon(true);
        streamThread.start();
    }

    private static void streamLoop() {
        while (true) {
            long tickStart = System.currentTimeMillis();
            List<long[]> events;
            List<Session> active = new ArrayList<>();
            DraFrameCallback frames;
            DraEventCallback listener;
            synchronized (lock) {
                events = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
                for (Session session : sessions.values()) {
                    if (session.live || session.playing) {
                        active.add(session);
                    }
                }
                frames = streamListener;
                listener = eventListener;
                if (events.isEmpty() && active.isEmpty()) {
                    streamThread = null;
                    return;
                }
            }
            if (listener != null) {
                for (long[] event : events) {
                    listener.onDraEvent(event[0], (int) event[1], (int) event[2]);
                }
            }
            for (Session session : active) {
                emitFrames(session, frames, tickStart);
            }
            long sleep = FRAME_INTERVAL - (System.currentTimeMillis() - tickStart);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void emitFrames(Session session, DraFrameCallback frames, long now) {
        boolean live;
        int mainMask;
        int subMask;
        long time;
        boolean keyFrame;
        OutputStream recordOut;
        int channelCount;
        synchronized (lock) {
            channelCount = session.dvr.channelCount;
            live = session.live;
            mainMask = session.mainMask;
            subMask = session.subMask;
            if (!live) {
                if (session.playSpeed == 0.0) {
                    return;
                }
                session.playTime += (long) (FRAME_INTERVAL * session.playSpeed);
                time = session.playTime;
                long[] recording = session.recording;
                if (time > now || time < 0L || (recording != null && time >= recording[0]
                        && time < recording[0] + 86400000L
                        && (time < recording[1] || time >= recording[2]))) {
                    session.playing = false;
                    pendingEvents.add(new long[]{session.handle, EVENT_END_OF_STREAM, 0});
                    return;
                }
            } else {
                time = now;
            }
            keyFrame = session.frameCount % KEY_FRAME_INTERVAL == 0;
            session.frameCount++;
            recordOut = live ? session.recordOut : null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        int msec = calendar.get(Calendar.MILLISECOND);
        for (int channel = 0; channel < channelCount; channel++) {
            boolean main = (mainMask & (1 << channel)) != 0;
            if (!main && (subMask & (1 << channel)) == 0) {
                continue;
            }
            int width = main ? FRAME_WIDTH : FRAME_WIDTH / 2;
            int height = main ? FRAME_HEIGHT : FRAME_HEIGHT / 2;
            if (recordOut != null) {
                String line = String.format(Locale.US, "%d %d %08X\n", time, channel,
                        getChannelColor(channel));
                try {
                    recordOut.write(line.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }
            if (frames == null) {
                continue;
            }
            if (live) {
                frames.onLiveFrame(session.handle, year, month, day, hour, min, sec, msec,
                        channel, width, height, keyFrame);
            } else {
                frames.onPlaybackFrame(session.handle, year, month, day, hour, min, sec, msec,
                        channel, width, height, keyFrame);
            }
        }
    }

    private static long toMillis(int[] ts6) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(ts6[0], ts6[1] - 1, ts6[2], ts6[3], ts6[4], ts6[5]);
        return calendar.getTimeInMillis();
    }
}
