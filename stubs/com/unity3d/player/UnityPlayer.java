/*
 * Stand-in for the Unity engine, the host program that loads this plug-in. It keeps the current
 * activity and, in place of delivering messages to game objects, prints each UnitySendMessage and
 * keeps it in a list that the host example and the tests read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as {object, method, payload}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " \"" + payload + "\"");
        messages.add(new String[]{gameObject, method, payload});
    }
}
