/*
 * Builds SettingActivity before each test, drives its rows, switches, dialogs and fragment by
 * clicks, and then reads the result from MyApplication.prefs, the started intents, the latest
 * toast or the private MediaPlayer. The tone chosen here is the one AlarmAudioService loads, and
 * alarms added in the fragment are read back with Alarm.load. Together these tie the screen to the
 * stored state that other components read.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 20 to 23: the settings screen, its alarm tone, alarm levels, switches and rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingActivity activity;

    @Before
    public void setUp() {
        // ShadowMediaPlayer needs media info for a data source before it can prepare; every source
        // gets a duration of 600000 ms and no preparation delay, so the preview can play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static DataSource source(int raw) {
        // Builds the android.resource URI for a raw resource in the app's package, which is the
        // form the player's data source is compared in.
        return DataSource.toDataSource("android.resource://com.solvoza.charginganimation/" + raw);
    }

    @Test
    public void chosenAlarmToneIsPlayedOnceAndStoredForTheAlarms() {
        click(R.id.viewDefaultTimerTone);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The tone dialog lists five choices, and clicking index 3 both stores that index and
        // starts a preview of it.
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(3);
        assertEquals(3, MyApplication.prefs.getInt("deafult_alarm_tone_index", 0));
        MediaPlayer preview = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(preview.isPlaying());
        // The preview plays once and does not loop.
        assertFalse(preview.isLooping());
        assertEquals(source(R.raw.alarm_ship_bell), shadowOf(preview).getDataSource());

        // Creating AlarmAudioService is enough for its player to load the stored tone, which shows
        // the choice is shared through prefs.
        AlarmAudioService tone = Robolectric.buildService(AlarmAudioService.class).create().get();
        assertEquals(source(R.raw.alarm_ship_bell), shadowOf((MediaPlayer) ReflectionHelpers.getField(tone, "mPlayer")).getDataSource());
    }

    @Test
    public void alarmLevelsAreAddedListedAndDeleted() {
        // lastexecutedtime is set to 99 so that its reset to 0 when the alarm screen opens can be
        // seen.
        MyApplication.prefs.edit().putLong("lastexecutedtime", 99).commit();
        click(R.id.viewAlarmForLevels);
        // Idling lets the fragment transaction commit, so the fragment and its view can be found
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MyApplication.prefs.getLong("lastexecutedtime", -1));
        AlarmSettingFragment fragment = (AlarmSettingFragment) activity.getFragmentManager()
                .findFragmentByTag(AlarmSettingFragment.class.getName());
        View root = fragment.getView();

        ((SeekBar) root.findViewById(R.id.seekLevel)).setProgress(20);
        root.findViewById(R.id.viewAdd).performClick();
        RadioGroup group = (RadioGroup) root.findViewById(R.id.rdYes).getParent();
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        ((SeekBar) root.findViewById(R.id.seekLevel)).setProgress(80);
        root.findViewById(R.id.viewAdd).performClick();

        ListView list = (ListView) root.findViewById(R.id.listAlarm);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Notify me on battery level below 20",
                ((TextView) first.findViewById(R.id.txtAlarmTitle)).getText().toString());
        assertEquals("Notify me on battery level above 80",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtAlarmTitle)).getText().toString());

        // Deleting from the first row removes that stored alarm and shrinks the list, so the
        // adapter and the stored alarms stay in step.
        first.findViewById(R.id.imgDeleteAlarm).performClick();
        List<Alarm> left = Alarm.load();
        assertEquals(1, left.size());
        assertEquals(80, left.get(0).getLevel());
        assertEquals(1, list.getAdapter().getCount());

        // Done removes the fragment once the looper has run.
        root.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void rowsAndSwitchesToggleTheirStoredValues() {
        // A click on either the row or its checkbox flips the same stored flag, so the second
        // click restores the first value.
        click(R.id.viewNotification);
        assertFalse(MyApplication.prefs.getBoolean("isShowNotification", true));
        click(R.id.chkNotification);
        assertTrue(MyApplication.prefs.getBoolean("isShowNotification", false));
        click(R.id.viewPlaySound);
        assertFalse(MyApplication.prefs.getBoolean("isPlaySound", true));
        click(R.id.viewDoNotStopSound);
        assertTrue(MyApplication.prefs.getBoolean("isDoNotStopSound", false));
        click(R.id.chkDoNotStopSound);
        assertFalse(MyApplication.prefs.getBoolean("isDoNotStopSound", true));
    }

    @Test
    public void rateShareSuggestionsMoreAppsAppRowsVersionAndUpArrow() {
        click(R.id.viewRate);
        assertEquals("market://details?id=com.solvoza.charginganimation", next().getDataString());
        assertTrue(MyApplication.prefs.getBoolean("isRateclicked", false));
        click(R.id.viewShare);
        // Share starts a chooser whose inner intent carries the store web link as EXTRA_TEXT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.solvoza.charginganimation", share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.viewSuggestions);
        // Suggestions start a chooser around an email intent of type message/rfc822.
        assertEquals("message/rfc822", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        click(R.id.viewMoreApps);
        assertEquals(com.solvoza.charginganimation.marketing.BhanuFamilyActivity.class.getName(), next().getComponent().getClassName());
        click(R.id.imgAd0);
        assertEquals("market://details?id=com.examplestudio.appssalesfree", next().getDataString());
        click(R.id.viewAd1);
        assertEquals("market://details?id=com.sampledev.smartnavbarfree", next().getDataString());

        // From here on, an activity intent with no handler is not started, so this market link
        // makes the screen show the market-not-available toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.viewAd0);
        assertEquals(activity.getString(R.string.txt_MarketNA), ShadowToast.getTextOfLatestToast());

        assertEquals("Version: 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
