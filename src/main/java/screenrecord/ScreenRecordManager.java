/*
 * Coordinates screen recording through a static ScreenRecordService, which setService must supply
 * before the other calls have any effect. startRecord starts the service directly when it already
 * has a projection. Otherwise it launches the system screen-capture consent screen, and the
 * activity must pass that result to onActivityResult, which hands the grant to the service and
 * starts recording. Listeners in the shared list get start, status and message events through the
 * notify methods.
 */
package screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.galdavan.ScreenRecordService;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecordManager {
    public static ScreenRecordService service;
    /**
     * Callers add and remove listeners directly on this list, and the notify methods call them in
     * insertion order.
     */
    public static List<RecordListener> listeners = new ArrayList<>();

    public interface RecordListener {
        void onStart();

        void onStatus(String status);

        void onMessage(String message);
    }

    /**
     * The requestCode comes back with the consent result in the activity's own onActivityResult,
     * which must match it and forward resultCode and data here. Nothing happens if the service is
     * null or is already recording.
     */
    public static void startRecord(Activity activity, int requestCode) {

        Log.i("Unity", "startScreenRecord isScreenRecordEnable() " + isSupported());
        if (isSupported()) {
            Log.i("Unity", "startScreenRecord 2 ");
            if (service != null && !service.isRecording()) {
                Log.i("Unity", "startScreenRecord 3 ");
                if (!service.hasProjection()) {
                    Log.i("Unity", "startScreenRecord 4 ");
                    MediaProjectionManager projectionManager =
                            (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                    // If the projection system service is unavailable, the call quietly does
                    // nothing.
                    if (projectionManager != null) {
                        Log.i("Unity", "startScreenRecord 6 ");
                        Intent intent = projectionManager.createScreenCaptureIntent();
                        // Checks that some activity can handle the capture intent first, because
                        // startActivityForResult would throw ActivityNotFoundException otherwise.
                        // If none can, a short toast says recording is unavailable.
                        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            Log.i("Unity", "startScreenRecord 7 ");
                            activity.startActivityForResult(intent, requestCode);
                        } else {
                            Toast.makeText(activity, "暂时无法录制", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Log.i("Unity", "startScreenRecord  startRecord 5 ");
                    service.startRecording();
                }

            }
        }
    }


    /**
     * Has no effect unless a service is set and is currently recording.
     */
    public static void stopRecord(Context context) {
        if (isSupported()) {
            if (service != null && service.isRecording()) {
                service.stopRecording("停止录制");
            }

        }
    }

    /**
     * 用户是否确认录屏
     */
    public static void onActivityResult(int resultCode, Intent data) {
        // The grant is stored on the service before startRecording, the same order startRecord
        // relies on when a projection already exists.
        if (isSupported()) {
            if (service != null && !service.isRecording()) {
                service.setProjectionData(resultCode, data);
                service.startRecording();
            }
        }
    }

    public static void setService(ScreenRecordService service) {
        ScreenRecordManager.service = service;
    }

    public static void notifyStatus(String status) {
        // Listeners must not change the list from inside a callback, because the for-each iterator
        // would then throw ConcurrentModificationException.
        if (listeners.size() > 0) {
            for (RecordListener listener : listeners) {
                listener.onStatus(status);
            }
        }
    }

    public static void notifyStart() {
        if (listeners.size() > 0) {
            for (RecordListener listener : listeners) {
                listener.onStart();
            }
        }
    }

    public static void notifyMessage(String message) {
        if (listeners.size() > 0) {
            for (RecordListener listener : listeners) {
                listener.onMessage(message);
            }
        }
    }

    /**
     * MediaProjection arrived in API 21, so below that level startRecord, stopRecord and
     * onActivityResult do nothing.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
