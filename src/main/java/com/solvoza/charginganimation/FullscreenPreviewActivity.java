/*
 * Takes a URL and an "isusb" flag from the launching intent and uses the last path segment of the
 * URL as a local file name. If a valid copy already exists, it stores its path in preferences and
 * closes. Otherwise an AsyncTask streams the file into the storage directory on a background
 * thread and publishes percent progress to the FreshDownloadView. Two seconds after the download
 * ends, a check saves the path if the file validates and resets the view if it does not. The
 * activity and the task share the stream fields and filePath/fileName, so the cancel button can
 * stop the task, delete the file and close the streams.
 */
package com.solvoza.charginganimation;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FullscreenPreviewActivity  extends AppCompatActivity{

    /**
     * Created only when no valid local file exists; otherwise it stays null, which cancelDownload
     * checks for.
     */
    DownloadTask downloadTask;
    /**
     * Written by the background download and closed by cancelDownload on the UI thread, so either
     * side may be the one to close it.
     */
    OutputStream outputStream ;
    InputStream inputStream ;
    String filePath;
    String fileName;
    ImageView cancelImage;

    FreshDownloadView downloadProgressView;

    String bigUrl;

    /**
     * Chooses which preference key saveAnimationPath writes; it stays false when the extra is
     * absent.
     */
    boolean isUsb = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_preview);

        cancelImage = (ImageView)findViewById(R.id.imgCancel);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();

                finish();
            }
        });

        downloadProgressView = (FreshDownloadView)findViewById(R.id.viewDownloadProgress);
        downloadProgressView.setCircularColor(getResources().getColor(R.color.colorAccent));

        if(getIntent() != null && getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            isUsb = bundle.getBoolean("isusb", false);
            bigUrl = bundle.getString("big_url", "");

            // For example, "anims/fire.mp4" splits to ["anims", "fire.mp4"], so fileName becomes
            // "fire.mp4".
            String[] split = bigUrl.split("/");

            fileName = bigUrl;
            // String.split drops trailing empty strings, so a URL of only "/" gives an empty array
            // and fileName keeps the whole URL.
            if (split.length > 0) {
                fileName = split[split.length - 1];
            }

            // A valid local copy skips the download entirely: its path is stored and the activity
            // closes.
            if (StorageUtil.hasValidFile(fileName, this)) {
                //file exists
                filePath = StorageUtil.getStorageDir(this) + "/" + fileName;
                saveAnimationPath();

                finish();
            } else {
                // Download the animation file from bigUrl

                downloadTask = new DownloadTask();
                downloadTask.execute(bigUrl);
            }
        }
    }

    /**
     * cancel(true) asks the task to interrupt its thread; the file is then deleted before the
     * streams are closed. Any exception is swallowed, so if one step throws, the steps after it
     * are skipped.
     */
    private void cancelDownload(){
        try {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }

            downloadProgressView.reset();
            filePath = StorageUtil.getStorageDir(this) + "/" + fileName;
            new File(filePath).delete();

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        }
        catch (Exception ex){
        }
    }

    /**
     * commit() writes synchronously, so the path is stored before a following finish() runs.
     */
    public void saveAnimationPath(){
        if(isUsb)
            MyApplication.prefs.edit().putString("currentanimfilepath_usb", filePath ).commit();
        else
            MyApplication.prefs.edit().putString("currentanimfilepath_acpower", filePath ).commit();
    }

    class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * Created when the task is constructed in onCreate, so it is bound to the main looper and
         * completionCheck runs on the UI thread.
         */
        private Handler handler = new Handler();

        // Runs after the download finishes: saves the path if the file is valid, else resets the progress view
        private Runnable completionCheck = new Runnable() {
            @Override
            public void run() {
                // This path has no "/" between directory and name, the same form downloadFile
                // writes to.
                filePath = StorageUtil.getStorageDir(FullscreenPreviewActivity.this) + fileName;

                String[] split = bigUrl.split("/");

                fileName = bigUrl;
                if (split.length > 0) {
                    fileName = split[split.length - 1];
                }

                if (StorageUtil.hasValidFile(fileName, FullscreenPreviewActivity.this)) {
                    //file exists
                    saveAnimationPath();

                    finish();
                }
                else
                    downloadProgressView.reset();
            }
        };

        protected String downloadFile(String... sUrl) {

            try {
                // The first connection is used only to read the Content-Length; the bytes come
                // from a second request through url.openStream().
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                inputStream = new BufferedInputStream(url.openStream(), 8192);

                filePath = StorageUtil.getStorageDir(FullscreenPreviewActivity.this) + fileName;
                outputStream = new FileOutputStream(filePath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;

                    // The product uses long arithmetic, so large files don't overflow; for
                    // example, 512000 of 1024000 bytes gives 50.
                    if (fileLength > 0)
                        publishProgress("" + (int) (total * 100 / fileLength));
                    // writing data to file
                    outputStream.write(data, 0, count);
                }

                // flushing output
                outputStream.flush();

                // closing streams
                outputStream.close();
                inputStream.close();

            } catch (Exception e) {
                // drop the partial file, so that the completion check does not take it as valid
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception ex) {
                }
                new File(StorageUtil.getStorageDir(FullscreenPreviewActivity.this) + fileName).delete();
            }

            // The result is always null, and scheduleCheck ignores it.
            return null;
        }

        protected void scheduleCheck(String result) {
            // AsyncTask calls onCancelled rather than onPostExecute after a cancel, so a cancelled
            // download never schedules this check.
            handler.postDelayed(completionCheck, 2000);
        }

        protected void updateProgress(String... progress) {
            // Parses back the percent string built in downloadFile.
            downloadProgressView.updateProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            scheduleCheck(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground starts, so the view shows 0% first.
            downloadProgressView.startDownload();
            downloadProgressView.updateProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            updateProgress(progress);
        }
    }
}
