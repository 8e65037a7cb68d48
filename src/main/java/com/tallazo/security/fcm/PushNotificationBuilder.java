package com.tallazo.security.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tallazo.security.NotiStarter;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import kr.co.hcncctv.security.R;

/**
 * Turns one push payload (a string map) into a system notification. Alert preferences are read
 * once at construction, so later preference changes do not reach an existing builder.
 */
public class PushNotificationBuilder {
	private Context context = null;
	private Map<String, String> data = null;
	private boolean sosAlert = false;
	private boolean vigilanceAlert = false;
	private boolean sosSpecific = false;
	private boolean useRingtone = true;
	private boolean useVibration = true;
	private String ringtoneUri = null;
	private int notificationId = 0;
	private int iconRes = R.mipmap.ic_launcher;
	private int smallIconRes = R.mipmap.icon_push_noti;
	private IntentDeviceParser pushData = null;
	private OnNotificationListener listener = null;
	private CharSequence title = null;
	private CharSequence body = null;
	private CharSequence contents = null;
	private String scheme = null;
	private boolean inSosTime = false;
	private int sosLevel = 0;

	public interface OnNotificationListener {
		void onNotificationReady(PushNotificationBuilder builder, Notification notification, int notificationId);
	}

	public PushNotificationBuilder(Context context, Map<String, String> data) {
		this.context = context;
		this.data = data;

		SharedPreferences preferences = PrefsHelper.getPreferences(this.context);
		sosAlert = preferences.getBoolean("useSosAlert", false);
		vigilanceAlert = preferences.getBoolean("useVigilanceAlert", false);
		sosSpecific = preferences.getBoolean("useSosSpecific", false);
		useRingtone = preferences.getBoolean("useRingtone", true);
		useVibration = preferences.getBoolean("useVibration", true);
		ringtoneUri = preferences.getString("ringtoneUri", null);
		// The current time is truncated to int, so the id can be negative. It is also the
		// PendingIntent request code, so builders made in different milliseconds get separate
		// intents.
		notificationId = (int)System.currentTimeMillis();

		// Times are stored as "HH : mm" with spaces around the colon. The defaults give a window
		// from 23 : 00 to 06 : 00.
		String sosStartTime = preferences.getString("sosStartTime", "23 : 00");
		String sosEndTime = preferences.getString("sosEndTime", "06 : 00");
		inSosTime = DialogUtils.isInTimeRange(sosStartTime, sosEndTime);

		// loadFields must run first, because populatePushData copies title and body into pushData.
		loadFields();
		populatePushData();
	}

	/**
	 * 채널 알림을 지원하지 않는 Android 버전용 알림 생성
	 * */
	private Notification buildNotification(PendingIntent contentIntent) {
		// A missing title or body makes build() return null, and the listener is never called.
		if (title == null || body == null) { // 필수 정보가 없는 경우 무시
			Log.w("3R_FCM", "Invalid notification, ignore");
			return null;
		}
		Notification notification = null;

		NotificationCompat.Builder builder = createBuilder(contentIntent);

		// 내용이 있으면(단일, 묶음)
		if (contents != null && contents.length() > 0) {
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
			style.bigText(contents);
			notification = style.build();
			// Before Android 8.0, sound and vibration are set on each notification.
			// applyAlertSettings also notifies the listener.
			applyAlertSettings(notification);
		}
		// 내용이 없으면(단일)
		else {
			notification = builder.build();
			applyAlertSettings(notification);
		}

		return notification;
	}

	/**
	 * 알림 빌더 생성
	 * */
	private NotificationCompat.Builder createBuilder(PendingIntent contentIntent) {
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconRes);
		String channelId = DialogUtils.getNotificationChannelId(context);

		// 요약정보
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setTicker(body); // 한 줄
		builder.setContentTitle(title); // 제목
		builder.setContentText(body); // 내용
		builder.setLargeIcon(icon);//큰아이콘
		builder.setSmallIcon(smallIconRes);//작은아이콘
		builder.setAutoCancel(true); // 알림 후 자동 지움 여부

		if (contentIntent != null)
			builder.setContentIntent(contentIntent); // 클릭시 intent 연결

