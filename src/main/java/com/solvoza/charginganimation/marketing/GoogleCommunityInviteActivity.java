/*
 * Popup opened by IntentHelper.maybeShowCommunityInvite on the 2nd and 9th start: join opens the
 * community page that MainActivity's drawer link opens and stores isGPlusclicked2, so that the
 * invite is not shown again; close closes it.
 */
package com.solvoza.charginganimation.marketing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solvoza.charginganimation.IntentHelper;
import com.solvoza.charginganimation.MyApplication;
import com.solvoza.charginganimation.R;

public class GoogleCommunityInviteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.community_invite_popup);

        findViewById(R.id.community_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.prefs.edit().putBoolean("isGPlusclicked2", true).commit();
                IntentHelper.openUrl("https://www.social.example/pg/sample-page/posts/", GoogleCommunityInviteActivity.this);
                finish();
            }
        });
        findViewById(R.id.invite_friends_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
