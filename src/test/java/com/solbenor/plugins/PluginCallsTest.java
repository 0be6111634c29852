/*
 * Exercises the plugin's device-facing helpers under Robolectric: location requests, screenshot
 * detection, network callbacks and socket binding, battery broadcasts, restart alarms, COS
 * uploads, resource lookup, display density and the WX entry activities. Each test starts from a
 * GameActivity given by AndroidHost.launch, and static fields of the helpers are reset where a
 * test needs them fresh. Results are read back as the messages sent to Unity, either as "method
 * payload" strings from AndroidHost.sent() or as the object, method and payload arrays in
 * UnityPlayer.messages.
 */
package com.solbenor.plugins;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import com.bralazo.bindnetwork.BindNetWork;
import com.lorvanor.sdk.utils.ResourceIDUtils;
import com.pelronex.COSUtil;
import com.solbenor.plugins.ui.GameActivity;
import com.sydelix.g13002010.denacn.wxapi.WXEntryActivity;
import com.sydelix.g13002010.denacn.wxapi.WXPayEntryActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.display.DisplayHelper;
import app.restart.AppRestarter;
import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {
    private GameActivity activity;

    @Before
    public void launch() throws Exception {
        // Each test starts from a newly launched GameActivity.
        activity = AndroidHost.launch();
    }

    @After
    public void stop() {
        AndroidHost.stop();
    }

    /** Waits (bounded) until Unity got method with payload. */
    private static void awaitMessage(String method, String payload) throws InterruptedException {
        // sent() holds entries of the form method, a space, then payload; the wait polls for at
        // most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!AndroidHost.sent().contains(method + " " + payload)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + method + " " + payload + " in " + AndroidHost.sent());
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void requestLocationAnswersFromTheProviderOrWithZeroWithoutOne() {
        // Both statics are cleared before each phase, so no phase starts from an earlier helper or
        // cached location.
        LocationHelper.instance = null;
        LocationHelper.lastLocation = null;
        // With the permission granted, GPS off and the network provider on, the helper must read
        // the network provider's last known location.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.76);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        List<double[]> results = new ArrayList<>();

        assertTrue(LocationHelper.isLocationEnabled());
        // The first request is answered at once from the last known location.
        LocationHelper.getInstance(activity).requestLocation((lat, lon) -> results.add(new double[]{lat, lon}));
        // answered: the updates are removed again
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // none known yet: the first update answers
        LocationHelper.instance = null;
        LocationHelper.lastLocation = null;
        // With no last known location, the second request waits for an update, so only the first
        // answer exists yet.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        LocationHelper.getInstance(activity).requestLocation((lat, lon) -> results.add(new double[]{lat, lon}));
        assertEquals(1, results.size());
        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(34.69);
        moved.setLongitude(135.50);
        // The simulated update, run by idle, gives the second answer and removes the updates.
        shadowOf(manager).simulateLocation(moved);
        AndroidHost.idle();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        LocationHelper.instance = null;
        LocationHelper.lastLocation = null;
        // With both providers off the helper counts location as disabled, and the request is
        // answered with (0, 0).
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(LocationHelper.isLocationEnabled());
        LocationHelper.getInstance(activity).requestLocation((lat, lon) -> results.add(new double[]{lat, lon}));

        assertEquals(3, results.size());
        assertArrayEquals(new double[]{35.68, 139.76}, results.get(0), 0);
        assertArrayEquals(new double[]{34.69, 135.50}, results.get(1), 0);
        assertArrayEquals(new double[]{0, 0}, results.get(2), 0);
    }

    /** The device's media store holding one new image row. */
    public static class MediaStoreStandIn extends ContentProvider {
        static String path;
        static long dateTaken;
        static int width;
        static int height;
        public boolean onCreate() { return true; }
        /**
         * The row's values must match the projection in this order: path, date taken in ms, that
         * time in seconds, width, height. With dateTaken 5000 the third value is 5. MatrixCursor
         * rejects a row whose length differs from the projection.
         */
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path, dateTaken, dateTaken / 1000, width, height});
            return cursor;
        }
        /**
         * The string-selection query overload answers null, so only the Bundle overload yields
         * data.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void screenshotListenerHearsANewScreenshotOnce() {
        // Registered under the "media" authority so the MediaStore image URIs resolve to this
        // provider.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(MediaStoreStandIn.class));
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        List<String> heard = new ArrayList<>();
        // Reset before create so no static size from an earlier run is reused.
        ScreenShotListenManager.screenSize = null;
        ScreenShotListenManager manager = ScreenShotListenManager.create(activity);
        manager.setListener(heard::add);
        manager.startListening();

        // A screenshot-style path, a current date taken and exactly the screen's size describe a
        // row that should count as a screenshot.
        MediaStoreStandIn.path = "/storage/emulated/0/Pictures/Screenshots/Screenshot_1.png";
        MediaStoreStandIn.dateTaken = System.currentTimeMillis();
        MediaStoreStandIn.width = activity.getResources().getDisplayMetrics().widthPixels;
        MediaStoreStandIn.height = activity.getResources().getDisplayMetrics().heightPixels;
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        AndroidHost.idle();
        // A second change with the same row must not add to heard, so one screenshot is heard
        // once.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        AndroidHost.idle();
        assertEquals(List.of(MediaStoreStandIn.path), heard);

        // With the permission denied, the next change yields only a CheckIsCutScreen message with
        // an empty payload, the only message sent so far.
        shadowOf(activity.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        AndroidHost.idle();
        assertEquals(List.of("CheckIsCutScreen "), AndroidHost.sent());

        // After stopListening a change sends nothing more.
        manager.stopListening();
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        AndroidHost.idle();
        assertEquals(1, AndroidHost.sent().size());
    }

    @Test
    public void screenshotIsANewImageWithAKeywordThatFitsTheScreen() {
        ScreenShotListenManager manager = ScreenShotListenManager.create(activity);
        // Set after create, so isScreenshot compares against a fixed 1080×2340 size.
        ScreenShotListenManager.screenSize = new Point(1080, 2340);
        long now = System.currentTimeMillis();
        // Listening began a minute ago, so a date taken of now lies after it.
        manager.lastAddedTime = now - 60000;
        String shot = "/sdcard/DCIM/Screenshots/Shot.png";

        assertTrue(manager.isScreenshot(shot, now, 1080, 2340));
        // Each of these paths contains a screenshot keyword, in English or Chinese.
        assertTrue(manager.isScreenshot("/sdcard/Pictures/screen_cap_1.jpg", now, 1080, 2340));
        assertTrue(manager.isScreenshot("/sdcard/截屏/1.jpg", now, 1080, 2340));
        assertTrue(manager.isScreenshot(shot, now, 2200, 1000));    // fits when turned
        assertFalse(manager.isScreenshot(shot, now, 2200, 4700));   // too large both ways
        assertFalse(manager.isScreenshot("/sdcard/DCIM/Camera/IMG_1.jpg", now, 1080, 2340));
        // This path is rejected although it contains "ScreenShot".
        assertFalse(manager.isScreenshot("/sdcard/ShareSDKScreenShot/1.png", now, 1080, 2340));
        assertFalse(manager.isScreenshot("", now, 1080, 2340));
        assertFalse(manager.isScreenshot(shot, now - 5001, 1080, 2340));  // older than 5 s
        manager.lastAddedTime = now;
        assertFalse(manager.isScreenshot(shot, now - 1, 1080, 2340));     // before listening began
    }

    @Test
    public void bindNetWorkReportsNetworkEventsToAndroidTool() throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        BindNetWork bind = new BindNetWork();
        // Starting the listener registers two network callbacks; firing onAvailable on each with
        // network 7 makes each report once.
        assertTrue(bind.StartNetworkListener());
        assertEquals(2, shadowOf(connectivity).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        bind.Test();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);  // no mobile radio
        bind.Test();
        bind.StopNetworkListener();

        List<String> sent = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            assertEquals("AndroidTool", message[0]);
            assertEquals("OnNetworkStatusMessage", message[1]);
            JSONObject json = new JSONObject(message[2]);
            // optString yields "" for a missing key and opt yields null, which concatenates as
            // "null"; so each onAvailable report gives isWifi, then "onAvailable", then "null".
            sent.add(json.optString("isWifi") + json.optString("message") + json.opt("wifiNetworkInfo.isConnected"));
        }
        // The two callback reports come first, in either order, one with isWifi true and one
        // false.
        assertTrue(sent.subList(0, 2).containsAll(List.of("trueonAvailablenull", "falseonAvailablenull")));
        // Equal to "false" only if the last report has no isWifi or message key and holds false
        // under the dotted key "wifiNetworkInfo.isConnected".
        assertEquals("false", sent.get(sent.size() - 1));  // Test(): the state of both networks
        // Stopping the listener unregisters both callbacks.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void bindSocketWithNoNetworkReportsOnceAndFails() throws Exception {
        BindNetWork bind = new BindNetWork();
        bind.StartNetworkListener();

        // Descriptor 57 with types 1, 2 and 3; every bind returns false.
        assertFalse(bind.BindSocketToNetwork(57, 1));
        assertFalse(bind.BindSocketToNetwork(57, 2));
        assertFalse(bind.BindSocketToNetwork(57, 3));

        // One report for each of Wi-Fi and cellular, none for another type. (On the JVM the
        // descriptor field that Android's FileDescriptor has is missing, so the report names that
        // failure before the missing network is looked at.)
        assertEquals(2, UnityPlayer.messages.size());
        // The first message belongs to type 1 and the second to type 2, following the call order.
        for (int type = 1; type <= 2; type++) {
            String[] message = UnityPlayer.messages.get(type - 1);
            assertEquals("AndroidTool OnBindNetworkResult", message[0] + " " + message[1]);
            JSONObject json = new JSONObject(message[2]);
            // The report echoes both arguments in this exact text.
            assertEquals("paramInt1 = 57, paramInt2 = " + type, json.getString("paramInts"));
            // The error text starts with "bind feild:" exactly as the report carries it.
            assertTrue(message[2], json.toString().contains("bind feild:"));
        }
    }

    @Test
    public void batteryChangesReachUnityLevelThenChargeState() {
        // Each broadcast gives two messages, level first, then charge state, and the two
        // broadcasts keep their order.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 41)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AndroidHost.idle();

        assertEquals(List.of("BatteryChangedCallback 42", "BatteryChangedCallback BatteryStatusIsCharge",
                "BatteryChangedCallback 41", "BatteryChangedCallback BatteryStatusNoCharge"), AndroidHost.sent());
    }

    @Test
    public void restartSetsTheLaunchAlarmFinishesAndKillsTheProcess() {
        // Cleared so getInstance builds a new restarter and no kill from an earlier test counts.
        AppRestarter.instance = null;
        ShadowProcess.clearKilledProcesses();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        long before = System.currentTimeMillis();

        AppRestarter.getInstance("s").restartWithDelay(100);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fall between 500 ms after the start of the call and 500 ms after its end,
        // not 100 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 500);
        // The alarm's PendingIntent relaunches GameActivity in this package.
        assertEquals(activity.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getPackageName());
        assertEquals(GameActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The restart also finishes the activity and kills the current process.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        before = System.currentTimeMillis();
        AppRestarter.getInstance("s").restart();
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
        // restart() with no delay sets the alarm 400 ms ahead.
        assertTrue(at >= before + 400 && at <= System.currentTimeMillis() + 400);
    }

    @Test
    public void cosUploadCopiesIntoTheBucketWithProgressAndStates() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        File file = new File(activity.getCacheDir(), "log.bin");
        // 200 KiB of seeded random data, the same bytes on every run.
        byte[] data = new byte[200 * 1024];
        new Random(1).nextBytes(data);
        Files.write(file.toPath(), data);
        COSUtil.COSInit("1250000000", "ap-tokyo", "logs-1250000000", activity);
        // The temporary key starts a minute ago and ends in an hour, both in epoch seconds, so it
        // is valid now.
        COSUtil.COSUpdateTmpKey("id", "key", "token", now - 60, now + 3600);

        COSUtil.COSUpload(file.getPath(), "/game/log.bin");

        awaitMessage("COSUploadOnSuccess", "");
        // The upload copies to files/cos/ plus the bucket plus the key without its leading slash.
        File uploaded = new File(activity.getFilesDir(), "cos/logs-1250000000/game/log.bin");
        assertArrayEquals(data, Files.readAllBytes(uploaded.toPath()));
        // Progress advances in 64 KiB steps: 65536 / 204800 = 0.32, then 0.64, 0.96 and 1.0, each
        // printed as a float widened to double.
        assertEquals(List.of("COSUploadOnStateChaged IN_PROGRESS", "COSUploadOnProcess 0.3199999928474426",
                "COSUploadOnProcess 0.6399999856948853", "COSUploadOnProcess 0.9599999785423279", "COSUploadOnProcess 1.0",
                "COSUploadOnStateChaged COMPLETED", "COSUploadOnSuccess "), AndroidHost.sent());
    }

    @Test
    public void cosUploadFailsForAMissingFileOrExpiredKeyAndCancels() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        File file = new File(activity.getCacheDir(), "log.bin");
        Files.write(file.toPath(), new byte[1024]);
        COSUtil.COSInit("1250000000", "ap-tokyo", "logs-1250000000", activity);
        COSUtil.COSUpdateTmpKey("id", "key", "token", now - 60, now + 3600);

        // A missing source file fails with a FAILED state, then an error naming the missing file.
        COSUtil.COSUpload(new File(activity.getCacheDir(), "none.bin").getPath(), "none.bin");
        awaitMessage("COSUploadOnStateChaged", "FAILED");
        assertTrue(AndroidHost.await("COSUploadOnFail").contains("source file does not exist"));

        // Unity cancels before the upload could send anything
        synchronized (UnityPlayer.messages) {
            // Both calls run while this thread holds the monitor of UnityPlayer.messages, so any
            // code that synchronizes on that list waits until COSCancel has returned.
            COSUtil.COSUpload(file.getPath(), "cancelled.bin");
            COSUtil.COSCancel();
        }
        awaitMessage("COSUploadOnStateChaged", "CANCELED");

        UnityPlayer.messages.clear();
        // The key's whole window lies in the past, so the next upload must fail as expired.
        COSUtil.COSUpdateTmpKey("id", "key", "token", now - 7200, now - 3600);
        COSUtil.COSUpload(file.getPath(), "expired.bin");
        assertTrue(AndroidHost.await("COSUploadOnFail").contains("expired"));

        // The cancelled upload left no file in the bucket, and no upload succeeded.
        assertFalse(new File(activity.getFilesDir(), "cos/logs-1250000000/cancelled.bin").exists());
        assertFalse(AndroidHost.sent().contains("COSUploadOnSuccess "));
    }

    @Test
    public void resourceIdsAndValuesByName() {
        ResourceIDUtils.init(activity);

        // Looks up by name: the drawable id equals the R constant, app_name equals the app label,
        // and an unknown name gives 0.
        assertEquals(com.solbenor.unity_android_plugin.R.drawable.app_icon, ResourceIDUtils.getResourcesDrawableID("app_icon"));
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(),
                ResourceIDUtils.getString("app_name"));
        assertEquals(0, ResourceIDUtils.getResourcesDrawableID("no_such_icon"));
    }

    @Test
    public void gameActivitySetsTheDensityTheRecorderUses() throws Exception {
        // The test launch is stopped and the density cleared, so the value checked comes only from
        // the new launch.
        AndroidHost.stop();
        DisplayHelper.densityDpi = 0;
        activity = AndroidHost.launch();

        assertTrue(DisplayHelper.getDensityDpi() > 0);
        // Launching GameActivity copies the display metrics' densityDpi into DisplayHelper.
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, DisplayHelper.getDensityDpi());
    }

    @Test
    public void weChatEntryActivitiesOpenAndFinishAtOnce() {
        // Both entry activities are finishing already once onCreate has run.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).create().get().isFinishing());
    }
}
