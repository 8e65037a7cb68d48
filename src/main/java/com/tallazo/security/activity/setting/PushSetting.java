/*
 * Binds the screen's check boxes, two time buttons and a ringtone button to keys in the
 * preferences from PrefsHelper, writing each change at once with apply. Check boxes and time
 * buttons read their stored value when they are set up. The ringtone choice goes through the
 * system ringtone picker and comes back in onActivityResult. prefs must be assigned in
 * setupContent before any bind call, because every listener reads and writes through it.
 */
package com.tallazo.security.activity.setting;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.tallazo.security.model.PrefsHelper;

import java.util.Locale;

import kr.co.hcncctv.security.R;

/**
 * Switches of the push notifications, kept in the preferences that PushNotificationBuilder reads:
 * the alert switches, the sound chosen with the system's ringtone picker, and the hours of the
 * SOS alerts as "HH : mm".
 */
public class PushSetting extends BaseSettingActivity {
    /**
     * Tells the ringtone picker's result apart from other results in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;

    private SharedPreferences prefs;

    /**
     * Shows the stored value, or defaultValue when the key was never written, and stores every
     * later change under the same key.
     */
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

    /**
     * The label resource is formatted with the stored time as its argument; times are kept as
     * strings such as "23 : 00".
     */
    private void bindTime(int buttonId, final int labelResId, final String key, String defaultValue) {
        final Button button = (Button) findViewById(buttonId);
        button.setText(getString(labelResId, prefs.getString(key, defaultValue)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time is read again on each click, so the dialog opens at the last value
                // picked. For example, "06 : 00" splits into "06" and "00", which gives hour 6 and
                // minute 0.
                String[] parts = prefs.getString(key, defaultValue).split(" : ");
                // The last argument, true, opens the picker in 24-hour mode, which matches the 0
                // to 23 hours kept in the stored string.
                new TimePickerDialog(PushSetting.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Locale.US keeps ASCII digits and %02d pads to two places, so 7:05 is
                        // stored as "07 : 05", the same form that split(" : ") takes apart again.
                        String time = String.format(Locale.US, "%02d : %02d", hourOfDay, minute);
                        prefs.edit().putString(key, time).apply();
                        button.setText(getString(labelResId, time));
                    }
                }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true).show();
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
        // Defaults: the three alert switches start off, while ringtone and vibration start on.
        bind(R.id.sos_alert_check, "useSosAlert", false);
        bind(R.id.vigilance_alert_check, "useVigilanceAlert", false);
        bind(R.id.sos_specific_check, "useSosSpecific", false);
        bind(R.id.ringtone_check, "useRingtone", true);
        bind(R.id.vibration_check, "useVibration", true);
        bindTime(R.id.sos_start_btn, R.string.push_sos_start, "sosStartTime", "23 : 00");
        bindTime(R.id.sos_end_btn, R.string.push_sos_end, "sosEndTime", "06 : 00");
        findViewById(R.id.ringtone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored URI, the picker is given null and opens with nothing preselected.
                String current = prefs.getString("ringtoneUri", null);
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        current == null ? null : Uri.parse(current));
                startActivityForResult(intent, REQUEST_RINGTONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an unrelated request changes nothing.
        if (requestCode != REQUEST_RINGTONE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI is the picker's "None" choice; the key is removed rather than set to
        // an empty string, so later getString calls return their own default.
        if (uri == null) {
            prefs.edit().remove("ringtoneUri").apply();
        } else {
            prefs.edit().putString("ringtoneUri", uri.toString()).apply();
        }
    }
}
