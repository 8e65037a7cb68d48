/*
 * Asks the signed-in user for the password again before access control is released. The id field
 * is filled from the session and locked, the typed password is encrypted and checked by the server
 * in a background task, and only a successful answer returns RESULT_OK and closes the screen.
 * Session expiry, duplicate login and other server errors each get their own dialog.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import kr.co.hcncctv.security.R;

/**
 * 출입통제 해제 Activity
 *
 */
public class ReleaseSecure extends BaseActivity {
    // Inner class
    @SuppressLint("StaticFieldLeak")
    private class PasswordVerifyTask extends AsyncTask<String, Void, HttpClient.ApiResponse> {
        @Override
        protected HttpClient.ApiResponse doInBackground(String... params) {
            Account account = SessionManager.getAccount();
            String pw = params[0];
            // Same pattern as the token check: two tries at most, a one-second sleep after each
            // failure, and null once both fail or the task is cancelled.
            int retry = 2;

            while (retry-- > 0 && !isCancelled()) {
                if (ApiClient.verifyPassword(account, pw)) {
                    // The session account itself is returned as the response, so onPostExecute
                    // reads its status code, error code and success flag.
                    return account;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugConfig.debugMode)
                    Log.w("3R_ReleaseSecure", "Retry count left: " + retry + " / 2");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(ReleaseSecure.this, R.string.progress_default);
        }

        @Override
        protected void onPostExecute(HttpClient.ApiResponse result) {
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(ReleaseSecure.this);

            // Null and any status above 399, for example 401 or 500, both show the network error
            // toast before error codes are looked at.
            if (result == null || result.statusCode > 399) {
                ToastUtil.showToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // Codes 1103 and 1008 share the session-expired dialog and 1009 means a duplicate
            // login; any other code is decided by the success flag.
            switch (result.errorCode) {
                case 1103:
                case 1008:
                    DialogUtils.showSessionExpired(ReleaseSecure.this);
                    break;
                case 1009:
                    DialogUtils.showDuplicateLogin(ReleaseSecure.this);
                    break;
                default:
                    if (!result.success) {
                        DialogUtils.showResponseError(ReleaseSecure.this, result);
                    } else {
                        // Exit
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
            }
        }
    }
    private void verifyPassword() {
        EditText pw = (EditText) findViewById(R.id.pw_input);
        String inputPw = pw.getText().toString();

        // An empty password stops here, before encryption or any network call.
        if (inputPw.isEmpty()) {
            ToastUtil.showToast(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
            return;
        }
        // Only the encrypted form is passed to the task.
        inputPw = Account.encrypt(inputPw);
        // Check PW
        task = new ReleaseSecure.PasswordVerifyTask().execute(inputPw);
    }

    private void setupButtons() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 확인 버튼
        Button okBtn = (Button) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });

        // 취소 버튼
        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The id comes from the session account and is shown read-only, so only the password can
        // be typed.
        Account account = SessionManager.getAccount();
        EditText id = (EditText) findViewById(R.id.id_input);
        id.setText(account.userId);
        id.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release);
        ToastUtil.applyWindowInsets(this);
        ToastUtil.setStatusBarColor(this, R.color.indicator_color_light, false);
        
        // Buttons are wired only when the session holds; otherwise the screen returns early.
        if (!checkSession()) {
            handleInvalidSession();
            return;
        }
        setupButtons();
    }
}
