/*
 * Shows a draggable preview of the charging animation in a floating overlay window, sized, rotated
 * and faded according to the stored preferences. onStartCommand enters the foreground on O and
 * later, stops early when overlay permission is missing, gets the WindowManager, registers a power
 * receiver and calls showOverlay. showOverlay reads the last battery broadcast, picks the USB or
 * AC animation file, and adds or updates the overlay window. The touch listener moves the window
 * under the finger and writes the new position back to the same preferences showOverlay reads.
 * onDestroy hides and removes the overlay and unregisters the receiver.
 */
package com.solvoza.charginganimation;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class AnimPreviewService extends Service {
    /**
     * Inflated once and reused across start commands; a null window token shows whether it is
     * currently attached to the window manager.
     */
    private View overlayView;
    private ImageView batteryImage;
    private WindowManager windowManager;
    /**
     * Shared between showOverlay and the touch listener, which changes x, y and gravity and pushes
     * them with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private DisplayMetrics metrics;
    private Intent batteryIntent;
    private IntentFilter batteryFilter;
    private BroadcastReceiver receiver;
    /**
     * Window position in pixels, loaded from animPositionX and animPositionY and overwritten while
     * dragging.
     */
    int posX;
    int posY;
    /**
     * Half the overlay's size, used to centre the window on the finger while dragging.
     */
    int halfWidth;
    int halfHeight;
    int screenWidth;
    int screenHeight;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class PowerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // hideOverlay fully removes the view when the app is disabled and otherwise only hides it;
        // removeOverlay then detaches it in either case.
        hideOverlay();
        removeOverlay();

        // The receiver is registered lazily in onStartCommand and not at all when overlay
        // permission is missing, so it may still be null here.
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void removeOverlay() {
        if(overlayView != null) {
            try {
                // removeView throws when the view is not attached, for example after hideOverlay
                // already removed it; that exception is ignored.
                windowManager.removeView(overlayView);
            }catch (Exception e){}
        }
    }

    // To hide icon
    private void hideOverlay() {
        // Disabled app means full detachment; an enabled app only sets the view GONE, leaving it
        // attached.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification.Builder notificationBuilder = new Notification.Builder(this, "com.solvoza.charginganimation.notification");
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            Notification notification = notificationBuilder.build();
            startForeground(92434, notification);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission the window cannot be added, so the service shows a toast
            // and returns START_NOT_STICKY so it is not recreated after a kill.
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

        // The null check stops a second receiver from being registered when onStartCommand runs
        // again.
        if(receiver == null) {
            receiver =  new PowerReceiver();
            IntentFilter batteryIntentFilter = new IntentFilter();
            batteryIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(receiver, batteryIntentFilter);
        }

        showOverlay(null);

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    // To display icon
    private void showOverlay(Intent batteryStatus) {
        // All steps sit in one try with an empty catch, so any failure (such as a null battery
        // intent or a failing addView) leaves the overlay in whatever state it had reached.
        try {
            metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;

            batteryIntent = batteryStatus;
            if(batteryIntent == null) {
                // Are we charging / charged?
                if(batteryFilter == null) {
                    batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }
                // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the
                // last battery broadcast right away without subscribing to later ones.
                batteryIntent = registerReceiver(null, batteryFilter);
            }

            // Inflating only on the first call lets repeated start commands reuse the same view
            // instead of adding a second window.
            if(overlayView == null) {
                LayoutInflater mInflater = LayoutInflater.from(this);
                overlayView = mInflater.inflate(R.layout.preview_view_battery, null);
            }
            batteryImage = overlayView.findViewById(R.id.imgBatteryBar);

            // Index 0 to 3 maps to 0, 90, 180 or 270 degrees; any other value leaves the image's
            // current rotation unchanged.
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

            // Width and height default to 100 and are passed straight to the window layout as
            // pixels.
            int animWidth = MyApplication.prefs.getInt("animWidth", 100);
            int animHeight = MyApplication.prefs.getInt("animHeight", 100);
            posX = MyApplication.prefs.getInt("animPositionX", 0);
            posY = MyApplication.prefs.getInt("animPositionY", 0);
            // TYPE_APPLICATION_OVERLAY is the overlay type used on O and later, TYPE_PHONE before;
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach other apps while the
            // window still gets its own touches for dragging.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        animWidth, // width
                        animHeight, // height
                        posX, // x position
                        posY, // y position
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        animWidth, // width
                        animHeight, // height
                        posX, // x position
                        posY, // y position
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
            }

            // A stored x of 0 or less, the default, anchors the window at bottom centre where x
            // and y become offsets from that anchor; a positive x switches to top-left so x and y
            // are absolute screen coordinates.
            if(posX > 0) {
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // top/left corner of the screen
            } else {
                layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            }

            // Empty strings mean no animation was chosen for that power source, which leads to the
            // placeholder drawable below.
            String acfilepath = MyApplication.prefs.getString("currentanimfilepath_acpower", "");
            String usbfilepath = MyApplication.prefs.getString("currentanimfilepath_usb", "");

            batteryImage.setVisibility(View.VISIBLE);

            boolean usbCharge = false;
            boolean acCharge = false;
            // The placeholder is loaded first and replaced only for USB or AC charging, so any
            // other plug value, including -1 when unplugged, keeps it.
            Glide.with(this).load(R.drawable.loading_splash).into(batteryImage);
            int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            if (usbCharge) {
                RequestBuilder<Drawable> requestBuilder;
                if(usbfilepath.length() > 0) {
                    String[] parts = usbfilepath.split("/");
                    int len = parts.length;
                    // Only the last path segment is kept and resolved under
                    // StorageUtil.getStorageDir, so "a/b/anim.gif" becomes storageDir +
                    // "/anim.gif"; the length check covers a path made only of slashes, which
                    // splits into an empty array.
                    if (len > 0) usbfilepath = parts[len-1];

                    // Falls back to the placeholder when StorageUtil does not accept the named
                    // file.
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

            // USB and AC are distinct plug constants, so at most one of these two branches loads
            // an animation.
            if (acCharge) {
                RequestBuilder<Drawable> requestBuilder;
                if(acfilepath.length() > 0) {
                    String[] parts = acfilepath.split("/");
                    int len = parts.length;
                    if (len > 0) acfilepath = parts[len-1];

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

            // Transparency is stored as a percentage and converted through a float, so 60 becomes
            // alpha 0.6 instead of integer division giving 0.
            float alpha = MyApplication.prefs.getInt("transparency", 100);
            batteryImage.setAlpha(alpha/100);

            // A null window token means the view is not attached yet, so it is added; an attached
            // view gets the new parameters instead.
            if(overlayView != null && overlayView.getWindowToken() == null) {
                windowManager.addView(overlayView, layoutParams);
            } else {
                windowManager.updateViewLayout(overlayView, layoutParams);
            }

            if(overlayView != null) overlayView.setVisibility(View.VISIBLE);

            // To make the battery icon draggable
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motion) {
                    // On DOWN and MOVE the window is centred on the raw touch point: a 100 by 100
                    // view touched at (300, 500) moves to x 250, y 450. Gravity switches to
                    // top-left so these are absolute, and each position is committed so later
                    // previews and the charging overlay use it.
                    if (motion.getAction() == MotionEvent.ACTION_MOVE || motion.getAction() == MotionEvent.ACTION_DOWN) {
                        halfWidth = view.getWidth() / 2;
                        halfHeight = view.getHeight() / 2;

                        posX = (int) motion.getRawX() - halfWidth;
                        posY = (int) motion.getRawY() - halfHeight;

                        layoutParams.x = posX;
                        layoutParams.y = posY;
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        windowManager.updateViewLayout(overlayView, layoutParams);
                        MyApplication.prefs.edit().putInt("animPositionX", posX).commit();
                        MyApplication.prefs.edit().putInt("animPositionY", posY).commit();
                        // Returning true on DOWN keeps the MOVE events of the same gesture coming
                        // to this listener; other actions are not consumed.
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e){}
    }
}
