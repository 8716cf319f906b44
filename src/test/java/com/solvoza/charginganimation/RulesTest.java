/*
 * Checks on which launches the start prompts appear, by reading which popups each launch started,
 * and how alarms are stored in prefs. popupsOpenedBy runs an action and drains every activity
 * intent started on the application, so popups from separate launches never mix. The alarm test
 * adds alarms through AlarmTest.addAlarm and reads them back with Alarm.load, covering id order,
 * id numbering after a delete, and the stored string once every alarm is gone.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** Job 16's start prompts and their counters, and the storage of alarms that jobs 18 and 21 use. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> popupsOpenedBy(Runnable start) {
        List<String> opened = new ArrayList<>();
        start.run();
        Intent intent;
        // Drains the queue until it returns null, so the next call sees only the popups opened by
        // its own action.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            opened.add(intent.getComponent().getShortClassName());
        }
        return opened;
    }

    @Test
    public void mainScreenStartsShowCommunityOn2ndAnd9thRatingOn4thAndInviteOn16th() {
        // Both permissions are granted up front; the assertion then requires that launches start
        // nothing except the listed prompts.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> shown = new ArrayList<>();
        for (int start = 1; start <= 16; start++) {
            for (String popup : popupsOpenedBy(() -> Robolectric.buildActivity(MainActivity.class).setup())) {
                shown.add(start + " " + popup);
            }
        }
        // the rating counter starts over after its 5th count, the community one after its 11th
        assertEquals("[2 .marketing.GoogleCommunityInviteActivity, 4 .RatingPopupActivity, 9 .RatingPopupActivity, "
                + "9 .marketing.GoogleCommunityInviteActivity, 13 .marketing.GoogleCommunityInviteActivity, "
                + "14 .RatingPopupActivity, 16 .InviteFriendsActivity]", shown.toString());
    }

    @Test
    public void inviteCounterStartsOverAndJoiningOrRatingEndsTheirPrompts() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seventeen calls leave the invite counter at 0, showing that it starts over; the popups
        // these calls opened are then cleared.
        for (int call = 1; call <= 17; call++) IntentHelper.maybeAskInvite(activity);
        assertEquals(0, MyApplication.prefs.getInt("countofinviteask", -1));
        shadowOf(app).clearNextStartedActivities();

        // With both flags set, none of the three calls starts any activity in any of ten rounds,
        // including the direct openRatingPopup call.
        MyApplication.prefs.edit().putBoolean("isGPlusclicked2", true).putBoolean("isRateclicked", true).commit();
        for (int call = 1; call <= 10; call++) {
            assertEquals(0, popupsOpenedBy(() -> {
                IntentHelper.maybeShowCommunityInvite(activity);
                IntentHelper.maybeAskRating(activity);
                IntentHelper.openRatingPopup(activity);
            }).size());
        }
    }

    @Test
    public void alarmsAreStoredLoadedAndDeletedDownToNone() {
        // Ids are given in order from 1, so the second alarm added has id 2.
        AlarmTest.addAlarm(20, "Y");
        AlarmTest.addAlarm(80, "N");
        AlarmTest.addAlarm(5, "Y");
        List<Alarm> alarms = Alarm.load();
        assertEquals(3, alarms.size());
        assertEquals(2, alarms.get(1).getId());
        assertEquals(80, alarms.get(1).getLevel());
        assertEquals("N", alarms.get(1).getFlag());

        // After id 2 is deleted, the rest keep their order, and the next alarm added gets id 4, so
        // a deleted id is not reused.
        Alarm.delete(2);
        alarms = Alarm.load();
        assertEquals(2, alarms.size());
        assertEquals(5, alarms.get(1).getLevel());
        AlarmTest.addAlarm(50, "N");
        assertEquals(4, Alarm.load().get(2).getId());

        for (Alarm alarm : Alarm.load()) Alarm.delete(alarm.getId());
        assertEquals(0, Alarm.load().size());
        // Deleting every alarm leaves the stored list as an empty string rather than removing the
        // key.
        assertEquals("", MyApplication.prefs.getString("commaseparateAlarms", null));
    }
}