		return builder;
	}

	/**
	 * 채널 알림을 지원하는 Android 버전용 알림 생성
	 * */
	private Notification buildChannelNotification(PendingIntent contentIntent) {
		if (title == null || body == null) { // 필수 정보가 없는 경우 무시
			Log.w("3R_FCM", "Invalid notification, ignore");
			return null;
		}
		Notification notification = null;
		NotificationCompat.Builder builder = createBuilder(contentIntent);

		// 내용이 있으면(단일, 묶음)
		if (contents != null && contents.length() > 0) {
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
			style.bigText(contents);
			notification = style.build();
		}
		// 내용이 없으면(단일)
		else {
			notification = builder.build();
		}

		// From Android 8.0 the channel decides sound and vibration, so alert settings are skipped
		// and the listener is called here.
		if (listener != null)
			listener.onNotificationReady(this, notification, notificationId);

		return notification;
	}

	/**
	 * 이벤트 코드에 따라 sosLevel 이 변함...
	 * 
	 * @param eventCode : 이벤트 코드
	 */
	private void applySosCode(String eventCode) {
		// 이벤트 코드가 없으면 적용하지 않는다
		if (eventCode == null)
			return;

		// Unlisted codes leave sosLevel unchanged, which is 0 by default. A nonzero level makes
		// shouldAlert depend on vigilanceAlert.
		switch (eventCode) {
			case "5001":
			case "5002":
			case "6001":
			case "6002":
				sosLevel = 1;
				break;
			case "5000":
			case "6000":
				sosLevel = 2;
				break;
		}
	}

	private PendingIntent createContentIntent() {
		Intent target = new Intent();
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity on top
		// instead of stacking a new one.
		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// 지정된 Scheme 이 있는 경우
		if (scheme != null && !scheme.isEmpty())
			target.setData(Uri.parse(scheme));
		// 기본 컨텐츠인 경우
		else
			target.setClass(context, NotiStarter.class);

		attachPushData(target);
		// The per-builder request code keeps each notification's PendingIntent distinct. ONE_SHOT
		// lets it be sent only once.
		return PendingIntent.getActivity(context, notificationId, target, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void populatePushData() {
		pushData = new IntentDeviceParser();
		pushData.deviceId = data.get("device_id");
		pushData.deviceName = data.get("device_name");
		pushData.eventCode = data.get("event_code");
		pushData.eventTime = data.get("event_time");
		pushData.eventParam = data.get("event_param");

		applySosCode(pushData.eventCode);

		// Only the exact string "1" marks a notice. An absent or other value leaves isNotice at
		// its default.
		String noticeFlag = data.get("notice_flag");
		if (noticeFlag != null && noticeFlag.equals("1"))
			pushData.isNotice = true;

		if (title != null)
			pushData.title = title.toString();

		if (body != null)
			pushData.body = body.toString();
	}

	private void loadFields() {
		title = data.get("title");
		body = data.get("body");
		contents = data.get("contents");
		scheme = data.get("scheme");
	}

	/**
	 * Only these seven keys are carried; event_param and notice_flag are not read, so a rebuilt
	 * builder lacks them. Keys missing from the bundle are stored with null values.
	 */
	public static PushNotificationBuilder fromBundle(Context context, Bundle bundle) {
		Map<String, String> data = new HashMap<>();

		data.put("title", bundle.getString("title"));
		data.put("body", bundle.getString("body"));
		data.put("contents", bundle.getString("contents"));
		data.put("scheme", bundle.getString("scheme"));

		data.put("device_name", bundle.getString("device_name"));
		data.put("event_code", bundle.getString("event_code"));
		data.put("event_time", bundle.getString("event_time"));

		return new PushNotificationBuilder(context, data);
	}

	private void attachPushData(Intent intent) {
		if (pushData != null)
			intent.putExtra("pushData", pushData.toBundle());
	}

	/**
	 * 현재 설정에 따라, 알림에 사운드, 진동 설정을 적용
	 * 
	 * @param notification : 대상 알림
	 */
	private Notification applyAlertSettings(Notification notification) {
		// 알림음 설정
		if (useRingtone && !sosAlert) {
			// 기본 효과음 설정
			if (ringtoneUri == null || ringtoneUri.isEmpty())
				notification.defaults |= Notification.DEFAULT_SOUND;
			// 특정 효과음 설정
			else
				notification.sound = Uri.parse(ringtoneUri);// 사용자 지정 알림음 출력
		} // 무음 설정은 사운드 파라미터를 지정하지 않는것으로 간단히 하기 위해 별도의 설정 없음

		// 진동 설정
		if (useVibration)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		// 무진동 설정
		else
			notification.vibrate = new long[] { 0 };

		// The listener receives the notification after sound and vibration are applied.
		if (listener != null)
			listener.onNotificationReady(this, notification, notificationId);

		return notification;
	}

	/**
	 * The content intent is created even when the notification ends up null.
	 */
	public Notification build() {
		PendingIntent contentIntent = createContentIntent();

		// Android 8.0 미만 (채널 알림 사용 불가 버전)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return buildNotification(contentIntent);

		// Android 8.0 이상 (채널 알림으로 구현)
		return buildChannelNotification(contentIntent);
	}

	public IntentDeviceParser getPushData() {
		return pushData;
	}

	public int getNotificationId() {
		return notificationId;
	}

	/**
	 * 현재 설정상 링톤을 사용하는지 알려줌
	 * @return true 이면 링톤 사용
	 */
	public boolean isRingtoneEnabled() {
		return useRingtone;
	}

	/**
	 * 선택된 링톤의 URI 를 알려준다
	 *
	 * @return 링톤의 경로를 나타내는 URI
	 */
	public Uri getRingtoneUri() {
		// Returns null when no ringtone preference is stored.
		return (ringtoneUri == null ? null: Uri.parse(ringtoneUri));
	}

	/**
	 * 현재 설정 상 알림을 사용하는지 알려줌
	 * 취침 시간에 대한 세부 설정도 고려
	 *
	 * @return 알림을 사용하는 것으로 설정되어있으면 true
	 */
	public boolean shouldAlert() {
		// Events with a nonzero sosLevel alert only when vigilance alerts are on. With sosSpecific
		// on, alerts happen only inside the sos time window. Otherwise the sosAlert preference
		// decides.
		if (!vigilanceAlert && sosLevel != 0)
			return false;
		if (sosSpecific && !inSosTime)
			return false;

		return sosAlert;
	}

	/**
	 * 현재 설정 상 진동을 사용하는지 알려줌
	 *
	 * @return 진동을 사용하는 것으로 설정되어있으면 true
	 */
	public boolean isVibrationEnabled() {
		return useVibration;
	}

	public void setListener(OnNotificationListener listener) {
		this.listener = listener;
	}

	/**
	 * Affects only notifications built afterwards. On Android 8.0 and later it changes only what
	 * the getters report, since the channel sets sound.
	 */
	public void silence() {
		useRingtone = false;
		useVibration = false;
	}

	/**
	 * Copies every entry of the original map, including null values, so fromBundle can rebuild
	 * from it.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();

		for (Map.Entry<String, String> entry : data.entrySet())
			bundle.putString(entry.getKey(), entry.getValue());

		return bundle;
	}
}
