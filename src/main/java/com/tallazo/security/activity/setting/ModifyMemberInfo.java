/*
 * Fills the form with the session account's fields and sends the trimmed name, phone and e-mail to
 * the server from a background task when OK is pressed. The user id is shown but cannot be edited.
 * The task writes the new values into the session's Account, calls ApiClient.updateMemberInfo, and
 * puts the old values back if the server did not answer or refused them. As a result, the session
 * only keeps values the server accepted. When checkResult accepts the result, the screen shows a
 * toast and closes.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;

import kr.co.hcncctv.security.R;

/**
 * Shows the account's member information and saves changes of name, phone and e-mail.
 */
public class ModifyMemberInfo extends BaseSettingActivity {
    /**
     * Runs the update off the main thread: the progress dialog is shown first, the request blocks
     * in doInBackground, and the dialog is dismissed in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<String, Void, Account> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(ModifyMemberInfo.this, R.string.progress_default);
        }

        @Override
        protected Account doInBackground(String... params) {
            Account account = SessionManager.getAccount();
            // The old values are saved before the account is overwritten, because updateMemberInfo
            // reads what it sends from the account itself.
            String[] previous = {account.userName, account.phone, account.email};
            account.userName = params[0];
            account.phone = params[1];
            account.email = params[2];
            boolean answered = ApiClient.updateMemberInfo(account);
            // Restores the old values both when there was no answer and when the answer was a
            // refusal. For example, if the server answers with success false, the session keeps
            // the old name while the form still shows the new one.
            if (!answered || !account.success) {
                account.userName = previous[0];
                account.phone = previous[1];
                account.email = previous[2];
            }
            // Null means the server did not answer; a refused request still returns the account,
            // so checkResult can read its success flag and message.
            return answered ? account : null;
        }

        @Override
        protected void onPostExecute(Account result) {
            // The activity may already be gone when the request ends; dismissing its dialog or
            // finishing it is then skipped.
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(ModifyMemberInfo.this);
            if (checkResult(result)) {
                ToastUtil.showToast(getBaseContext(), R.string.member_info_saved, Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    private EditText nameInput;
    private EditText phoneInput;
    private EditText emailInput;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modify_member;
    }

    @Override
    protected void setupContent() {
        Account account = SessionManager.getAccount();
        EditText idInput = (EditText) findViewById(R.id.id_input);
        idInput.setText(account.userId);
        idInput.setEnabled(false);
        nameInput = (EditText) findViewById(R.id.name_input);
        nameInput.setText(account.userName);
        phoneInput = (EditText) findViewById(R.id.phone_input);
        phoneInput.setText(account.phone);
        emailInput = (EditText) findViewById(R.id.email_input);
        emailInput.setText(account.email);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // Only the name is required; phone and e-mail are sent even when empty.
                if (name.isEmpty()) {
                    ToastUtil.showToast(getBaseContext(), R.string.no_user_name, Toast.LENGTH_SHORT);
                    return;
                }
                task = new SaveTask().execute(name, phoneInput.getText().toString().trim(),
                        emailInput.getText().toString().trim());
            }
        });
    }
}
