/*
 * Shows a rating prompt. It resets launch_count to 0 both when it opens and when it is closed. Any
 * change on the rating bar sets isRateclicked and then closes the popup.
 */
package com.solvoza.charginganimation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

public class RatingPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_popup);
        MyApplication.prefs.edit().putLong("launch_count", 0).commit();
        findViewById(R.id.invite_friends_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApplication.prefs.edit().putLong("launch_count", 0).commit();
                finish();
            }
        });

        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                MyApplication.prefs.edit().putBoolean("isRateclicked", true).commit();
                // Only a user-made rating above 2, such as 3 or 2.5, goes to rateApp. Lower
                // ratings and changes not made by the user open the feedback popup on
                // MyApplication.currentActivity instead, because this popup finishes right after.
                if (fromUser && rating > 2) {
                    IntentHelper.rateApp(RatingPopupActivity.this);
                } else {
                    IntentHelper.openFeedbackPopup(MyApplication.currentActivity);
                }
                finish();
            }
        });

    }
}
