/*
 * Lets the user choose the rotation of the charging animation while AnimPreviewService displays
 * it. Opening the screen stops ChargeAnimService and starts the preview. Rotate advances the
 * stored animRotateIndex and restarts the preview. Done turns isAppEnabled on, swaps the preview
 * back for ChargeAnimService and closes the screen.
 */
package com.solvoza.charginganimation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class PositionPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDone:
                // commit writes synchronously, so the flag is already stored before
                // ChargeAnimService is started on the following lines.
                MyApplication.prefs.edit().putBoolean("isAppEnabled",true).commit();
                stopService(new Intent(this,AnimPreviewService.class));
                startService(new Intent(this, ChargeAnimService.class));
                finish();
                break;
            case R.id.btnRotate:
                // cycle through the four rotation positions
                int rotateIndex = MyApplication.prefs.getInt("animRotateIndex",0);
                // Steps 0 to 1, 1 to 2, 2 to 3 and 3 back to 0; a stored value outside 0 to 3
                // matches no case and stays unchanged.
                switch (rotateIndex) {
                    case 0:
                        MyApplication.prefs.edit().putInt("animRotateIndex",1).commit();
                        break;
                    case 1:
                        MyApplication.prefs.edit().putInt("animRotateIndex",2).commit();
                        break;
                    case 2:
                        MyApplication.prefs.edit().putInt("animRotateIndex",3).commit();
                        break;
                    case 3:
                        MyApplication.prefs.edit().putInt("animRotateIndex",0).commit();
                        break;
                }
                // Starting a service that is already running only delivers another start command,
                // so it is stopped first and a new instance comes up after the index has been
                // committed.
                stopService(new Intent(this,AnimPreviewService.class));
                startService(new Intent(this, AnimPreviewService.class));
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position_preview);
        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
        Button btnRotate = (Button) findViewById(R.id.btnRotate);
        btnRotate.setOnClickListener(this);

        stopService(new Intent(this,ChargeAnimService.class));
        startService(new Intent(this,AnimPreviewService.class));
    }
}
