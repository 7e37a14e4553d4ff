// Stand-in for the Unity engine's UnityPlayer (the engine is the host and is not rebuilt here):
// the current activity, and UnitySendMessage, which logs each message and keeps it so that the
// start and the tests can show what Unity received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Unity calls the named GameObject's method; this stub only logs and records the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
    }
}
