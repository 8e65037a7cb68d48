/*
 * Holds one device event or notice and moves it through a Bundle with fixed keys. toBundle and
 * parse use the same keys, so an event written by one is read back by the other, as LogFragment
 * does when it hands an event to EventViewer.
 */
package com.tallazo.security.model;

import android.os.Bundle;

/**
 * The device event carried by a push message or by the arguments of a screen, read from and
 * written to a Bundle.
 */
public class IntentDeviceParser {
    public String deviceId = null;
    public String deviceName = null;
    /** Channel index as text; null when the event names no channel. */
    public String channel = null;
    public String eventCode = null;
    /** Event time as the server sends it (FormatUtil.parseTime reads it). */
    public String eventTime = null;
    public String eventParam = null;
    public String title = null;
    public String body = null;
    /** true for a notice instead of a device event. */
    public boolean isNotice = false;

    public IntentDeviceParser() {
    }

    /**
     * Reads the fields from a bundle made by {@link #toBundle()}.
     *
     * @return true when the bundle names a device
     */
    public boolean parse(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        // Keys absent from the bundle leave their field null.
        deviceId = bundle.getString("device_id");
        deviceName = bundle.getString("device_name");
        channel = bundle.getString("channel");
        eventCode = bundle.getString("event_code");
        eventTime = bundle.getString("event_time");
        eventParam = bundle.getString("event_param");
        title = bundle.getString("title");
        body = bundle.getString("body");
        // Only the exact text "1" marks a notice; a missing or other value gives false.
        isNotice = "1".equals(bundle.getString("notice_flag"));
        // A bundle with only a device name returns false, though the fields are still filled.
        return deviceId != null && !deviceId.isEmpty();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", deviceId);
        bundle.putString("device_name", deviceName);
        bundle.putString("channel", channel);
        bundle.putString("event_code", eventCode);
        bundle.putString("event_time", eventTime);
        bundle.putString("event_param", eventParam);
        bundle.putString("title", title);
        bundle.putString("body", body);
        // Written as "1" or "0" so that parse reads the flag back.
        bundle.putString("notice_flag", isNotice ? "1" : "0");
        return bundle;
    }
}
