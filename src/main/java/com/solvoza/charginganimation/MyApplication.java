/*
 * Keeps process-wide state in static fields that activities, services and receivers read directly:
 * the application context, the default shared preferences, a MarketingManager and a
 * current-activity reference. onCreate fills the context, preferences and manager before any
 * component of the process runs, so code that reads MyApplication.prefs depends on the application
 * having been created first. getAnimationUrls builds the fixed catalogue of remote animation
 * images each time it is called.
 */
package com.solvoza.charginganimation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvoza.charginganimation.marketing.MarketingManager;

import java.util.ArrayList;

public class MyApplication extends Application {
    /**
     * Assigned once in onCreate; the application context lives as long as the process, so holding
     * it statically does not keep a finished activity alive.
     */
    public static Context appContext;
    public static MarketingManager adManager;
    /**
     * The one settings store for the app; keys such as isAppEnabled, animRotateIndex, isPlaySound
     * and launch_count are all read and written through it.
     */
    public static SharedPreferences prefs;
    /**
     * RatingPopupActivity passes this to the feedback popup, so it must already hold an activity
     * when that path runs.
     */
    public static Activity currentActivity;
    /**
     * Builds a new list on every call, so a caller may reorder or trim it without affecting later
     * callers; it holds 42 entries in the order added, and every entry gets the same second
     * argument of 1.
     */
    public static ArrayList<AnimationItem> getAnimationUrls() {
        ArrayList<AnimationItem> urls = new ArrayList<>();
        urls.add(new AnimationItem("https://i.imgur.com/rR7Asgd.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/FQ9aoSu.png",1));
        urls.add(new AnimationItem("https://i.imgur.com/zDIi5Ek.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/6PUuveJ.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/eewMw8I.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/1VBB8M4.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/OdC35WS.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/mBc3RuM.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/BCiNw6i.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/dol6vYy.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/bS4bpVM.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/e6pRX5a.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/jSAPPaC.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/YIvflRe.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/JBXlYNj.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/jc2etck.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/VSDOfCo.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/ZJWwqQ9.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/ddseBek.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/nzBfIOP.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/chaAWFO.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/Af2f1S6.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/pAGc2bh.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/6Jl0PNf.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/4lVeztx.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/mXQD73n.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/D7LhhUg.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/z0soQI4.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/5Bd5zCA.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/R2jIAPu.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/bFoaFZg.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/eXUdDTS.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/KVsyH4s.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/7DfDFCo.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/MlpaybT.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/5xXlHS0.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/FnP1iYP.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/scYSRNa.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/7MKGbtN.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/I3X3bt3.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/PKXxeFS.gif",1));
        urls.add(new AnimationItem("https://i.imgur.com/MlhUdcy.gif",1));
        return urls;

    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the preferences on the next line are created from it.
        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Application.onCreate runs once per process and before any activity, service or receiver
        // in it, so the channel is created ahead of anything that posts to it.
        NotificationHelper.createChannel();
        // Created last, after the context and preferences fields are set.
        adManager = new MarketingManager();
    }

}
