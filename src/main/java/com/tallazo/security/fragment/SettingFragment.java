/*
 * Builds the settings screen: setupContent finds its labels, gives each button a handler that
 * launches an activity, opens a picker or dialog, or logs out, and then either loads the account's
 * permissions from the server or applies the stored sub-account directly. The edit dialogs keep
 * their inputs in fields that the positive-button handlers read, check and hand to an AsyncTask.
 * Each of the five tasks tries its ApiClient call at most twice with a one-second pause after each
 * failure, then reports through toasts or DialogUtils. Start-menu and channel-OSD choices go to
 * shared preferences and are echoed in the labels, and a long press on the title toggles the
 * global debug flag that shows or hides the log-upload button.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.setting.ManageDevice;
import com.tallazo.security.activity.setting.ManageUserAccount;
import com.tallazo.security.activity.setting.ModifyMemberInfo;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.activity.setting.PushSetting;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.common.AppPermissions;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.FormatUtil;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kr.co.hcncctv.security.R;

/**
 * Relies on the base class for the getLayoutResId, getMenuId and setupContent hooks, for the
 * currentTask and viewDestroyed fields, and for launchIntent and getMainActivity.
 */
public class SettingFragment extends BaseMenuFragment
{
	/**
	 * Label beside the channel OSD button; updateOsdText writes either the name or the index
	 * string into it.
	 */
	private TextView channelOsdText;
	/**
	 * Label beside the start-menu button; updateStartMenuText fills it from the saved
	 * startMenuIndex preference.
	 */
	private TextView startMenuText;
	/**
	 * Shows versionName plus the version code; it is hidden when the package lookup throws.
	 */
	private TextView versionText;
	/**
	 * Shared by the start-menu picker and the OSD picker, so only one of them is tracked at a
	 * time; it is cleared on a pick or on cancel.
	 */
	private AlertDialog menuDialog = null;
	/**
	 * Set when the password dialog is shown; PasswordChangeTask dismisses it on success.
	 */
	private AlertDialog passwordDialog = null;
	/**
	 * Holds the current password, new password and confirmation inputs in that order, which is the
	 * order changePassword reads them.
	 */
	private EditText passwordInputs[] = null;
	/**
	 * Set when the event-time dialog is shown; EventTimeTask dismisses it on success.
	 */
	private AlertDialog eventTimeDialog = null;
	private EditText eventPrevInput = null;
	private EditText eventPostInput = null;
	/**
	 * Set when the dispatch-message dialog is shown; SmsSendTask dismisses it on success.
	 */
	private AlertDialog smsDialog = null;
	private EditText smsInput = null;
	/**
	 * Indices into menuLabels that the start-menu picker offers, in display order; it stays empty
	 * until updatePermissionButtons runs.
	 */
	private ArrayList<Integer> menuItems = new ArrayList<>();
	/**
	 * Position is the menu index that gets saved: 0 security control, 1 live security, 2 event
	 * log, 3 setting, 4 gallery.
	 */
	private int menuLabels[] =
	{
		R.string.security_control, R.string.live_security,
		R.string.event_log, R.string.setting, R.string.gallery
	};

	@Override protected int getLayoutResId() { return R.layout.fragment_setting; }

	@Override public int getMenuId() { return R.id.env_setting_menu; }

	@Override
	protected void setupContent(ViewGroup layout)
	{
		// The labels are found first because updateOsdText and updateStartMenuText below write
		// into them.
		channelOsdText = layout.findViewById(R.id.channel_osd_text);
		startMenuText = layout.findViewById(R.id.start_menu_text);
		versionText = layout.findViewById(R.id.version_meta);
		setupButtons(layout);
		updateOsdText();
		updateStartMenuText();

		// Permissions are fetched from the server only for a main account.
		// A sub-account's buttons are set straight from the stored account.
		if (!SessionManager.isSubAccount()) currentTask = new SettingsLoadTask().execute();
		else updatePermissionButtons(layout, SessionManager.getAccount());
		// When the fragment was opened with arguments flagged as a notice, the notice list opens
		// right away.
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			IntentDeviceParser parser = new IntentDeviceParser();
			parser.parse(arguments);
			if (parser.isNotice)
			{
				Context context = getContext();
				// Returning here also skips the debug-mode setup below, so the log button keeps
				// its layout visibility.
				if (context == null) return;
				Intent intent = new Intent(context, NoticeList.class);
				launchIntent(intent);
			}
		}

