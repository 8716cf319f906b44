/*
 * Popup opened by IntentHelper.maybeAskInvite on the 16th start: its invite button shares the app
 * through IntentHelper.shareApp, and its close view closes it.
 */
package com.solvoza.charginganimation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class InviteFriendsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite_friends_popup);

        findViewById(R.id.invite_friends_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.shareApp(InviteFriendsActivity.this);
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
