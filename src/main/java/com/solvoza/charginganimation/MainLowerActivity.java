/*
 * Drives the main settings screen for a charging animation overlay that runs as ChargeAnimService.
 * Each choice is written at once to the shared preferences in MyApplication.prefs, which the
 * service is expected to read. The "isAppEnabled" flag and the androidPStyle radio together decide
 * whether the service runs. Before a size, transparency, text-size or animation dialog opens, the
 * service is stopped, and closing the dialog with either button calls enableService, which
 * restarts it only while that radio is checked. Starting the service on Android M and later needs
 * the overlay permission, and opening a full-screen preview needs storage permission; both are
 * requested through dialogs whose answers come back through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.solvoza.charginganimation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

/**
 * Serves as its own click listener for every settings row and switch, as the drawer item listener,
 * and as the receiver of the color picker's result.
 */
public class MainLowerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        ColorPickerDialogListener {
    /**
     * Shows the loading splash at first, then the animation picked last, loaded with Glide.
     */
    private ImageView headerImage;
    private DrawerLayout drawerLayout;
    /**
     * Kept as a field so the grid's item click listener, built before the dialog exists, can
     * dismiss the dialog after a pick.
     */
    private AlertDialog animationDialog = null;
    private RelativeLayout normalView;
    /**
     * The radio group is built by hand from normalRadio and androidPStyleRadio; the click handlers
     * and applyServiceState keep exactly one of them checked.
     */
    private RelativeLayout androidPStyleView;
    private RadioButton normalRadio;
    private RadioButton androidPStyleRadio;

    private LinearLayout chargingAnimationView;
    private LinearLayout animWidthView;
    private LinearLayout animHeightView;
    private RelativeLayout showBatteryPercentView;
    private RelativeLayout showOnlyChargingView;
    private LinearLayout textSizeView;
    private LinearLayout transparencyView;
    private SwitchCompat batteryPercentSwitch;
    private SwitchCompat showOnlyChargingSwitch;
    private TextView powerText;
    private TextView usbText;
    private RelativeLayout textColorView;
    private ImageView textColorPreview;
    private ImageView resetTextColorImage;
    /**
     * Dividers between the battery-text options; updateVisibility shows and hides them together
     * with those rows.
     */
    private View dividerView1;
    private View dividerView2;
    private View dividerView3;
    private View dividerView4;
    private RelativeLayout showPercentageView;
    private SwitchCompat percentageSwitch;
    private LinearLayout rotateView;
    private LinearLayout positionView;
    private LinearLayout usbAnimationView;

