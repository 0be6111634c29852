/*
 * Restarts the host app by scheduling its own launch intent with AlarmManager and then killing the
 * current process. The constructor finds the Unity player class and its currentActivity field by
 * reflection, and getActivity reads that field and caches the result. Both restart methods get
 * their activity through getActivity. getInstance creates one shared instance lazily.
 */
package app.restart;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cutout.CutoutHelper;

import java.lang.reflect.Field;

public class AppRestarter {
    /**
     * Milliseconds added to the current time before the relaunch alarm fires; restartWithDelay
     * adds the caller's delay on top of this.
     */
    public int restartDelay = 400;

    public Class<?> unityPlayerClass;
    public Activity activity;
    public Field currentActivityField;
    public static AppRestarter instance;

    /**
     * Each lookup failure is caught and only logged, which leaves the affected fields null.
     */
    public AppRestarter(String secret) {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            currentActivityField = unityPlayerClass.getField("currentActivity");
            unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.e("AppRestart", "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e("AppRestart", "could not find currentActivity field: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("AppRestart", "could not find UnityPlayer class: " + e.getMessage());
        } catch (Exception e) {
            Log.e("AppRestart", "unkown exception occurred locating getActivity(): " + e.getMessage());
        }

        getActivity();
    }

    /**
     * The argument only matters when the first instance is created; later calls return the cached
     * instance whatever they pass.
     */
    public static AppRestarter getInstance(String secret) {
        if (null == instance) {
            instance = new AppRestarter(secret);
        }
        return instance;
    }

    /**
     * Once a non-null activity has been read, it is cached and never refreshed. While the read
     * yields null or fails, every call tries again.
     */
    public final Activity getActivity() {
        if (activity == null) {
            try {
                activity = (Activity) currentActivityField.get(unityPlayerClass);

            } catch (IllegalArgumentException e) {
                Log.e("AppRestart", "error getting currentActivity: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("AppRestart", "error getting currentActivity: " + e.getMessage());
            }
        }
        return activity;
    }

    public void restartWithDelay(int delayTime) {
        // For example, delayTime 600 plus restartDelay 400 gives 1000 ms, which goes to
        // CutoutHelper.adjustDelay; its result becomes the alarm offset.
        int delay = CutoutHelper.adjustDelay(delayTime + restartDelay);
        Intent serviceIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        // Wraps the app's launcher intent so the system can start it after this process is gone.
        PendingIntent appIntent = PendingIntent.getActivity(
                getActivity(), 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the relaunch fires at that
        // time or at the next wake.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, appIntent);
        getActivity().finish();

        // The alarm is held by the system, so it still fires after the process is killed, and the
        // app comes back in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Same sequence as restartWithDelay, except the offset is restartDelay alone and is not passed
     * through CutoutHelper.
     */
    public void restart() {
        Intent serviceIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        PendingIntent appIntent = PendingIntent.getActivity(
                getActivity(), 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + restartDelay, appIntent);
        getActivity().finish();

        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
