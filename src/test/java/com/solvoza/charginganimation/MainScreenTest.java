/*
 * Drives MainActivity with the overlay and storage permissions that setUp grants, clicking rows,
 * dialog buttons, drawer and menu items, then reads MyApplication.prefs and the activity and
 * service queues of the application shadow. start empties those queues after setup, so each check
 * sees only the intents of the step before it. A running ChargeAnimService is made with
 * OverlayTest's battery and start helpers at 50 percent on AC, and some tests destroy it before
 * the step that restarts it. press idles the main looper after each click so work posted by the
 * click runs before the checks.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 and 5 to 16: the main screen's rows, dialogs, drawer, menu and start prompts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        ShadowSettings.setCanDrawOverlays(true);
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowApp.clearNextStartedActivities();
        // Drains service starts queued during setup.
        while (shadowApp.getNextStartedService() != null) { }
        return activity;
    }

    private void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns null for a missing intent so assertEquals(null, ...) can check that no service
     * started.
     */
    private static String name(Intent service) {
        return service == null ? null : service.getComponent().getClassName();
    }

    /**
     * A dialog that is not a platform AlertDialog is cast to the support AlertDialog, which is how
     * the colour picker's dialog is pressed.
     */
    static void press(android.app.Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every seek dialog here (width, height, transparency, text size) uses the seekbar with id
     * seekbarTransparency.
     */
    private void answerSeekDialog(int progress) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbarTransparency)).setProgress(progress);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static ServiceController<ChargeAnimService> runService() {
        OverlayTest.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        return OverlayTest.start();
    }

    @Test
    public void radiosTurnTheAnimationOffAndOn() throws Exception {
        MainActivity activity = start();
        ServiceController<ChargeAnimService> running = runService();
        // The Normal radio turns the animation off, stops the service and checks rdNormal.
        click(activity, R.id.viewNormal);
        assertFalse(MyApplication.prefs.getBoolean("isAppEnabled", true));
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStoppedService()));
        assertTrue(((RadioButton) activity.findViewById(R.id.rdNormal)).isChecked());
        running.destroy();
        // With the animation off, answering the transparency dialog stores nothing that restarts
        // the service.
        click(activity, R.id.viewTransparency);
        answerSeekDialog(40);
        assertFalse(MyApplication.prefs.getBoolean("isAppEnabled", true));
        assertEquals(null, shadowApp.getNextStartedService());

        Thread.sleep(100);
        // The Android P style radio turns the animation on and starts the service.
        click(activity, R.id.viewAndroidPStyle);
        assertTrue(MyApplication.prefs.getBoolean("isAppEnabled", false));
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStartedService()));
        assertFalse(((RadioButton) activity.findViewById(R.id.rdNormal)).isChecked());
        runService();
        // After the earlier instance was destroyed and a new one started, one overlay window is
        // expected.
        assertEquals(1, OverlayTest.overlayWindows());
    }

    @Test
    public void withoutOverlayPermissionTheDialogLeadsToTheSettingAndTheReturnSetsTheRadios() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_floatingPermission), shadowOf(dialog).getMessage());
        // OK on the overlay-permission dialog opens the system overlay setting for a result.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent setting = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", setting.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        while (shadowApp.getNextStartedService() != null) { }
        // On return, with request code 1234, result code 0 and the permission now granted, the
        // Android P style radio is checked and the service started.
        activity.onActivityResult(1234, 0, null);
        assertTrue(((RadioButton) activity.findViewById(R.id.rdAndroidPStyle)).isChecked());
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStartedService()));
    }

    @Test
    public void sizeTransparencyAndTextSizeDialogsStoreTheirValues() {
        MainActivity activity = start();
        // The width row stops the service before its dialog; OK stores 250 and starts the service
        // again.
        click(activity, R.id.viewAnimWidth);
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStoppedService()));
        answerSeekDialog(250);
        assertEquals(250, MyApplication.prefs.getInt("animWidth", 0));
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStartedService()));

        ServiceController<ChargeAnimService> running = runService();
        click(activity, R.id.viewAnimHeight);
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStoppedService()));
        running.destroy();
        answerSeekDialog(300);
        assertEquals(300, MyApplication.prefs.getInt("animHeight", 0));
        assertEquals(ChargeAnimService.class.getName(), name(shadowApp.getNextStartedService()));
        // The stored height of 300 becomes the overlay's layout height on the next start.
        assertEquals(300, OverlayTest.overlay(runService().get()).getLayoutParams().height);

        click(activity, R.id.viewTransparency);
        answerSeekDialog(40);
        assertEquals(40, MyApplication.prefs.getInt("transparency", 0));

        // The text-size row is hidden until battery text is on, so that switch is turned on first.
        click(activity, R.id.viewShowBatteryPercantage);
        click(activity, R.id.viewTextSize);
        answerSeekDialog(20);
        assertEquals(20, MyApplication.prefs.getInt("batteryTextSize", 0));
    }

    @Test
    public void batteryTextSwitchesStoreAndShowTheTextOptions() {
        MainActivity activity = start();
        // Text options stay GONE until showBatteryText is on.
        assertEquals(View.GONE, activity.findViewById(R.id.viewTextSize).getVisibility());
        click(activity, R.id.viewShowBatteryPercantage);
        assertTrue(MyApplication.prefs.getBoolean("showBatteryText", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewTextSize).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewTextColor).getVisibility());

        click(activity, R.id.viewShowPercentage);
        assertFalse(MyApplication.prefs.getBoolean("showPercentage", true));
        // The row and its checkbox toggle the same showPercentage value, so two taps bring it back
        // to true.
        click(activity, R.id.chkShowPercantage);
        assertTrue(MyApplication.prefs.getBoolean("showPercentage", false));

        click(activity, R.id.viewShowOnlyOnCharging);
        assertFalse(MyApplication.prefs.getBoolean("showTextOnlyWenCharging", true));

        click(activity, R.id.chkShowBatteryPercantage);
        // Turning battery text off hides the percentage row again.
        assertFalse(MyApplication.prefs.getBoolean("showBatteryText", true));
        assertEquals(View.GONE, activity.findViewById(R.id.viewShowPercentage).getVisibility());
    }

    @Test
    public void colourPickerStoresTheColourAndResetRestoresPrimary() {
        MainActivity activity = start();
        click(activity, R.id.viewTextColor);
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("color-picker-dialog");
        // The picker's colour is set by reflection before OK, which stores it as textColor.
        ReflectionHelpers.setField(picker, "color", 0xFF00FF00);
        press(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xFF00FF00, MyApplication.prefs.getInt("textColor", 0));

        click(activity, R.id.imgResetTextColor);
        // Reset stores the app's primary colour, not zero.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), MyApplication.prefs.getInt("textColor", 0));
    }

    @Test
    public void rotateAndPositionRowsOpenThePreviewWithTheAnimationOff() {
        MainActivity activity = start();
        click(activity, R.id.viewRotate);
        // Both rows open PositionPreviewActivity, and the rotate row turns the animation off
        // first.
        assertFalse(MyApplication.prefs.getBoolean("isAppEnabled", true));
        assertEquals(PositionPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.viewPosition);
        assertEquals(PositionPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndIntents() {
        MainActivity activity = start();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // expected pairs index by index with items; chooser and view intents carry no component,
        // so their action is compared instead.
        String[] expected = {SettingActivity.class.getName(), aboutAppActivity.class.getName(),
                Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER,
                com.solvoza.charginganimation.marketing.BhanuFamilyActivity.class.getName()};
        int[] items = {R.id.nav_setting, R.id.nav_about, R.id.nav_sendsuggestion, R.id.nav_rateus, R.id.nav_share, R.id.nav_moreapps};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
        nav.findViewById(R.id.viewJoinGPlus).performClick();
        // The drawer's join view opens the same community page as the community invite popup.
        assertEquals("https://www.social.example/pg/sample-page/posts/", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, a start with no matching activity fails, and the app shows
        // its not-available toasts.
        shadowApp.checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_sendsuggestion, 0);
        assertEquals(activity.getString(R.string.txt_EMailNA), ShadowToast.getTextOfLatestToast());
        nav.getMenu().performIdentifierAction(R.id.nav_rateus, 0);
        assertEquals(activity.getString(R.string.txt_MarketNA), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuOpensMoreAppsSuggestionAndRating() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuItem_BhanuFamily);
        assertEquals(com.solvoza.charginganimation.marketing.BhanuFamilyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuItemSuggestion);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.menuItem_RateUs);
        // Rate Us opens the store page for this app's package.
        assertEquals("market://details?id=com.solvoza.charginganimation", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storagePermissionIsExplainedRequestedAndItsRefusalExplained() {
        // With storage denied, the launch shows the explanation dialog, and OK requests the
        // permission.
        shadowApp.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_storage_permisson), shadowOf(explanation).getMessage());
        press(explanation, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ShadowAlertDialog.reset();
        // A denied result (-1) for request code 1234 shows the explanation again; the reset before
        // it ensures the dialog checked is the new one.
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(activity.getString(R.string.txt_storage_permisson), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
