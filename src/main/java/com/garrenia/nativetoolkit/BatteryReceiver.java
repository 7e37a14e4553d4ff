/*
 * Turns the level and scale extras of a battery broadcast into a whole percentage and sends it as
 * one JSON message through Common.SendToUnity.
 */
package com.garrenia.nativetoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dradelin.Common.Common;
import com.dradelin.Common.UnityConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the battery percentage to Unity on each battery broadcast.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (read as -1) or a zero scale gives no usable percentage, so the
        // broadcast is ignored.
        if (level < 0 || scale <= 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("Method", UnityConst.BatteryChange);
            // Integer division rounds down: level 37 of scale 50 gives 74.
            json.put("battery", level * 100 / scale);
            Common.SendToUnity(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
