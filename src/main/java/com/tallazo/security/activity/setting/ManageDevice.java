/*
 * Shows the session's device list by name and renames a tapped device. showRenameDialog collects
 * the new name and starts RenameTask, which sends it with ApiClient.updateDeviceName off the main
 * thread. Only when checkResult accepts the answer is the name set on the Device and the list
 * rebuilt. The list therefore only shows a name after checkResult has passed it.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * Lists the account's devices; a tap renames a device through the server, which is what the site
 * lets a manager change about it.
 */
public class ManageDevice extends BaseSettingActivity {
    /**
     * Devices are managed by main accounts; sub-accounts only use the devices given to them.
     */
    public static boolean isDeviceManageAllowed() {
        return !SessionManager.isSubAccount();
    }

    @SuppressLint("StaticFieldLeak")
    private class RenameTask extends AsyncTask<Object, Void, Account> {
        /**
         * device and name are stored as fields in doInBackground so that onPostExecute can apply
         * them after a good answer.
         */
        private Device device;
        private String name;

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(ManageDevice.this, R.string.progress_default);
        }

        @Override
        protected Account doInBackground(Object... params) {
            device = (Device) params[0];
            name = (String) params[1];
            Account account = SessionManager.getAccount();
            // The session account is returned for checkResult to read; false (no answer) gives
            // null, which checkResult treats as a network error.
            return ApiClient.updateDeviceName(account, device.deviceId, name) ? account : null;
        }

        @Override
        protected void onPostExecute(Account result) {
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(ManageDevice.this);
            if (checkResult(result)) {
                // The Device taken from the list is updated in place, and showDevices then reads
                // the names again.
                device.name = name;
                ToastUtil.showToast(getBaseContext(), R.string.device_saved, Toast.LENGTH_SHORT);
                showDevices();
            }
        }
    }

    private void showDevices() {
        List<String> rows = new ArrayList<>();
        // Rows are added in list order, one per device, so a tapped position is also the device's
        // index in getDeviceList. A null list shows the empty text.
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

    private void showRenameDialog(final Device device) {
        final EditText nameInput = new EditText(this);
        nameInput.setText(device.name);
        new AlertDialog.Builder(this)
                .setTitle(device.deviceId)
                .setView(nameInput)
                .setPositiveButton(R.string.ui_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed before sending. RenameTask receives the device and
                        // the name as its two params, in that order.
                        task = new RenameTask().execute(device, nameInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting_list;
    }

    @Override
    protected void setupContent() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.ui_setting_manage_device);
        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the session list directly, which matches because
                // showDevices builds the rows from that same list in order.
                showRenameDialog(SessionManager.getDeviceList().get(position));
            }
        });
        showDevices();
    }
}
