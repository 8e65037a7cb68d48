/*
 * Shows the server's event list for the session's current device. setupContent wires the list and
 * the device selector, picks the device (the one named by push arguments, else restoreLastDevice
 * when none is current), then calls loadEvents. loadEvents cancels any earlier load, clears the
 * rows and starts an EventLoadTask. That task's onPostExecute either fills the adapter through
 * showEvents or shows the error matching the account's last status. Picking another device in the
 * selector makes it current, stores it under "lastDevice" and reloads, and tapping a row hands
 * that event's bundle to EventViewer.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.eventlog.EventViewer;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * 이벤트 로그 화면. The current device's events from the server, newest first. A tap opens
 * EventViewer on the event. Arguments from a push (IntentDeviceParser.toBundle) select the pushed
 * device first.
 */
public class LogFragment extends BaseMenuFragment {
    private ListView eventListView = null;
    private TextView emptyText = null;
    private TextView deviceNameText = null;
    /**
     * One adapter for the fragment's whole life; setupContent attaches it to each newly created
     * list view.
     */
    private final EventAdapter eventAdapter = new EventAdapter();

    public LogFragment() {
    }

    /**
     * Event log ("300") permission: sub-accounts are checked against the session's permission set,
     * other users against their own account.
     */
    public static boolean hasEventLogPermission() {
        // The account returned by SessionManager.getAccount is used without a null check, so this
        // must only be called while a session account exists.
        if (SessionManager.isSubAccount()) {
            return SessionManager.hasPermission("300");
        }
        final Account account = SessionManager.getAccount();
        return account.hasPermission("300");
    }

    /**
     * The task is an inner class and so holds the fragment; onPostExecute checks viewDestroyed and
     * getMainActivity before it touches any view.
     */
    @SuppressLint("StaticFieldLeak")
    private class EventLoadTask extends AsyncTask<Device, Void, List<IntentDeviceParser>> {
        /**
         * The same Account object goes into the request and is read again in onPostExecute, so
         * statusCode and errorCode there describe this call.
         */
        private final Account account = SessionManager.getAccount();

        @Override
        protected void onPreExecute() {
            Main main = getMainActivity();
            if (main != null) {
                DialogUtils.showProgress(main, R.string.progress_default);
            }
        }

        @Override
        protected List<IntentDeviceParser> doInBackground(Device... devices) {
            // Runs off the main thread; only devices[0] is read, and loadEvents always passes
            // exactly one device.
            return ApiClient.requestEventList(account, devices[0]);
        }

        @Override
        protected void onPostExecute(List<IntentDeviceParser> result) {
            Main main = getMainActivity();
            if (main != null) {
                // The progress dialog is dismissed before the destroyed check, so it does not stay
                // up when the view is already gone.
                DialogUtils.dismissProgress(main);
            }
            if (viewDestroyed || main == null) {
                return;
            }

            // A null result means the call failed; an empty list is a success and shows the
            // "log_empty" text.
            if (result != null) {
                showEvents(result);
                return;
            }

            // The rows are cleared on failure too, so the empty text shows instead of stale
            // events.
            showEvents(null);
            // No answer (status 0) or an HTTP error is a network error; otherwise the server
            // refused the call.
            if (account.statusCode == 0 || account.statusCode > 399) {
                ToastUtil.showToast(main, R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if (account.errorCode == 1103 || account.errorCode == 1008) {
                DialogUtils.showSessionExpired(main);
            } else if (account.errorCode == 1009) {
                DialogUtils.showDuplicateLogin(main);
            } else {
                DialogUtils.showResponseError(main, account);
            }
        }
    }

    private class EventAdapter extends BaseAdapter {
        private final List<IntentDeviceParser> events = new ArrayList<>();

        /**
         * Replaces the whole content rather than appending; null leaves an empty list, and
         * notifyDataSetChanged redraws the rows.
         */
        void setEvents(List<IntentDeviceParser> list) {
            events.clear();
            if (list != null) {
                events.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public IntentDeviceParser getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across setEvents calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as it is; every field below is set again so nothing from
            // its previous event remains.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_log, parent, false);
            }

            IntentDeviceParser event = getItem(position);
            TextView titleText = row.findViewById(R.id.event_title_text);
            TextView timeText = row.findViewById(R.id.event_time_text);
            TextView channelText = row.findViewById(R.id.event_channel_text);

            // The server's text when it has one, else the event code.
            String title = (event.body != null && !event.body.isEmpty()) ? event.body :
                    (event.title != null && !event.title.isEmpty()) ? event.title : event.eventCode;
            titleText.setText(title);
            timeText.setText(event.eventTime);
            // The channel comes as a 0-based index and is shown from 1, as "CH n".
            int channel = SessionManager.toChannelIndex(event.channel);
            // A negative index means the event has no channel; an index of 3 is shown with the
            // number 4.
            if (channel >= 0) {
                channelText.setText(parent.getContext().getString(R.string.log_channel, channel + 1));
            } else {
                // Cleared explicitly because a recycled row may still hold another event's
                // channel.
                channelText.setText(null);
            }
            return row;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_log;
    }

    @Override
    protected void setupContent(ViewGroup rootView) {
        eventListView = (ListView) rootView.findViewById(R.id.log_listview);
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        deviceNameText = (TextView) rootView.findViewById(R.id.select_security_area_text);

        eventListView.setAdapter(eventAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position indexes the adapter's current events; openEvent returns
                // early on a null event.
                openEvent(eventAdapter.getItem(i));
            }
        });

        // The pushed device is chosen first so push arguments win; the last stored device is
        // restored only when no device is current afterwards.
        selectPushedDevice();
        if (SessionManager.getCurrentDevice() == null) {
            restoreLastDevice();
        }

        // The selector is set up before loadEvents, which writes the chosen device's name into
        // deviceNameText.
        setupDeviceSelector(rootView);
        loadEvents();
    }

