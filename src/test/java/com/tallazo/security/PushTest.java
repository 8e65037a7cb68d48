/*
 * Drives the push path end to end under Robolectric: a RemoteMessage goes into
 * PushMessagingService, which posts a notification and, depending on stored preferences, plays a
 * sound and vibrates. The notification's content intent starts NotiStarter, which either hands the
 * push to a running Main or leaves it in SessionManager for the next Main or screen to consume.
 * Shared static state is reset in setUp and tearDown so each test starts with no session, no
 * waiting push and the JVM's own time zone: SessionManager, the default time zone and the
 * media-player listener. The helper alerts turns "did the service alert" into a vibrator check,
 * and alertsAt runs it at a chosen local time. The helper played reads which sound was started.
 */
package com.tallazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.RequestRegister;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.fcm.PushMessagingService;
import com.tallazo.security.fragment.LogFragment;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kr.co.hcncctv.security.R;

/**
 * A push message becomes a notification with the alert the settings ask for; tapping it
 * opens the event log at the pushed device, or the notices.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every ShadowMediaPlayer created during the test, recorded by the listener set in setUp;
     * alerts clears it before each push so played only sees the latest alert's players.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The default zone captured before alertsAt replaces it, so tearDown can put it back for later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Starts the test server that the login, device and log calls in these tests go to.
        TestApp.startServer();
        // Known start: no push waiting and no Main running (Main.running is static; a Main opened
        // without a session sets it and clears it again).
        SessionManager.setPushBundle(null);
        SessionManager.setAccount(null);
        Robolectric.buildActivity(Main.class).create().destroy();
        // Discards whatever activity start that throwaway Main queued, so later
        // getNextStartedActivity calls return only starts this test caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Registers a listener for every MediaPlayer created from here on, so played can find the
        // one an alert started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        TestApp.close();
        // alertsAt swaps the JVM default zone; restoring it keeps that change from leaking into
        // other tests.
        TimeZone.setDefault(zone);
    }

    @Test
    public void pushBecomesNotificationAndNewTokenIsStored() {
        // create() runs the service's onCreate, after which its callbacks are called directly with
        // no messaging backend involved.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.onNewToken("token-7");
        assertEquals("token-7", SessionManager.getFcmToken());

        // The title and body are copied into the notification as given.
        service.onMessageReceived(eventPush("DVR-0002", "3001"));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Motion", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Motion at DVR-0002", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent; its shadow exposes the wrapped Intent, which targets
        // NotiStarter rather than Main, so where a tap leads is decided when it is tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());

        // A message without a body, or without any data, gives no notification.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Motion").build());
        // A message with no data at all.
        service.onMessageReceived(new RemoteMessage.Builder("app").build());
        // Still one notification: neither incomplete message posted anything.
        assertEquals(1, notifications().size());
    }

    @Test
    public void alertPlaysTheChosenRingtoneAndVibratesOnTheAlertChannel() {
        // A chosen ringtone distinct from the system default, so the test can tell which of the
        // two played.
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        Uri standard = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers a 500 ms duration and no preparation delay for each URI; ShadowMediaPlayer
        // only accepts data sources it has media info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chosen), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, standard), new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Nonzero volume on both the notification and ring streams, so the outcome rests on the
        // preferences alone.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // useSosAlert makes a plain 3001 event alert; ringtoneUri selects the sound.
        prefs().putBoolean("useSosAlert", true).putString("ringtoneUri", chosen.toString()).commit();

        // True because vibration is on by default; played then shows the chosen URI, not the
        // default, was started.
        assertTrue(alerts("3001"));
        assertEquals(DataSource.toDataSource(context, chosen), played());
        Notification notification = notifications().get(0);
        // The channel id comes from DialogUtils, so both the notification's channel and that
        // channel's high importance are checked against the same id.
        String channelId = DialogUtils.getNotificationChannelId(context);
        assertEquals(channelId, notification.getChannelId());
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(channelId);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // Without a chosen sound the standard one plays; ringtone and vibration can each be off.
        prefs().remove("ringtoneUri").putBoolean("useVibration", false).commit();
        // Vibration off makes alerts return false even though the standard sound still plays,
        // since alerts reads only the vibrator.
        assertFalse(alerts("3001"));
        assertEquals(DataSource.toDataSource(context, standard), played());
        prefs().putBoolean("useRingtone", false).putBoolean("useVibration", true).commit();
        assertTrue(alerts("3001"));
        // With useRingtone false no player reaches STARTED, while vibration alone still counts as
        // an alert.
        assertNull(played());
    }

    @Test
    public void sosLevelsAndSosHoursDecideTheAlert() {
        // With default preferences an ordinary 3001 event does not alert at all.
        assertFalse(alerts("3001"));

        prefs().putBoolean("useSosAlert", true).commit();
        assertTrue(alerts("3001"));
        // sos level 1 (5001, 5002, 6001, 6002) and 2 (5000, 6000) alert only with the vigilance alert.
        assertFalse(alerts("5001"));
        assertFalse(alerts("6000"));
        prefs().putBoolean("useVigilanceAlert", true).commit();
        assertTrue(alerts("5001"));
        assertTrue(alerts("6000"));

        // Only within the sos hours: by default 23 : 00 to 06 : 00, across midnight, end excluded.
        prefs().putBoolean("useSosSpecific", true).commit();
        // No sosStartTime or sosEndTime is stored yet, so the defaults apply: 23:00 and 02:30 fall
        // inside, 06:00 is the excluded end and noon is outside.
        assertTrue(alertsAt(23, 0));
        assertTrue(alertsAt(2, 30));
        assertFalse(alertsAt(6, 0));
        assertFalse(alertsAt(12, 0));
        // Stored times use the "HH : mm" form with spaces around the colon, the same form
        // PushSetting writes.
        prefs().putString("sosStartTime", "09 : 00").putString("sosEndTime", "18 : 00").commit();
        // A same-day window of 09:00 to 18:00 now includes noon and excludes 23:30.
        assertTrue(alertsAt(12, 0));
        assertFalse(alertsAt(23, 30));
    }

    @Test
    public void tapOnEventPushOpensTheLogAtThatDeviceInRunningMain() {
        // After login the admin's DVR-0001 is current; the push then names a different device.
        ActivityController<Main> main = openMain("admin", "admin1234");
        assertEquals("DVR-0001", SessionManager.getCurrentDevice().deviceId);
        push(eventPush("DVR-0002", "3001"));

        Intent toMain = tap();
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        // Delivers the tap's intent to the existing Main through onNewIntent; the device switch
        // finishes asynchronously, hence the wait.
        main.newIntent(toMain);
        TestApp.waitUntil(() -> "DVR-0002".equals(SessionManager.getCurrentDevice().deviceId));

        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof LogFragment);
        assertEquals("DVR-0002", SessionManager.getCurrentDevice().deviceId);
        TextView deviceName = main.get().findViewById(R.id.select_security_area_text);
        // The shown name is the server's name for the device, not the push's device_name "Device
        // DVR-0002".
        assertEquals("Warehouse", deviceName.getText().toString());
        ListView list = main.get().findViewById(R.id.log_listview);
        // The log list fills from the server after the switch, with two entries for DVR-0002.
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void tapOnNoticePushStartsMainOnSettingsAndNoticeList() {
        // The login returns the intent for Main but Main is not started, so no Main is running
        // when the notice is tapped.
        Intent toMain = TestApp.logIn(TestApp.openLogin(), "admin", "admin1234");
        push(new RemoteMessage.Builder("app").addData("title", "Notice").addData("body", "Service maintenance")
                .addData("notice_flag", "1").build());

        Intent started = tap();
        // Without a running Main the push travels in SessionManager, not in the started intent's
        // pushData extra.
        assertNull(started.getBundleExtra("pushData"));
        assertNotNull(SessionManager.getPushBundle());
        ActivityController<Main> main = TestApp.open(Main.class, toMain);
        TestApp.idle();

        // Opening Main consumes the waiting push, then shows Settings and starts NoticeList
        // because the push is a notice.
        assertNull(SessionManager.getPushBundle());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof SettingFragment);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NoticeList.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void requestRegisterDropsTheWaitingPush() {
        // This account logs in to RequestRegister instead of Main.
        Intent intent = TestApp.logIn(TestApp.openLogin(), "newbie", "newbie1234");
        assertEquals(RequestRegister.class.getName(), intent.getComponent().getClassName());
        ActivityController<RequestRegister> screen = TestApp.open(RequestRegister.class, intent);
        push(eventPush("DVR-0001", "3001"));
        tap();
        assertNotNull(SessionManager.getPushBundle());

        // Resuming RequestRegister discards the waiting push instead of acting on it, and the
        // screen stays open.
        screen.pause().resume();
        assertNull(SessionManager.getPushBundle());
        assertFalse(screen.get().isFinishing());
    }

    private ActivityController<Main> openMain(String id, String password) {
        Intent intent = TestApp.logIn(TestApp.openLogin(), id, password);
        ActivityController<Main> main = TestApp.open(Main.class, intent);
        TestApp.idle();
        return main;
    }

    /** Taps the latest notification: NotiStarter runs and finishes; returns what it started. */
    private Intent tap() {
        List<Notification> posted = notifications();
        // Uses the newest notification, since a test may have posted several.
        Intent tap = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        NotiStarter starter = TestApp.open(NotiStarter.class, tap).get();
        // NotiStarter only routes and finishes itself; its single output is the activity it
        // started, returned here.
        assertTrue(starter.isFinishing());
        return shadowOf(starter).getNextStartedActivity();
    }

    private void push(RemoteMessage message) {
        // Each push builds and creates its own service, so nothing from an earlier message's
        // service instance carries over.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message);
    }

    /** Pushes an event; true when the service alerted with a vibration. */
    private boolean alerts(String eventCode) {
        // Resets the static vibrator state and the player list so the result reflects only this
        // push.
        ShadowVibrator.reset();
        players.clear();
        push(eventPush("DVR-0001", eventCode));
        // Vibration is the only signal read: a sound with vibration off still returns false.
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Pushes an event when the local time of day is hour:minute. */
    private boolean alertsAt(int hour, int minute) {
        // Current minute of the UTC day, 0 to 1439, since epoch millis count UTC time.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Offset in minutes that puts local time at hour:minute, folded into -720..719 so it stays
        // within twelve hours of UTC. Example: target 23:00 is 1380; at UTC minute 600 this gives
        // floorMod(1380 - 600 + 720, 1440) - 720 = 60 - 720 = -660, i.e. UTC-11:00, and 10:00 UTC
        // is then 23:00 local.
        long offset = Math.floorMod(hour * 60 + minute - utcMinute + 720, 1440) - 720;
        // SimpleTimeZone takes a raw offset in milliseconds; the alert code then sees the wanted
        // time of day through the default zone.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "PushTest"));
        return alerts("3001");
    }

    /** The sound that the latest alert played, or null. */
    private DataSource played() {
        for (ShadowMediaPlayer player : players) {
            // Returns the first player in STARTED state; when the ringtone is off none reach it
            // and null comes back.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return player.getDataSource();
            }
        }
        return null;
    }

    private SharedPreferences.Editor prefs() {
        // A fresh editor on each call; changes take effect only on commit, which every caller does
        // before pushing.
        return PrefsHelper.getPreferences(context).edit();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications the app has posted during this test.
        return shadowOf(manager).getAllNotifications();
    }

    private static RemoteMessage eventPush(String deviceId, String eventCode) {
        // A full event push: title and body for the notification text, device and event fields for
        // the alert decision and for where a tap leads.
        return new RemoteMessage.Builder("app")
                .addData("title", "Motion")
                .addData("body", "Motion at " + deviceId)
                .addData("device_id", deviceId)
                .addData("device_name", "Device " + deviceId)
                .addData("event_code", eventCode)
                .addData("event_time", "2026-12-15 07:42:10")
                .build();
    }
}
