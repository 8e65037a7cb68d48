package com.tallazo.security.activity.setting;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.model.Device;
import com.tallazo.security.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * Lists the account's devices.
 */
public class ManageDevice extends BaseSettingActivity {
    /**
     * Devices are managed by main accounts; sub-accounts only use the devices given to them.
     */
    public static boolean isDeviceManageAllowed() {
        return !SessionManager.isSubAccount();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting_list;
    }

    @Override
    protected void setupContent() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.ui_setting_manage_device);
        List<String> rows = new ArrayList<>();
        List<Device> devices = SessionManager.getDeviceList();
        if (devices != null) {
            for (Device device : devices) {
                rows.add(device.name);
            }
        }
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.empty_text).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