    /**
     * Launches FullscreenPreviewActivity with the animation URL in "big_url" and an "isusb" flag.
     * The flag is true only when the request came from the USB animation row. On Android M and
     * later, the preview opens only if storage permission is already granted; otherwise it asks
     * for the permission and shows no preview, so the user has to pick again after granting.
     */
    private void openPreview(AnimationItem anim, int view) {

        // Below M, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, FullscreenPreviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("big_url", anim.getUrl());
            if (view == R.id.viewChargingAnimationOnUSB)
                bundle.putBoolean("isusb", true);
            else
                bundle.putBoolean("isusb", false);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {

            int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, FullscreenPreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("big_url", anim.getUrl());
                if (view == R.id.viewChargingAnimationOnUSB)
                    bundle.putBoolean("isusb", true);
                else
                    bundle.putBoolean("isusb", false);
                intent.putExtras(bundle);
                startActivity(intent);

            } else {
                // Asks for the permission only; this pick is not retried when the result arrives.
                requestStoragePermission();
            }
        }

    }

    /**
     * Shared two-button dialog; the caller decides what OK and Cancel do, and an empty listener
     * simply lets the button dismiss the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener pListener, DialogInterface.OnClickListener nListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.txt_Ok), pListener)
                .setNegativeButton(getString(R.string.txt_Cancel), nListener)
                .create();
        dialog.show();
    }

    /**
     * Shows every animation from MyApplication.getAnimationUrls in a two-column grid. The view
     * argument is the id of the row that was tapped, and it is passed to openPreview to tell USB
     * from AC charging. Both a pick and a cancel end with enableService, which undoes the
     * disableService call made before this picker opened.
     */
    private void showAnimationPicker(final int view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainLowerActivity.this);
        GridView gridView = new GridView(MainLowerActivity.this);
        IconAdapter adapter = new IconAdapter(MainLowerActivity.this, MyApplication.getAnimationUrls());
        gridView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        gridView.setAdapter(adapter);
        gridView.setNumColumns(2);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view1, int i, long l) {

                // The grid position indexes the same list the adapter was built from, so position
                // i is the tile that was tapped.
                AnimationItem anim = MyApplication.getAnimationUrls().get(i);
                openPreview(anim, view);
                Glide.with(MainLowerActivity.this)
                        .load(anim.getUrl())
                        .into(headerImage);
                enableService();
                animationDialog.dismiss();
            }
        });
        builder.setView(gridView);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                enableService();
            }
        });
        // Assigned before show(), so animationDialog is set by the time any item can be clicked.
        animationDialog = builder.create();
        animationDialog.show();
    }

    /**
     * Makes the service match androidPStyleRadio. When it is checked, the flag is saved as true
     * and the service is started if no instance is running. On M and later, a missing overlay
     * permission leads to the permission dialog instead of a start. When it is unchecked, the flag
     * is saved as false and the service is stopped.
     */
    private void applyServiceState() {

        boolean currState = androidPStyleRadio.isChecked();
        if (currState) {
            normalRadio.setChecked(false);
            MyApplication.prefs.edit().putBoolean("isAppEnabled", true).commit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    showOverlayPermissionDialog();
                } else {
                    // Starts the service only when IntentHelper reports no running instance, so
                    // repeated calls do not start it twice.
                    if (!IntentHelper.isServiceRunning(ChargeAnimService.class, this)) {
                        Intent intent = new Intent(MyApplication.appContext,ChargeAnimService.class);
                        startService(intent);
                    }

                }
            } else {
                if (!IntentHelper.isServiceRunning(ChargeAnimService.class, this)) {
                    Intent intent = new Intent(MyApplication.appContext,ChargeAnimService.class);
                    startService(intent);
                }
            }

        } else {
            androidPStyleRadio.setChecked(false);
            MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
            // Uses the application context to stop the service, the same context the service was
            // started with.
            MyApplication.appContext.stopService(new Intent(MyApplication.appContext,ChargeAnimService.class));
        }

    }

    /**
     * Looks up every view, attaches this activity as click listener, and restores switch and radio
     * states from preferences. The defaults are: battery text off, text only while charging on,
     * percentage on, and app enabled on. It then calls applyServiceState, which can show the
     * overlay permission dialog on first launch.
     */
    private void bindViews() {

        dividerView1 = findViewById(R.id.viewDivide1);
        dividerView2 = findViewById(R.id.viewDivide2);
        dividerView3 = findViewById(R.id.viewDivide3);
        dividerView4 = findViewById(R.id.viewDivide4);

        showOnlyChargingView = (RelativeLayout) findViewById(R.id.viewShowOnlyOnCharging);
        showOnlyChargingView.setOnClickListener(this);

        rotateView = (LinearLayout) findViewById(R.id.viewRotate);
        rotateView.setOnClickListener(this);

        textSizeView = (LinearLayout) findViewById(R.id.viewTextSize);
        textSizeView.setOnClickListener(this);

        positionView = (LinearLayout) findViewById(R.id.viewPosition);
        positionView.setOnClickListener(this);

        powerText = (TextView) findViewById(R.id.txtChargingAnimationPower);
        // Both labels are built from a shared prefix string plus a suffix for AC or USB charging.
        powerText.setText(getString(R.string.txt_charginganim) + " : " + getString(R.string.txt_accharging));

        usbText = (TextView) findViewById(R.id.txtChargingAnimationUSB);
        usbText.setText(getString(R.string.txt_charginganim) + " : " + getString(R.string.txt_usbcharging));

        usbAnimationView = (LinearLayout) findViewById(R.id.viewChargingAnimationOnUSB);
        usbAnimationView.setOnClickListener(this);

        animWidthView = (LinearLayout) findViewById(R.id.viewAnimWidth);
        animWidthView.setOnClickListener(this);

        animHeightView = (LinearLayout) findViewById(R.id.viewAnimHeight);
        animHeightView.setOnClickListener(this);

        chargingAnimationView = (LinearLayout) findViewById(R.id.viewChargingAnimation);
        chargingAnimationView.setOnClickListener(this);

        headerImage = (ImageView) findViewById(R.id.imgHeader);
        Glide.with(this)
                .load(R.drawable.loading_splash)
                .into(headerImage);

        transparencyView = (LinearLayout) findViewById(R.id.viewTransparency);
        transparencyView.setOnClickListener(this);

        showBatteryPercentView = (RelativeLayout) findViewById(R.id.viewShowBatteryPercantage);
        showBatteryPercentView.setOnClickListener(this);

        batteryPercentSwitch = (SwitchCompat) findViewById(R.id.chkShowBatteryPercantage);
        batteryPercentSwitch.setOnClickListener(this);
        batteryPercentSwitch.setChecked(MyApplication.prefs.getBoolean("showBatteryText", false));

        showOnlyChargingSwitch = (SwitchCompat) findViewById(R.id.chkShowOnlyOnCharging);
        showOnlyChargingSwitch.setOnClickListener(this);
        showOnlyChargingSwitch.setChecked(MyApplication.prefs.getBoolean("showTextOnlyWenCharging", true));

        showPercentageView = (RelativeLayout) findViewById(R.id.viewShowPercentage);
        showPercentageView.setOnClickListener(this);

        percentageSwitch = (SwitchCompat) findViewById(R.id.chkShowPercantage);
        percentageSwitch.setOnClickListener(this);
        percentageSwitch.setChecked(MyApplication.prefs.getBoolean("showPercentage", true));

        normalView = (RelativeLayout) findViewById(R.id.viewNormal);
        normalView.setOnClickListener(this);

        androidPStyleView = (RelativeLayout) findViewById(R.id.viewAndroidPStyle);
        androidPStyleView.setOnClickListener(this);

        normalRadio = (RadioButton) findViewById(R.id.rdNormal);
        normalRadio.setOnClickListener(this);

        androidPStyleRadio = (RadioButton) findViewById(R.id.rdAndroidPStyle);
        androidPStyleRadio.setOnClickListener(this);

        // "isAppEnabled" defaults to true, so on a fresh install the androidPStyle radio starts
        // checked and applyServiceState tries to start the service.
        if (MyApplication.prefs.getBoolean("isAppEnabled", true)) {
            androidPStyleRadio.setChecked(true);
            normalRadio.setChecked(false);
        } else {
            androidPStyleRadio.setChecked(false);
            normalRadio.setChecked(true);
        }

        applyServiceState();

        textColorPreview = (ImageView) findViewById(R.id.imgTextColorPreview);

        resetTextColorImage = (ImageView) findViewById(R.id.imgResetTextColor);
        resetTextColorImage.setOnClickListener(this);

        textColorView = (RelativeLayout) findViewById(R.id.viewTextColor);
        textColorView.setOnClickListener(this);

        // Must come after textColorView is found above, because updateVisibility sets the
        // visibility of that view too.
        updateVisibility();

        // Falls back to colorPrimary when no text color has been saved; the same default is used
        // for the picker, the reset and onColorSelected.
        IntentHelper.setCircleColor(textColorPreview, MyApplication.prefs.getInt("textColor", ContextCompat.getColor(this, R.color.colorPrimary)));

    }

    // The battery text options are only shown while the battery text is enabled
    private void updateVisibility() {

        // Every view below is shown or hidden together from this one value.
        int vis;
        if (batteryPercentSwitch.isChecked()) {
            vis = View.VISIBLE;
        } else
            vis = View.GONE;

        textSizeView.setVisibility(vis);
        textColorView.setVisibility(vis);
        showPercentageView.setVisibility(vis);
        showOnlyChargingView.setVisibility(vis);

        dividerView1.setVisibility(vis);
        dividerView2.setVisibility(vis);
        dividerView3.setVisibility(vis);
        dividerView4.setVisibility(vis);
    }

    /**
     * Saves the flag as false and stops the service. The radios are left as they are, so
     * enableService can later tell whether to restart it.
     */
    private void disableService() {

        MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
        stopService(new Intent(MainLowerActivity.this, ChargeAnimService.class));

    }

    /**
     * Does nothing while the normal mode is selected, so closing a dialog never turns the service
     * on against the user's choice.
     */
    private void enableService() {

        if (!androidPStyleRadio.isChecked())
            return;

        MyApplication.prefs.edit().putBoolean("isAppEnabled", true).commit();
        startService(new Intent(MainLowerActivity.this, ChargeAnimService.class));

    }

    /**
     * Built on MyApplication.currentActivity, which onCreate sets before bindViews can reach this
     * method. The dialog cannot be cancelled, so the user must choose OK or Cancel.
     */
    private void showOverlayPermissionDialog() {

        new AlertDialog.Builder(MyApplication.currentActivity)
                .setMessage(getString(R.string.txt_floatingPermission))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(MainLowerActivity.this)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                // The user's answer arrives in onActivityResult once they return
                                // from the settings screen.
                                startActivityForResult(intent, 1234);
                            }
                        }


                    }
                })
                .setNegativeButton(getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Checked again because the permission may have been granted while the
                            // dialog was open. Only if it is still missing does the choice fall
                            // back to normal mode, saving the flag as false.
                            if (!Settings.canDrawOverlays(MainLowerActivity.this)) {
                                androidPStyleRadio.setChecked(false);
                                normalRadio.setChecked(true);
                                MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
                            }
                        }

                    }
                })
                .show();

    }


    @Override
    public void onColorSelected(int dialogId, int selectedColor) {
        // 1001 is the id given to the picker built in onClick, so colors from any other dialog are
        // ignored.
        if (dialogId == 1001) {
            MyApplication.prefs.edit().putInt("textColor", selectedColor).commit();
            // Reads back the value just saved to redraw the preview circle.
            IntentHelper.setCircleColor(textColorPreview, MyApplication.prefs.getInt("textColor", ContextCompat.getColor(MainLowerActivity.this, R.color.colorPrimary)));
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_setting) {
            intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            intent = new Intent(this, aboutAppActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_sendsuggestion) {
            IntentHelper.sendEmail(this);
        } else if (id == R.id.nav_rateus) {
            IntentHelper.rateApp(this);
        } else if (id == R.id.nav_share) {
            IntentHelper.shareApp(this);
        } else if (id == R.id.nav_moreapps) {
            IntentHelper.showFamilyApps(this);
        }

        // Closes the drawer after every item, including ids that match no branch.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Nothing happens on dismiss; a color is stored only when one is selected.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Edits "transparency" on a 0 to 100 scale with a default of 100. OK saves the bar's value;
     * Cancel keeps the old value. Both buttons restart the service through enableService, because
     * the caller stopped it before opening the dialog.
     */
    public void showTransparencyDialog() {

        AlertDialog dialog = new AlertDialog.Builder(MainLowerActivity.this).create();
        dialog.setTitle(getString(R.string.txt_Transparency));
        View view = LayoutInflater.from(MainLowerActivity.this)
                .inflate(R.layout.transparency_layout, null, false);

        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(100);
        // A stored value above 100 is shown at the end of the bar, since the SeekBar limits
        // progress to its max.
        seekBar.setProgress(MyApplication.prefs.getInt("transparency", 100));

        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MyApplication.prefs.edit().putInt("transparency", seekBar.getProgress()).commit();
                        enableService();

                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableService();
                    }
                });

        // Cannot be cancelled, so one of the two buttons always runs and enableService is always
        // reached.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Reuses the transparency layout and its seek bar for "batteryTextSize", with a range of 0 to
     * 50 and a default of 9. The flow is the same as the transparency dialog: OK saves, both
     * buttons call enableService.
     */
    public void showTextSizeDialog() {

        AlertDialog dialog = new AlertDialog.Builder(MainLowerActivity.this).create();
        dialog.setTitle("Resize Text");
        View view = LayoutInflater.from(MainLowerActivity.this).
                inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(50);
        seekBar.setProgress(MyApplication.prefs.getInt("batteryTextSize", 9));
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("batteryTextSize", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableService();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Sets "animWidth" on a 0 to 1000 bar with a default of 100. A value of 0 is accepted and
     * saved as it is.
     */
    public void showWidthDialog() {

        AlertDialog dialog = new AlertDialog.Builder(MainLowerActivity.this).create();
        dialog.setTitle("Resize animation");
        View view = LayoutInflater.from(MainLowerActivity.this).
                inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(1000);
        seekBar.setProgress(MyApplication.prefs.getInt("animWidth", 100));
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("animWidth", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableService();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Same as the width dialog, but for "animHeight": range 0 to 1000, default 100, and OK saves.
     */
    public void showHeightDialog() {

        AlertDialog dialog = new AlertDialog.Builder(MainLowerActivity.this).create();
        dialog.setTitle("Resize animation height");
        View view = LayoutInflater.from(MainLowerActivity.this).
                inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(1000);
        seekBar.setProgress(MyApplication.prefs.getInt("animHeight", 100));
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("animHeight", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enableService();
            }
        });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Does nothing below M or when storage permission is already granted. When the platform says
     * no rationale is needed, it first shows an explanation dialog and requests the permission
     * only after OK. Otherwise it requests the permission directly. Both paths use request code
     * 1234, which onRequestPermissionsResult handles.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        int permission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.txt_storage_permisson), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    // Reached when a rationale should be shown; the request is sent right away,
                    // without the explanation dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                    }
                }

            }
        }

    }

    // Called on return from the overlay permission settings screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode is not checked, so any returning activity result re-syncs the radios with
        // the current overlay permission. With the permission, the mode switches to androidPStyle
        // and the service starts if it is not running; without it, the mode falls back to normal
        // and the service is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                androidPStyleRadio.setChecked(false);
                normalRadio.setChecked(true);
                disableService();
            } else {
                androidPStyleRadio.setChecked(true);
                normalRadio.setChecked(false);
                if (!IntentHelper.isServiceRunning(ChargeAnimService.class, this)) {
                    Intent intent = new Intent(MyApplication.appContext,ChargeAnimService.class);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Row taps flip their switch in code and then save it. Taps on the switch itself find it
        // already flipped by the widget, so those cases only save the current state.
        switch (view.getId()) {
            case R.id.viewShowBatteryPercantage:
                batteryPercentSwitch.setChecked(!batteryPercentSwitch.isChecked());
                MyApplication.prefs.edit().putBoolean("showBatteryText", batteryPercentSwitch.isChecked()).commit();
                updateVisibility();
                break;
            case R.id.viewChargingAnimationOnUSB:
                // The service stays stopped until the picker ends with a pick or a cancel, both of
                // which call enableService.
                disableService();
                showAnimationPicker(view.getId());
                break;
            case R.id.viewPosition:
                // Both the position row and the rotate row clear "isAppEnabled" and open
                // PositionPreviewActivity; the running service is not stopped here.
                MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
                Intent intent = new Intent(MainLowerActivity.this, PositionPreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.viewRotate:
                MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
                intent = new Intent(MainLowerActivity.this, PositionPreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.chkShowBatteryPercantage:
                MyApplication.prefs.edit().putBoolean("showBatteryText", batteryPercentSwitch.isChecked()).commit();
                updateVisibility();
                break;
            case R.id.viewShowOnlyOnCharging:
                showOnlyChargingSwitch.setChecked(!showOnlyChargingSwitch.isChecked());
                MyApplication.prefs.edit().putBoolean("showTextOnlyWenCharging", showOnlyChargingSwitch.isChecked()).commit();
                // updateVisibility depends only on batteryPercentSwitch, so this toggle does not
                // change which rows are shown.
                updateVisibility();
                break;
            case R.id.chkShowOnlyOnCharging:
                MyApplication.prefs.edit().putBoolean("showTextOnlyWenCharging", showOnlyChargingSwitch.isChecked()).commit();
                updateVisibility();
                break;
            case R.id.viewShowPercentage:
                percentageSwitch.setChecked(!percentageSwitch.isChecked());
                MyApplication.prefs.edit().putBoolean("showPercentage", percentageSwitch.isChecked()).commit();
                break;
            case R.id.chkShowPercantage:
                MyApplication.prefs.edit().putBoolean("showPercentage", percentageSwitch.isChecked()).commit();
                break;
            case R.id.viewTextSize:
                disableService();
                showTextSizeDialog();
                break;
            case R.id.viewTextColor:
                // Dialog id 1001 routes the chosen color to onColorSelected. The alpha slider is
                // hidden, so picked colors come back with full opacity. The picker starts at the
                // stored color, or colorPrimary when none is saved.
                ColorPickerDialog.newBuilder()
                        .setDialogId(1001)
                        .setShowAlphaSlider(false)
                        .setShowColorShades(true)
                        .setColor(MyApplication.prefs.getInt("textColor", ContextCompat.getColor(MainLowerActivity.this, R.color.colorPrimary)))
                        .show(this);
                break;
            case R.id.imgResetTextColor:
                // Stores colorPrimary explicitly rather than removing the key, so the result
                // matches the default used when reading.
                MyApplication.prefs.edit().putInt("textColor", ContextCompat.getColor(MainLowerActivity.this, R.color.colorPrimary)).commit();
                IntentHelper.setCircleColor(textColorPreview, MyApplication.prefs.getInt("textColor", ContextCompat.getColor(MainLowerActivity.this, R.color.colorPrimary)));
                break;
            case R.id.viewAnimWidth:
                disableService();
                showWidthDialog();
                break;
            case R.id.viewAnimHeight:
                disableService();
                showHeightDialog();
                break;
            case R.id.viewChargingAnimation:
                disableService();
                showAnimationPicker(view.getId());
                break;
            case R.id.viewTransparency:
                disableService();
                showTransparencyDialog();
                break;
            case R.id.viewNormal:
                // Swaps both radios. Example: normal checked and P-style unchecked becomes P-style
                // checked and normal unchecked, and applyServiceState then starts the service. The
                // reverse swap stops it.
                androidPStyleRadio.setChecked(normalRadio.isChecked());
                normalRadio.setChecked(!normalRadio.isChecked());
                applyServiceState();
                break;
            case R.id.viewAndroidPStyle:
                // Tapping the row toggles the P-style radio and sets normal to the opposite state
                // before applying, so exactly one radio ends up checked.
                androidPStyleRadio.setChecked(!androidPStyleRadio.isChecked());
                if (androidPStyleRadio.isChecked()) {
                    normalRadio.setChecked(false);
                    applyServiceState();
                } else {
                    normalRadio.setChecked(true);
                    applyServiceState();
                }
                break;
            case R.id.rdNormal:
                // The radio button has already checked itself, so only the other radio needs
                // clearing before the service is stopped.
                androidPStyleRadio.setChecked(false);
                applyServiceState();
                break;
            case R.id.rdAndroidPStyle:
                // A RadioButton cannot be unchecked by tapping it, so in practice the first branch
                // runs; the else branch only keeps both radios consistent.
                if (androidPStyleRadio.isChecked()) {
                    normalRadio.setChecked(false);
                    applyServiceState();
                } else {
                    normalRadio.setChecked(true);
                    applyServiceState();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call in this method or in bindViews.
        setContentView(R.layout.activity_lower_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must be set before bindViews, because applyServiceState may show the overlay dialog,
        // which is built on this activity.
        MyApplication.currentActivity = this;

        bindViews();

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // Called after the toggle is registered so the drawer icon matches the drawer's current
        // state; the icon is then replaced with a custom menu icon.
        drawerToggle.syncState();
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The view lives inside the navigation view's layout, so it is looked up through
        // navigationView.
        View v = navigationView.findViewById(R.id.viewJoinGPlus);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                IntentHelper.openUrl("https://community.example/offers/posts/", MainLowerActivity.this);

            }
        });

        // Asks for storage up front so a later preview from the picker can open without another
        // prompt.
        requestStoragePermission();

        IntentHelper.maybeShowCommunityInvite(MainLowerActivity.this);
        IntentHelper.maybeAskRating(MainLowerActivity.this);
        IntentHelper.maybeAskInvite(MainLowerActivity.this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuItem_BhanuFamily) {
            IntentHelper.showFamilyApps(this);
            return true;
        } else if (id == R.id.menuItemSuggestion) {
            IntentHelper.sendEmail(this);
            return true;
        } else if (id == R.id.menuItem_RateUs) {
            IntentHelper.rateApp(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1234:
                // Runs only for a denial the user actually answered; an empty result array, as
                // from a cancelled request, shows nothing. Both buttons of the explanation dialog
                // only close it, and the permission is not requested again here.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showConfirmDialog(getString(R.string.txt_storage_permisson), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
                break;
            default:
                // Request codes other than 1234 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
