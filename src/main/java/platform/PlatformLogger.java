/*
 * Writes Android log lines under one tag and forwards messages to Unity. sendToUnity always
 * targets the GameObject named PlatformTool, so every callback method name used elsewhere must
 * exist on that object.
 */
package platform;

import android.util.Log;

import com.lorvanor.sdk.Errors;
import com.unity3d.player.UnityPlayer;

public class PlatformLogger {
    private static final String TAG = "PlatformTool_GC_SDK  ";

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static String describeError(Errors errors) {
        return String.format("[GCError = %s], [code = %s], [msg = %s]", errors.getError(), errors.getCode(), errors.getMessage());
    }

    public static void sendToUnity(String method, String message) {
        UnityPlayer.UnitySendMessage("PlatformTool", method, message);
    }
}
