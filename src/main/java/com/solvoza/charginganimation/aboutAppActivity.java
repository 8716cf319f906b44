/*
 * About screen that colors the system bars, shows the app version and turns taps on its buttons,
 * icons, developer text and promo image into outside actions. onCreate registers this activity as
 * the click listener for each of those views. onClick then routes by view id to IntentHelper for
 * store pages, web links and the other-apps screen. The action bar's up arrow acts as back.
 */
package com.solvoza.charginganimation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class aboutAppActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        String uri = "";
        switch (v.getId()) {
            // Rate Us opens this app's store page. The share button opens the other-apps screen
            // through showFamilyApps.
            case R.id.btnRateUs:
                IntentHelper.rateApp(this);
                break;
            case R.id.btnShare:
                IntentHelper.showFamilyApps(this);
                break;
            // The promo image and its card share one case, so a tap on either opens the store page
            // of the same fixed package.
            case R.id.imgAd1:
            case R.id.viewAd1:
                uri = "com.solvoza.appssalesfree";
                IntentHelper.openMarketApp(uri, this);
                break;

            case R.id.imgFB:
                // Each social link is a URL prefix from string resources followed by this app's
                // package name.
                uri = getString(R.string.txt_url_facebook)+getPackageName();
                IntentHelper.openUrl(uri, this);
                break;

            case R.id.txtYogeshDama:
                uri = "http://www.appmaker.example";
                IntentHelper.openUrl(uri, this);
                break;

            case R.id.imgTweeter:
                uri = getString(R.string.txt_url_tweeter)+getPackageName();
                IntentHelper.openUrl(uri, this);
                break;

            case R.id.imgGPlus:
                uri = getString(R.string.txt_url_gplus)+getPackageName();
                IntentHelper.openUrl(uri, this);
                break;

        }
    }

    ImageView adImage;
    CardView adCard;
    Button rateButton;
    Button shareButton;
    ImageView fbIcon,gplusIcon,twitterIcon;
    TextView developerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lollipop specific call to setStatusBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int clr = getResources().getColor(R.color.colorPrimaryDark);
            Window w = getWindow();
            // Without this flag the window does not draw the bar backgrounds, so the two color
            // calls below would have no visible effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(clr);
            w.setNavigationBarColor(clr);
        }

        setContentView(R.layout.aboutapp_layout);
        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.txt_Aboutapp);

        adImage = (ImageView) findViewById(R.id.imgAd1);
        adImage.setOnClickListener(this);
        // Glide loads the promo image asynchronously from a remote address, so the view stays
        // empty until the download finishes.
        Glide.with(this).load("https://i.imgur.com/Y87yuPU.png").into(adImage);

        adCard = (CardView) findViewById(R.id.viewAd1);
        adCard.setOnClickListener(this);

        rateButton = (Button) findViewById(R.id.btnRateUs);
        rateButton.setOnClickListener(this);
        shareButton = (Button) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(this);

        developerText = (TextView)findViewById(R.id.txtYogeshDama);
        developerText.setOnClickListener(this);

        fbIcon = (ImageView)findViewById(R.id.imgFB);
        fbIcon.setOnClickListener(this);
        twitterIcon = (ImageView)findViewById(R.id.imgTweeter);
        twitterIcon.setOnClickListener(this);
        gplusIcon = (ImageView)findViewById(R.id.imgGPlus);
        gplusIcon.setOnClickListener(this);

        TextView text = (TextView) findViewById(R.id.txtVersion);
        try {
            Context context = getApplicationContext();
            String pkgName = context.getPackageName();
            // Reads versionName from this app's installed package info. If the lookup fails, the
            // catch shows "Version: ?" instead.
            PackageInfo pInfo = getPackageManager().getPackageInfo(pkgName, 0);
            String version = pInfo.versionName;
            text.setText("Version: "+version);
        }catch (PackageManager.NameNotFoundException e){
            text.setText("Version: ?");
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back key instead of starting a parent activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
