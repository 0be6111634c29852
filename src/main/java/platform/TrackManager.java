/*
 * Holds tracking state shared by static calls. initTracking caches the core SDK's device UUID,
 * creates the reusable parameter map and starts the tracker. trackEvent parses pipe-delimited
 * key/value text into that map before logging an event. initTracking must run first, or
 * trackEvent's clear() throws and the event is only reported as an error.
 */
package platform;

import android.app.Activity;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.track.GCTrack;

import java.util.HashMap;

public class TrackManager {
    public static String deviceUuid = "";
    public static HashMap<String, Object> trackParams;

    public static String getDeviceUuid() {
        // When initTracking has not filled the cache, this asks the core SDK directly and logs a
        // warning so the missing init is visible.
        if (deviceUuid.isEmpty()) {
            deviceUuid = GCCore.INSTANCE.getDeviceUUID();
            PlatformLogger.logWarning("GetSDKDeviceUUID  warning >>> check _GC_InitEvent");
        }
        return deviceUuid;
    }

    public static void initTracking(Activity activity) {
        if (trackParams == null) {
            trackParams = new HashMap<>();
        }
        deviceUuid = GCCore.INSTANCE.getDeviceUUID();
        GCTrack.INSTANCE.init(activity, deviceUuid);
        PlatformLogger.logInfo(String.format("_GC_InitEvent    Success.  DeviceUUID = %s", deviceUuid));
    }

    public static void trackEvent(String trackEventType, String logEventParamsStr) {
        try {
            trackParams.clear();
            if (!logEventParamsStr.isEmpty()) {
                // Tokens alternate between keys and values, so "level|5|mode|hard" gives level=5
                // and mode=hard. An odd count such as "a|b|c" is rejected and no event is logged.
                String[] keyValues = logEventParamsStr.split("\\|");
                int len = keyValues.length;
                if (len % 2 == 0) {
                    for (int i = 0; i < len; i += 2) {
                        trackParams.put(keyValues[i], keyValues[i + 1]);
                    }
                } else {
                    throw new Exception(String.format("logEventParamsStr = %s  is invalid.", logEventParamsStr));
                }
            }
            PlatformLogger.logInfo(String.format("TrackData  Success.  trackEventType = %s, logEventParamsStr = %s", trackEventType, logEventParamsStr));
            GCTrack.INSTANCE.addLog(trackParams, trackEventType);
        } catch (Exception e) {
            PlatformLogger.logError("TrackData  error = " + e.getMessage());
        }
    }
}
