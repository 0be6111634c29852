package screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.galdavan.ScreenRecordService;
import com.solbenor.plugins.ui.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;

import app.display.DisplayHelper;
import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private GameActivity activity;
    private File video;
    /**
     * Filled in call order by the listener: onStart adds "start", each status adds its text (e.g.
     * "00:01"), and each message is prefixed with "message ".
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Static because the proxy built in static consentData() appends to it; only the test that
     * checks it clears it, so it grows across the other tests.
     */
    private static final List<String> projectionCalls = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
        video = new File(activity.getExternalFilesDir(null), "record.mp4");
        // video's path goes to DisplayHelper.setChannel; the media store row is later checked
        // against this same path.
        DisplayHelper.setChannel(video.getPath());
        // Free space where recordings go, and the system's consent screen
        ShadowStatFs.registerStats(video.getParentFile(), 100000, 50000, 50000);
        Intent consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // Without a resolvable component for the consent intent, startActivityForResult in
        // record() would find no activity to start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        // As on a device, MEDIA_PROJECTION_REQUIRES_CALLBACK (enabled from targetSdk 34) stays off
        // for this app (targetSdk 30); Robolectric enables every change it does not know
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(List.of(269849258L))));
        // The host built the recorder service before GameActivity set the density; a device creates
        // it on bindService, after that
        ScreenRecordManager.service.recordDpi = DisplayHelper.getDensityDpi();
        // The device's media store taking this app's recording by its path (Robolectric's
        // FakeMediaProvider refuses any _data value)
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(MediaStoreStandIn.class));
        // Cleared first because the static list still holds listeners from earlier tests, which
        // would otherwise add to their own statuses.
        ScreenRecordManager.listeners.clear();
        ScreenRecordManager.listeners.add(new ScreenRecordManager.RecordListener() {
            public void onStart() { statuses.add("start"); }
            public void onStatus(String status) { statuses.add(status); }
            public void onMessage(String message) { statuses.add("message " + message); }
        });
    }

    @After
    public void stop() {
        Compatibility.clearOverrides();
        ScreenRecordManager.listeners.clear();
        AndroidHost.stop();
    }

    /**
     * Records each insert's values and answers uri plus the running count, so the first insert
     * gives ".../1". Queries give null, and delete and update change nothing.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        static final List<ContentValues> inserted = new ArrayList<>();
        /**
         * Each launch() sets up a new provider, so inserted starts empty in every test.
         */
        public boolean onCreate() { inserted.clear(); return true; }
        public Uri insert(Uri uri, ContentValues values) { inserted.add(values); return Uri.withAppendedPath(uri, "" + inserted.size()); }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Unity's startRecord, the user's consent through GameActivity, the service started with it. */
    private void record(int seconds) throws Exception {
        // Clears the services started earlier, so getNextStartedService below returns the one that
        // this record started.
        shadowOf(activity.getApplication()).clearStartedServices();
        ScreenRecordManager.startRecord(activity, GameActivity.REQUEST_MEDIA_PROJECTION);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameActivity.REQUEST_MEDIA_PROJECTION, request.requestCode);
        // Hands GameActivity the consent result for its own request, as the system would after the
        // user accepts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consentData());
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test delivers the start
        // intent with startId 1.
        ScreenRecordManager.service.onStartCommand(start, 0, 1);
        // 1024 zero bytes stand for the recorder's output, so the file exists when stopRecord
        // looks for it.
        Files.write(video.toPath(), new byte[1024]);  // what the recorder writes
        // Advances the main looper's clock one second at a time through the delayed tasks; 65
        // seconds yields 65 ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ScreenRecordManager.stopRecord(activity);
    }

    /** The consent result: the system hands the app a projection token. */
    private static Intent consentData() {
        Binder token = new Binder();
        // Answers asBinder with the token. Methods returning boolean get true, int gets 0 and all
        // others get null, while every call name is logged.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    if (method.getName().equals("asBinder")) return token;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // Lets the token's queryLocalInterface return the proxy, so the app gets this projection
        // back from the binder.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void startRecordRecordsWithStatusTicksAndStopSavesTheVideo() throws Exception {
        // 65 s gives statuses "start" at index 0, then "00:01" to "01:05" at 1 to 65, then the
        // stop message at 66, and a row with duration 65000 ms.
        record(65);

        assertEquals("", AndroidHost.await("OnScreenRecordStart"));
        assertEquals("0", AndroidHost.await("OnScreenRecordStop"));
        assertEquals("start", statuses.get(0));
        assertEquals("00:01", statuses.get(1));
        assertEquals("01:05", statuses.get(65));
        assertEquals("message 停止录制", statuses.get(66));
        assertEquals(1, MediaStoreStandIn.inserted.size());
        assertEquals(video.getPath(), MediaStoreStandIn.inserted.get(0).getAsString(MediaStore.Video.Media.DATA));
        assertEquals(65000L, (long) MediaStoreStandIn.inserted.get(0).getAsLong(MediaStore.Video.Media.DURATION));
        // the design size, turned to landscape
        assertEquals(1024, (int) MediaStoreStandIn.inserted.get(0).getAsInteger(MediaStore.Video.Media.WIDTH));
        assertEquals(768, (int) MediaStoreStandIn.inserted.get(0).getAsInteger(MediaStore.Video.Media.HEIGHT));
        assertTrue(video.exists());
    }

    @Test
    public void aStopThatFailsIsReportedAndStillEndsTheCapture() throws Exception {
        projectionCalls.clear();
        // A recorder whose stop throws, as MediaRecorder does when no frame was recorded.
        ScreenRecordManager.service.recorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("stopped before any frame");
            }
        };
        record(5);

        // Expects the failed stop to be reported as "1" before the stop with "0", and no other
        // message.
        assertEquals(List.of("OnScreenRecordStart ", "OnScreenRecordStop 1", "OnScreenRecordStop 0"), AndroidHost.sent());
        // The projection proxy logged "stop", so the capture was ended despite the failure.
        assertTrue(projectionCalls.contains("stop"));
    }

    @Test
    public void recordingOfTwoSecondsOrLessIsDiscarded() throws Exception {
        // Two ticks, "00:01" and "00:02", then the file is deleted and nothing is inserted.
        record(2);

        assertEquals("0", AndroidHost.await("OnScreenRecordStop"));
        assertEquals(List.of("start", "00:01", "00:02", "message 停止录制"), statuses);
        assertFalse(video.exists());
        assertTrue(MediaStoreStandIn.inserted.isEmpty());
    }
}
