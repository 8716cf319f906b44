/*
 * Drives ChargeAnimService through OverlayTest's battery and start helpers with alarms stored by
 * Alarm.add, then checks the toast, notification 121212 with its Stop action and the
 * AlarmAudioService intent that a run produces. A tone is played by building AlarmAudioService
 * from that intent with Robolectric and reading its private mPlayer field. The main looper is then
 * advanced by fixed spans to find when the tone stops itself. setUp gives every MediaPlayer a
 * 600-second length, so no tone ends on its own within those spans.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Jobs 18 and 19: battery alarms from ChargeAnimService, their tone and the Stop action. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        // The media info is 600000 ms long with no preparation delay, which outlasts the
        // five-minute wait below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    /**
     * Package-visible so other tests can add alarms too; as the tests below show, flag "Y" pairs
     * with a "went below" toast and "N" with a "went above" one.
     */
    static void addAlarm(int level, String flag) {
        Alarm alarm = new Alarm();
        alarm.setLevel(level);
        alarm.setFlag(flag);
        Alarm.add(alarm);
    }

    /** Starts the overlay service at the given level and returns the alarm tone's start, if any. */
    private Intent runAt(int level) {
        OverlayTest.battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        OverlayTest.start();
        // The queue is drained until an AlarmAudioService intent turns up, so starts of other
        // services are skipped and consumed; null means this run raised no tone.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AlarmAudioService.class.getName())) return started;
        }
        return null;
    }

    private ServiceController<AlarmAudioService> tone(Intent intent) {
        // Flags 0 and start id 1; the controller is returned so a later intent can reach the same
        // service instance, as the Stop test does with start id 2.
        return Robolectric.buildService(AlarmAudioService.class, intent).create().startCommand(0, 1);
    }

    private static MediaPlayer player(ServiceController<AlarmAudioService> tone) {
        // mPlayer is read by reflection; after a stop the test expects it to be null.
        return ReflectionHelpers.getField(tone.get(), "mPlayer");
    }

    @Test
    public void levelBelowAnAlarmToastsNotifiesWithStopAndPlaysTheToneForThirtySeconds() {
        addAlarm(20, "Y");
        // Level 15 under the 20 alarm fires it.
        Intent play = runAt(15);
        assertEquals("Battery went below 20", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(notifications).getNotification(121212);
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("action_audio_play", play.getAction());

        ServiceController<AlarmAudioService> tone = tone(play);
        assertTrue(player(tone).isPlaying());
        // Not stopped after 29 s but stopped after one more second, so the cut-off lies between 29
        // and 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(tone.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(tone.get()).isStoppedBySelf());
    }

    @Test
    public void levelAboveAnAlarmFiresAndAlarmsWaitThirtyMinutesBetweenThemselves() {
        addAlarm(20, "Y");
        addAlarm(80, "N");
        // Neither alarm fires at 50, which is above 20 and below 80.
        assertNull(runAt(50));
        assertNotNull(runAt(90));
        assertEquals("Battery went above 80", ShadowToast.getTextOfLatestToast());

        // A fire at 90 just happened, so 10 is refused; backdating lastexecutedtime 29 minutes
        // still refuses, 31 minutes lets the below-20 alarm fire, so the gap lies between 29 and
        // 31 minutes.
        assertNull(runAt(10));
        MyApplication.prefs.edit().putLong("lastexecutedtime", System.currentTimeMillis() - 29 * 60 * 1000).commit();
        assertNull(runAt(10));
        MyApplication.prefs.edit().putLong("lastexecutedtime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        assertNotNull(runAt(10));
        assertEquals("Battery went below 20", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundAndDoNotStopSwitchesChangeWhatAnAlarmDoes() {
        MyApplication.prefs.edit().putBoolean("isShowNotification", false).putBoolean("isPlaySound", false).commit();
        addAlarm(20, "Y");
        // With both switches off the tone intent is still sent, but no notification is posted and
        // the player is not playing.
        Intent play = runAt(15);
        assertNull(shadowOf(notifications).getNotification(121212));
        assertFalse(player(tone(play)).isPlaying());

        // The same intent is replayed after sound and isDoNotStopSound are switched on; five
        // minutes later the tone still plays, so the 30-second cut-off is skipped.
        MyApplication.prefs.edit().putBoolean("isPlaySound", true).putBoolean("isDoNotStopSound", true).commit();
        ServiceController<AlarmAudioService> tone = tone(play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(player(tone).isPlaying());
        assertFalse(shadowOf(tone.get()).isStoppedBySelf());
    }

    @Test
    public void stopOnTheNotificationStopsTheToneAndRemovesTheNotification() {
        addAlarm(20, "Y");
        ServiceController<AlarmAudioService> tone = tone(runAt(15));
        assertNotNull(shadowOf(notifications).getNotification(121212));

        // The saved intent behind the notification's Stop action is handed straight to
        // NotificationActionReceiver, which must start AlarmAudioService with the stop action.
        Intent stopAction = shadowOf(shadowOf(notifications).getNotification(121212).actions[0].actionIntent).getSavedIntent();
        new NotificationActionReceiver().onReceive(app, stopAction);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), stop.getComponent().getClassName());
        assertEquals("action_audio_stop", stop.getAction());

        // The player is taken before the stop because mPlayer is null afterwards.
        MediaPlayer playing = player(tone);
        tone.withIntent(stop).startCommand(0, 2);
        assertFalse(playing.isPlaying());
        assertNull(player(tone));
        assertNull(shadowOf(notifications).getNotification(121212));
        assertTrue(shadowOf(tone.get()).isStoppedBySelf());
    }
}
