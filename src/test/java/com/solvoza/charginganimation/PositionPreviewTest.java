/*
 * Tests the position preview screen and the preview overlay service that runs while the charging
 * overlay is stopped. Opening the screen stops ChargeAnimService and starts AnimPreviewService.
 * Each rotate press stores a new index and restarts the preview, and done re-enables the app,
 * swaps the two services back and finishes the screen. Dragging is tested directly on the preview
 * service's overlay, using OverlayTest's helpers for the battery broadcast, the added view and the
 * loaded image.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Job 13: PositionPreviewActivity with the preview overlay (AnimPreviewService), rotate, drag, done. */
@RunWith(RobolectricTestRunner.class)
public class PositionPreviewTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private String nextStarted() {
        // Pops the oldest started-service intent and returns its class name, so each call consumes
        // one intent.
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void previewRotatesThroughFourStepsAndDoneTurnsTheAnimationBackOn() {
        // The app starts disabled so that the done button's change of isAppEnabled to true can be
        // seen.
        MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
        PositionPreviewActivity activity = Robolectric.buildActivity(PositionPreviewActivity.class).setup().get();
        assertEquals(ChargeAnimService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AnimPreviewService.class.getName(), nextStarted());

        // The rotate index moves one step per press and wraps from 3 back to 0; each press also
        // stops and restarts the preview service.
        int[] expected = {1, 2, 3, 0};
        for (int index : expected) {
            activity.findViewById(R.id.btnRotate).performClick();
            assertEquals(index, MyApplication.prefs.getInt("animRotateIndex", -1));
            assertEquals(AnimPreviewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(AnimPreviewService.class.getName(), nextStarted());
        }
        // A stored index of 7, outside 0 to 3, stays unchanged after a press; the service queues
        // are then drained so the next checks see only what done causes.
        MyApplication.prefs.edit().putInt("animRotateIndex", 7).commit();
        activity.findViewById(R.id.btnRotate).performClick();
        assertEquals(7, MyApplication.prefs.getInt("animRotateIndex", -1));
        shadowOf(app).clearStartedServices();
        shadowOf(app).getNextStoppedService();

        activity.findViewById(R.id.btnDone).performClick();
        assertTrue(MyApplication.prefs.getBoolean("isAppEnabled", false));
        assertEquals(AnimPreviewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ChargeAnimService.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewOverlayHasTheStoredSizeAndDraggingStoresItsPosition() {
        MyApplication.prefs.edit().putInt("animWidth", 150).putInt("animHeight", 300).putInt("animRotateIndex", 2).commit();
        OverlayTest.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        AnimPreviewService service = Robolectric.buildService(AnimPreviewService.class).create().startCommand(0, 1).get();
        View overlay = OverlayTest.overlay(service);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(150, params.width);
        assertEquals(300, params.height);
        // Rotation index 2 is drawn as 180 degrees.
        assertEquals(180f, overlay.findViewById(R.id.imgBatteryBar).getRotation(), 0);
        assertEquals(Integer.valueOf(R.drawable.loading_splash), OverlayTest.glideModel(overlay));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_MOVE at raw point (400, 500) stores a position of the point minus half
        // the view's width and height, which centres the overlay under the finger.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 400, 500, 0));
        int x = 400 - overlay.getWidth() / 2;
        assertEquals(x, MyApplication.prefs.getInt("animPositionX", 0));
        assertEquals(500 - overlay.getHeight() / 2, MyApplication.prefs.getInt("animPositionY", 0));
        params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(x, params.x);
        // TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner, the same
        // frame as the stored position.
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
    }
}
