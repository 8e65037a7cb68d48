package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.model.Account;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * Lists the sub-accounts of an admin account.
 */
public class ManageUserAccount extends BaseSettingActivity {
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, List<Account>> {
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
            if (!checkResult(account) || subAccounts == null) {
                return;
            }
            List<String> rows = new ArrayList<>();
            for (Account sub : subAccounts) {
                rows.add(getString(R.string.sub_account_row, sub.userName, sub.userId));
            }
            showRows(rows);
        }
    }

    private void showRows(List<String> rows) {
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.empty_text).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting_list;
    }

    @Override
    protected void setupContent() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.ui_setting_manage_user);
        task = new LoadTask().execute();
    }
}
