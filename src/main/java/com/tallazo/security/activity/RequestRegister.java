/*
 * Holds a signed-up user whose access has not been granted yet. The request button asks for access
 * through DialogUtils, while the back button and the system back key both log out on the server
 * and return to Login. Callbacks from BaseActivity are overridden, so an invalid token is only
 * recorded and a stored push bundle is dropped instead of opened.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import kr.co.hcncctv.security.R;

/**
 * Access request screen after sign-up
 */

public class RequestRegister extends BaseActivity {
    @SuppressLint("StaticFieldLeak")
    private class RegisterLogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The server logout runs off the main thread, with no result checked.
            ApiClient.logout(SessionManager.getAccount());
            return null;
        }

        @Override
        protected void onPreExecute() {
            DialogUtils.showProgress(RequestRegister.this, R.string.progress_logout);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A destroyed activity is left alone, so no dialog is dismissed and no screen is
            // started from it.
            if (isDestroyed()) {
                return;
            }

            DialogUtils.dismissProgress(RequestRegister.this);

            // Once the server call returns, Login is opened and this screen is finished.
            Intent intent = new Intent(getBaseContext(), Login.class);
            startActivity(intent);
            finish();
        }
    }
    private void setupButtons() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogout();
            }
        });

        // 접근요청
        Button requestBtn = (Button) findViewById(R.id.request_btn);
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The access request itself is handled by DialogUtils with this screen as its
                // context.
                DialogUtils.requestAccess(RequestRegister.this);
            }
        });
    }

    private void requestLogout() {
        task = new RegisterLogoutTask().execute();
    }

    /**
     * The system back key logs out instead of only closing the screen.
     */
    @Override
    public void onBackPressed() {
        requestLogout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed);
        ToastUtil.applyWindowInsets(this);
        ToastUtil.setStatusBarColor(this, R.color.indicator_color_light, false);
        if (!checkSession()) {
            handleInvalidSession();
            return;
        }
        setupButtons();
    }

    @Override
    public void onLogoutRequested() {
        // Ignore
        Log.w("3R_Signed", "Ignore invalid token");
        // Instead of starting a logout, an invalid token is only marked in SessionManager, and
        // this screen stays open.
        SessionManager.setTokenValid(false);
    }

    @Override
    public void onPushAlertRequested() {
        // Ignore
        Log.w("3R_Signed", "Not support FCM playback, ignore");
        // The stored push bundle is cleared so it is not opened later.
        SessionManager.setPushBundle(null);
    }
}
