/*
 * Forwards messages to android.util.Log at debug, warning and error level; only Error passes its
 * message through String.valueOf, so a null message becomes null as text.
 */
package com.dradelin.util;

import android.util.Log;

/**
 * Log output under the Unity tag.
 */
public class Debug {
    private static final String TAG = "Unity";

    public static void Log(String msg) {
        Log.d(TAG, msg);
    }

    public static void Warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void Error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
