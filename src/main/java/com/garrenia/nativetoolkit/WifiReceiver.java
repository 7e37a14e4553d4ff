/*
 * Reads the state extra of a Wi-Fi state broadcast and sends it, with a derived enabled flag, as
 * one JSON message through Common.SendToUnity.
 */
package com.garrenia.nativetoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.dradelin.Common.Common;
import com.dradelin.Common.UnityConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the Wi-Fi state (WifiManager.WIFI_STATE_*) to Unity on each change.
 */
public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        try {
            JSONObject json = new JSONObject();
            json.put("Method", UnityConst.WifiChange);
            json.put("state", state);
            // Only WIFI_STATE_ENABLED counts as enabled. Enabling, disabling and a missing extra
            // (read as WIFI_STATE_UNKNOWN) all give false.
            json.put("enabled", state == WifiManager.WIFI_STATE_ENABLED);
            Common.SendToUnity(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
