/*
 * Records the screen into an MPEG-4 file: a MediaProjection feeds a MediaRecorder surface through
 * a mirrored virtual display, and the service can be both started and bound. On Android Q and
 * later, onStartCommand puts the service in the foreground, builds the projection from the "code"
 * and "data" extras and starts recording. Bound clients can instead call setProjectionData and
 * then startRecording through LocalBinder. A main-looper message with what 1800 ticks once a
 * second, counts elapsedSeconds, reports "mm:ss" and stops on low storage or at 600 seconds.
 * stopRecording frees the recorder, display and projection, keeps or discards the file and tells
 * Unity through UnitySendMessage.
 */
package com.galdavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import screenrecord.ScreenRecordManager;

import app.display.DisplayHelper;
import display.ScreenShotHelper;

import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.ui.GameActivity;
import com.solbenor.unity_android_plugin.R;

import java.io.IOException;

public class ScreenRecordService extends Service implements Handler.Callback {

    /**
     * True between a successful startRecording and the next stopRecording; both methods check it,
     * so a repeated call returns false and does nothing.
     */
    public boolean recording;
    public MediaProjectionManager projectionManager;
    public int projectionResultCode;
    public Intent projectionData;
    public MediaProjection mediaProjection;
    public MediaRecorder recorder;
    public VirtualDisplay virtualDisplay;
    public Handler handler;
    /**
     * Seconds counted by the 1800 ticks since recording began; it is reset to 0 after each stop
     * and decides whether the file is saved (more than 2) or discarded.
     */
    public int elapsedSeconds = 0;
    public String outputPath;
    /**
     * Width comes from the design height and height from the design width; prepareRecorder reads
     * both again before each recording.
     */
    public int recordWidth = DisplayHelper.getDesignHeight();
    public int recordHeight = DisplayHelper.getDesignWidth();
    /**
     * recordDpi is read only here, once per service instance, and is passed to the virtual
     * display.
     */
    public int recordDpi = DisplayHelper.getDensityDpi();


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.recording = false;
        // stopRecording sets the recorder to null after each recording, and prepareRecorder
        // creates a new one when it finds null.
        this.recorder =  new MediaRecorder();
        // The handler runs on the main looper with this service as its callback, so handleMessage
        // and its per-second ticks run on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Unity","ScreenRecordService onDestroy");
        // stopForeground is called only on Q and later, the same versions where onStartCommand
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stopForeground(true);
        }
        // A running recording ends and is kept; then the recorder is freed.
        this.stopRecording("");
        if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Unity","onStartCommand.....");
        // Only on Q and later does a start command begin recording; on older versions the service
        // returns START_STICKY and recording must be started through the binder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                //set foreground

                this.startForegroundNotification();
                // The starting Intent must carry the projection result code under "code" (-1 if
                // absent) and the permission result Intent under "data".
                this.setProjectionData(intent.getIntExtra("code", -1), intent.getParcelableExtra("data"));
                this.startRecording();
            }catch(Exception e){
                Log.i("Unity","onStartCommand Exception :"+e.getMessage());
                UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "1");
                stopForeground(true);
            }
            return super.onStartCommand(intent, flags, startId);
        }

        return START_STICKY;
    }

    public final void startForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, GameActivity.class);
        // Tapping the notification opens GameActivity; the PendingIntent uses request code 0 and
        // flags 0.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.app_icon))
                .setSmallIcon(R.drawable.app_icon)
                .setContentText("")
                .setWhen(System.currentTimeMillis());
        // On O and later the builder gets the channel id and the channel is created with low
        // importance in the following block.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId("notification_id");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("notification_id","notification_name",NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // 110 is the notification id; stopForeground(true) elsewhere removes this notification
        // again.
        startForeground(110, notification);
    }

    public void setProjectionData(int resultCode, Intent data) {
        this.projectionResultCode = resultCode;
        this.projectionData = data;
        this.projectionManager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);
        // If the manager is null, mediaProjection keeps its old value; startRecording asks for a
        // projection again when it is null.
        if (this.projectionManager != null) {
            this.mediaProjection = this.projectionManager.getMediaProjection(this.projectionResultCode, this.projectionData);
        }
    }

    public boolean hasProjection() {
        return this.mediaProjection != null && this.projectionData != null;
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Steps follow the order MediaRecorder requires: video source and output format first, then
     * file, size, encoder, bit rate and frame rate, then prepare.
     */
    public final void prepareRecorder() {
        outputPath = DisplayHelper.getChannel();
        recordWidth = DisplayHelper.getDesignHeight();
        recordHeight = DisplayHelper.getDesignWidth();
        Log.i("Unity","mRecordFilePath : " + outputPath);
        Log.i("Unity","mRecordWidth : " + recordWidth);
        Log.i("Unity","mRecordHeight : " + recordHeight);
        if(null == recorder){
            recorder = new MediaRecorder();
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(recordWidth, recordHeight);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Bit rate is pixel count times 3.6; for 1280 by 720 that is 921600 × 3.6 = 3317760 bits
        // per second, cut to an int.
        recorder.setVideoEncodingBitRate((int) (recordWidth * recordHeight * 3.6));
        recorder.setVideoFrameRate(20);
        // An IOException from prepare is printed and not rethrown, so startRecording carries on.
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The recorder's input surface exists only after prepare, so this must run after
     * prepareRecorder and needs a non-null mediaProjection.
     */
    public final void createDisplay() {
        virtualDisplay  = mediaProjection.createVirtualDisplay("MainScreen", recordWidth, recordHeight
                , recordDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
                , this.recorder.getSurface(), null, null);
    }


    public boolean startRecording() {
        if (this.recording) {
            return false;
        } else {
            // Rebuilds the projection from the stored result code and data, because stopRecording
            // sets mediaProjection to null after each recording.
            if (null == mediaProjection) {
                this.mediaProjection = this.projectionManager.getMediaProjection(this.projectionResultCode, this.projectionData);
            }
            this.prepareRecorder();
            this.createDisplay();
            this.recorder.start();
            ScreenRecordManager.notifyStart();
            // Schedules the first one-second tick; handleMessage schedules each next one until the
            // stop.
            this.handler.sendEmptyMessageDelayed(1800, 1000L);
            this.recording = true;
            Log.i("Unity", "start screen record");
            UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStart", "");

            return true;
        }
    }

    /**
     * status is forwarded to ScreenRecordManager.notifyMessage: the low-storage or time-limit
     * message from handleMessage, or an empty string from onDestroy.
     */
    public boolean stopRecording(String status) {
        if (!this.recording) {
            return false;
        } else {
            // Cleared before cleanup, so a later call returns false even if cleanup throws.
            this.recording = false;

            // The recorder is stopped first, which ends the file, then reset and released; after
            // that the display is released and the projection stopped.
            try {
                this.recorder.stop();
                this.recorder.reset();
                this.recorder.release();
                this.recorder = null;
                this.virtualDisplay.release();
                this.mediaProjection.stop();
            } catch (Exception e) {
                e.printStackTrace();
                this.recorder.release();
                this.recorder = null;
                this.virtualDisplay.release();
                this.mediaProjection.stop();
                Log.i("Unity", "screen record stop ..... exception : " + e.getMessage());
                UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "1");
            }

            this.mediaProjection = null;
            // Drops a pending tick so that no count or status follows the stop.
            this.handler.removeMessages(1800);
            ScreenRecordManager.notifyMessage(status);
            // Recordings of two seconds or less are discarded; longer ones are saved together with
            // their size and length in seconds.
            if (this.elapsedSeconds <= 2) {
                ScreenShotHelper.discardRecording(outputPath);
            } else {
                ScreenShotHelper.saveRecording(this, outputPath, recordWidth, recordHeight, elapsedSeconds);
            }

            this.elapsedSeconds = 0;
            Log.i("Unity", "screen record stop .....");

            UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "0");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                stopForeground(true);
            }

            return true;
        }
    }

    /**
     * Acts only on what 1800. Each tick either stops on low storage, or counts one second, reports
     * the time and schedules the next tick until 600 seconds.
     */
    public boolean handleMessage(Message msg) {
        if (msg.what == 1800) {
            String message = "";
            // Storage counts as low when getAvailableSpace divided by 1048576 is below 4; the
            // second is then not counted.
            boolean lowSpace = ScreenShotHelper.getAvailableSpace() / 1048576L < 4L;
            if (lowSpace) {
                message = "存储空间不足";
            } else {
                ++this.elapsedSeconds;
                // local copies for the "mm:ss" display; the field keeps the total seconds
                int seconds = this.elapsedSeconds;
                int minutes = 0;
                if (seconds >= 60) {
                    // For example, 125 seconds gives minutes 2 and seconds 5, shown as "02:05";
                    // below 60 the minutes stay 0, so 42 shows "00:42".
                    minutes = seconds / 60;
                    seconds %= 60;
                }

                String status = (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : seconds + "");

                ScreenRecordManager.notifyStatus(status);
                // Below 600 the next tick is scheduled; at exactly 600 the time-limit message is
                // set and recording stops, so the clock ends at "10:00".
                if (this.elapsedSeconds < 600) {
                    this.handler.sendEmptyMessageDelayed(1800, 1000L);
                    return true;
                }
                // A count above 600 returns without stopping or scheduling another tick.
                if(this.elapsedSeconds != 600){
                    return true;
                }
                message = "录制已到限定时长";
            }
            this.stopRecording(message);
            // stopRecording zeroes the count itself when it stops; this line also zeroes it when
            // stopRecording returned false.
            this.elapsedSeconds = 0;
        }

        return true;
    }
}
