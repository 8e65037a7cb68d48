package com.tallazo.security.view;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.dra.DvrManager;
import com.tallazo.security.model.Device;
import com.tallazo.security.session.SessionManager;

import kr.co.hcncctv.security.R;

/**
 * The calendar: picks a day and asks the current device how many recordings it has. The dialog
 * opens when constructed. A search leaves it open; the listener dismisses it.
 */
public class RecordSearchDialog {

    public interface RecordSearchListener {
        void onCancelled();

        /**
         * timestamps is {year, month (1-12), day, 0, 0, 0} of the searched day; recordCount is
         * the number of recordings that day (below 1: none).
         */
        void onSearched(int[] timestamps, int recordCount);
    }

    private final AlertDialog dialog;
    private final RecordSearchListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean searching = false;

    /**
     * day6 is {year, month (1-12), day, ...}; the calendar opens on that day.
     */
    public RecordSearchDialog(FragmentActivity activity, int[] day6, RecordSearchListener listener) {
        this.listener = listener;
        final DatePicker picker = new DatePicker(activity);
        picker.updateDate(day6[0], day6[1] - 1, day6[2]);
        picker.setMaxDate(System.currentTimeMillis());
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.calendar)
                .setView(picker)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (d, which) -> listener.onCancelled())
                .setOnCancelListener(d -> listener.onCancelled())
                .create();
        dialog.setOnShowListener(d -> {
            Button search = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            search.setOnClickListener(v -> search(picker.getYear(), picker.getMonth() + 1,
                    picker.getDayOfMonth()));
        });
        dialog.show();
    }

    /**
     * The count is asked for off the main thread (DvrManager.searchRecordCount blocks); the
     * answer is delivered on the main thread.
     */
    private void search(int year, int month, int day) {
        if (searching) {
            return;
        }
        searching = true;
        final Device device = SessionManager.getCurrentDevice();
        new Thread(() -> {
            int count = DvrManager.getInstance().searchRecordCount(device, year, month, day);
            mainHandler.post(() -> {
                searching = false;
                if (!dialog.isShowing()) {
                    return;
                }
                listener.onSearched(new int[]{year, month, day, 0, 0, 0}, count);
            });
        }, "RecordSearch").start();
    }

    public void dismiss(FragmentActivity activity) {
        if (activity != null && !activity.isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
