/*
 * Serves a 5000-byte body from a JDK HttpServer on a free loopback port and points
 * FullscreenPreviewActivity at it through the big_url and isusb extras; MainActivity's picker
 * dialog is also driven to check which extras it sends. The body is written in two 2500-byte
 * halves, and when holdSecondHalf is set the handler waits on release between them so the cancel
 * test can act mid-download. waitUntil spins the main looper while the download runs off it, and
 * stopServer counts release down before stopping so no handler thread stays blocked.
 */
package com.solvoza.charginganimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 3 and 4: choosing the AC or USB animation, and its download from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Only the length of this body is checked, never its content.
     */
    private static final byte[] ANIMATION = new byte[5000];
    private HttpServer server;
    /**
     * Counts handler calls so the test with the file already present can prove no request was
     * made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile boolean holdSecondHalf = false;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The full 5000-byte length is declared before the first half is written, so a held
            // response is a partial body, not a shorter one.
            exchange.sendResponseHeaders(200, ANIMATION.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(ANIMATION, 0, 2500);
                body.flush();
                // Waits at most 10 s; the catch keeps an interrupted wait or a failed write from
                // leaving the handler.
                if (holdSecondHalf) release.await(10, TimeUnit.SECONDS);
                body.write(ANIMATION, 2500, 2500);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counted down before stopping so a handler still held mid-body is freed.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private ActivityController<FullscreenPreviewActivity> preview(String name, boolean usb) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenPreviewActivity.class)
                .putExtra("big_url", url(name)).putExtra("isusb", usb);
        // setup runs create, start and resume, so the download begins while the preview is built.
        return Robolectric.buildActivity(FullscreenPreviewActivity.class, intent).setup();
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, each running posted main-thread work; the final
        // assert fails the test if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search of the dialog's view tree for its first GridView.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    private Intent pick(MainActivity activity, int row, int position) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Idling lays the dialog out so the grid has child views for getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = findGrid(dialog.getWindow().getDecorView());
        // The grid must list 42 animations before the tap.
        assertEquals(42, grid.getAdapter().getCount());
        // The tap must dismiss the dialog; the returned intent is null when the tap started no
        // activity.
        grid.performItemClick(grid.getChildAt(position), position, position);
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickerSendsTheTappedAnimationForAcOrUsbAndAsksForStorageFirst() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The AC row sends the tapped item's url with isusb false and leaves isAppEnabled true.
        Intent ac = pick(activity, R.id.viewChargingAnimation, 5);
        assertEquals(FullscreenPreviewActivity.class.getName(), ac.getComponent().getClassName());
        assertEquals(MyApplication.getAnimationUrls().get(5).getUrl(), ac.getStringExtra("big_url"));
        assertFalse(ac.getBooleanExtra("isusb", true));
        assertTrue(MyApplication.prefs.getBoolean("isAppEnabled", false));

        Intent usb = pick(activity, R.id.viewChargingAnimationOnUSB, 3);
        assertEquals(MyApplication.getAnimationUrls().get(3).getUrl(), usb.getStringExtra("big_url"));
        assertTrue(usb.getBooleanExtra("isusb", false));

        // With storage denied the grid still appears, but the tap starts nothing and the latest
        // dialog becomes the storage explanation; reset first keeps older dialogs from being taken
        // as the latest.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAlertDialog.reset();
        assertEquals(null, pick(activity, R.id.viewChargingAnimation, 1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_storage_permisson),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void downloadShowsProgressStoresTheAcPathAndTheOverlayLoadsTheFile() throws Exception {
        FullscreenPreviewActivity activity = preview("anim.gif", false).get();
        FreshDownloadView progress = (FreshDownloadView) activity.findViewById(R.id.viewDownloadProgress);
        // The view's progress field is read by reflection; 100 means the whole body arrived, and
        // the 2 s idle lets the activity finish after that.
        waitUntil(() -> (int) ReflectionHelpers.getField(progress, "progress") == 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());

        // The stored AC path must be the file in getFilesDir named after the url's last segment,
        // holding all 5000 bytes.
        String stored = MyApplication.prefs.getString("currentanimfilepath_acpower", "");
        assertEquals(ANIMATION.length, new File(stored).length());
        assertEquals(new File(activity.getFilesDir(), "anim.gif").getCanonicalPath(), new File(stored).getCanonicalPath());

        // The overlay service then runs at 50 percent on AC and must give Glide that same file,
        // compared by canonical path.
        ShadowSettings.setCanDrawOverlays(true);
        OverlayTest.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ChargeAnimService service = OverlayTest.start().get();
        View overlay = OverlayTest.overlay(service);
        assertEquals(new File(stored).getCanonicalPath(), new File(OverlayTest.glideModel(overlay).toString()).getCanonicalPath());
    }

    @Test
    public void aFileAlreadyThereIsStoredAtOnceForUsb() throws Exception {
        // A file with the requested name already exists, so the preview finishes at once, sends no
        // request and stores the USB path.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "usb.gif"))) {
            out.write(ANIMATION);
        }
        FullscreenPreviewActivity activity = preview("usb.gif", true).get();
        assertTrue(activity.isFinishing());
        assertEquals(0, requests.get());
        assertTrue(MyApplication.prefs.getString("currentanimfilepath_usb", "").endsWith("usb.gif"));
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesTheFile() throws Exception {
        // Holding the second half leaves the download stuck after 2500 bytes, which waitUntil
        // detects as a non-empty file.
        holdSecondHalf = true;
        FullscreenPreviewActivity activity = preview("cancel.gif", false).get();
        File file = new File(activity.getFilesDir(), "cancel.gif");
        waitUntil(() -> file.length() > 0);
        activity.findViewById(R.id.imgCancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(file.exists());
        // After the server is released the late end of the download must neither recreate the file
        // nor store the AC path.
        release.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(file.exists());
        assertEquals("", MyApplication.prefs.getString("currentanimfilepath_acpower", ""));
    }
}
