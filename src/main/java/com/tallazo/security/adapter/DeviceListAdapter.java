/*
 * Keeps its own copy of a device list and renders each device as a text row. The list comes either
 * from a caller through setDevices and addDevice, or from SessionManager through reload, which
 * also takes the session's current device as the selection. A row counts as selected when it is
 * the same object as the selection or has an equal non-null deviceId, so a device parsed anew
 * still matches the selection.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallazo.security.model.Device;
import com.tallazo.security.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * The device list of the title bar's area selector and of SelectDeviceFragment: one row per
 * device with its name; the selected device is shown bold, a disabled one dimmed.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds the adapter's own list: later changes to the list passed to setDevices do not add or
     * remove rows.
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * Null means no row is drawn as selected.
     */
    private Device selectedDevice = null;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Shows the given devices.
     * @param deviceList Devices
     */
    public void setDevices(List<Device> deviceList) {
        // A null list leaves the adapter empty.
        devices.clear();
        if (deviceList != null) {
            devices.addAll(deviceList);
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the session's device list again and marks the session's current device.
     */
    public void reload() {
        devices.clear();
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList != null) {
            devices.addAll(deviceList);
        }
        selectedDevice = SessionManager.getCurrentDevice();
        notifyDataSetChanged();
    }

    /**
     * Empties the list and the selection.
     */
    public void reset() {
        devices.clear();
        selectedDevice = null;
        notifyDataSetChanged();
    }

    /**
     * Appends a device that is not in the session's list (an external device).
     * @param device Device
     */
    public void addDevice(Device device) {
        devices.add(device);
        notifyDataSetChanged();
    }

    /**
     * Marks the current device (callers refresh the list with notifyDataSetChanged).
     * @param device Device, or null for none
     */
    public void setSelectedDevice(Device device) {
        // Unlike the other setters, this does not call notifyDataSetChanged.
        selectedDevice = device;
    }

    private boolean isSelected(Device device) {
        if (selectedDevice == null || device == null) {
            return false;
        }
        if (device == selectedDevice) {
            return true;
        }
        // Devices with a null id only match when they are the same object; e.g. two parsed copies
        // of a device with id "x" match, two with null ids do not.
        return device.deviceId != null && device.deviceId.equals(selectedDevice.deviceId);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions out of range give null instead of throwing; getView does not go through this
        // check.
        if (position < 0 || position >= devices.size()) {
            return null;
        }
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and every property below is set on each call so nothing from
        // the previously shown device remains.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_device_list, parent, false);
        }
        Device device = devices.get(position);
        view.setText(device.name);
        boolean selected = isSelected(device);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setActivated(selected);
        // A disabled device is drawn at 40 percent opacity but is still shown in the list.
        view.setAlpha(device.disabled ? 0.4f : 1f);
        return view;
    }
}
