/*
 * Lists the account's devices and, when an enabled one is tapped, stores its id under "lastDevice"
 * (the key restoreLastDevice reads), makes it the current session device, then opens the next
 * screen. A "fragmentMenuId" argument names that screen directly; without a match the saved
 * "startMenuIndex" picks it. Sub accounts are routed by the chosen device's own permissions, other
 * accounts by the screens' global permission checks, and both fall back to the first permitted
 * screen and finally to settings.
 */
package com.tallazo.security.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallazo.security.adapter.DeviceListAdapter;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.PrefsHelper;

import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * 장치(보안구역) 선택 화면
 */
public class SelectDeviceFragment extends BaseMenuFragment {
    /**
     * Built in setupContent and read again in the item click handler.
     */
    private DeviceListAdapter listAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_select_device;
    }

    @Override
    protected void setupContent(ViewGroup view) {
        // If getContext() gives null, the screen is left with no list content and no click handling.
        Context c = getContext();
        if (c == null) {
            return;
        }

        // 장치 목록
        listAdapter = new DeviceListAdapter(c);
        // A null session list leaves the adapter empty, so nothing can be tapped.
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList != null) {
            listAdapter.setDevices(deviceList);
        }
        final ListView listview = (ListView) view.findViewById(R.id.listview);
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null items and disabled devices are ignored, so the tap changes nothing.
                Device device = (Device) listAdapter.getItem(position);
                if (device != null && !device.disabled) {
                    Context c = getContext();
                    if (c == null) {
                        return;
                    }

                    SharedPreferences prefs = PrefsHelper.getPreferences(c);
                    // 선택된 보안구역 기억
                    prefs.edit()
                            .putString("lastDevice", device.deviceId)
                            .apply();
                    SessionManager.setCurrentDevice(device);

                    // 보안구역 선택 후 이동할 화면이 지정된 경우 처리
                    Bundle args = getArguments();
                    if (args != null) {
                        // A missing key reads as 0; any value not listed here falls through to the
                        // saved start menu.
                        switch (args.getInt("fragmentMenuId")) {
                            case R.id.security_menu:
                                replaceFragment(VigilanceFragment.class);
                                return;
                            case R.id.live_stream_menu:
                                replaceFragment(LiveStreamFragment.class);
                                return;
                            case R.id.log_menu:
                                replaceFragment(LogFragment.class);
                                return;
                            case R.id.env_setting_menu:
                                replaceFragment(SettingFragment.class);
                                return;
                            default:
                                break;
                        }
                    }

                    // Index 0 by default, which asks for the vigilance screen first.
                    int menuIndex = prefs.getInt("startMenuIndex", 0);

                    // Sub accounts are checked against the selected device's permissions; other
                    // accounts use the screens' global permission checks.
                    if (SessionManager.isSubAccount()) {
                        openFragmentForIndexChecked(menuIndex);
                    } else {
                        openFragmentForIndex(menuIndex);
                    }
                }
            }
        });
    }

    // 장치별 권한 검사 없이 메뉴 진입
    private void openFragmentForIndex(int index) {
        // Maps 0 to vigilance, 1 to live stream and 2 to log when permitted, while 3 (settings)
        // and 4 (gallery) open with no check.
        Class<? extends BaseMenuFragment> menuFragment;
        if (index == 0 && VigilanceFragment.hasVigilancePermission()) {
            menuFragment = VigilanceFragment.class;
        } else if (index == 1 && LiveStreamFragment.isAccessControlAllowed()) {
            menuFragment = LiveStreamFragment.class;
        } else if (index == 2 && LogFragment.hasEventLogPermission()) {
            menuFragment = LogFragment.class;
        } else if (index == 4) {
            menuFragment = GalleryFragment.class;
        } else if (index == 3) {
            menuFragment = SettingFragment.class;
        } else {
            // 기본 메뉴
            if (VigilanceFragment.hasVigilancePermission()) {
                menuFragment = VigilanceFragment.class;
            } else if (LiveStreamFragment.isAccessControlAllowed()) {
                menuFragment = LiveStreamFragment.class;
            } else if (LogFragment.hasEventLogPermission()) {
                menuFragment = LogFragment.class;
            } else {
                menuFragment = SettingFragment.class;
            }
        }

        replaceFragment(menuFragment);
    }

    // 선택된 장치의 권한을 검사하여 메뉴 진입. 권한이 없을 경우 기본메뉴
    private void openFragmentForIndexChecked(int index) {
        Device device = SessionManager.getCurrentDevice();
        // 디바이스가 선택되지 않은 경우 장치 권한 검사 안 함
        if (device == null) {
            Class<? extends BaseMenuFragment> menuFragment;
            if (index == 0 && VigilanceFragment.hasVigilancePermission()) {
                menuFragment = VigilanceFragment.class;
            } else if (index == 1 && LiveStreamFragment.isAccessControlAllowed()) {
                menuFragment = LiveStreamFragment.class;
            } else if (index == 2 && LogFragment.hasEventLogPermission()) {
                menuFragment = LogFragment.class;
            } else if (index == 4) {
                menuFragment = GalleryFragment.class;
            } else if (index == 3) {
                menuFragment = SettingFragment.class;
            } else {
                // A screen without permission falls back to the default menu.
                openFragmentForIndex(index);
                return;
            }
            replaceFragment(menuFragment);
            return;
        }

        Class<? extends BaseMenuFragment> menuFragment;
        // Each of the first three screens is gated by its own permission code on the device
        // instead of the global check.
        if (index == 0 && device.hasPermission("100")) {
            menuFragment = VigilanceFragment.class;
        } else if (index == 1 && device.hasPermission("200")) {
            menuFragment = LiveStreamFragment.class;
        } else if (index == 2 && device.hasPermission("300")) {
            menuFragment = LogFragment.class;
        } else if (index == 4) {
            menuFragment = GalleryFragment.class;
        } else if (index == 3) {
            menuFragment = SettingFragment.class;
        } else {
            // 요청 메뉴에 권한이 없는 경우 권한이 있는 첫 화면으로
            if (device.hasPermission("100")) {
                menuFragment = VigilanceFragment.class;
            } else if (device.hasPermission("200")) {
                menuFragment = LiveStreamFragment.class;
            } else if (device.hasPermission("300")) {
                menuFragment = LogFragment.class;
            } else {
                // 아무 권한도 없으면 환경설정 메뉴로
                menuFragment = SettingFragment.class;
            }
        }

        replaceFragment(menuFragment);
    }

    @Override
    public int getMenuId() {
        return 0;
    }
}
