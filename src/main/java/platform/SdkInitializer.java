/*
 * Starts SDK setup on the activity's UI thread. It configures the core SDK with the host and
 * channel, initializes auth and tracking, and then reports the result to Unity through
 * notifyInitComplete.
 */
package platform;

import android.app.Activity;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.OS;
import com.solbenor.plugins.GoCross.AuthBridge;

public class SdkInitializer {
    public static void initSdk(final Activity activity, final String sdkHost, final OS os) {
        PlatformLogger.logInfo(String.format("InitSDK    sdkHost = %s, channel = %s", sdkHost, os.toString()));
        try {
            // Run InitSDK in UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GCCore.INSTANCE.configure(sdkHost, os);
                    AuthBridge.initAuth(activity);
                    TrackManager.initTracking(activity);
                    notifyInitComplete(true, os);
                }
            });
        } catch (Exception e) {
            PlatformLogger.logError("_GC_InitSDK    failed:\n" + e.getMessage());
            // This catch only covers failures while posting the runnable. Exceptions thrown inside
            // run() happen later on the UI thread and never reach it, so no failure callback is
            // sent for them.
            notifyInitComplete(false, os);
        }
    }

    public static void notifyInitComplete(boolean isSuccess, OS os) {
        PlatformLogger.logInfo(String.format("_GC_InitSDKComplete    isSuccess = %s, channel = %s", isSuccess, os.toString()));
        PlatformLogger.sendToUnity("GoCross_InitCallback", isSuccess ? "1" : "0");
    }
}
