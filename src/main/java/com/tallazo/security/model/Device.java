/*
 * Describes one DVR: its identity and addresses, its login, its state on the server, and its
 * connection state. prepareConnection clears the per-connection flags, while resetState also
 * clears the suspended flags and restores the identity channel order. Permission codes sit in a
 * private set filled through grantPermission.
 */
package com.tallazo.security.model;

import com.tallazo.security.network.HttpClient;

import java.util.HashSet;
import java.util.Set;

/**
 * A DVR of the account (or an external one opened by a link). The inherited result fields hold
 * the answer of the last API call made for it.
 */
public class Device extends HttpClient.ApiResponse {
    /**
     * Size of channelOrder, so at most this many channels can be ordered.
     */
    public static final int MAX_CHANNELS = 32;

    // Identity and addresses
    /** Identifier of the device on the server (for an external device: login, password, "external"). */
    public String deviceId = null;
    public String name = null;
    /** Address and port used to connect. */
    public String address = null;
    public int port = 0;
    public String localAddress = null;
    public int localPort = 0;
    public String hostName = null;
    /** Address that the server reported; copied into address with setAddress before connecting. */
    public String remoteAddress = null;
    /** An external device is not in the account's list and is never stored. */
    public boolean external = false;
    /** true when the connection info has to be fetched from the server (ApiClient.requestDeviceInfo). */
    public boolean needsConnectInfo = false;

    // Login to the device itself
    public String loginToken = null;
    public String userId = null;
    public String password = null;
    public boolean rememberLogin = false;

    // Server state
    /** 1 = the device offers the vigilance (security) service. */
    public int serviceType = 0;
    /** false for a device type that the app cannot handle. */
    public boolean supported = true;
    /** A disabled device cannot be selected. */
    public boolean disabled = false;
    /** Security state: 1 release, 2 secure, 3 at home. */
    public int securityState = 0;
    /** The state last asked for, same codes as securityState. */
    public int requestedState = 0;
    /** Access-control state: 2 locked, 3 at home. */
    public int accessState = 0;
    public boolean dispatchSupported = false;
    public boolean accessControlSupported = false;
    /** Devices that offer live streams only (no playback). */
    public boolean liveOnly = false;

    // Connection state, kept by DvrManager
    public int connectMode = 0;
    public boolean liveConnected = false;
    public boolean playConnected = false;
    public boolean liveSuspended = false;
    public boolean playSuspended = false;
    public boolean liveStreamActive = false;
    public boolean liveStreamPending = false;
    public boolean playStreamActive = false;
    public boolean playStreamPending = false;
    /** A screen uses the live / playback side: set by connect, cleared when the screen is left. */
    public boolean liveInUse = false;
    public boolean playInUse = false;
    /** Native handles of the live and playback sessions, -1 when none. */
    public long liveHandle = -1;
    public long playHandle = -1;
    public int channelCount = 0;
    /** Display order of the channels. */
    public int[] channelOrder = new int[MAX_CHANNELS];
    /** Channel whose audio plays, -1 = speaker off. */
    public int audioChannel = -1;
    /** Bit 0 = alarm output 1, bit 1 = alarm output 2. */
    public int alarmOutState = 0;

    private final Set<String> permissions = new HashSet<>();

    public Device() {
        // A new device starts with the identity order 0, 1, ... 31.
        resetOrder();
    }

    /**
     * @param code "100" vigilance/door, "200" live, "201"/"202" alarm output 1/2, "300" event log
     */
    public boolean hasPermission(String code) {
        return permissions.contains(code);
    }

    public void grantPermission(String code) {
        permissions.add(code);
    }

    public boolean hasIpAddress() {
        return address != null && !address.isEmpty();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean supportsDispatch() {
        return dispatchSupported;
    }

    public boolean supportsAccessControl() {
        return accessControlSupported;
    }

    /**
     * Clears the per-connection state when a connection starts.
     */
    public void prepareConnection() {
        liveConnected = false;
        playConnected = false;
        liveStreamActive = false;
        liveStreamPending = false;
        playStreamActive = false;
        playStreamPending = false;
        alarmOutState = 0;
        // The suspended flags, handles and channel order survive this call; resetState also clears
        // the suspended flags and order.
        audioChannel = -1;
    }

    /**
     * Clears the connection state and restores the default channel order.
     */
    public void resetState() {
        prepareConnection();
        // Unlike prepareConnection, resetState also lifts suspension and restores the default
        // order.
        liveSuspended = false;
        playSuspended = false;
        resetOrder();
    }

    /**
     * Sets both native session handles to the given handle (-1 = none).
     */
    public void resetHandles(int handle) {
        // The int argument is widened to long, and both sessions get the same value.
        liveHandle = handle;
        playHandle = handle;
    }

    /**
     * Keeps the login typed for this device, so that it is not asked again.
     */
    public void saveLogin() {
        // User id and password are joined with a newline into one token.
        loginToken = userId + "\n" + password;
    }

    private void resetOrder() {
        // Fills every slot with its own index, for example slot 5 holds channel 5.
        for (int i = 0; i < channelOrder.length; i++) {
            channelOrder[i] = i;
        }
    }
}
