/*
 * Lets the user send a dispatch request for one device from a dialog-style screen. onCreate finds
 * the device in the session, fills the message box with the account's stored message and wires the
 * buttons. The request button disables itself and starts DispatchTask, which shows a progress
 * dialog and calls ApiClient.requestDispatch off the main thread. Back on the main thread, the
 * task sorts the answer into a network error, a session or duplicate-login dialog, a server error
 * or success. Only success closes the popup; every other outcome re-enables the button for another
 * try.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import kr.co.hcncctv.security.R;

/**
 * Dispatch request for one device, shown as a dialog. Extras: "deviceIndex" = the deviceId of the
 * device (String), "darkTheme" = true for the dark dialog (from the video screen). The message
 * starts as the account's dispatch message and can be edited before sending.
 */
public class DispatchPopup extends BaseActivity {
    private Device device = null;
    private EditText messageInput;
    private Button requestButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean darkTheme = getIntent().getBooleanExtra("darkTheme", false);
        // The theme has to be set before super.onCreate and setContentView, because the window is
        // built with whatever theme is active at that point.
        setTheme(darkTheme ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        if (!checkSession()) {
            handleInvalidSession();
            return;
        }
        String deviceId = getIntent().getStringExtra("deviceIndex");
        device = SessionManager.findDevice(deviceId);
        // findDevice may miss a device that the session holds only as the current device, so the
        // current device is used when its deviceId equals the extra; a null extra never matches.
        if (device == null) {
            Device current = SessionManager.getCurrentDevice();
            if (current != null && deviceId != null && deviceId.equals(current.deviceId)) {
                device = current;
            }
        }
        if (device == null) {
            ToastUtil.showToast(this, R.string.failed_device_not_found, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        setContentView(R.layout.popup_dispatch);
        setFinishOnTouchOutside(false);

        TextView deviceText = findViewById(R.id.dispatch_device_text);
        deviceText.setText(getString(R.string.dispatch_confirm, device.name));
        messageInput = findViewById(R.id.dispatch_message_input);
        Account account = SessionManager.getAccount();
        messageInput.setText(account.dispatchMessage);

        Button cancelButton = findViewById(R.id.dispatch_cancel_btn);
        cancelButton.setOnClickListener(v -> finish());
        requestButton = findViewById(R.id.dispatch_request_btn);
        requestButton.setOnClickListener(v -> {
            // Disabled before the task starts so that a second tap cannot send a second request;
            // onPostExecute enables it again.
            requestButton.setEnabled(false);
            task = new DispatchTask().execute(messageInput.getText().toString());
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class DispatchTask extends AsyncTask<String, Void, Account> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(DispatchPopup.this, R.string.progress_default);
        }

        @Override
        protected Account doInBackground(String... messages) {
            Account account = SessionManager.getAccount();
            // A false return (no answer) passes null on, which onPostExecute reports as a network
            // error; otherwise the account is returned and its status fields decide the outcome.
            if (ApiClient.requestDispatch(account, device, messages[0])) {
                return account;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Account account) {
            // The answer can arrive after the popup has closed; its views and dialogs are then
            // left alone.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(DispatchPopup.this);
            requestButton.setEnabled(true);
            // The checks run in the same order as BaseSettingActivity.checkResult. For example,
            // statusCode 500 gives the network toast whatever errorCode says, and errorCode 1009
            // only matters once the status is 399 or below.
            if (account == null || account.statusCode > 399) {
                ToastUtil.showToast(DispatchPopup.this, R.string.network_error_occur,
                        Toast.LENGTH_SHORT);
            } else if (account.errorCode == 1103 || account.errorCode == 1008) {
                DialogUtils.showSessionExpired(DispatchPopup.this);
            } else if (account.errorCode == 1009) {
                DialogUtils.showDuplicateLogin(DispatchPopup.this);
            } else if (!account.success) {
                DialogUtils.showResponseError(DispatchPopup.this, account);
            } else {
                ToastUtil.showToast(DispatchPopup.this, R.string.dispatch_requested,
                        Toast.LENGTH_SHORT);
                finish();
            }
        }
    }
}
