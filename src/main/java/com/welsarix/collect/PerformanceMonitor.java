/*
 * Reports the device thermal status through PowerManager on Android 11 (API 30) and later.
 * initialize stores the PowerManager in static fields and sets the enabled flag. Until it
 * succeeds, getThermalStatus returns 0, which equals THERMAL_STATUS_NONE, so
 * getThermalStatusString shows it as Normal. Below API 30 the string method returns Unknown and
 * the code method returns 0.
 */
package com.welsarix.collect;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * 温度监控 - Temperature Monitor
 * 
 * 当前支持：Android 11+ (API 30+) 的 PowerManager.getCurrentThermalStatus()
 */
public class PerformanceMonitor {
    private static final String TAG = "PerformanceMonitor";
    /**
     * These fields are shared by all callers, set only by initialize and never cleared.
     */
    private static boolean thermalMonitoringEnabled = false;
    private static PowerManager powerManager;
    
    /**
     * 初始化温度监控
     */
    public static void initialize(Context context) {
        // A null context returns early and leaves any earlier state unchanged.
        if (context == null) {
            Log.e(TAG, "Context is null, cannot initialize thermal monitoring");
            return;
        }
        
        try {
            // Android 11+ 才支持温度监控
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Monitoring is enabled only when the service lookup returns a manager. Otherwise
                // the flag keeps its previous value.
                if (powerManager != null) {
                    thermalMonitoringEnabled = true;
                    Log.d(TAG, "Thermal monitoring initialized for Android 11+");
                } else {
                    Log.w(TAG, "PowerManager not available, thermal monitoring disabled");
                }
            } else {
                Log.d(TAG, "Thermal monitoring not available on Android " + Build.VERSION.SDK_INT);
            }
            Log.d(TAG, "Temperature Monitor initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing thermal monitoring: " + e.getMessage());
        }
    }

    /**
     * 获取当前温度状态
     * Android 11+ (API 30): 使用 getCurrentThermalStatus()
     */
    public static String getThermalStatusString() {
        // Android 11+ 才支持温度监控
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "Unknown";
        }
        
        int status = getThermalStatus();
        return thermalStatusCodeToLabel(status);
    }
    
    /**
     * 获取温度状态码
     */
    public static int getThermalStatus() {
        // Android 11+ 才支持温度监控
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        
        // Returns 0 when initialize has not enabled monitoring. Any exception from the platform
        // call is logged and also yields 0.
        if (!thermalMonitoringEnabled || powerManager == null) {
            return 0;
        }
        
        try {
            // 使用 Android 11+ API 获取温度状态
            return powerManager.getCurrentThermalStatus();
        } catch (Exception e) {
            Log.w(TAG, "getCurrentThermalStatus not available: " + e.getMessage());
        }
        
        return 0;
    }
    
    /**
     * Maps a status code to a display label, for example THERMAL_STATUS_SEVERE to Severe.
     */
    private static String thermalStatusCodeToLabel(int status) {
        // Anything other than the seven PowerManager.THERMAL_STATUS_* values is "Unknown".
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE: return "Normal";
            case PowerManager.THERMAL_STATUS_LIGHT: return "Light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "Moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "Severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "Critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "Emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "Shutdown";
            default: return "Unknown";
        }
    }
    
}
