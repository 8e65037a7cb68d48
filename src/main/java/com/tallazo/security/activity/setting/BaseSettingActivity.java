/*
 * Template for the settings screens. onCreate inflates the subclass's layout, applies window
 * insets, wires the shared back button and calls setupContent only after the session check passes.
 * Subclasses run their API requests themselves and pass each answer to checkResult. checkResult
 * shows the matching message and tells the subclass whether to apply the change.
 */
package com.tallazo.security.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DialogUtils;

import kr.co.hcncctv.security.R;

/**
 * Common part of the settings screens: the layout with its back button, the session check and
 * the handling of an API answer.
 */
abstract class BaseSettingActivity extends BaseActivity {
    protected abstract int getLayoutResId();

    /**
     * Sets up the screen's views; runs only with a valid session.
     */
    protected abstract void setupContent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ToastUtil.applyWindowInsets(this);
        // The back button is wired before the session check, so it is in place on the
        // invalid-session path too.
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!checkSession()) {
            handleInvalidSession();
            return;
        }
        setupContent();
    }

    /**
     * Shows what went wrong with an answer: network error, expired session (1103, 1008),
     * login elsewhere (1009) or the server's message.
     *
     * @return true when the answer is a success
     */
    protected boolean checkResult(HttpClient.ApiResponse result) {
        // The order decides which message wins: statusCode 404 with errorCode 1009 shows the
        // network toast, not the duplicate-login dialog. A null result counts as a network error.
        if (result == null || result.statusCode > 399) {
            ToastUtil.showToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            return false;
        }
        if (result.errorCode == 1103 || result.errorCode == 1008) {
            DialogUtils.showSessionExpired(this);
            return false;
        }
        if (result.errorCode == 1009) {
            DialogUtils.showDuplicateLogin(this);
            return false;
        }
        if (!result.success) {
            DialogUtils.showResponseError(this, result);
            return false;
        }
        return true;
    }
}
