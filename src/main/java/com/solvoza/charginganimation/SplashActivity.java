/*
 * Shows an animated loading image for half a second, then opens MainActivity on API levels above
 * 19 or MainLowerActivity on 19 and below. It finishes itself so that Back does not return to the
 * splash.
 */
package com.solvoza.charginganimation;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SplashActivity extends AppCompatActivity {
    private static int splashDelay = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        ImageView imageView=(ImageView) findViewById(R.id.imgLoading) ;
        Glide.with(SplashActivity.this).load(R.drawable.loading_splash).into(imageView);
        // Handler() binds to the looper of the calling thread, which in onCreate is the main
        // thread, so the Runnable runs on the UI thread after splashDelay (500) milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                else
                    startActivity(new Intent(SplashActivity.this, MainLowerActivity.class));
                // close this activity
                finish();
            }
        }, splashDelay);
    }
}
