package com.solvoza.charginganimation;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {

    private static boolean writable = false;
    private static boolean readable = false;

    public static String getStorageDir(Context context) {

        File mediaStorageDir , nomediaFile;
        String directory;

        if(isStorageAvailable()) {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath();
            mediaStorageDir = new File(directory, "ChargingAnim");
            mediaStorageDir.mkdirs();

            directory = directory + "/ChargingAnim/";
            mediaStorageDir = new File(directory);
            nomediaFile = new File(mediaStorageDir, ".nomedia");

        }
        else {
            directory = context.getFilesDir().getAbsolutePath() + "/";
            mediaStorageDir = new File(directory);
            nomediaFile = new File(mediaStorageDir, ".nomedia");
        }
        //Use this to prevent gallery from scanning image file
        try {
            nomediaFile.createNewFile();
        } catch (Exception e) {
        }
        return  directory;

    }

    public static boolean isStorageAvailable() {
        updateStorageState();
        if (!readable)
            return false;

        if (!writable)
            return false;

        return true;
    }

    public static boolean hasValidFile(String filename, Context context) {
        String storage = StorageUtil.getStorageDir(context);

        File file = new File(storage + filename);
        if (!file.exists())
            return false;

        if (file.length() <= 10)
            return false;

        return true;
    }

    private static void updateStorageState() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            writable = true;
            readable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // We can only read the media
            readable = true;
            writable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            writable = false;
            readable = false;
        }
    }

}
