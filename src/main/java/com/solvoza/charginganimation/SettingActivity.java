/*
 * Settings screen in which every row and switch shares one onClick handler that writes the chosen
 * value straight into MyApplication.prefs. setupViews loads each switch from the same key with the
 * same default the rest of the screen assumes: notifications and sound on, do-not-stop-sound off.
 * The alarm tone picker previews the chosen sound through one shared MediaPlayer field, which is
 * released before the next preview starts. The remaining rows open the store, the share sheet,
 * email or the alarm-level fragment through IntentHelper and AlarmSettingFragment.
 */
package com.solvoza.charginganimation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each switch sits inside a layout row, and tapping either the row or the switch changes the
     * same preference; see onClick.
     */
    private SwitchCompat notificationSwitch, playSoundSwitch, doNotStopSoundSwitch;
    private RelativeLayout notificationLayout, playSoundLayout, doNotStopSoundLayout;
    private LinearLayout timerToneLayout, alarmForLevelsLayout, rateLayout, shareLayout, moreAppsLayout, suggestionsLayout,ad0Layout;
    private LinearLayout ad1Layout;
    private ImageView adImageView;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status and navigation bar colors can only be set from API 21 onward, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be on for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(R.color.colorPrimaryDark);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
        setContentView(R.layout.setting_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.txt_settings);
        setupViews();
    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and is handled like Back, which
        // finishes back to the calling screen.
        if (id == android.R.id.home) {
            SettingActivity.this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Holds the tone being previewed and is null when nothing plays, so a new choice can stop and
     * free the old player before creating another.
     */
    private MediaPlayer mediaPlayer;
    private void setupViews(){
        adImageView=(ImageView) findViewById(R.id.imgAd0);
        adImageView.setOnClickListener(SettingActivity.this);
        // The image loads asynchronously, and the view already responds to clicks before the image
        // arrives.
        Glide.with(this).load("https://i.imgur.com/Y87yuPU.png").into(adImageView);

        ad0Layout = (LinearLayout) findViewById(R.id.viewAd0);
        ad0Layout.setOnClickListener(SettingActivity.this);
        adImageView.setOnClickListener(SettingActivity.this);
        timerToneLayout = (LinearLayout) findViewById(R.id.viewDefaultTimerTone);
        timerToneLayout.setOnClickListener(this);
        alarmForLevelsLayout = (LinearLayout) findViewById(R.id.viewAlarmForLevels);
        alarmForLevelsLayout.setOnClickListener(this);

        ad1Layout = (LinearLayout) findViewById(R.id.viewAd1);
        ad1Layout.setOnClickListener(SettingActivity.this);

        notificationLayout = (RelativeLayout) findViewById(R.id.viewNotification);
        notificationLayout.setOnClickListener(this);
        notificationSwitch = (SwitchCompat) findViewById(R.id.chkNotification);
        notificationSwitch.setOnClickListener(this);
        // These defaults (true here, true for sound, false for do-not-stop) decide what each
        // switch shows until the user has saved a value.
        notificationSwitch.setChecked(MyApplication.prefs.getBoolean("isShowNotification",true));

        playSoundLayout = (RelativeLayout) findViewById(R.id.viewPlaySound);
        playSoundLayout.setOnClickListener(this);
        playSoundSwitch = (SwitchCompat) findViewById(R.id.chkPlaySound);
        playSoundSwitch.setOnClickListener(this);
        playSoundSwitch.setChecked(MyApplication.prefs.getBoolean("isPlaySound",true));

        doNotStopSoundLayout=(RelativeLayout) findViewById(R.id.viewDoNotStopSound);
        doNotStopSoundLayout.setOnClickListener(this);
        doNotStopSoundSwitch = (SwitchCompat) findViewById(R.id.chkDoNotStopSound);
        doNotStopSoundSwitch.setOnClickListener(this);
        doNotStopSoundSwitch.setChecked(MyApplication.prefs.getBoolean("isDoNotStopSound",false));

        moreAppsLayout = (LinearLayout) findViewById(R.id.viewMoreApps);
        moreAppsLayout.setOnClickListener(this);

        rateLayout = (LinearLayout) findViewById(R.id.viewRate);
        rateLayout.setOnClickListener(this);

        shareLayout = (LinearLayout) findViewById(R.id.viewShare);
        shareLayout.setOnClickListener(this);

        suggestionsLayout = (LinearLayout) findViewById(R.id.viewSuggestions);
        suggestionsLayout.setOnClickListener(this);

        // Looks up this app's own versionName and appends it to the label; getPackageInfo declares
        // a checked NameNotFoundException, and in that case the label ends in "?" instead.
        TextView version = (TextView) findViewById(R.id.txtVersion);
        try {
            String pkg = getApplicationContext().getPackageName();
            version.setText(getString(R.string.txt_Version) + getApplicationContext().getPackageManager().getPackageInfo(pkg, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText(getString(R.string.txt_Version) + "?");
        }
    }
    public void showAlarmToneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.txt_alarmToneDesc));
        // Each adapter position becomes the stored tone index: 0 Bleep, 1 Computer Magic, 2 Door
        // bell, 3 Ship bell, 4 Smoke alarm. Reordering these adds would change which sound each
        // saved index plays.
        final ArrayAdapter<String> toneAdapter = new ArrayAdapter<String>(SettingActivity.this, android.R.layout.select_dialog_singlechoice);
        toneAdapter.add("Bleep");
        toneAdapter.add("Computer Magic");
        toneAdapter.add("Door bell");
        toneAdapter.add("Ship bell");
        toneAdapter.add("Smoke alarm");

        builder.setNegativeButton(getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(toneAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops and releases a preview that is still playing, so two tones never overlap;
                // a preview that already finished was released and set to null by its completion
                // listener.
                if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer=null;
                }

                // The index is saved, then read back for the switch. For example, tapping Ship
                // bell stores 3 and plays alarm_ship_bell.
                MyApplication.prefs.edit().putInt("deafult_alarm_tone_index",which).commit();

                switch (MyApplication.prefs.getInt("deafult_alarm_tone_index",0)) {
                    case 0:
                        mediaPlayer=MediaPlayer.create(SettingActivity.this,R.raw.alarm_bleep);
                        break;
                    case 1:
                        mediaPlayer=MediaPlayer.create(SettingActivity.this,R.raw.alarm_computer_magic);
                        break;
                    case 2:
                        mediaPlayer=MediaPlayer.create(SettingActivity.this,R.raw.alarm_doorbell);
                        break;
                    case 3:
                        mediaPlayer=MediaPlayer.create(SettingActivity.this,R.raw.alarm_ship_bell);
                        break;
                    case 4:
                        mediaPlayer=MediaPlayer.create(SettingActivity.this,R.raw.alarm_smoke_alarm);
                        break;
                    // Never reached with the five listed tones; any other index plays the bleep
                    // sound.
                    default:
                        mediaPlayer=MediaPlayer.create(SettingActivity.this,R.raw.alarm_bleep);
                        break;
                }

                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(100,100);
                mediaPlayer.start();

                // The single play is not looped, so completion is its natural end; releasing here
                // frees the player, and setting the field to null lets the next choice skip the
                // stop step.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if(mediaPlayer!=null && mediaPlayer.isPlaying())
                            mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer=null;
                    }
                });
            }
        });
        builder.show();
    }
    @Override
    public void onClick(View view) {
        // Row ids and switch ids share this handler. A row tap flips its switch and then falls
        // through into the switch's case, so both paths save the switch's current checked state in
        // one place.
        String pkg = "";
        switch (view.getId()) {
            case R.id.imgAd0:
            case R.id.viewAd0:
                pkg = "com.examplestudio.appssalesfree";
                IntentHelper.openMarketApp(pkg ,this);
                break;
            case R.id.viewAd1:
                pkg = "com.sampledev.smartnavbarfree";
                IntentHelper.openMarketApp(pkg ,this);
                break;
            case R.id.viewDefaultTimerTone:
                showAlarmToneDialog();
                break;
            case R.id.viewAlarmForLevels:
                MyApplication.prefs.edit().putLong("lastexecutedtime", 0).commit();
                AlarmSettingFragment alarmsListFragment = new AlarmSettingFragment();
                alarmsListFragment.show(getFragmentManager(), alarmsListFragment.getClass().getName());
                break;
            case R.id.viewNotification:
                // There is no break here: control continues into the chkNotification case, which
                // saves the state just flipped. The sound and do-not-stop rows below work the same
                // way.
                notificationSwitch.setChecked(!notificationSwitch.isChecked());

            // Reached directly when the switch itself is tapped; the switch has already toggled,
            // so isChecked returns the new value.
            case R.id.chkNotification:
                MyApplication.prefs.edit().putBoolean("isShowNotification",notificationSwitch.isChecked()).commit();
                break;

            case R.id.viewPlaySound:
                playSoundSwitch.setChecked(!playSoundSwitch.isChecked());

            case R.id.chkPlaySound:
                MyApplication.prefs.edit().putBoolean("isPlaySound",playSoundSwitch.isChecked()).commit();
                break;

            case R.id.viewDoNotStopSound:
                doNotStopSoundSwitch.setChecked(!doNotStopSoundSwitch.isChecked());

            case R.id.chkDoNotStopSound:
                MyApplication.prefs.edit().putBoolean("isDoNotStopSound",doNotStopSoundSwitch.isChecked()).commit();
                break;
            case R.id.viewMoreApps:
                IntentHelper.showFamilyApps(this);
                break;
            case R.id.viewRate:
                IntentHelper.rateApp(this);
                // Sets the same isRateclicked flag that RatingPopupActivity sets after a rating.
                MyApplication.prefs.edit().putBoolean("isRateclicked", true).commit();
                break;
            case R.id.viewShare:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The shared text is a store link built from this app's own package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + MyApplication.appContext.getPackageName());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.txt_Sharevia)));
                break;
            case R.id.viewSuggestions:
                IntentHelper.sendEmail(this);
                break;
        }
    }
}
