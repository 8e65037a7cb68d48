/*
 * Holds the session in static fields shared by every screen: the account, the device list with the
 * current and external device, and the push data and deep link waiting for a screen. setAccount
 * and setDeviceList also reset dependent state (the token flag, the current device), so a current
 * device must be chosen after a new list is set. findLiveDevice and findPlayDevice map a session
 * handle back to its device through candidates. Nothing is persisted; everything lives in memory
 * as long as the process does.
 */
package com.tallazo.security.session;

import android.net.Uri;
import android.os.Bundle;

import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory session: the logged-in account, its devices, the current device and the
 * requests (push, deep link) waiting for a screen.
 */
public class SessionManager {
    /**
     * Never null: it starts as an empty Account and setAccount replaces null with a new one, so
     * getAccount can be dereferenced without a check.
     */
    private static Account account = new Account();
    /**
     * null means no device list was set, which hasPermission, findDevice and getDefaultDevice all
     * treat as no devices.
     */
    private static List<Device> deviceList = null;
    private static Device currentDevice = null;
    private static Device externalDevice = null;
    private static IntentDeviceParser pushData = null;
    private static Bundle pushBundle = null;
    private static Uri pendingUri = null;
    private static boolean registeredDevice = false;
    /**
     * Starts true; BaseActivity.onResume logs out a logged-in session when it is false.
     */
    private static boolean tokenValid = true;
    private static int channelNameMode = 0;
    private static String fcmToken = null;

    // Account
    public static Account getAccount() {
        return account;
    }

    public static void setAccount(Account newAccount) {
        account = (newAccount == null) ? new Account() : newAccount;
        // Resetting here keeps a new login from being logged out by a refusal recorded for the
        // previous token.
        tokenValid = true;
    }

    /**
     * Sub-accounts get their permissions per device; main accounts through their Account.
     */
    public static boolean isSubAccount() {
        return account.subAccount;
    }

    /**
     * Permission of a sub-account: held when any of its devices grants the code.
     */
    public static boolean hasPermission(String code) {
        // Without a device list, or with an empty one, no permission is held.
        if (deviceList == null) {
            return false;
        }
        for (Device device : deviceList) {
            if (device.hasPermission(code)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTokenValid() {
        return tokenValid;
    }

    public static void setTokenValid(boolean valid) {
        tokenValid = valid;
    }

    /**
     * true when this phone is registered as a device; security and live menus are then closed.
     */
    public static boolean isRegisteredDevice() {
        return registeredDevice;
    }

    public static void setRegisteredDevice(boolean registered) {
        registeredDevice = registered;
    }

    public static String getFcmToken() {
        return fcmToken;
    }

    public static void setFcmToken(String token) {
        fcmToken = token;
    }

    // Devices
    public static List<Device> getDeviceList() {
        return deviceList;
    }

    public static void setDeviceList(List<Device> devices) {
        // The list is copied, so later changes to the caller's list don't reach the session.
        deviceList = (devices == null) ? null : new ArrayList<>(devices);
        // Cleared on every new list, so the current device must be chosen again after this call.
        currentDevice = null;
    }

    public static Device findDevice(String deviceId) {
        if (deviceList == null || deviceId == null) {
            return null;
        }
        for (Device device : deviceList) {
            // The argument is the receiver of equals, so a device with a null id never matches and
            // throws nothing.
            if (deviceId.equals(device.deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Device used when no device list is offered: the first of the account.
     */
    public static Device getDefaultDevice() {
        if (deviceList == null || deviceList.isEmpty()) {
            return null;
        }
        return deviceList.get(0);
    }

    public static Device getCurrentDevice() {
        return currentDevice;
    }

    public static void setCurrentDevice(Device device) {
        currentDevice = device;
    }

    public static Device getExternalDevice() {
        return externalDevice;
    }

    public static void setExternalDevice(Device device) {
        externalDevice = device;
    }

    /**
     * Drops the external device; if it was current, no device is current any more.
     */
    public static void resetExternalDevice() {
        // Compared by identity: only when the very same object is current is the current device
        // cleared.
        if (externalDevice != null && externalDevice == currentDevice) {
            currentDevice = null;
        }
        externalDevice = null;
    }

    /**
     * @param devices Devices to search; null searches the account's devices and the external one
     * @return The device whose live session has this handle, or null
     */
    public static Device findLiveDevice(long handle, List<Device> devices) {
        // The first match wins; with null devices the account's list is searched before the
        // external device.
        for (Device device : candidates(devices)) {
            if (device.liveHandle == handle) {
                return device;
            }
        }
        return null;
    }

    /**
     * @param devices Devices to search; null searches the account's devices and the external one
     * @return The device whose playback session has this handle, or null
     */
    public static Device findPlayDevice(long handle, List<Device> devices) {
        for (Device device : candidates(devices)) {
            if (device.playHandle == handle) {
                return device;
            }
        }
        return null;
    }

    private static List<Device> candidates(List<Device> devices) {
        // A given list is returned as is; otherwise a new list is built on every call, so callers
        // never iterate the session's own list.
        if (devices != null) {
            return devices;
        }
        List<Device> all = new ArrayList<>();
        if (deviceList != null) {
            all.addAll(deviceList);
        }
        if (externalDevice != null) {
            all.add(externalDevice);
        }
        return all;
    }

    /**
     * @param channel Channel index as text
     * @return The index, or -1 when the text names no channel
     */
    public static int toChannelIndex(String channel) {
        if (channel == null) {
            return -1;
        }
        try {
            // Spaces around the text are trimmed: " 3 " gives 3, "-2" gives -1, and "CH1" or a
            // number beyond the int range throws NumberFormatException and gives -1.
            int index = Integer.parseInt(channel.trim());
            return (index < 0) ? -1 : index;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return 0 = channel names from the device, 1 = "CH n"
     */
    public static int getChannelNameMode() {
        return channelNameMode;
    }

    public static void setChannelNameMode(int mode) {
        // Stored as given; values other than 0 and 1 aren't rejected.
        channelNameMode = mode;
    }

    // Pending requests
    public static IntentDeviceParser getPushData() {
        return pushData;
    }

    public static void setPushData(IntentDeviceParser data) {
        pushData = data;
    }

    public static Bundle getPushBundle() {
        return pushBundle;
    }

    public static void setPushBundle(Bundle bundle) {
        pushBundle = bundle;
    }

    /**
     * @return A deep link waiting for the live screen, or null
     */
    public static Uri getPendingUri() {
        return pendingUri;
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }
}
