/*
 * Opens each popup or info activity with Robolectric's full setup, clicks its buttons or calls its
 * listeners, and checks the intent it started or the toast it showed. Started intents are popped
 * in order, so each click must be checked before the next one, or the check would read an earlier
 * intent. MyApplication.currentActivity and MyApplication.prefs are shared state: the rating popup
 * launches the feedback popup from currentActivity, and the rating, launch-count and community
 * flags are read back from prefs.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvoza.charginganimation.marketing.BhanuFamilyActivity;
import com.solvoza.charginganimation.marketing.GoogleCommunityInviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24 to 29: the about screen, the rating, feedback, invite and community popups, more apps. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

    private static <T extends Activity> T open(Class<T> type) {
        // setup() runs the activity through create, start, postCreate, resume and visible, so
        // views and listeners are ready for clicks.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static Intent next(Activity activity) {
        // Pops the oldest activity intent that this activity started, so each call consumes one
        // intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutScreenLinks() {
        aboutAppActivity about = open(aboutAppActivity.class);
        about.findViewById(R.id.btnRateUs).performClick();
        // Rate opens the store page for the app's own package through a market URI.
        assertEquals("market://details?id=com.solvoza.charginganimation", next(about).getDataString());
        about.findViewById(R.id.btnShare).performClick();
        assertEquals(BhanuFamilyActivity.class.getName(), next(about).getComponent().getClassName());
        about.findViewById(R.id.imgAd1).performClick();
        assertEquals("market://details?id=com.solvoza.appssalesfree", next(about).getDataString());
        // The three social icons and their URL-prefix strings are paired by index, and each
        // expected link is the prefix with the package name appended.
        int[] links = {R.id.imgFB, R.id.imgTweeter, R.id.imgGPlus};
        int[] prefixes = {R.string.txt_url_facebook, R.string.txt_url_tweeter, R.string.txt_url_gplus};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            assertEquals(about.getString(prefixes[i]) + "com.solvoza.charginganimation", next(about).getDataString());
        }
        about.findViewById(R.id.txtYogeshDama).performClick();
        assertEquals("http://www.appmaker.example", next(about).getDataString());
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        // The home menu item works as the up arrow and finishes the screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void ratingAboveTwoOpensTheStoreLowerTheFeedbackAndCloseResetsTheLaunchCount() {
        // The rating popup launches the feedback popup from MyApplication.currentActivity, so a
        // plain activity is set there first and its started intents are read later in this test.
        MyApplication.currentActivity = open(Activity.class);
        RatingPopupActivity popup = open(RatingPopupActivity.class);
        RatingBar bar = (RatingBar) popup.findViewById(R.id.ratingbar);
        // The listener is called directly with fromUser true; a rating of 4 opens the store,
        // records isRateclicked and finishes the popup.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        assertEquals("market://details?id=com.solvoza.charginganimation", next(popup).getDataString());
        assertTrue(MyApplication.prefs.getBoolean("isRateclicked", false));
        assertTrue(popup.isFinishing());

        popup = open(RatingPopupActivity.class);
        bar = (RatingBar) popup.findViewById(R.id.ratingbar);
        // A rating of 2 does not open the store and launches the feedback popup from
        // currentActivity instead.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2, true);
        assertEquals(FeedbackPopupActivity.class.getName(), next(MyApplication.currentActivity).getComponent().getClassName());

        popup = open(RatingPopupActivity.class);
        // launch_count is set to 7 so that a reset to 0 on close can be told apart from the value
        // being left as it was.
        MyApplication.prefs.edit().putLong("launch_count", 7).commit();
        popup.findViewById(R.id.invite_friends_close).performClick();
        assertEquals(0, MyApplication.prefs.getLong("launch_count", -1));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void feedbackCloseThanksAndCloses() {
        FeedbackPopupActivity popup = open(FeedbackPopupActivity.class);
        popup.findViewById(R.id.invite_friends_close).performClick();
        // Closing the feedback popup shows a thanks toast with TOP gravity.
        assertEquals(popup.getString(R.string.txt_Thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void inviteFriendsSharesTheAppAndCloses() {
        InviteFriendsActivity popup = open(InviteFriendsActivity.class);
        popup.findViewById(R.id.invite_friends_invite).performClick();
        Intent chooser = next(popup);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Invite wraps an ACTION_SEND intent in a chooser, so the send intent is read from the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        popup.findViewById(R.id.invite_friends_close).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void communityJoinOpensThePageAndIsRemembered() {
        GoogleCommunityInviteActivity popup = open(GoogleCommunityInviteActivity.class);
        popup.findViewById(R.id.community_join).performClick();
        assertEquals("https://www.social.example/pg/sample-page/posts/", next(popup).getDataString());
        // Joining stores isGPlusclicked2, the flag that RulesTest sets to check that community
        // prompts stop.
        assertTrue(MyApplication.prefs.getBoolean("isGPlusclicked2", false));
        assertTrue(popup.isFinishing());

        popup = open(GoogleCommunityInviteActivity.class);
        popup.findViewById(R.id.invite_friends_close).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void moreAppsListsTheMakersAppsAndOpensTheTappedStorePage() {
        BhanuFamilyActivity family = open(BhanuFamilyActivity.class);
        ListView list = (ListView) family.findViewById(R.id.listFamilyApps);
        assertEquals(3, list.getAdapter().getCount());
        // The list holds three apps, and position 2, the last one, selects which store page opens.
        list.performItemClick(null, 2, 2);
        assertEquals("market://details?id=com.sampledev.smartnavbarfree", next(family).getDataString());
    }
}
