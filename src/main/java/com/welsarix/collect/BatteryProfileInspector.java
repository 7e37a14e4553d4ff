/*
 * Reads a one-shot battery and power snapshot and returns it as a JSON string. Level, temperature,
 * voltage, health and charging state come from the last sticky battery-changed broadcast, counters
 * and currents come from BatteryManager properties, and power-save mode from PowerManager.
 * Failures are reported inside the JSON instead of being thrown.
 */
package com.welsarix.collect;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;

final class BatteryProfileInspector {
    private BatteryProfileInspector() {}

    static String getSnapshotJson(Context context) {
        long startedAt = SystemClock.elapsedRealtime();
        JSONObject objResult = new JSONObject();
        try {
            Context appContext = context.getApplicationContext();
            // Registering a null receiver only returns the current sticky battery intent; nothing
            // is registered, so nothing needs unregistering.
            Intent battery = appContext.registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );
            // This early return skips the elapsedMs field that the other paths add.
            if (battery == null) {
                objResult.put("ok", false);
                objResult.put("error", "battery_intent_unavailable");
                return objResult.toString();
            }

            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int tempTenthsC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);

            objResult.put("ok", true);
            // Scales the raw level to a percentage, e.g. level 37 with scale 50 gives 74; a
            // missing level or non-positive scale gives -1.
            objResult.put("levelPercent", level >= 0 && scale > 0 ? Math.round((level * 100f) / scale) : -1);
            // The extra is in tenths of a degree Celsius, so 253 becomes 25.3; the
            // Integer.MIN_VALUE default marks a missing extra and is written as JSON null.
            objResult.put("temperatureC", tempTenthsC == Integer.MIN_VALUE ? JSONObject.NULL : tempTenthsC / 10f);
            objResult.put("voltageMv", battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            objResult.put("health", battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
            objResult.put("technology", safe(battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)));
            objResult.put("present", battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true));
            objResult.put("status", status);
            objResult.put("plugged", plugged);
            // A full battery counts as charging here; whether a charger is attached is reported
            // separately in plugged.
            objResult.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);

            BatteryManager manager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
            if (manager != null) {
                // Property values are stored exactly as returned, with no check for unsupported
                // properties.
                objResult.put("chargeCounterUah", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
                objResult.put("currentNowUa", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
                objResult.put("currentAverageUa", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
                objResult.put("energyCounterNwh", manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER));
            }

            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            // Reported as false when the power service is unavailable.
            objResult.put("powerSaveMode", powerManager != null && powerManager.isPowerSaveMode());
        } catch (Throwable e) {
            try {
                objResult.put("ok", false);
                objResult.put("error", e.getClass().getSimpleName());
            } catch (Throwable ignore) {
            }
        }
        try {
            objResult.put("elapsedMs", SystemClock.elapsedRealtime() - startedAt);
        } catch (Throwable ignore) {
        }
        return objResult.toString();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
