/*
 * Keeps a copy of each device's channel order keyed by deviceId, so a newly created Device for the
 * same id can get it back. Both methods lock on the class, and devices without an id are ignored.
 */
package com.tallazo.security.manager;

import com.tallazo.security.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the per-device view settings (channel order) by deviceId, so that a Device object that
 * is created again (a reloaded device list) gets them back when it connects (DvrManager calls
 * restore). Kept for the lifetime of the process.
 */
public class DeviceStore {
    private static final Map<String, int[]> channelOrders = new HashMap<>();

    public static synchronized void save(Device device) {
        if (device == null || device.deviceId == null) {
            return;
        }
        // A clone is stored so later changes to the device's array do not alter the saved order;
        // saving again replaces the earlier entry.
        channelOrders.put(device.deviceId, device.channelOrder.clone());
    }

    /** Puts the saved channel order back into the device; nothing when none was saved. */
    public static synchronized void restore(Device device) {
        if (device == null || device.deviceId == null) {
            return;
        }
        int[] order = channelOrders.get(device.deviceId);
        if (order != null) {
            // Copies into the device's existing array, up to the shorter length; entries beyond
            // the saved length keep their current values.
            System.arraycopy(order, 0, device.channelOrder, 0,
                    Math.min(order.length, device.channelOrder.length));
        }
    }
}
