/*
 * Draws the charging animation and optional battery-level text in a non-touchable overlay window
 * while charging, and raises battery level alarms. onStartCommand enters the foreground on O and
 * later, checks overlay permission, registers a preference listener, builds the overlay through
 * showOverlay and registers a battery receiver. showOverlay reads the last battery broadcast, runs
 * checkBatteryAlarms, applies the size, position, rotation, text and transparency preferences and
 * loads the AC or USB animation. Preference changes rebuild the overlay at most once per 70 ms,
 * and the battery receiver triggers them by writing a timestamp. When destroyed, or when its task
 * is removed, an enabled service broadcasts a restart action.
 */
package com.solvoza.charginganimation;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public class ChargeAnimService extends Service {
    private BroadcastReceiver stateReceiver;
    /**
     * Registered once in onStartCommand and unregistered in onDestroy.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Inflated once and reused; hideOverlay sets it GONE, and it is only detached when the app is
     * disabled or the service is destroyed.
     */
    private View overlayView;
    private ImageView batteryImage;
    private TextView batteryText;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout.LayoutParams textLayoutParams;
    private DisplayMetrics metrics;
    private Intent batteryStatus;
    private IntentFilter batteryFilter;

    /**
     * These values are recomputed from the latest battery broadcast on every showOverlay call.
     */
    private int batteryLevel;
    private int batteryStatusCode;
    private int plugged;
    private boolean charging;
    private boolean acPlugged;
    private boolean usbPlugged;
    /**
     * True when the display is rotated 90 or 270 degrees; only evaluated when hideOnLandscape is
     * on.
     */
    private boolean landscape = false;
    int posX;
    int posY;
    int screenWidth;
    int screenHeight;
    /**
     * Time in milliseconds of the last preference change that led to a rebuild, used to throttle
     * rebuilds.
     */
    private long lastChangeTime = 0;
    private IntentFilter screenFilter;
    private final String redrawAction = "com.solvoza.charginganimation.action.redraw";
    private boolean redrawRequested = false;

    public ChargeAnimService() {
        stateReceiver = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops later preference writes from calling showOverlay while the
        // overlay is being torn down.
        MyApplication.prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        hideOverlay();
        removeOverlay();

        if( stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }

        if( batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }

        // Sends the RestartSensor broadcast only when the app is enabled; disabling the app
        // suppresses it.
        boolean appenabled = MyApplication.prefs.getBoolean("isAppEnabled", true);
        if(appenabled) {
            Intent broadcastIntent = new Intent("com.solvoza.charginganimation.RestartSensor");
            sendBroadcast(broadcastIntent);
        }
    }

    private void removeOverlay() {
        if(overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            }catch (Exception e){}
        }
    }

    // To hide icon
    private void hideOverlay() {
        boolean appenabled = MyApplication.prefs.getBoolean("isAppEnabled", true);

        if(!appenabled) {
            if(batteryImage != null) {
                batteryImage = null;
            }
            removeOverlay();
        } else  {
            if(overlayView != null) overlayView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Same enabled check and broadcast as onDestroy, sent when the user removes the app's
        // task.
        boolean appenabled = MyApplication.prefs.getBoolean("isAppEnabled", true);
        if(appenabled) {
            Intent broadcastIntent = new Intent("com.solvoza.charginganimation.RestartSensor");
            sendBroadcast(broadcastIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification.Builder notificationBuilder = new Notification.Builder(this, "com.solvoza.charginganimation.notification");
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            Notification notification = notificationBuilder.build();
            startForeground(92434, notification);
        }

        // Without overlay permission the window cannot be added, so the service shows a toast and
        // returns START_NOT_STICKY so it is not recreated after a kill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_floatingPermission), Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
                return START_NOT_STICKY;
            }
        }

        if(windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        // Removing before adding keeps a single registration across repeated start commands.
        MyApplication.prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        MyApplication.prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        if(screenFilter == null) {
            screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        }

        // showOverlay runs before the battery receiver exists and reads the sticky battery
        // broadcast itself.
        showOverlay(null);

        // The null check stops a second registration when onStartCommand runs again.
        if(batteryReceiver == null) {
            batteryReceiver =  new BatteryReceiver();
            IntentFilter batteryIntentFilter = new IntentFilter();
            batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(batteryReceiver, batteryIntentFilter);
        }
        return START_STICKY;
    }

    /**
     * Runs at most once per 30 minutes. Alarms are checked in list order: flag "Y" fires when the
     * level is below the alarm level, any other flag when it is above. Level 15 with alarm (Y, 20)
     * gives "below 20"; level 85 with alarm (N, 80) gives "above 80". Only the first match fires;
     * with no match, no time is stored.
     */
    private void checkBatteryAlarms(int batlevel) {

        long lastexectime = MyApplication.prefs.getLong("lastexecutedtime", 0);

        long currenttime = System.currentTimeMillis();
        // 30 * 60 * 1000 is 1,800,000 ms and fits in int; with the default stored time of 0 the
        // first check always proceeds.
        if(currenttime < lastexectime + (30 * 60 *1000)) {  // execute again after 30 min
            return;
        }

        ArrayList<Alarm> alist = Alarm.load();
        Alarm alarm;
        if (alist.size() > 0) {
            for (Iterator<Alarm> i = alist.iterator(); i.hasNext(); ) {
                alarm = i.next();
                // The flag comparison ignores case, and every other flag value takes the "above"
                // branch.
                if(alarm.getFlag().equalsIgnoreCase("Y")) {
                    if(batlevel < alarm.getLevel()) {
                        Toast.makeText(getApplicationContext(), "Battery went below " + alarm.getLevel(), Toast.LENGTH_LONG).show();

                        Intent intentservice = new Intent(this, AlarmAudioService.class);
                        intentservice.setAction("action_audio_play");

                        // AlarmAudioService calls startForeground itself, which is what
                        // startForegroundService requires on O and later.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intentservice);
                        } else {
                            startService(intentservice);
                        }

                        // Uses id 121212, the same id AlarmAudioService cancels when it receives
                        // its stop action.
                        if (MyApplication.prefs.getBoolean("isShowNotification", true))
                            NotificationHelper.getManager().notify(121212, NotificationHelper.buildNotification("Battery Level Alarm", "Battery went below " + alarm.getLevel()).build());

                        // commit writes synchronously, so the 30-minute window is in force before
                        // the next check can run.
                        MyApplication.prefs.edit().putLong("lastexecutedtime", System.currentTimeMillis()).commit();
                        // break limits each check to a single alarm even if several would match.
                        break;
                    }
                } else {
                    if(batlevel > alarm.getLevel()) {
                        Intent intentservice = new Intent(this, AlarmAudioService.class);
                        intentservice.setAction("action_audio_play");

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intentservice);
                        } else {
                            startService(intentservice);
                        }

                        Toast.makeText(getApplicationContext(), "Battery went above " + alarm.getLevel(), Toast.LENGTH_LONG).show();
                        if (MyApplication.prefs.getBoolean("isShowNotification", true))
                            NotificationHelper.getManager().notify(121212, NotificationHelper.buildNotification("Battery Level Alarm", "Battery went above " + alarm.getLevel()).build());

                        MyApplication.prefs.edit().putLong("lastexecutedtime", System.currentTimeMillis()).commit();
                        break;
                    }
                }
            }
        }
    }

    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This write fires preferenceListener on the same preferences, which is what rebuilds
            // the overlay after each battery or power broadcast.
            MyApplication.prefs.edit().putLong("batterychangetime", System.currentTimeMillis()).commit();
        }
    }

    /**
     * Held in a field because SharedPreferences keeps only weak references to registered
     * listeners.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // Changes arriving 70 ms or less after the last accepted one are dropped: with an
            // accepted change at 1000, changes at 1050 and 1070 are ignored and one at 1071
            // rebuilds. This also drops the nested change from checkBatteryAlarms' own write
            // during a rebuild.
            if(lastChangeTime + 70 < System.currentTimeMillis()) {
                lastChangeTime = System.currentTimeMillis();
                hideOverlay();
                showOverlay(null);
            }
        }
    };

    /**
     * With this key and a default of 1, batteryLevel is the raw EXTRA_LEVEL value, not divided by
     * EXTRA_SCALE.
     */
    private String levelKey = BatteryManager.EXTRA_LEVEL;

    // to display battery icon
    private void showOverlay(Intent statusIntent) {
        // One try with an empty catch wraps everything, so a failure leaves the overlay in
        // whatever state it had reached.
        try {
            boolean appenabled = MyApplication.prefs.getBoolean("isAppEnabled", true);
            // A disabled app gets the view fully removed by hideOverlay.
            if(!appenabled) {
                hideOverlay();
                return;
            }

            boolean hideOnLandscape = MyApplication.prefs.getBoolean("hideOnLandscape", false);
            if(hideOnLandscape) {
                // Rotation 90 or 270 counts as landscape, and the overlay is hidden until a later
                // rebuild finds a portrait rotation.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        landscape = true;
                        break;
                    default:
                        landscape = false;
                        break;
                }

                if(landscape) {
                    hideOverlay();
                    return;
                }
            }

            metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;

            // Both callers pass null, so the status is always read from the sticky
            // ACTION_BATTERY_CHANGED broadcast, which needs no receiver.
            batteryStatus = statusIntent;
            if(batteryStatus == null) {
                // Are we charging / charged?
                if(batteryFilter == null) {
                    batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }
                batteryStatus = registerReceiver(null, batteryFilter);
            }

            batteryLevel = batteryStatus.getIntExtra(levelKey, 1);
            // The alarm check runs on every rebuild; its own 30-minute limit keeps repeat rebuilds
            // from firing it again.
            checkBatteryAlarms(batteryLevel);

            if(overlayView == null) {
                LayoutInflater mInflater = LayoutInflater.from(this);
                overlayView = mInflater.inflate(R.layout.view_status_bar_battery, null);
            }

            batteryImage = overlayView.findViewById(R.id.imgBatteryBar);

            switch (MyApplication.prefs.getInt("animRotateIndex", 0)) {
                case 0:
                    batteryImage.setRotation(0);
                    break;
                case 1:
                    batteryImage.setRotation(90);
                    break;
                case 2:
                    batteryImage.setRotation(180);
                    break;
                case 3:
                    batteryImage.setRotation(270);
                    break;
            }

            int animWidth = MyApplication.prefs.getInt("animWidth", 100);
            int animHeight = MyApplication.prefs.getInt("animHeight", 100);
            posX = MyApplication.prefs.getInt("animPositionX", 0);
            posY = MyApplication.prefs.getInt("animPositionY", 0);
            batteryText = overlayView.findViewById(R.id.txtMainText);
            // Unlike the preview, FLAG_NOT_TOUCHABLE lets all touches pass through. A positive x
            // places the window absolutely from the top-left; otherwise it sits at bottom centre
            // with no offset and posY is ignored. Versions before O use TYPE_SYSTEM_OVERLAY.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                if (posX > 0) {
                    layoutParams = new WindowManager.LayoutParams(
                            animWidth, // width
                            animHeight, // height
                            posX, // x position
                            posY, // y position
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // top/left corner of the screen
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            animWidth, // width
                            animHeight, // height
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // bottom center of the screen
                }
            } else {
                if (posX > 0) {
                    layoutParams = new WindowManager.LayoutParams(
                            animWidth, // width
                            animHeight, // height
                            posX, // x position
                            posY, // y position
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // top/left corner of the screen
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            animWidth, // width
                            animHeight, // height
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // bottom center of the screen
                }
            }

            // Text appears only when showBatteryText is on; showPercentage picks "57%" or "57" for
            // a level of 57.
            if(MyApplication.prefs.getBoolean("showBatteryText", false)) {
                if(MyApplication.prefs.getBoolean("showPercentage", true)) {
                    batteryText.setText("" + batteryLevel + "%");
                } else {
                    batteryText.setText(String.valueOf(batteryLevel));
                }
                batteryText.setVisibility(View.VISIBLE);

                int tcolor = MyApplication.prefs.getInt("textColor", Color.BLACK);
                batteryText.setTextColor(tcolor);

                // The text is centred inside the overlay frame, with its colour and size (in sp,
                // default 9) taken from the preferences.
                textLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                textLayoutParams.gravity = Gravity.CENTER;

                // set the layout parameters
                batteryText.setLayoutParams(textLayoutParams);

                int tsize = MyApplication.prefs.getInt("batteryTextSize", 9);
                batteryText.setTextSize(tsize);
            } else {
                batteryText.setVisibility(View.GONE);
            }

            batteryStatusCode = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL counts as charging, so the animation stays visible when the battery is full
            // while still plugged in.
            charging = batteryStatusCode == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatusCode == BatteryManager.BATTERY_STATUS_FULL;

            String acfilepath = MyApplication.prefs.getString("currentanimfilepath_acpower", "");
            String usbfilepath = MyApplication.prefs.getString("currentanimfilepath_usb", "");

            // When not charging the animation is hidden, and showTextOnlyWenCharging (default
            // true) decides whether the text is hidden too.
            if(charging) {
            	batteryImage.setVisibility(View.VISIBLE);
            } else {
            	batteryImage.setVisibility(View.GONE);
                if(MyApplication.prefs.getBoolean("showBatteryText", false)) {
                    if(MyApplication.prefs.getBoolean("showTextOnlyWenCharging", true)) {
                        batteryText.setVisibility(View.GONE);
                    } else {
                        batteryText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Only AC or USB loads an animation; any other plug value loads nothing and leaves the
            // image with its current content.
            plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            acPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            usbPlugged = plugged == BatteryManager.BATTERY_PLUGGED_USB;

            if(acPlugged) {
                RequestBuilder<Drawable> requestBuilder;
                if(acfilepath.length() > 0) {
                    String[] parts = acfilepath.split("/");
                    int len = parts.length;
                    // Only the last path segment is kept and resolved under
                    // StorageUtil.getStorageDir; the length check covers a path made only of
                    // slashes.
                    if (len > 0) acfilepath = parts[len-1];

                    // Falls back to the placeholder drawable when StorageUtil does not accept the
                    // named file.
                    if (StorageUtil.hasValidFile(acfilepath, this)) {
                        String fullPath = StorageUtil.getStorageDir(this)+"/"+acfilepath;
                        requestBuilder = Glide.with(this).load(fullPath);
                    } else {
                        requestBuilder = Glide.with(this).load(R.drawable.loading_splash);
                    }
                } else {
                    requestBuilder = Glide.with(this).load(R.drawable.loading_splash);
                }
                requestBuilder.into(batteryImage);
            }

            if(usbPlugged) {
                RequestBuilder<Drawable> requestBuilder;
                if(usbfilepath.length() > 0) {
                    String[] parts = usbfilepath.split("/");
                    int len = parts.length;
                    if (len > 0) usbfilepath = parts[len-1];

                    if (StorageUtil.hasValidFile(usbfilepath, this)) {
                        String fullPath = StorageUtil.getStorageDir(this)+"/"+usbfilepath;
                        requestBuilder = Glide.with(this).load(fullPath);
                    } else {
                        requestBuilder = Glide.with(this).load(R.drawable.loading_splash);
                    }
                } else {
                    requestBuilder = Glide.with(this).load(R.drawable.loading_splash);
                }
                requestBuilder.into(batteryImage);
            }

            // The stored percentage goes through a float, so 40 becomes alpha 0.4.
            float alpha = MyApplication.prefs.getInt("transparency", 100);
            batteryImage.setAlpha(alpha/100);

            // The view is added only when not attached yet; on later rebuilds the attached view is
            // kept and only made visible again.
            if(overlayView != null && overlayView.getWindowToken() == null) {
                windowManager.addView(overlayView, layoutParams);
            }

            // Undoes the GONE set by hideOverlay at the start of a listener-driven rebuild.
            if(overlayView != null) overlayView.setVisibility(View.VISIBLE);


        } catch (Exception e){}

    }

}
