/*
 * Runs the ID and password login. login() checks the fields and starts LoginTask, which encrypts
 * the password, calls ApiClient.login and, only if the login succeeds, fetches the device list in
 * the background. onPostExecute fills SessionManager with the account, the devices and the channel
 * name mode, saves the account and opens the next screen. onCreate also records a launch deep link
 * in the session and prefills the last stored user ID. A finished sign-up, coming back through
 * onActivityResult, refreshes that ID.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.api.AppConfig;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * Launcher: logs in with ID and password. On success the account and its devices go into
 * SessionManager and Main opens (RequestRegister for an account whose access is not granted yet).
 */
public class Login extends BaseActivity {
    /**
     * Request code for the Privacy screen, matched in onActivityResult so that only its result
     * refreshes the ID field.
     */
    private static final int REQ_PRIVACY = 30225;

    /** The answer of a login: the account, and its devices when the login succeeded. */
    private static class LoginResult {
        Account account;
        /**
         * When onPostExecute reaches the devices check the login has already succeeded, so a null
         * here means the device list request returned nothing.
         */
        List<Device> devices;
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, Void, LoginResult> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(Login.this, R.string.progress_login);
        }

        @Override
        protected LoginResult doInBackground(String... params) {
            LoginResult result = new LoginResult();
            result.account = new Account();
            result.account.userId = params[0];
            // ApiClient.login receives only the encrypted password. A false return means no
            // answer, and the resulting null is reported as a network error.
            if (!ApiClient.login(result.account, Account.encrypt(params[1]))) {
                return null;
            }
            if (result.account.success) {
                result.devices = ApiClient.requestDeviceList(result.account);
            }
            return result;
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            // Guards against an answer that arrives after the screen has gone; the progress dialog
            // is not touched in that case.
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(Login.this);

            if (result == null || result.account.statusCode > 399) {
                ToastUtil.showToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }
            Account account = result.account;
            if (!account.success) {
                DialogUtils.showResponseError(Login.this, account);
                return;
            }
            // Reached only after a successful login, so null here means the device request failed.
            // Nothing is stored in the session and the user stays on this screen.
            if (result.devices == null) {
                ToastUtil.showToast(getBaseContext(), R.string.login_no_devices, Toast.LENGTH_SHORT);
                return;
            }
            // The session is filled before startActivity so that it is complete when the next
            // screen is created. saveTo keeps the account for the next launch, and onCreate
            // prefills the ID from it.
            SessionManager.setAccount(account);
            SessionManager.setDeviceList(result.devices);
            // channOsdType is 0 when it has never been saved.
            SessionManager.setChannelNameMode(PrefsHelper.getPreferences(getBaseContext()).getInt("channOsdType", 0));
            account.saveTo(getBaseContext());

            Class<?> next = account.approved ? Main.class : RequestRegister.class;
            startActivity(new Intent(getBaseContext(), next));
            finish();
        }
    }

    private EditText idInput;
    private EditText pwInput;

    private void login() {
        // The ID is trimmed but the password is taken as typed, so spaces in it count.
        String id = idInput.getText().toString().trim();
        String pw = pwInput.getText().toString();
        if (id.isEmpty() || pw.isEmpty()) {
            ToastUtil.showToast(getBaseContext(), R.string.input_id_and_password, Toast.LENGTH_SHORT);
            return;
        }
        task = new LoginTask().execute(id, pw);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ToastUtil.applyWindowInsets(this);
        AppConfig.init(this);

        // A deep link that started the app waits in the session for the live screen.
        Uri link = getIntent().getData();
        if (link != null) {
            SessionManager.setPendingUri(link);
        }

        idInput = (EditText) findViewById(R.id.id_input);
        pwInput = (EditText) findViewById(R.id.pw_input);
        idInput.setText(Account.loadFrom(getBaseContext()).userId);

        Button loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.sign_up_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getBaseContext(), Privacy.class), REQ_PRIVACY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignUp stored the new ID; it is offered for the first login.
        if (requestCode == REQ_PRIVACY && resultCode == RESULT_OK) {
            idInput.setText(Account.loadFrom(getBaseContext()).userId);
            pwInput.setText("");
            ToastUtil.showToast(getBaseContext(), R.string.sign_up_done, Toast.LENGTH_LONG);
        }
    }

    /**
     * Login is where a logout ends, so there is nothing to leave for.
     */
    @Override
    public void onLogoutRequested() {
    }
}
