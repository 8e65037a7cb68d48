/*
 * Loads the notices in a background task with the session account and lists them in two-line rows.
 * The request's status is written into the same Account that onPostExecute passes to checkResult,
 * so the task captures that account once, when it is created. A successful load with no notices
 * shows the empty text, while a failed call leaves the list as it was.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.model.Account;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;

import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * The site's notices, newest first: title and date, with the text below.
 */
public class NoticeList extends BaseSettingActivity {
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, List<String[]>> {
        /**
         * Captured at construction so that doInBackground and onPostExecute use the same object
         * that the API call fills with its status.
         */
        private final Account account = SessionManager.getAccount();

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(NoticeList.this, R.string.progress_default);
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            return ApiClient.requestNotices(account);
        }

        @Override
        protected void onPostExecute(List<String[]> notices) {
            if (isDestroyed()) {
                return;
            }
            DialogUtils.dismissProgress(NoticeList.this);
            // checkResult looks at the account's status, and notices is null whenever there was no
            // answer or a refusal, so both are checked before showing anything.
            if (!checkResult(account) || notices == null) {
                return;
            }
            showNotices(notices);
        }
    }

    private void showNotices(List<String[]> notices) {
        ListView list = (ListView) findViewById(R.id.listview);
        // simple_list_item_2 has two text views; text1 is given so the base adapter finds a valid
        // text view, and getView then overwrites both of them.
        list.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, notices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Each item is {title, date, body} as requestNotices builds it: the first line
                // shows the title and date separated by two spaces, and the second line shows the
                // body.
                String[] notice = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(notice[0] + "  " + notice[1]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(notice[2]);
                return row;
            }
        });
        // Set on every successful load, so an empty text from an earlier load does not stay
        // visible once notices arrive.
        findViewById(R.id.empty_text).setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting_list;
    }

    @Override
    protected void setupContent() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.ui_setting_notice);
        task = new LoadTask().execute();
    }
}