		// Passing the current flag only syncs the log button's visibility; no toast appears
		// because the value does not change.
		updateDebugMode(DebugConfig.debugMode);
		// A long press on the title flips the global debug flag, which is how the send-log button
		// is revealed.
		layout.findViewById(R.id.title_text).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				updateDebugMode(!DebugConfig.debugMode);
				return true;
			}
		});
	}

	/**
	 * Wires every button on the screen and sets the version label; the permission-dependent
	 * enabled states are set later by updatePermissionButtons.
	 */
	private void setupButtons(ViewGroup layout)
	{
		Button memberBtn = layout.findViewById(R.id.member_btn);
		memberBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, ModifyMemberInfo.class);
				launchIntent(intent);
			}
		});

		Button manageUserBtn = layout.findViewById(R.id.manage_user_btn);
		manageUserBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, ManageUserAccount.class);
				launchIntent(intent);
			}
		});

		Button manageDeviceBtn = layout.findViewById(R.id.manage_device_btn);
		manageDeviceBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, ManageDevice.class);
				launchIntent(intent);
			}
		});

		Button eventTimeBtn = layout.findViewById(R.id.event_time_btn);
		eventTimeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { showEventTimeDialog(); }
		});

		Button channelOsdBtn = layout.findViewById(R.id.channel_osd_btn);
		channelOsdBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { showOsdPicker(); }
		});

		Button securityPasswordBtn = layout.findViewById(R.id.vigilance_password_btn);
		securityPasswordBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { showPasswordDialog(); }
		});
		// The vigilance password button is enabled here at once, and again in
		// updatePermissionButtons after permissions load.
		securityPasswordBtn.setEnabled(VigilanceFragment.hasVigilancePermission());

		Button dispatchMessageBtn = layout.findViewById(R.id.dispatch_message_btn);
		dispatchMessageBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { showSmsDialog(); }
		});

		Button pushSettingBtn = layout.findViewById(R.id.push_setting_btn);
		pushSettingBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, PushSetting.class);
				launchIntent(intent);
			}
		});

		Button startMenuBtn = layout.findViewById(R.id.start_menu_btn);
		startMenuBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) return;
				// menuItems is empty until permissions are applied; once updatePermissionButtons
				// runs it always holds at least gallery and setting, so the picker opens whenever
				// it has run.
				if (menuItems.size() > 1) showMenuPicker();
				else ToastUtil.showToast(context, R.string.no_allowed_menu, Toast.LENGTH_SHORT);
			}
		});

		Button logoutBtn = layout.findViewById(R.id.logout_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { getMainActivity().onLogoutRequested(); }
		});

		Button noticeBtn = layout.findViewById(R.id.notice_btn);
		// The notice button and its divider are forced visible here, whatever the layout's default
		// visibility is.
		noticeBtn.setVisibility(View.VISIBLE);
		noticeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, NoticeList.class);
				launchIntent(intent);
			}
		});
		layout.findViewById(R.id.notice_split_line).setVisibility(View.VISIBLE);

		Button sendLogBtn = layout.findViewById(R.id.send_log_btn);
		sendLogBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { showLogSendDialog(); }
		});

		// For example, versionName 1.2 and a version code of 34 give the label 1.2.34.
		try
		{
			Context context = getContext();
			// Returning early leaves the version label with whatever text the layout gives it.
			if (context == null) return;
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName +"."+ AppPermissions.getVersionCode(packageInfo);
			versionText.setText(version);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			ex.printStackTrace();
			versionText.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the flag, shows a toast only when the value actually changes, and then shows or hides
	 * the send-log button and its divider to match.
	 */
	private void updateDebugMode(boolean enableDebugMode)
	{
		View rootView = getView();
		if (rootView == null) return;
		if (DebugConfig.debugMode != enableDebugMode)
		{
			DebugConfig.debugMode = enableDebugMode;
			ToastUtil.showToast(rootView.getContext(), enableDebugMode ?
				"Debug Mode Enabled" : "Debug Mode Disabled", Toast.LENGTH_SHORT);
		}

		int debugViewVis = enableDebugMode ? View.VISIBLE : View.GONE;
		View sendLogBtn = rootView.findViewById(R.id.send_log_btn);
		sendLogBtn.setVisibility(debugViewVis);
		rootView.findViewById(R.id.send_log_split_line).setVisibility(debugViewVis);
	}

	/**
	 * Builds the vigilance-password dialog; its Change button runs changePassword, and the dialog
	 * stays open until PasswordChangeTask succeeds or the user cancels.
	 */
	private void showPasswordDialog()
	{
		Context context = getContext();
		if (context == null) return;
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		View dialogLayout = View.inflate(context, R.layout.popup_vigilance_pass, null);
		EditText userPw = dialogLayout.findViewById(R.id.user_pw_input);
		EditText newPw = dialogLayout.findViewById(R.id.new_pw_input);
		EditText confirmPw = dialogLayout.findViewById(R.id.confirm_input);
		passwordInputs = new EditText[] { userPw, newPw, confirmPw };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.vigilance_password_change)
			.setView(dialogLayout)
			.setPositiveButton(R.string.change, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{ dialogInterface.dismiss(); }
			})
			.setCancelable(false);
		// AlertDialog.Builder.setOnDismissListener exists only from API 17, so on older devices
		// the dialog and input fields are not cleared on dismiss.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			builder.setOnDismissListener(new AlertDialog.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					passwordInputs = null;
					passwordDialog = null;
				}
			});
		}
		// getButton returns null until the dialog is shown, so the listener is attached after
		// show; replacing the button's handler keeps the dialog open when validation fails.
		passwordDialog = builder.show();
		Button okButton = passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { changePassword(); }
		});
	}

	/**
	 * The popup layout's root view is the EditText itself, prefilled with the account's current
	 * dispatch message.
	 */
	private void showSmsDialog()
	{
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		Account account = SessionManager.getAccount();
		smsInput = (EditText)View.inflate(activity, R.layout.popup_sms, null);
		smsInput.setText(account.dispatchMessage);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.dispatch_message)
			.setView(smsInput)
			.setPositiveButton(R.string.change, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{ dialogInterface.dismiss(); }
			})
			.setCancelable(false);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			builder.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					smsDialog = null;
					smsInput = null;
				}
			});
		}
		smsDialog = builder.show();
		// As with the other dialogs, the Change handler is set after show so that a failed request
		// leaves the dialog open.
		Button okButton = smsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The text is sent as typed, with no length or empty check.
				String message = smsInput.getText().toString();
				currentTask = new SmsSendTask().execute(message);
			}
		});
	}

	/**
	 * Prefills both inputs from the account's current event times; saveEventTime checks the range
	 * before anything is sent.
	 */
	private void showEventTimeDialog()
	{
		Context context = getContext();
		if (context == null) return;
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		Account account = SessionManager.getAccount();
		View dialogLayout = View.inflate(context, R.layout.popup_event_time, null);
		eventPrevInput = dialogLayout.findViewById(R.id.event_time_prev_input);
		eventPostInput = dialogLayout.findViewById(R.id.event_time_post_input);
		eventPrevInput.setText(String.valueOf(account.eventPrevTime));
		eventPostInput.setText(String.valueOf(account.eventPostTime));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.event_time_title)
			.setView(dialogLayout)
			.setPositiveButton(R.string.change, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{ dialogInterface.dismiss(); }
			})
			.setCancelable(false);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			builder.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					eventTimeDialog = null;
					eventPrevInput = null;
					eventPostInput = null;
				}
			});
		}
		eventTimeDialog = builder.show();
		Button okButton = eventTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { saveEventTime(); }
		});
	}

	/**
	 * Asks for a free-text memo; on OK it builds a header of device info, user name and id, FCM
	 * token and the memo, ending with a separator line, and passes it to LogcatTask.
	 */
	private void showLogSendDialog()
	{
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		final EditText memoInput = new EditText(activity);
		memoInput.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(activity)
			.setTitle(R.string.logger_title)
			.setMessage(R.string.logger_hint)
			.setView(memoInput)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The dialog is dismissed before the header is built, and the memo is still
					// read from the captured EditText afterwards.
					dialog.dismiss();

					Context context = getContext();
					if (context == null) return;

					Account account = SessionManager.getAccount();
					String info = DebugConfig.getDeviceInfo(context);
					StringBuilder builder = new StringBuilder(info)
						.append("\nUser: ").append(account.userName)
						.append(" (").append(account.userId).append(")")
						.append("\nFCM : ").append(SessionManager.getFcmToken())
						.append("\nMemo: ").append(memoInput.getText().toString())
						.append("\n==================================================\n\n");
					currentTask = new LogcatTask().execute(builder.toString());
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{ dialog.dismiss(); }
			})
			.show();
		// The layout params exist only after show has attached the EditText to the dialog's
		// container, so the 20 dp side margins are set afterwards.
		int margin = (int)ToastUtil.dpToPx(20.f);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)memoInput.getLayoutParams();
		layoutParams.leftMargin  = margin;
		layoutParams.rightMargin = margin;
	}

	/**
	 * Lists only the menus in menuItems, using their labels from menuLabels, and saves the chosen
	 * menu index as the start menu.
	 */
	private void showMenuPicker()
	{
		Context context = getContext();
		if (context == null) return;
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		for (Integer menuIndex : menuItems)
		{
			String category = getString(menuLabels[menuIndex]);
			adapter.add(category);
		}

		ListView menuList = new ListView(activity);
		menuList.setAdapter(adapter);
		menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		menuList.setSelector(R.color.gray_d7);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Context context = getContext();
				if (context == null) return;
				// The saved value is the menu index, not the list position: with menuItems [1, 4,
				// 3], tapping the second row stores 4, and the label then shows gallery.
				int selectedMenuIndex = menuItems.get(position);
				SharedPreferences prefs = PrefsHelper.getPreferences(context);
				prefs.edit().putInt("startMenuIndex", selectedMenuIndex).apply();
				updateStartMenuText();

				// The picker is closed by hand because a ListView row click does not dismiss the
				// dialog.
				menuDialog.dismiss();
				menuDialog = null;
			}
		});
		// Back or an outside tap cancels the dialog; the listener also clears menuDialog so it
		// does not point at a closed dialog.
		menuDialog = new AlertDialog.Builder(activity).setView(menuList)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialogInterface)
				{
					menuDialog.dismiss();
					menuDialog = null;
				}
			})
			.setCancelable(true)
			.show();
	}

	/**
	 * Offers two rows, name at position 0 and index at position 1; the chosen position is used
	 * directly as the OSD type.
	 */
	private void showOsdPicker()
	{
		Context context = getContext();
		if (context == null) return;
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		adapter.add(this.getString(R.string.name));
		adapter.add(this.getString(R.string.index));

		ListView menuList = new ListView(activity);
		menuList.setAdapter(adapter);
		menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		menuList.setSelector(R.color.gray_d7);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Context context = getContext();
				if (context == null) return;
				SharedPreferences prefs = PrefsHelper.getPreferences(context);
				// The type is written both to preferences and to SessionManager, so the label,
				// which reads SessionManager, updates at once.
				prefs.edit().putInt("channOsdType", position).apply();
				SessionManager.setChannelNameMode(position);
				updateOsdText();

				menuDialog.dismiss();
				menuDialog = null;
			}
		});
		menuDialog = new AlertDialog.Builder(activity).setView(menuList)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialogInterface)
				{
					menuDialog.dismiss();
					menuDialog = null;
				}
			})
			.setCancelable(true)
			.show();
	}

	/**
	 * Enables buttons from the account's admin flag and the permission checks, then rebuilds the
	 * list of menus the start-menu picker offers.
	 */
	private void updatePermissionButtons(ViewGroup layout, Account account)
	{
		Button manageUserBtn = layout.findViewById(R.id.manage_user_btn);
		manageUserBtn.setEnabled(account.isAdmin());

		Button manageDeviceBtn = layout.findViewById(R.id.manage_device_btn);
		manageDeviceBtn.setEnabled(ManageDevice.isDeviceManageAllowed());

		Button dispatchMessageBtn = layout.findViewById(R.id.dispatch_message_btn);
		dispatchMessageBtn.setEnabled(account.isAdmin());

		Button eventTimeBtn = layout.findViewById(R.id.event_time_btn);
		eventTimeBtn.setEnabled(account.isAdmin());

		Button securityPasswordBtn = layout.findViewById(R.id.vigilance_password_btn);
		securityPasswordBtn.setEnabled(VigilanceFragment.hasVigilancePermission());

		// The list is rebuilt from scratch so that a repeated load cannot add the same menu twice.
		menuItems.clear();
		// A sub-account always gets the first three menus; a main account gets each one only when
		// its permission check passes.
		if (SessionManager.isSubAccount())
		{
			menuItems.add(0);
			menuItems.add(1);
			menuItems.add(2);
		}
		else
		{
			if (VigilanceFragment.hasVigilancePermission()) menuItems.add(0);
			if (LiveStreamFragment.isAccessControlAllowed()) menuItems.add(1);
			if (LogFragment.hasEventLogPermission()) menuItems.add(2);
		}
		// Gallery and setting are always added, gallery first, so a main account with no
		// permissions still gets [4, 3].
		menuItems.add(4);
		menuItems.add(3);
	}

	private void updateOsdText()
	{
		int osdType = SessionManager.getChannelNameMode();
		// Mode 0 shows the name string, and any other value shows the index string.
		int textResId = osdType == 0 ? R.string.name : R.string.index;
		channelOsdText.setText(textResId);
	}

	private void updateStartMenuText()
	{
		Context context = getContext();
		if (context == null) return;
		SharedPreferences prefs = PrefsHelper.getPreferences(context);
		// An unset preference reads as 0; the value 3 and any unknown value fall to the setting
		// label.
		int menuIndex = prefs.getInt("startMenuIndex", 0);
		int textResId;
		switch (menuIndex)
		{
			case 0: textResId = R.string.security_service; break;
			case 1: textResId = R.string.live_security; break;
			case 2: textResId = R.string.event_log; break;
			case 4: textResId = R.string.gallery; break;
			default: textResId = R.string.setting; break;
		}
		startMenuText.setText(textResId);
	}

	/**
	 * Both times must lie from 0 to 120 inclusive; for example 10 and 30 are sent, while 10 and
	 * 121 only show the invalid toast and leave the dialog open.
	 */
	private void saveEventTime()
	{
		Context context = getContext();
		if (context == null) return;
		// The inputs are null when the dialog has already been dismissed.
		if (eventPrevInput == null || eventPostInput == null) return;
		int prevTime = FormatUtil.parseInt(eventPrevInput.getText().toString());
		int postTime = FormatUtil.parseInt(eventPostInput.getText().toString());
		if (prevTime < 0 || prevTime > 120 || postTime < 0 || postTime > 120)
		{
			ToastUtil.showToast(context, R.string.event_time_invalid, Toast.LENGTH_SHORT);
			return;
		}
		currentTask = new EventTimeTask().execute(prevTime, postTime);
	}

	/**
	 * Checks in order an empty current password, an empty new password, then a mismatch with the
	 * confirmation, and shows only the first failing message.
	 */
	private void changePassword()
	{
		Context context = getContext();
		if (context == null) return;
		if (passwordInputs == null) return;
		String userPw = passwordInputs[0].getText().toString();
		String newPw = passwordInputs[1].getText().toString();
		String confirm = passwordInputs[2].getText().toString();
		// Resource ids are positive, so -1 marks that no check failed.
		int messageResId = -1;
		if (userPw.isEmpty()) messageResId = R.string.vigilance_pass_no_user;
		else if (newPw.isEmpty()) messageResId = R.string.vigilance_pass_no_pass;
		else if (!newPw.equals(confirm)) messageResId = R.string.vigilance_pass_not_match;
		if (messageResId > 0)
		{
			ToastUtil.showToast(context, messageResId, Toast.LENGTH_SHORT);
			return;
		}
		// Both passwords are run through Account.encrypt before the task starts; the confirmation
		// is used only for the comparison and is never sent.
		userPw = Account.encrypt(userPw);
		newPw = Account.encrypt(newPw);
		currentTask = new PasswordChangeTask().execute(userPw, newPw);
	}

	/**
	 * Loads the main account's settings behind a progress dialog and applies the permission
	 * buttons on success; it is started with no parameters.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SettingsLoadTask
		extends AsyncTask<HttpClient.ApiResponse, Void, Account>
	{
		@Override protected void onPreExecute()
		{
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.showProgress(activity, R.string.progress_permission);
		}

		@Override protected Account doInBackground(HttpClient.ApiResponse... params)
		{
			Account account = SessionManager.getAccount();
			// The post-decrement runs the loop twice: after the first failure the debug log reads
			// 1 / 2, after the second 0 / 2, and both failures are followed by a one-second sleep.
			int maxTries = 2;
			while (maxTries-- > 0)
			{
				if (isCancelled()) return null;
				// A true result ends the retries and returns the same session account instance
				// that fetchSettings was given.
				if (ApiClient.fetchSettings(account)) return account;
				try { Thread.sleep(1000L); } catch (InterruptedException e) {}

				if (DebugConfig.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + maxTries + " / 2");
			}
			return null;
		}

		@Override protected void onPostExecute(Account account)
		{
			// Once the view is destroyed the result is dropped without touching the UI, and the
			// progress dialog is not dismissed here.
			if (viewDestroyed) return;
			Context context = getContext();
			if (context == null) return;
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.dismissProgress(activity);
			// A null result, meaning both tries failed or the task was cancelled, or an HTTP
			// status of 400 or above gives the network error toast before any error code is looked
			// at.
			if (account == null || account.statusCode > 399)
			{
				ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if (account.errorCode == 1103 || account.errorCode == 1008)
			{
				DialogUtils.showSessionExpired(getMainActivity());
			}
			else if (account.errorCode == 1009)
			{
				DialogUtils.showDuplicateLogin(getMainActivity());
			}
			else if (account.success)
			{
				// The root view is read again here because the layout passed to setupContent is
				// not kept.
				ViewGroup layout = (ViewGroup)getView();
				if (layout == null) return;
				updatePermissionButtons(layout, account);
			}
			else DialogUtils.showResponseError(activity, account);
		}
	}

	/**
	 * Sends the already encrypted current and new vigilance passwords and closes the password
	 * dialog when the server accepts them.
	 */
	@SuppressLint("StaticFieldLeak")
	private class PasswordChangeTask
		extends AsyncTask<String, Void, HttpClient.ApiResponse>
	{
		@Override protected void onPreExecute()
		{
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.showProgress(activity, R.string.progress_default);
		}

		@Override protected HttpClient.ApiResponse doInBackground(String... params)
		{
			Account account = SessionManager.getAccount();
			String userPw = params[0];
			String newPw = params[1];
			int maxTries = 2;
			while (maxTries-- > 0)
			{
				if (isCancelled()) return null;
				// The session account is returned as the response, so the status and error fields
				// it carries are what onPostExecute checks.
				if (ApiClient.changePassword(account, userPw, newPw)) return account;
				try { Thread.sleep(1000L); } catch (InterruptedException e) {}

				if (DebugConfig.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + maxTries + " / 2");
			}
			return null;
		}

		@Override protected void onPostExecute(HttpClient.ApiResponse result)
		{
			if (viewDestroyed) return;
			Context context = getContext();
			if (context == null) return;
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.dismissProgress(activity);
			if (result == null || result.statusCode > 399)
			{
				ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if (result.errorCode == 1103 || result.errorCode == 1008)
			{
				DialogUtils.showSessionExpired(getMainActivity());
			}
			else if (result.errorCode == 1009)
			{
				DialogUtils.showDuplicateLogin(getMainActivity());
			}
			else if (result.success)
			{
				ToastUtil.showToast(context, R.string.vigilance_pass_changed, Toast.LENGTH_SHORT);
				// Dismissing runs the dismiss listener on API 17 and up, which clears
				// passwordDialog and passwordInputs.
				passwordDialog.dismiss();
			}
			else DialogUtils.showResponseError(activity, result);
		}
	}

	/**
	 * Sends the pre-event and post-event times and closes the event-time dialog on success.
	 */
	@SuppressLint("StaticFieldLeak")
	private class EventTimeTask
		extends AsyncTask<Integer, Void, HttpClient.ApiResponse>
	{
		@Override protected void onPreExecute()
		{
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.showProgress(activity, R.string.progress_default);
		}

		@Override protected HttpClient.ApiResponse doInBackground(Integer... params)
		{
			Account account = SessionManager.getAccount();
			int prevTime = params[0];
			int postTime = params[1];
			int maxTries = 2;
			while (maxTries-- > 0)
			{
				if (isCancelled()) return null;
				if (ApiClient.updateEventTime(account, prevTime, postTime))
				{
					// The new times are copied into the Account that SessionManager returns only
					// when the server reports success, and showEventTimeDialog prefills from those
					// same fields.
					if (account.success)
					{
						account.eventPrevTime = prevTime;
						account.eventPostTime = postTime;
					}
					return account;
				}
				try { Thread.sleep(1000L); } catch (InterruptedException e) {}

				if (DebugConfig.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + maxTries + " / 2");
			}
			return null;
		}

		@Override protected void onPostExecute(HttpClient.ApiResponse result)
		{
			if (viewDestroyed) return;
			Context context = getContext();
			if (context == null) return;
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.dismissProgress(activity);
			if (result == null || result.statusCode > 399)
			{
				ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if (result.errorCode == 1103 || result.errorCode == 1008)
			{
				DialogUtils.showSessionExpired(getMainActivity());
			}
			else if (result.errorCode == 1009)
			{
				DialogUtils.showDuplicateLogin(getMainActivity());
			}
			else if (result.success)
			{
				ToastUtil.showToast(context, R.string.event_time_changed, Toast.LENGTH_SHORT);
				eventTimeDialog.dismiss();
			}
			else DialogUtils.showResponseError(activity, result);
		}
	}

	/**
	 * Sends the new dispatch message and closes the SMS dialog on success.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SmsSendTask
		extends AsyncTask<String, Void, HttpClient.ApiResponse>
	{
		@Override protected void onPreExecute()
		{
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.showProgress(activity, R.string.progress_default);
		}

		@Override protected HttpClient.ApiResponse doInBackground(String... params)
		{
			Account account = SessionManager.getAccount();
			String message = params[0];
			int maxTries = 2;
			while (maxTries-- > 0)
			{
				if (isCancelled()) return null;
				if (ApiClient.updateDispatchMessage(account, message))
				{
					// The message is saved on the session account only on success, so reopening
					// the dialog prefills the accepted text.
					if (account.success) account.dispatchMessage = message;
					return account;
				}
				try { Thread.sleep(1000L); } catch (InterruptedException e) {}

				if (DebugConfig.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + maxTries + " / 2");
			}
			return null;
		}

		@Override protected void onPostExecute(HttpClient.ApiResponse result)
		{
			if (viewDestroyed) return;
			Context context = getContext();
			if (context == null) return;
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.dismissProgress(activity);
			if (result == null || result.statusCode > 399)
			{
				ToastUtil.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if (result.errorCode == 1103 || result.errorCode == 1008)
			{
				DialogUtils.showSessionExpired(getMainActivity());
			}
			else if (result.errorCode == 1009)
			{
				DialogUtils.showDuplicateLogin(getMainActivity());
			}
			else if (result.success)
			{
				ToastUtil.showToast(context, R.string.dispatch_message_changed, Toast.LENGTH_SHORT);
				smsDialog.dismiss();
			}
			else DialogUtils.showResponseError(activity, result);
		}
	}

	/**
	 * Dumps logcat, prefixes it with the header built in showLogSendDialog and uploads it; the
	 * Boolean result has three states: null means nothing was read, true means uploaded, false
	 * means the upload failed or the task was cancelled.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LogcatTask extends AsyncTask<String, Void, Boolean>
	{
		@Override protected void onPreExecute()
		{
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.showProgress(activity, R.string.progress_default);
		}

		@Override protected Boolean doInBackground(String... params)
		{
			int result = 0;
			StringBuilder buffer = new StringBuilder();
			Process process = null;
			try
			{
				// With -d, logcat prints the current buffer and exits, so readLine reaches end of
				// stream instead of blocking.
				process = Runtime.getRuntime().exec("logcat -d");
				InputStream inputStream = process.getInputStream();
				InputStreamReader reader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(reader);
				String line;
				while ((line = bufferedReader.readLine()) != null)
				{
					buffer.append(line).append("\n");
				}
				inputStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Ends the process and closes its streams, also when reading failed.
				if (process != null) process.destroy();
			}
			// An empty dump skips the upload and returns null, which onPostExecute reports with
			// its own failure toast.
			if (buffer.length() < 1) return null;
			// The header goes in front of the log lines so the uploaded text begins with the
			// device, user and memo details.
			buffer.insert(0, params[0]);
			int maxTries = 2;
			while (maxTries-- > 0)
			{
				// Cancellation returns false, which shows the same network-error toast as a failed
				// upload.
				if (isCancelled()) return false;
				// The upload outcome is kept as 1 or 0, and the loop stops at the first success.
				result = ApiClient.uploadLog(buffer.toString()) ? 1 : 0;
				if (result != 0) break;
				try { Thread.sleep(1000L); } catch (InterruptedException e) {}

				if (DebugConfig.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + maxTries + " / 2");
			}
			return result > 0;
		}

		@Override protected void onPostExecute(Boolean result)
		{
			if (viewDestroyed) return;
			Context context = getContext();
			if (context == null) return;
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			DialogUtils.dismissProgress(activity);
			// Null is tested before unboxing, because evaluating a null Boolean as a condition
			// would throw.
			if (result == null)
			{
				ToastUtil.showToast(context, "로그 데이터 추출에 실패하였습니다",
					Toast.LENGTH_SHORT);
			}
			else if (result)
			{
				ToastUtil.showToast(context, "로그가 전송되었습니다",
					Toast.LENGTH_SHORT);
			}
			else
			{
				ToastUtil.showToast(context, R.string.network_error_occur,
					Toast.LENGTH_SHORT);
			}
		}
	}
}
