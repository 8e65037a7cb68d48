/*
 * Collects the sign-up form, checks it on the device and sends it. signUp() builds an Account from
 * the trimmed fields and, once the checks pass, starts SignUpTask with the encrypted password. The
 * task calls ApiClient.signUp in the background. On a successful answer it stores the new user ID
 * in the preferences and finishes with RESULT_OK. Any failure leaves the form open with a toast or
 * an error dialog.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import kr.co.hcncctv.security.R;

/**
 * Creates an account. Returns RESULT_OK once the site created it; the new ID is stored for the
 * Login screen.
 */
public class SignUp extends BaseActivity {
    @SuppressLint("StaticFieldLeak")
    private class SignUpTask extends AsyncTask<String, Void, Account> {
        /**
         * The form's account, filled on the main thread before execute and then returned as the
         * task's result.
         */
        private final Account account;

        SignUpTask(Account account) {
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(SignUp.this, R.string.progress_default);
        }

        @Override
        protected Account doInBackground(String... params) {
            // The same account comes back when there was an answer, so onPostExecute reads its
            // status fields. False (no answer) becomes null and a network error toast.
            return ApiClient.signUp(account, params[0]) ? account : null;
        }

        @Override
        protected void onPostExecute(Account result) {
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(SignUp.this);
            if (result == null || result.statusCode > 399) {
                ToastUtil.showToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }
            if (!result.success) {
                DialogUtils.showResponseError(SignUp.this, result);
                return;
            }
            // Written under "userId" before finishing, so the stored ID is in place when the
            // calling screen handles RESULT_OK.
            PrefsHelper.getPreferences(getBaseContext()).edit()
                    .putString("userId", result.userId).apply();
            setResult(RESULT_OK);
            finish();
        }
    }

    private String textOf(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void signUp() {
        Account account = new Account();
        account.userId = textOf(R.id.id_input);
        account.userName = textOf(R.id.name_input);
        account.phone = textOf(R.id.phone_input);
        account.email = textOf(R.id.email_input);
        String pw = ((EditText) findViewById(R.id.pw_input)).getText().toString();
        String confirm = ((EditText) findViewById(R.id.pw_confirm_input)).getText().toString();

        // Only the first failing check shows a toast, in this order: ID, password, confirmation,
        // name. Phone and email may stay empty.
        if (account.userId.isEmpty()) {
            ToastUtil.showToast(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
        } else if (pw.isEmpty()) {
            ToastUtil.showToast(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
        } else if (!pw.equals(confirm)) {
            ToastUtil.showToast(getBaseContext(), R.string.pw_not_match, Toast.LENGTH_SHORT);
        } else if (account.userName.isEmpty()) {
            ToastUtil.showToast(getBaseContext(), R.string.no_user_name, Toast.LENGTH_SHORT);
        } else {
            task = new SignUpTask(account).execute(Account.encrypt(pw));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        ToastUtil.applyWindowInsets(this);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }
}
