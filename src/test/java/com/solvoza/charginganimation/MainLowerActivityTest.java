/*
 * Runs one long scenario on MainLowerActivity with overlay and storage permission granted, reusing
 * MainScreenTest.press to tap dialog buttons and reading MyApplication.prefs after each step. The
 * started or stopped service queue is drained before a step whenever the check must see only that
 * step's intent. The colour picker's choice is made by writing its private color field before its
 * positive button is pressed.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The main screen on old phones (MainLowerActivity) offers the same rows, dialogs, picker and drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainLowerActivityTest {

    @Test
    public void lowerMainScreenOffersTheSameSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainLowerActivity activity = Robolectric.buildActivity(MainLowerActivity.class).setup().get();
        assertEquals("Charging animation : USB charging",
                ((TextView) activity.findViewById(R.id.txtChargingAnimationUSB)).getText().toString());

        // Drains the stops queued during setup so the next check sees the one the height row
        // causes.
        while (shadowOf(activity).getNextStoppedService() != null) { }
        activity.findViewById(R.id.viewAnimHeight).performClick();
        // The height row stops ChargeAnimService before its dialog is answered.
        assertEquals(ChargeAnimService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbarTransparency)).setProgress(300);
        MainScreenTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK stores the seekbar value and turns the animation back on.
        assertEquals(300, MyApplication.prefs.getInt("animHeight", 0));
        assertTrue(MyApplication.prefs.getBoolean("isAppEnabled", false));

        activity.findViewById(R.id.viewChargingAnimation).performClick();
        // Opening the animation picker turns the animation off while it is shown.
        assertFalse(MyApplication.prefs.getBoolean("isAppEnabled", true));
        while (shadowOf(activity).getNextStartedService() != null) { }
        // Cancelling the picker turns the animation back on and starts the service; starts queued
        // by the row tap were drained first.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.prefs.getBoolean("isAppEnabled", false));
        assertEquals(ChargeAnimService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.viewNormal).performClick();
        // The Normal radio turns the animation off, and answering the transparency dialog with
        // Cancel keeps it off and starts no service.
        assertFalse(MyApplication.prefs.getBoolean("isAppEnabled", true));
        activity.findViewById(R.id.viewTransparency).performClick();
        MainScreenTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MyApplication.prefs.getBoolean("isAppEnabled", true));
        assertEquals(null, shadowOf(activity).getNextStartedService());

        activity.findViewById(R.id.viewTextColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("color-picker-dialog");
        // The picker's colour is set by reflection before OK, which must store it as textColor.
        ReflectionHelpers.setField(picker, "color", 0xFF0000FF);
        MainScreenTest.press(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xFF0000FF, MyApplication.prefs.getInt("textColor", 0));

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // About in the drawer opens aboutAppActivity, and Rate Us in the options menu opens a
        // market: address.
        assertEquals(aboutAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuItem_RateUs);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));
    }
}
