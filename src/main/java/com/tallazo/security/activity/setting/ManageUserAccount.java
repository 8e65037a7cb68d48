/*
 * Loads the sub-accounts of the session account and lists one row per sub-account and device, with
 * the permission codes held there. LoadTask fetches them off the main thread, and showRows
 * rebuilds the rows and the list texts together. A tap opens showPermissionDialog, whose save
 * starts SaveTask with the new code list. A successful save starts LoadTask again so the list
 * shows the server's state. Both tasks pass their answer through checkResult before anything
 * changes on screen.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
 * The sub-accounts of an admin account, one row per device given to them with their permission
 * codes there ("100" vigilance, "200" live, "300" event log); a tap changes the codes through the
 * server.
 */
public class ManageUserAccount extends BaseSettingActivity {
    /** The codes offered for change; other codes of a device (alarm outputs) are kept. */
    private static final String[] CODES = {"100", "200", "300"};
    /**
     * Parallel to CODES: CODE_LABELS[i] names CODES[i] in the dialog.
     */
    private static final int[] CODE_LABELS = {R.string.security_control, R.string.live_security, R.string.event_log};

    /** The rows: {sub-account, device}. */
    private final List<Object[]> rows = new ArrayList<>();

    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, List<Account>> {
        /**
         * Taken from the session when the task is created on the main thread; the same account is
         * then handed to checkResult for the answer.
         */
        private final Account account = SessionManager.getAccount();

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(ManageUserAccount.this, R.string.progress_default);
        }

        @Override
        protected List<Account> doInBackground(Void... params) {
            return ApiClient.requestSubAccounts(account);
        }

        @Override
        protected void onPostExecute(List<Account> subAccounts) {
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(ManageUserAccount.this);
            // checkResult judges the session account's status after the request. A null list
            // without an error keeps the previous rows on screen.
            if (!checkResult(account) || subAccounts == null) {
                return;
            }
            showRows(subAccounts);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Object, Void, Account> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(ManageUserAccount.this, R.string.progress_default);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Account doInBackground(Object... params) {
            Account account = SessionManager.getAccount();
            // The params are userId, deviceId and the full code list, in the order
            // showPermissionDialog passes them.
            boolean answered = ApiClient.updateSubAccountPermissions(account, (String) params[0],
                    (String) params[1], (List<String>) params[2]);
            return answered ? account : null;
        }

        @Override
        protected void onPostExecute(Account result) {
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(ManageUserAccount.this);
            if (checkResult(result)) {
                ToastUtil.showToast(getBaseContext(), R.string.permissions_saved, Toast.LENGTH_SHORT);
                // The list is reloaded from the server rather than edited here, so it shows what
                // was actually saved.
                task = new LoadTask().execute();
            }
        }
    }

    private void showRows(List<Account> subAccounts) {
        // rows and texts are filled in the same loop, so adapter position i and rows.get(i) always
        // refer to the same sub-account and device.
        rows.clear();
        List<String> texts = new ArrayList<>();
        for (Account sub : subAccounts) {
            for (Device device : sub.devices) {
                List<String> codes = new ArrayList<>();
                // Only the codes in CODES appear in a row's text; for example, a device holding
                // 100 and 201 shows just "100".
                for (String code : CODES) {
                    if (device.hasPermission(code)) {
                        codes.add(code);
                    }
                }
                rows.add(new Object[] {sub, device});
                texts.add(getString(R.string.sub_account_device_row, sub.userName, sub.userId, device.name,
                        String.join(", ", codes)));
            }
        }
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        findViewById(R.id.empty_text).setVisibility(texts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showPermissionDialog(final Account sub, final Device device) {
        String[] labels = new String[CODES.length];
        // checked starts from the device's current codes and the listener updates it on each
        // click; the save button reads this array, not the dialog.
        final boolean[] checked = new boolean[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            labels[i] = CODES[i] + " " + getString(CODE_LABELS[i]);
            checked[i] = device.hasPermission(CODES[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sub_account_row, sub.userName, device.name))
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ui_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> codes = new ArrayList<>();
                        for (int i = 0; i < CODES.length; i++) {
                            if (checked[i]) {
                                codes.add(CODES[i]);
                            }
                        }
                        // Example: for a device with 100 and 201 where the user unchecks 100 and
                        // checks 200, the list sent is ["200", "201"]. Unchecking everything still
                        // sends 201 and 202 if the device holds them.
                        for (String kept : new String[] {"201", "202"}) {
                            if (device.hasPermission(kept)) {
                                codes.add(kept);
                            }
                        }
                        task = new SaveTask().execute(sub.userId, device.deviceId, codes);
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
        ((TextView) findViewById(R.id.title_text)).setText(R.string.ui_setting_manage_user);
        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both casts follow the {sub-account, device} layout that showRows writes.
                showPermissionDialog((Account) rows.get(position)[0], (Device) rows.get(position)[1]);
            }
        });
        // Loading starts only here, after the session check in BaseSettingActivity.onCreate has
        // passed.
        task = new LoadTask().execute();
    }
}
