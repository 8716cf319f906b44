/*
 * Plays a looping alarm tone that is picked from a stored index, and stops it on request. The tone
 * is chosen in onCreate, and chosen again in onStartCommand when an earlier stop action has
 * released the player. An "action_audio_play" intent starts playback unless sound is turned off,
 * then schedules stopSelf after 30 seconds unless the do-not-stop preference is set. An
 * "action_audio_stop" intent cancels notification 121212, releases the player and stops the
 * service. onDestroy stops and releases any player that is still held.
 */
package com.solvoza.charginganimation;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class AlarmAudioService extends Service {
    /**
     * The one player shared by every start command; it is null after a stop action has released
     * it, which makes the next onStartCommand rebuild it.
     */
    private MediaPlayer mPlayer;

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Index 1 to 4 picks a specific raw tone; 0 (the default when unset) and any other value
        // fall through to the bleep tone.
        int audioSelection = MyApplication.prefs.getInt("deafult_alarm_tone_index", 0);
        if(audioSelection == 1) {
            mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_computer_magic);
        } else if(audioSelection == 2) {
            mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_doorbell);
        } else if(audioSelection == 3) {
            mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_ship_bell);
        } else if(audioSelection == 4) {
            mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_smoke_alarm);
        } else {
            mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_bleep);
        }
        // Looping keeps the tone sounding until the delayed stopSelf or a stop action ends it.
        mPlayer.setLooping(true);
        mPlayer.setVolume(100,100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Exceptions from stop or release are swallowed so teardown finishes even when the player
        // is in a state that rejects these calls.
        try {
            if (mPlayer != null) {
                if(mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
            }
        } catch (Exception e) {}
    }

    /**
     * Called by the system when the overall system is running low on memory.  Do not call this method directly.
     */
    @Override
    public void onLowMemory() {

    }

    /**
     * Called by the system every time a client explicitly starts the service by calling {@link Context#startService}. Do not call this method directly.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // On Android O and later, a service started through startForegroundService must call
        // startForeground, so a notification is posted here before anything else.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification.Builder notificationBuilder = new Notification.Builder(this, "com.solvoza.charginganimation.notification");
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            Notification notification = notificationBuilder.build();
            startForeground(98651, notification);
        }
        // Rebuilds the player with the same index rules as onCreate, because a stop action sets
        // mPlayer to null while this service instance can still receive later commands.
        if (mPlayer == null) {
            int audioSelection = MyApplication.prefs.getInt("deafult_alarm_tone_index", 0);
            if(audioSelection == 1) {
                mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_computer_magic);
            } else if(audioSelection == 2) {
                mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_doorbell);
            } else if(audioSelection == 3) {
                mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_ship_bell);
            } else if(audioSelection == 4) {
                mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_smoke_alarm);
            } else {
                mPlayer = MediaPlayer.create(AlarmAudioService.this,  R.raw.alarm_bleep);
            }
            mPlayer.setLooping(true);
            mPlayer.setVolume(100,100);
        }

        String action = intent.getAction();
        // equalsIgnoreCase makes the action match regardless of letter case.
        if(action.equalsIgnoreCase("action_audio_play")) {
            if (MyApplication.prefs.getBoolean("isPlaySound", true))
                mPlayer.start();
            // new Handler() binds to the looper of the thread running onStartCommand, the main
            // thread, so stopSelf runs there 30000 ms later and leads to onDestroy releasing the
            // player.
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    AlarmAudioService.this.stopSelf();
                }
            };
            // When isDoNotStopSound is true, no stop is scheduled and the tone loops until an
            // "action_audio_stop" intent arrives.
            if (!MyApplication.prefs.getBoolean("isDoNotStopSound", false))
                handler.postDelayed(r, 30000L);
        }

        if(action.equalsIgnoreCase("action_audio_stop")) {
            // Removes the battery alarm notification that ChargeAnimService.checkBatteryAlarms
            // posts under id 121212.
            NotificationHelper.cancel(121212);
            if(mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            if(mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            this.stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate this service after killing it.
        return Service.START_NOT_STICKY;
    }
}
