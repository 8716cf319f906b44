/*
 * Main settings screen for the charging animation: it lets the user pick an animation, tune its
 * size and transparency, set the battery-text options, and switch between a mode that runs
 * ChargeAnimService and a "normal" mode that stops it. Every setting is written straight to
 * MyApplication.prefs with commit(). Before a dialog opens, disableService stops the service, and
 * every way of closing the dialog calls enableService, so the service is restarted after each
 * change. The two radio buttons mirror the "isAppEnabled" preference, and updateServiceState turns
 * their state into that flag plus a start or stop of the service, asking for overlay permission
 * first on API 23 and above. All view fields are assigned only in initViews, so onCreate must call
 * it before any handler can run.
 */
package com.solvoza.charginganimation;

import android.Manifest;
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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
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

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, ColorPickerDialogListener {
    private LinearLayout animHeightLayout;
    private LinearLayout animWidthLayout;
    private LinearLayout chargingAnimationLayout, transparencyLayout;
    private DrawerLayout drawerLayout;
    private ImageView headerImage;
    private RadioButton androidPStyleRadio;
    private RadioButton normalRadio;

    private RelativeLayout normalLayout, androidPStyleLayout;

    private TextView chargingPowerText, chargingUsbText;
    private LinearLayout chargingUsbLayout;

    private SwitchCompat showOnlyOnChargingSwitch, showBatteryPercentageSwitch, showPercentageSwitch;
    private RelativeLayout showBatteryPercentageLayout, showOnlyOnChargingLayout, showPercentageLayout;

    private RelativeLayout textColorLayout;
    private ImageView textColorPreview, resetTextColorImage;

    /**
     * Shown and hidden together with the battery-text rows by updateVisibility.
     */
    private View divider1, divider2, divider3, divider4;

    private LinearLayout textSizeLayout, positionLayout, rotateLayout;

    /**
     * Holds the most recent picker dialog so the grid's item listener can dismiss it;
     * showAnimationPicker replaces it on each call.
     */
    private AlertDialog animationDialog = null;

    /**
     * Passes the chosen URL under "big_url" and sets "isusb" true only when the USB row opened the
     * picker. Below API 23 the preview opens at once. On 23 and above it opens only if
     * WRITE_EXTERNAL_STORAGE is already held; otherwise it asks for the permission and shows no
     * preview, so the user must pick again after granting.
     */
    private void openFullscreenPreview(AnimationItem animationItem , int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, FullscreenPreviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("big_url", animationItem.getUrl());
            // id is the row id passed through showAnimationPicker; for example,
            // R.id.viewChargingAnimation gives isusb false.
            if (id == R.id.viewChargingAnimationOnUSB){
                bundle.putBoolean("isusb", true);
            }else{
                bundle.putBoolean("isusb", false);
            }
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, FullscreenPreviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("big_url", animationItem.getUrl());
            if (id == R.id.viewChargingAnimationOnUSB){
                bundle.putBoolean("isusb", true);
            }else{
                bundle.putBoolean("isusb", false);
            }
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        requestStoragePermission();
    }

    /**
     * Generic OK/Cancel confirmation; callers pass empty listeners where a button should only
     * close the dialog.
     */
    private void showConfirmDialog(final String msg, DialogInterface.OnClickListener onPositiveClickListener,
                                   DialogInterface.OnClickListener onNegativeClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.txt_Ok), onPositiveClickListener)
                .setNegativeButton(getString(R.string.txt_Cancel), onNegativeClickListener)
                .create().show();
    }

    /**
     * Builds a two-column grid over MyApplication.getAnimationUrls(). The click position indexes
     * that same list again, so the adapter and the lookup must keep the same order.
     */
    private void showAnimationPicker(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        GridView gridView = new GridView(this);
        IconAdapter iconAdapter = new IconAdapter(this, MyApplication.getAnimationUrls());
        gridView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        gridView.setAdapter(iconAdapter);
        gridView.setNumColumns(2);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap previews the item, shows it in the header and restarts the service. The
            // service was stopped by onClick before the picker opened.
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                AnimationItem item = MyApplication.getAnimationUrls().get(i);
                openFullscreenPreview(item , id);
                Glide.with(MainActivity.this).load(item.getUrl()).into(headerImage);
                enableService();
                // animationDialog is assigned at the end of this method, before the grid can be
                // tapped, so it is set here. dismiss() does not fire the cancel listener, so
                // enableService runs once on this path.
                animationDialog.dismiss();
            }
        });
        builder.setView(gridView);
        // Back or an outside tap cancels the picker without a choice; the service still has to be
        // restarted because onClick stopped it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                enableService();
            }
        });
        animationDialog = builder.create();
        animationDialog.show();
    }

    /**
     * Applies the radio state. If P-style is checked, "isAppEnabled" is saved true before the
     * overlay check. When the permission is missing, the reset to false is left to the cancel
     * button of requestOverlayPermission or to onActivityResult. Otherwise the service is stopped
     * and the flag is saved false.
     */
    private void updateServiceState() {
        if (androidPStyleRadio.isChecked()) {
            normalRadio.setChecked(false);
            MyApplication.prefs.edit().putBoolean("isAppEnabled", true).commit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission the service is not started here; it is started later
                // in onActivityResult if the user grants it.
                if (!Settings.canDrawOverlays(this)) {
                    requestOverlayPermission();
                    return;
                }
                else if (!IntentHelper.isServiceRunning(ChargeAnimService.class, this)) {
                    startService(new Intent(MyApplication.appContext, ChargeAnimService.class));
                    return;
                } else {
                    return;
                }
            }
            // Below API 23 overlay permission needs no runtime grant, so only the running check
            // applies.
            if (!IntentHelper.isServiceRunning(ChargeAnimService.class, this)) {
                startService(new Intent(MyApplication.appContext, ChargeAnimService.class));
                return;
            }
            return;
        }
        androidPStyleRadio.setChecked(false);
        MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
        MyApplication.appContext.stopService(new Intent(MyApplication.appContext, ChargeAnimService.class));
    }

    /**
     * Looks up every view, routes each row, switch and radio to this activity's onClick, and loads
     * the saved values. The defaults are battery text off, "only when charging" on, percentage on,
     * and the app enabled. Order matters: the radios are set before updateServiceState, and
     * updateVisibility runs only after textColorLayout and the other rows it touches are assigned.
     */
    private void initViews() {
        divider1 = findViewById(R.id.viewDivide1);
        divider2 = findViewById(R.id.viewDivide2);
        divider3 = findViewById(R.id.viewDivide3);
        divider4 = findViewById(R.id.viewDivide4);

        showOnlyOnChargingLayout = (RelativeLayout) findViewById(R.id.viewShowOnlyOnCharging);
        showOnlyOnChargingLayout.setOnClickListener(this);

        rotateLayout = (LinearLayout) findViewById(R.id.viewRotate);
        rotateLayout.setOnClickListener(this);

        textSizeLayout = (LinearLayout) findViewById(R.id.viewTextSize);
        textSizeLayout.setOnClickListener(this);

        positionLayout = (LinearLayout) findViewById(R.id.viewPosition);
        positionLayout.setOnClickListener(this);

        chargingPowerText = (TextView) findViewById(R.id.txtChargingAnimationPower);
        chargingPowerText.setText(getString(R.string.txt_charginganim) + " : " + getString(R.string.txt_accharging));

        chargingUsbText = (TextView) findViewById(R.id.txtChargingAnimationUSB);
        chargingUsbText.setText(getString(R.string.txt_charginganim) + " : " + getString(R.string.txt_usbcharging));

        chargingUsbLayout = (LinearLayout) findViewById(R.id.viewChargingAnimationOnUSB);
        chargingUsbLayout.setOnClickListener(this);
        animWidthLayout = (LinearLayout) findViewById(R.id.viewAnimWidth);
        animWidthLayout.setOnClickListener(this);
        animHeightLayout = (LinearLayout) findViewById(R.id.viewAnimHeight);
        animHeightLayout.setOnClickListener(this);
        chargingAnimationLayout = (LinearLayout) findViewById(R.id.viewChargingAnimation);
        chargingAnimationLayout.setOnClickListener(this);

        headerImage = (ImageView) findViewById(R.id.imgHeader);
        // Placeholder image until an animation is picked in showAnimationPicker.
        Glide.with(this).load(R.drawable.loading_splash).into(headerImage);

        transparencyLayout = (LinearLayout) findViewById(R.id.viewTransparency);
        transparencyLayout.setOnClickListener(this);
        showBatteryPercentageLayout = (RelativeLayout) findViewById(R.id.viewShowBatteryPercantage);
        showBatteryPercentageLayout.setOnClickListener(this);
        showBatteryPercentageSwitch = (SwitchCompat) findViewById(R.id.chkShowBatteryPercantage);
        showBatteryPercentageSwitch.setOnClickListener(this);
        showBatteryPercentageSwitch.setChecked(MyApplication.prefs.getBoolean("showBatteryText", false));
        showOnlyOnChargingSwitch = (SwitchCompat) findViewById(R.id.chkShowOnlyOnCharging);
        showOnlyOnChargingSwitch.setOnClickListener(this);
        showOnlyOnChargingSwitch.setChecked(MyApplication.prefs.getBoolean("showTextOnlyWenCharging", true));
        showPercentageLayout = (RelativeLayout) findViewById(R.id.viewShowPercentage);
        showPercentageLayout.setOnClickListener(this);
        showPercentageSwitch = (SwitchCompat) findViewById(R.id.chkShowPercantage);
        showPercentageSwitch.setOnClickListener(this);
        showPercentageSwitch.setChecked(MyApplication.prefs.getBoolean("showPercentage", true));
        normalLayout = (RelativeLayout) findViewById(R.id.viewNormal);
        normalLayout.setOnClickListener(this);
        androidPStyleLayout = (RelativeLayout) findViewById(R.id.viewAndroidPStyle);
        androidPStyleLayout.setOnClickListener(this);
        normalRadio = (RadioButton) findViewById(R.id.rdNormal);
        normalRadio.setOnClickListener(this);
        androidPStyleRadio = (RadioButton) findViewById(R.id.rdAndroidPStyle);
        androidPStyleRadio.setOnClickListener(this);
        // With the default of true, a fresh install starts in P-style mode, so the
        // updateServiceState call below can ask for overlay permission on first launch.
        if (MyApplication.prefs.getBoolean("isAppEnabled", true)) {
            androidPStyleRadio.setChecked(true);
            normalRadio.setChecked(false);
        } else {
            androidPStyleRadio.setChecked(false);
            normalRadio.setChecked(true);
        }
        updateServiceState();
        textColorPreview = (ImageView) findViewById(R.id.imgTextColorPreview);
        resetTextColorImage = (ImageView) findViewById(R.id.imgResetTextColor);
        resetTextColorImage.setOnClickListener(this);
        textColorLayout = (RelativeLayout) findViewById(R.id.viewTextColor);
        textColorLayout.setOnClickListener(this);

        updateVisibility();

        IntentHelper.setCircleColor(textColorPreview, MyApplication.prefs.getInt("textColor", ContextCompat.getColor(this, R.color.colorPrimary)));
    }

    /**
     * Only the battery-percentage switch decides here: the text size, color, percentage and "only
     * when charging" rows and all four dividers share its state.
     */
    private void updateVisibility(){
        if (showBatteryPercentageSwitch.isChecked()){
            textSizeLayout.setVisibility(View.VISIBLE);
            textColorLayout.setVisibility(View.VISIBLE);
            showPercentageLayout.setVisibility(View.VISIBLE);
            showOnlyOnChargingLayout.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);
        }else {
            textSizeLayout.setVisibility(View.GONE);
            textColorLayout.setVisibility(View.GONE);
            showPercentageLayout.setVisibility(View.GONE);
            showOnlyOnChargingLayout.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);
            divider4.setVisibility(View.GONE);
        }
    }

    /**
     * Built on MyApplication.currentActivity, which onCreate sets before initViews, so it exists
     * when updateServiceState first calls this. The dialog is not cancelable, so the user must
     * choose a button.
     */
    private void requestOverlayPermission() {
        new AlertDialog.Builder(MyApplication.currentActivity)
                .setMessage(getString(R.string.txt_floatingPermission)).setCancelable(false)
                .setPositiveButton(getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(MainActivity.this)) {
                                // The package URI opens this app's entry in the system overlay
                                // settings; the outcome arrives in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName()));
                                // Request code 1234 is also used for the storage permission, but
                                // the two results come back through different callbacks
                                // (onActivityResult and onRequestPermissionsResult).
                                MainActivity.this.startActivityForResult(intent, 1234);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Declining reverts the radios to normal mode and saves the flag
                            // false. The service was not started on this path, so there is nothing
                            // to stop.
                            if (!Settings.canDrawOverlays(MainActivity.this)) {
                                androidPStyleRadio.setChecked(false);
                                normalRadio.setChecked(true);
                                MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
                                return;
                            }
                            return;
                        }
                    }
                })
                .show();
    }

    /**
     * Leaves the radios unchanged, so enableService can later tell from androidPStyleRadio whether
     * to restart.
     */
    private void disableService(){
        MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
        this.stopService(new Intent(this, ChargeAnimService.class));
    }

    /**
     * Does nothing in normal mode, so dialogs closed while the app is off do not start the
     * service. Unlike updateServiceState, it neither checks overlay permission nor whether the
     * service is already running.
     */
    private void enableService(){
        if (!androidPStyleRadio.isChecked()) {
            return;
        }
        MyApplication.prefs.edit().putBoolean("isAppEnabled", true).commit();
        this.startService(new Intent(this, ChargeAnimService.class));
    }

    /**
     * Only dialog id 1001, set when the color picker is opened in onClick, is handled. The stored
     * value is read back to paint the preview circle. The restart happens in onDialogDismissed.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == 1001) {
            MyApplication.prefs.edit().putInt("textColor", color).commit();
            IntentHelper.setCircleColor(textColorPreview, MyApplication.prefs.getInt("textColor", ContextCompat.getColor(this, R.color.colorPrimary)));
        }
    }

    /**
     * nav_about sits in the final else; any other unknown id does nothing, but the drawer still
     * closes and the item is reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();
        if (id == R.id.nav_setting) {
            intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id != R.id.nav_about) {
            if (id == R.id.nav_sendsuggestion) {
                IntentHelper.sendEmail(this);
            } else if (id == R.id.nav_rateus) {
                IntentHelper.rateApp(this);
            } else if (id == R.id.nav_share) {
                IntentHelper.shareApp(this);
            } else if (id == R.id.nav_moreapps) {
                IntentHelper.showFamilyApps(this);
            }
        } else {
            intent = new Intent(this, aboutAppActivity.class);
            startActivity(intent);
        }
        this.drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called when the color picker closes, with or without a choice, to balance the disableService
     * call made before it opened.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
        enableService();
    }

    /**
     * Slider range is 0–100, with 100 when nothing is saved. The dialog is not cancelable, so only
     * OK or Cancel closes it, and both restart the service; Cancel leaves the stored value
     * unchanged.
     */
    public void showTransparencyDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.txt_Transparency));
        View inflate = LayoutInflater.from(this).inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(100);
        seekBar.setProgress(MyApplication.prefs.getInt("transparency", 100));
        dialog.setView(inflate);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("transparency", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enableService();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reuses the transparency layout and its seek bar, with a range of 0–50 and a default of 9.
     * For example, dragging to 14 and pressing OK stores "batteryTextSize" = 14.
     */
    public void showTextSizeDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Resize Text");
        View inflate = LayoutInflater.from(this).inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(50);
        seekBar.setProgress(MyApplication.prefs.getInt("batteryTextSize", 9));
        dialog.setView(inflate);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("batteryTextSize", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enableService();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Width slider runs 0–1000 with a default of 100. It uses the same dialog pattern as the
     * transparency and text-size dialogs.
     */
    public void showAnimWidthDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Resize animation");
        View inflate = LayoutInflater.from(this).inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(1000);
        seekBar.setProgress(MyApplication.prefs.getInt("animWidth", 100));
        dialog.setView(inflate);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("animWidth", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enableService();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same as the width dialog, but stores "animHeight".
     */
    public void showAnimHeightDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Resize animation height");
        View inflate = LayoutInflater.from(this).inflate(R.layout.transparency_layout, null, false);
        final SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.seekbarTransparency);
        seekBar.setMax(1000);
        seekBar.setProgress(MyApplication.prefs.getInt("animHeight", 100));
        dialog.setView(inflate);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.prefs.edit().putInt("animHeight", seekBar.getProgress()).commit();
                enableService();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enableService();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Does nothing below API 23 or when the permission is already held. When
     * shouldShowRequestPermissionRationale is false, the explanation dialog is shown first and its
     * OK button starts the system request. Otherwise the request is made directly. Both paths use
     * code 1234, which onRequestPermissionsResult checks.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        int permissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.txt_storage_permisson), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                            MainActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
            }
        }
    }

    // Called on return from the overlay permission screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not read; the radios are set from the current
        // Settings.canDrawOverlays value. When permission was granted, "isAppEnabled" was already
        // saved true in updateServiceState, so this branch only fixes the radios and starts the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                androidPStyleRadio.setChecked(false);
                normalRadio.setChecked(true);
                disableService();
            } else {
                androidPStyleRadio.setChecked(true);
                normalRadio.setChecked(false);
                if (!IntentHelper.isServiceRunning(ChargeAnimService.class, this)) {
                    startService(new Intent(MyApplication.appContext, ChargeAnimService.class));
                }
            }
        }
    }

    /**
     * Rows that open a dialog stop the service first and rely on that dialog's close handlers to
     * restart it. Row taps flip their switch by hand, while direct switch taps arrive already
     * toggled and only save. For example, tapping the battery-percentage row while its switch is
     * off turns the switch on, saves true and shows the text rows.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.viewChargingAnimationOnUSB) {
            disableService();
            showAnimationPicker(R.id.viewChargingAnimationOnUSB);
        } else if (id == R.id.viewAnimWidth) {
            disableService();
            showAnimWidthDialog();
        } else if (id == R.id.viewAnimHeight) {
            disableService();
            showAnimHeightDialog();
        } else if (id == R.id.viewChargingAnimation) {
            disableService();
            showAnimationPicker(R.id.viewChargingAnimation);
        } else if (id == R.id.viewTransparency) {
            disableService();
            showTransparencyDialog();
        } else if (id == R.id.viewTextColor) {
            disableService();
            ColorPickerDialog.newBuilder().setDialogId(1001).setShowAlphaSlider(false).setShowColorShades(true).setColor(MyApplication.prefs.getInt("textColor", ContextCompat.getColor(this, R.color.colorPrimary))).show(this);
        } else if (id == R.id.imgResetTextColor) {
            disableService();
            MyApplication.prefs.edit().putInt("textColor", ContextCompat.getColor(this, R.color.colorPrimary)).commit();
            IntentHelper.setCircleColor(textColorPreview, MyApplication.prefs.getInt("textColor", ContextCompat.getColor(this, R.color.colorPrimary)));
            enableService();
        } else if (id == R.id.viewTextSize) {
            disableService();
            showTextSizeDialog();
        } else if (id == R.id.viewRotate || id == R.id.viewPosition) {
            // Position and rotate save the flag false and open the preview activity without
            // stopping the service here.
            MyApplication.prefs.edit().putBoolean("isAppEnabled", false).commit();
            startActivity(new Intent(this, PositionPreviewActivity.class));
        } else if (id == R.id.viewShowBatteryPercantage) {
            this.showBatteryPercentageSwitch.setChecked(!this.showBatteryPercentageSwitch.isChecked());
            MyApplication.prefs.edit().putBoolean("showBatteryText", this.showBatteryPercentageSwitch.isChecked()).commit();
            updateVisibility();
        } else if (id == R.id.viewShowPercentage) {
            this.showPercentageSwitch.setChecked(!this.showPercentageSwitch.isChecked());
            MyApplication.prefs.edit().putBoolean("showPercentage", this.showPercentageSwitch.isChecked()).commit();
        } else if (id == R.id.viewShowOnlyOnCharging) {
            this.showOnlyOnChargingSwitch.setChecked(!this.showOnlyOnChargingSwitch.isChecked());
            MyApplication.prefs.edit().putBoolean("showTextOnlyWenCharging", this.showOnlyOnChargingSwitch.isChecked()).commit();
            updateVisibility();
        } else if (id == R.id.viewNormal) {
            // Swaps both radios. If normal was checked, P-style becomes checked and normal
            // unchecked; if normal was unchecked, P-style is cleared and normal checked.
            // updateServiceState then applies the new state.
            this.androidPStyleRadio.setChecked(this.normalRadio.isChecked());
            this.normalRadio.setChecked(!this.normalRadio.isChecked());
            updateServiceState();
        } else if (id == R.id.viewAndroidPStyle) {
            this.androidPStyleRadio.setChecked(!this.androidPStyleRadio.isChecked());
            if (this.androidPStyleRadio.isChecked()) {
                this.normalRadio.setChecked(false);
            } else {
                this.normalRadio.setChecked(true);
            }
            updateServiceState();
        } else if (id == R.id.rdNormal) {
            // A tap on the normal radio leaves it checked, so clearing P-style here lets
            // updateServiceState save false and stop the service.
            this.androidPStyleRadio.setChecked(false);
            updateServiceState();
        } else if (id == R.id.rdAndroidPStyle) {
            // The P-style radio's state after the tap picks the branch, and normal is set to the
            // opposite before updateServiceState runs.
            if (this.androidPStyleRadio.isChecked()) {
                this.normalRadio.setChecked(false);
                updateServiceState();
            } else {
                this.normalRadio.setChecked(true);
                updateServiceState();
            }
        }  else if (id == R.id.chkShowPercantage) {
            MyApplication.prefs.edit().putBoolean("showPercentage", this.showPercentageSwitch.isChecked()).commit();
        }  else if (id == R.id.chkShowBatteryPercantage) {
            MyApplication.prefs.edit().putBoolean("showBatteryText", this.showBatteryPercentageSwitch.isChecked()).commit();
            updateVisibility();
        }else if (id == R.id.chkShowOnlyOnCharging) {
            MyApplication.prefs.edit().putBoolean("showTextOnlyWenCharging", this.showOnlyOnChargingSwitch.isChecked()).commit();
            updateVisibility();
        }
    }

    /**
     * drawerLayout is assigned before anything can open the drawer menu, and currentActivity is
     * set before initViews because updateServiceState inside it may build the overlay dialog on
     * that activity.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MyApplication.currentActivity = this;
        initViews();
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.findViewById(R.id.viewJoinGPlus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                IntentHelper.openUrl("https://www.social.example/pg/sample-page/posts/", MainActivity.this);
            }
        });
        // Asks for storage permission at launch, so the preview in openFullscreenPreview can
        // usually open on the first pick.
        requestStoragePermission();
        // Each of these helpers decides for itself whether to show its prompt.
        IntentHelper.maybeShowCommunityInvite(this);
        IntentHelper.maybeAskRating(this);
        IntentHelper.maybeAskInvite(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handled ids report true; any other item goes to the superclass.
     */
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
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1234) {
            // A denied first result shows the explanation again with buttons that only close it. A
            // grant does nothing more, so the preview is not reopened automatically. An empty
            // result array, as from an interrupted request, is ignored.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showConfirmDialog(getString(R.string.txt_storage_permisson), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
