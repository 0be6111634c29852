package com.solbenor.plugins;

import com.unity3d.player.UnityPlayer;

/**
 * Java side of the Unity object "PlatformTool": each call sends the message of its own name.
 */
public class PlatformTool {
    private static PlatformTool instance;

    public static PlatformTool getInstance() {
        if (instance == null) {
            instance = new PlatformTool();
        }
        return instance;
    }

    public void CheckIsCutScreen() {
        UnityPlayer.UnitySendMessage("PlatformTool", "CheckIsCutScreen", "");
    }

    public void DoCallBack_READ_EXTERNAL_STORAGE_Granted() {
        UnityPlayer.UnitySendMessage("PlatformTool", "DoCallBack_READ_EXTERNAL_STORAGE_Granted", "");
    }
}