    /**
     * Arguments from a push name the device whose events are shown.
     */
    private void selectPushedDevice() {
        // Without arguments the current device stays as it is.
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        IntentDeviceParser parser = new IntentDeviceParser();
        // parse's result is ignored, so a bundle naming only a device name still reaches the name
        // search below.
        parser.parse(args);

        Device device = null;
        // When an id is present the name is never consulted, even if findDevice finds nothing for
        // that id.
        if (parser.deviceId != null) {
            device = SessionManager.findDevice(parser.deviceId);
        } else if (parser.deviceName != null) {
            // Arguments without a device id name their device by name.
            List<Device> deviceList = SessionManager.getDeviceList();
            if (deviceList != null) {
                // The first device with an equal name wins, so of two devices with the same name
                // the earlier one in the list is chosen.
                for (Device candidate : deviceList) {
                    if (parser.deviceName.equals(candidate.name)) {
                        device = candidate;
                        break;
                    }
                }
            }
        }

        // No match leaves the session's current device unchanged.
        if (device != null) {
            SessionManager.setCurrentDevice(device);
        }
    }

    @Override
    protected void setupDeviceSelector(ViewGroup rootView) {
        // The base class builds deviceListView and deviceAdapter; the listener set afterwards
        // replaces any click listener it installed.
        super.setupDeviceSelector(rootView);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Device device = (Device) deviceAdapter.getItem(i);
                // The list is closed before the checks, so it also closes when the choice is
                // refused.
                toggleDeviceList(false);
                if (device == null) {
                    return;
                }

                final Context context = getContext();
                if (context == null) {
                    return;
                }

                // Only sub-accounts are checked per device here; other users pass straight
                // through.
                if (SessionManager.isSubAccount() && !device.hasPermission("300")) {
                    ToastUtil.showToast(context, R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
                    return;
                }

                SessionManager.setCurrentDevice(device);
                // The choice is written to preferences under "lastDevice" before the reload.
                PrefsHelper.getPreferences(context).edit().putString("lastDevice", device.deviceId).apply();
                deviceAdapter.setSelectedDevice(device);
                deviceAdapter.notifyDataSetChanged();
                loadEvents();
            }
        });
    }

    private void loadEvents() {
        final Device device = SessionManager.getCurrentDevice();

        // Any earlier load is cancelled and the rows cleared, so events of the previous device
        // never show while the new ones load.
        cancelTask();
        eventAdapter.setEvents(null);

        // With no device there is no request; the header shows the screen title and the empty text
        // asks for a device.
        if (device == null) {
            deviceNameText.setText(R.string.event_log);
            emptyText.setText(R.string.log_no_device);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        deviceNameText.setText(device.name);
        emptyText.setVisibility(View.GONE);
        // The task is kept in currentTask so that the next cancelTask can stop it.
        currentTask = new EventLoadTask().execute(device);
    }

    private void showEvents(List<IntentDeviceParser> events) {
        eventAdapter.setEvents(events);
        // Replaces a leftover "log_no_device" text and is shown only when no rows remain, empty
        // result or failure alike.
        emptyText.setText(R.string.log_empty);
        emptyText.setVisibility(eventAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openEvent(IntentDeviceParser event) {
        Context context = getContext();
        if (context == null || event == null) {
            return;
        }

        Intent intent = new Intent(context, EventViewer.class);
        // The event travels under "eventData" in the IntentDeviceParser.toBundle form.
        intent.putExtra("eventData", event.toBundle());
        launchIntent(intent);
    }

    @Override
    public int getMenuId() {
        return R.id.log_menu;
    }
}
