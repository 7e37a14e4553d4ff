/*
 * Checks and requests external storage read and write permissions, and reports which collection
 * features need them. Every check goes through hasStoragePermissions, which requires both
 * STORAGE_PERMISSIONS entries to be granted. checkPermissionsForFeature and getPermissionStatus
 * build on it. requestStoragePermissions asks for both permissions only when one is missing and
 * the context is an Activity.
 */
package com.welsarix.collect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 权限管理器
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";
    
    // CPU 采集功能不需要特殊的 CPU 权限
    private static final String[] STORAGE_PERMISSIONS = {
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 检查权限是否已授予
     */
    private static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查存储权限
     */
    public static boolean hasStoragePermissions(Context context) {
        // Stops at the first permission not granted and logs its name, so at most one missing
        // permission is reported per call.
        for (String permission : STORAGE_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                Log.w(TAG, "Missing storage permission: " + permission);
                return false;
            }
        }
        return true;
    }

    /**
     * 检查功能权限
     */
    public static boolean checkPermissionsForFeature(Context context, String featureType) {
        // Feature names are matched case-insensitively. Storage, memory and any unrecognised name
        // require storage permissions, while cpu and battery always pass. A null featureType
        // throws.
        switch (featureType.toLowerCase()) {
            case "storage":
            case "memory":
                return hasStoragePermissions(context);
            case "cpu":
            case "battery":
                // CPU 和电池信息不需要特殊权限
                return true;
            default:
                return hasStoragePermissions(context); // 默认需要基本权限
        }
    }

    /**
     * 获取权限状态信息
     */
    public static String getPermissionStatus(Context context) {
        // Produces a fixed multi-line text in which only the storage line depends on the current
        // grant state; the last line has no trailing newline.
        StringBuilder status = new StringBuilder();
        status.append("Permission Status:\n");
        
        // 存储权限
        boolean hasStorage = hasStoragePermissions(context);
        status.append("Storage Permissions: ").append(hasStorage ? "GRANTED" : "DENIED").append("\n");
        
        // CPU 采集功能说明
        status.append("CPU Usage: No special permissions required\n");
        status.append("Battery Info: No special permissions required\n");
        status.append("Memory Info: Requires storage permissions");
        
        return status.toString();
    }

    /**
     * 请求存储权限的辅助方法
     */
    public static void requestStoragePermissions(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null, cannot request permissions");
            return;
        }
        
        try {
            if (hasStoragePermissions(context)) {
                Log.d(TAG, "Storage permissions already granted");
                return;
            }
            
            // 需要 Activity 上下文才能请求权限
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // The system delivers the user's answer to the Activity's
                // onRequestPermissionsResult with request code 1001, so handlers there must match
                // that code.
                activity.requestPermissions(STORAGE_PERMISSIONS, 1001);
                Log.d(TAG, "Requested storage permissions");
            } else {
                Log.e(TAG, "Context is not an Activity, cannot request permissions");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting storage permissions: " + e.getMessage());
        }
    }
}
