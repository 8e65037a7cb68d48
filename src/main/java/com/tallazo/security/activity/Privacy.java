/*
 * Shows the privacy terms with an agree checkbox that gates the sign-up button. Sign-up opens
 * SignUp for a result, and a successful sign-up is passed back as RESULT_OK to the screen that
 * started this one, which then closes.
 */
package com.tallazo.security.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.security.R;

/**
 * 개인정보 이용 약관
 *
 */
public class Privacy extends BaseActivity {
    // Constants
    private static final int REQ_SIGN_UP = 30224;

    /**
     * Read by the checkbox listener, which is set before this field is assigned; the listener only
     * runs on a later change, by which time onCreate has filled it.
     */
    private Button signUpButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from SignUp closes this screen; a cancelled sign-up leaves the terms
        // open.
        if (requestCode == REQ_SIGN_UP && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ToastUtil.applyWindowInsets(this);
        ToastUtil.setStatusBarColor(this, R.color.indicator_color_light, false);
        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CheckBox agree = (CheckBox) findViewById(R.id.agree_checkbox);
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                signUpButton.setEnabled(isChecked);
            }
        });

        signUpButton = (Button) findViewById(R.id.sign_up_btn);
        // Stays disabled until the agree box is checked.
        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SignUp.class);
                startActivityForResult(intent, REQ_SIGN_UP);
            }
        });
    }
}
