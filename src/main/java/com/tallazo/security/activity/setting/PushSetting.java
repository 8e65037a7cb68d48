package com.tallazo.security.activity.setting;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tallazo.security.model.PrefsHelper;

import kr.co.hcncctv.security.R;

/**
 * Switches of the push notifications, kept in the preferences that PushNotificationBuilder reads.
 */
public class PushSetting extends BaseSettingActivity {
    private SharedPreferences prefs;

    private void bind(int checkBoxId, final String key, boolean defaultValue) {
        CheckBox box = (CheckBox) findViewById(checkBoxId);
        box.setChecked(prefs.getBoolean(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_push_setting;
    }

    @Override
    protected void setupContent() {
        prefs = PrefsHelper.getPreferences(getBaseContext());
        bind(R.id.sos_alert_check, "useSosAlert", false);
        bind(R.id.vigilance_alert_check, "useVigilanceAlert", false);
        bind(R.id.sos_specific_check, "useSosSpecific", false);
        bind(R.id.ringtone_check, "useRingtone", true);
        bind(R.id.vibration_check, "useVibration", true);
    }
}
