package com.tallazo.security.dra;

import com.tallazo.security.model.Device;

/**
 * Connection and stream events of the devices that {@link DvrManager} handles. Every callback is
 * delivered on the main thread; each one names the device it is about, and listeners filter on
 * the current device themselves.
 */
public interface DeviceEventListener {

    /** A connection attempt starts. */
    void onConnecting(Device device);

    /** The device is connected (live and/or playback side, as asked by connect). */
    void onConnected(Device device);

    /** The connection could not be made. */
    void onConnectFailed(Device device);

    /** The device has no usable address or port; the caller has to fetch its connection info. */
    void onConnectInfoRequested(Device device);

    /** The device's port cannot be reached. */
    void onPortUnavailable(Device device);

    /** A disconnect starts. */
    void onDisconnecting(Device device);

    /** The device is disconnected. */
    void onDisconnected(Device device);

    /** The connection was lost with an error code. */
    void onDisconnectedByError(Device device, int error);

    /** device.name has changed. */
    void onDeviceNameChanged(Device device);

    /** New sensor values (temperature, humidity, smoke, dust) can be read for the live channels. */
    void onSensorData(Device device);

    /** The playback side needs the day to search recordings for: answer with searchRecordDay. */
    void onSearchDayRequested(Device device);

    /** searchRecordEvents finished: getRecordSegments holds the result. */
    void onRecordEventsSearched(Device device);

    /** device.alarmOutState has changed. */
    void onAlarmChanged(Device device);

    /** Playback reached the end of the recordings. */
    void onEndOfStream(Device device);

    /** Bit i set = channel i has lost its video. */
    void onVideoLoss(Device device, int videoLossMap);

    /** PTZ capability info of the device. */
    void onPtzInfo(Device device, int ptzInfo);

    /** Tour status bitmap of the device. */
    void onTourStatus(Device device, int tourStatus);

    /** changeSecurityState succeeded: device.securityState holds the new state (1, 2 or 3). */
    void onSecurityStateChanged(Device device, int state);

    /**
     * changeSecurityState was refused by the device: -1 = reader disconnected, otherwise
     * result >> 2 is the bitmask of open doors.
     */
    void onSecurityStateFailed(Device device, int result);

    /** Recording started (true) or stopped (false); on false the recorded file is complete. */
    void onRecordStateChanged(Device device, boolean recording);

    /** File transfer progress. */
    void onFileProgress(Device device, boolean isProgress, int currentPackSize, String file);
}
