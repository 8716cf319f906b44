/*
 * Drives ChargeAnimService under Robolectric by posting sticky ACTION_BATTERY_CHANGED broadcasts,
 * starting the service, and then inspecting the view it adds to the WindowManagerGlobal view list.
 * Each test seeds MyApplication.prefs before starting the service, because the service reads the
 * size, position, rotation, transparency, text and file settings when it builds the overlay. Later
 * battery changes reach the service's receiver only after the main looper is idled, so state
 * changes are followed by an idle before any assertion. PositionPreviewTest reuses the static
 * helpers battery, overlay and glideModel, so their behaviour must stay stable.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Job 17: ChargeAnimService's overlay while charging, its battery text, redraw, stop and restart. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted by default, and the last test switches it off to cover the
        // denied path.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * A sticky broadcast is used so that a receiver registered later, when the service is created,
     * still gets this level, status and plug type at once; a plugged value of 0 means running on
     * battery.
     */
    static void battery(int level, int status, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** The views that the window manager really holds (a second add of the same view throws there). */
    static List<View> views() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    /** The overlay view that the service has added to the window manager. */
    static View overlay(Service service) {
        // Reads the service's private overlayView field by reflection and asserts that the window
        // manager really holds it, so a view that was built but never added fails here.
        View overlay = ReflectionHelpers.getField(service, "overlayView");
        assertTrue(views().contains(overlay));
        return overlay;
    }

    /** How many overlay windows the window manager holds. */
    static long overlayWindows() {
        // Counts windows by looking for the battery image inside each one, which marks overlay
        // windows whichever service added them.
        return views().stream().filter(v -> v.findViewById(R.id.imgBatteryBar) != null).count();
    }

    static Object glideModel(View overlay) {
        // The image view's tag holds the image request, and its model field is what was asked to
        // load; the tests compare it against a drawable id or a file path.
        return ReflectionHelpers.getField(overlay.findViewById(R.id.imgBatteryBar).getTag(), "model");
    }

    static ServiceController<ChargeAnimService> start() {
        // create() followed by startCommand(0, 1) runs onCreate and then one onStartCommand with
        // flags 0 and start id 1, like a single startService call.
        return Robolectric.buildService(ChargeAnimService.class).create().startCommand(0, 1);
    }

    @Test
    public void chargingOnAcShowsTheLoadingImageWithTheStoredSizePositionRotationAndTransparency() {
        // Rotation index 1 is expected to become 90 degrees and transparency 50 an alpha of 0.5;
        // PositionPreviewTest shows index 2 becoming 180 degrees.
        MyApplication.prefs.edit().putInt("animWidth", 200).putInt("animHeight", 300).putInt("animPositionX", 10)
                .putInt("animPositionY", 20).putInt("animRotateIndex", 1).putInt("transparency", 50).commit();
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        View overlay = overlay(start().get());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(300, params.height);
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        ImageView image = (ImageView) overlay.findViewById(R.id.imgBatteryBar);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(90f, image.getRotation(), 0);
        assertEquals(0.5f, image.getAlpha(), 0.001);
        // For AC charging with no AC file path set in this test, the image loads the bundled
        // loading drawable.
        assertEquals(Integer.valueOf(R.drawable.loading_splash), glideModel(overlay));
    }

    @Test
    public void usbChargingLoadsTheStoredUsbFileAndAMissingFileFallsBackToTheLoadingImage() throws Exception {
        // Only the file's existence and path matter to the assertion, so 100 zero bytes are
        // written.
        File file = new File(app.getFilesDir(), "usb.gif");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        MyApplication.prefs.edit().putString("currentanimfilepath_usb", file.getPath())
                .putString("currentanimfilepath_acpower", "/gone/ac.gif").commit();
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        // Canonical paths are compared because the model's string form may differ from getPath
        // while naming the same file.
        assertEquals(file.getCanonicalPath(), new File(glideModel(overlay(start().get())).toString()).getCanonicalPath());

        // The AC path names a file that does not exist, so the second start must fall back to the
        // loading drawable.
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(Integer.valueOf(R.drawable.loading_splash), glideModel(overlay(start().get())));
    }

    @Test
    public void batteryTextFollowsItsSettingsAndHidesWithTheImageWhenNotCharging() throws Exception {
        // With showPercentage false the text is the bare level with no percent sign, and textColor
        // is an ARGB int.
        MyApplication.prefs.edit().putBoolean("showBatteryText", true).putBoolean("showPercentage", false)
                .putInt("textColor", 0xFFFF0000).putInt("batteryTextSize", 20).commit();
        battery(42, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        View overlay = overlay(start().get());
        TextView text = (TextView) overlay.findViewById(R.id.txtMainText);
        assertEquals("42", text.getText().toString());
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        assertEquals(View.VISIBLE, text.getVisibility());

        Thread.sleep(100);
        battery(42, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // Idling the main looper delivers the discharging broadcast to the service before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Here the only-while-charging text setting is not set to false, so leaving charging hides
        // the text along with the image; the next test sets it to false to keep the text.
        assertEquals(View.GONE, overlay.findViewById(R.id.imgBatteryBar).getVisibility());
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void textStaysWhenNotChargingUnlessOnlyWhileChargingAndRedrawsOnBatteryChange() throws Exception {
        // With showTextOnlyWenCharging false the text stays visible while discharging, and with
        // showPercentage left unset it carries a percent sign, as in "42%".
        MyApplication.prefs.edit().putBoolean("showBatteryText", true).putBoolean("showTextOnlyWenCharging", false).commit();
        battery(42, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        View overlay = overlay(start().get());
        TextView text = (TextView) overlay.findViewById(R.id.txtMainText);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("42%", text.getText().toString());

        Thread.sleep(100);
        // The status is unchanged and only the level moves, which shows that the text is redrawn
        // on every battery change and not only when the charging state changes.
        battery(43, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("43%", text.getText().toString());
    }

    @Test
    public void turnedOffItRemovesTheOverlayAndDestroyedWhileOnItIsRestarted() {
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ServiceController<ChargeAnimService> controller = start();
        View overlay = overlay(controller.get());
        // Destroying the service while the app is enabled hides the overlay and requests a restart
        // through a service intent with the RestartSensor action.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(ChargeAnimService.class.getName(), restart.getComponent().getClassName());
        assertEquals("com.solvoza.charginganimation.RestartSensor", restart.getAction());

        assertEquals(View.GONE, overlay.getVisibility());
        // A second start builds a new overlay; once isAppEnabled is false, destroying the service
        // removes that view from the window manager and requests no restart.
        controller = start();
        View second = overlay(controller.get());
        MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(views().contains(second));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutOverlayPermissionNothingIsShown() {
        // When drawing over other apps is denied, the service must add no window and must leave
        // overlayView unassigned.
        ShadowSettings.setCanDrawOverlays(false);
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ChargeAnimService service = start().get();
        assertTrue(views().isEmpty());
        assertNull(ReflectionHelpers.getField(service, "overlayView"));
    }
}
