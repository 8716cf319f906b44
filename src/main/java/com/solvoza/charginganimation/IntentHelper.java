/*
 * Static helpers that launch other screens, store pages, links, mail and share choosers, plus a
 * running-service check and a circle drawable. Each maybe* method keeps a counter in shared
 * preferences, bumps it on every call and opens a prompt screen only on set call numbers,
 * resetting after a fixed cycle. The community and rating prompts stop entirely once their
 * preference flag is true. sendEmail, openMarketApp and rateApp catch ActivityNotFoundException
 * and show a toast when no app can handle the intent.
 */
package com.solvoza.charginganimation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvoza.charginganimation.marketing.BhanuFamilyActivity;
import com.solvoza.charginganimation.marketing.GoogleCommunityInviteActivity;

public class IntentHelper {

    static public void sendEmail(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"});

        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.txt_EmailSubject) + " : " + activity.getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.txt_EmailBody) + ":  ");
        try {
            activity.startActivity(Intent.createChooser(i, activity.getString(R.string.txt_SendMail)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(R.string.txt_EMailNA), Toast.LENGTH_SHORT).show();
        }
    }

    static public void setCircleColor(ImageView view, int color) {
        // The 100 by 100 intrinsic size gives the oval a size when the view sizes itself by its
        // content; the paint color fills the shape.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setIntrinsicHeight(100);
        shapeDrawable.setIntrinsicWidth(100);
        shapeDrawable.getPaint().setColor(color);
        view.setImageDrawable(shapeDrawable);

    }

    static public void openUrl(String webLink, Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(webLink));
        activity.startActivity(i);
    }

    static public boolean isServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the manager reports. Matching is by
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public static void showFamilyApps(Activity activity) {
        openFamilyAppsActivity(activity);

    }

    static public void openMarketApp(String appPackage, Activity activity) {
        // The market scheme targets an installed store app; if none is present, the catch shows a
        // toast.
        Uri uri = Uri.parse("market://details?id=" + appPackage);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(activity, activity.getString(R.string.txt_MarketNA), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public static void openFamilyAppsActivity(Activity activity) {
        Intent i = new Intent(activity, BhanuFamilyActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }


    public static void openCommunityInvite(Activity activity) {
        Intent i = new Intent(activity, GoogleCommunityInviteActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static void maybeShowCommunityInvite(Activity activity) {
        boolean isgplusClicked = MyApplication.prefs.getBoolean("isGPlusclicked2", false);
        if (isgplusClicked)
            return;

        int count = MyApplication.prefs.getInt("gcommunityinvitecount", 0);

        // The cycle is 11 calls. Calls 1 to 10 store 1 to 10, and call 11 sees 10, resets the
        // counter to 0 and shows nothing.
        if (count >= 10) {
            MyApplication.prefs.edit().putInt("gcommunityinvitecount", 0).commit();
            return;
        }

        MyApplication.prefs.edit().putInt("gcommunityinvitecount", count + 1).commit();

        if (count == 8 || count == 1) { //show dialog on 2nd & 9th time
            openCommunityInvite(activity);
        }
    }

    public static void rateApp(Activity activity) {
        String marketUrl = "market://details?id=" + activity.getPackageName();
        Uri uri = Uri.parse(marketUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(activity, activity.getString(R.string.txt_MarketNA), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text is a store link built from this app's package name.
        String link = "https://play.google.com/store/apps/details?id="+activity.getPackageName();

        share.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.txt_Sharevia)));

    }

    public static void maybeAskRating(Activity activity) {
        boolean israteClicked = MyApplication.prefs.getBoolean("isRateclicked",false);
        if(israteClicked)
            return;

        int count = MyApplication.prefs.getInt("countofratingask",0);

        // The cycle is 5 calls. Calls 1 to 4 see 0 to 3, and the 4th opens the popup; call 5 sees
        // 4 and only resets the counter.
        if(count >= 4) {
            MyApplication.prefs.edit().putInt("countofratingask", 0).commit();
            return ;
        }

        MyApplication.prefs.edit().putInt("countofratingask", count + 1).commit();

        if(count == 3){ //show dialog on 4th time
            openRatingPopup(activity);
        }

    }

    public static void openRatingPopup(Activity activity) {
        // The flag is checked again here because this method is public and can be called without
        // going through maybeAskRating.
        boolean israteClicked = MyApplication.prefs.getBoolean("isRateclicked",false);
        if(israteClicked)
            return;

        Intent i = new Intent(activity, RatingPopupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static void openInviteFriends(Activity activity) {
        Intent i = new Intent(activity, InviteFriendsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static void openFeedbackPopup(Activity activity) {
        Intent i = new Intent(activity, FeedbackPopupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static void maybeAskInvite(Activity activity) {
        // This prompt has no opt-out flag. The cycle is 17 calls: the 16th opens the invite screen
        // and the 17th only resets the counter.
        int count = MyApplication.prefs.getInt("countofinviteask",0);

        if(count >= 16) {
            MyApplication.prefs.edit().putInt("countofinviteask", 0).commit();
            return ;
        }

        MyApplication.prefs.edit().putInt("countofinviteask", count + 1).commit();

        if(count == 15){ //show dialog on 16th time
            openInviteFriends(activity);
        }

    }

}
