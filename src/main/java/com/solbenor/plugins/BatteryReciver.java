/*
 * Forwards each battery broadcast to the Unity object PlatformTool as BatteryChangedCallback
 * messages. When the action is ACTION_BATTERY_CHANGED it first sends the level as a decimal
 * string, defaulting to 100. It then always sends a charging flag string.
 */
package com.solbenor.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class BatteryReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //电池电量变化回调
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            UnityPlayer.UnitySendMessage("PlatformTool", "BatteryChangedCallback", intent.getIntExtra("level", 100) + "");

        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, and a missing status extra gives -1, which reports
        // not charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        UnityPlayer.UnitySendMessage("PlatformTool", "BatteryChangedCallback", isCharging ? "BatteryStatusIsCharge" : "BatteryStatusNoCharge");

    }
}
