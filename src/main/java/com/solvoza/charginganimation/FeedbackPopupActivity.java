/*
 * Shows the feedback popup as a window without a title bar and resets the stored launch_count to
 * zero when it opens; tapping the close view shows a thanks toast at the top of the screen and
 * finishes the activity.
 */
package com.solvoza.charginganimation;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class FeedbackPopupActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, which is why it is called first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_popup);
        
        // commit writes the reset synchronously, before the user can interact with the popup.
        MyApplication.prefs.edit().putLong("launch_count", 0).commit();

        View popupClose = findViewById(R.id.invite_friends_close);
        popupClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Toast toast = Toast.makeText( FeedbackPopupActivity.this, getString(R.string.txt_Thanks), Toast.LENGTH_LONG);
                toast.setGravity( Gravity.TOP, 0, 0 );
                toast.show();
				finish();
			}
		});
	}

}
