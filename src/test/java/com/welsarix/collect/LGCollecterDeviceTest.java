/*
 * Robolectric tests for LGCollecter's device readings (memory, CPU, storage, thermal, battery,
 * build fields, JSON profiles, restart) and for PermissionManager's feature checks. Setup nulls
 * the cached _unityActivity and clears monitorInitialized through reflection, because both are
 * static and would otherwise carry state from one test into the next. Battery data reaches the
 * collector only as a sticky ACTION_BATTERY_CHANGED broadcast built by sendBattery, so battery
 * values exist only after that helper runs. The restart test installs its own SecurityManager,
 * which turns System.exit into an exception the test can catch and inspect.
 */
package com.welsarix.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LGCollecterDeviceTest {
    private MainActivity activity;

    @Before
    public void startWithFreshCaches() {
        activity = Host.start().get();
        ReflectionHelpers.setStaticField(LGCollecter.class, "_unityActivity", null);
        ReflectionHelpers.setStaticField(LGCollecter.class, "monitorInitialized", false);
    }

    /**
     * Level and scale give the percentage, and temperature is in tenths of a degree. Because the
     * broadcast is sticky, readers that later ask for the last battery intent see these extras.
     */
    private void sendBattery(int level, int scale, int temperature, int status, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        activity.sendStickyBroadcast(battery);
    }

    @Test
    public void memoryCpuAndStorage() {
        // Entry 3 must equal entry 0 as a percentage of entry 1, with entry 0 smaller than entry
        // 1. Entry 2 is not checked.
        double[] memory = LGCollecter.getMemoryStats();
        assertEquals(4, memory.length);
        assertTrue(memory[0] > 0 && memory[1] > memory[0]);
        assertEquals(memory[0] / memory[1] * 100, memory[3], 1e-9);
        assertTrue(LGCollecter.getHardwareCpuCoreCount() > 0);
        // The list is comma-separated and ranges are inclusive. "0,2,4-6" counts 0, 2, 4, 5 and 6,
        // which is 5; "0-7" is 8.
        assertEquals(5, LGCollecter.countCpuList("0,2,4-6"));
        assertEquals(8, LGCollecter.countCpuList("0-7"));

        // The arguments are total blocks 2048, free blocks 1024 and available blocks 768, with
        // 4096-byte blocks. Available is 768 × 4096 / 1048576 = 3 MB or 3072 KB, and total is 8
        // MB, so free blocks play no part.
        ShadowStatFs.registerStats(activity.getFilesDir(), 2048, 1024, 768);
        assertEquals(768L * 4096 / (1024 * 1024), LGCollecter.getAvailableStorageMB());
        assertEquals(768L * 4096 / 1024, LGCollecter.getAvailableStorageKB());
        assertEquals(2048L * 4096 / (1024 * 1024), LGCollecter.getTotalStorageMB());
    }

    @Test
    public void thermalStatus() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // SEVERE maps to "Severe", while NONE is reported as "Normal" rather than "None".
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals("Severe", LGCollecter.getThermalStatusString());
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        assertEquals("Normal", LGCollecter.getThermalStatusString());
    }

    @Test
    public void batteryLevelTemperatureAndCharging() throws Exception {
        // Before any battery broadcast, the detail reports a no_battery_intent error.
        assertEquals("{\"ok\":false,\"error\":\"no_battery_intent\"}", LGCollecter.getBatteryChargingDetail());
        // Level 150 of scale 200 gives 75, and temperature 315 tenths gives "31.5". USB power
        // while charging sets isCharging and pluggedName "USB".
        sendBattery(150, 200, 315, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(75, LGCollecter.getBatteryLevel());
        assertEquals("75", LGCollecter.getBatteryLevelString());
        assertEquals("31.5", LGCollecter.getBatteryTemperatureString());
        JSONObject charging = new JSONObject(LGCollecter.getBatteryChargingDetail());
        assertTrue(charging.getBoolean("isCharging"));
        assertEquals("USB", charging.getString("pluggedName"));
        assertEquals(75, charging.getInt("level"));

        // BatteryManager's capacity, when it has one, comes before the broadcast.
        BatteryManager manager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // The capacity of 64 replaces the 75 from the broadcast.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        assertEquals(64, LGCollecter.getBatteryLevel());

        // Level 20 of 100 at 280 tenths, with plugged 0, reads as "UNPLUGGED". The profile still
        // reports 20 while capacity is set to 64, so getBatteryProfileJson takes its level from
        // the broadcast.
        sendBattery(20, 100, 280, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        charging = new JSONObject(LGCollecter.getBatteryChargingDetail());
        assertFalse(charging.getBoolean("isCharging"));
        assertEquals("UNPLUGGED", charging.getString("pluggedName"));
        JSONObject profile = new JSONObject(LGCollecter.getBatteryProfileJson());
        assertEquals(20, profile.getInt("levelPercent"));
        assertEquals(28.0, profile.getDouble("temperatureC"), 1e-6);
    }

    @Test
    public void deviceFieldsAndProfiles() throws Exception {
        // The ShadowBuild values are returned unchanged by the matching getters, and the device
        // profile reuses the model.
        ShadowBuild.setBrand("Pixel");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setDevice("husky");
        ShadowBuild.setModel("Pixel 8 Pro");
        assertEquals("Pixel", LGCollecter.getBrand());
        assertEquals("Google", LGCollecter.getManufacturer());
        assertEquals("husky", LGCollecter.getDevice());
        assertEquals("Pixel 8 Pro", LGCollecter.getModelName());

        JSONObject device = new JSONObject(LGCollecter.getDeviceProfileJson());
        assertEquals("Pixel 8 Pro", device.getString("model"));
        JSONObject screen = device.getJSONObject("screen");
        // The screen block must have real metrics and no error key.
        assertFalse(screen.has("error"));
        assertTrue(screen.getInt("widthPixels") > 0);

        JSONObject app = new JSONObject(LGCollecter.getAppProfileJson());
        assertEquals("com.ellania.pro", app.getString("packageName"));
        assertEquals("Security", app.getString("appName"));

        // Values written to Settings.Global are read back as adbEnabled and airplaneMode.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        JSONObject settings = new JSONObject(LGCollecter.getSystemSettingsJson());
        assertEquals(1, settings.getInt("adbEnabled"));
        assertEquals(0, settings.getInt("airplaneMode"));

        JSONObject network = new JSONObject(LGCollecter.getNetworkSnapshotJson());
        assertTrue(network.getBoolean("ok"));
        assertTrue(network.has("active"));

        // The snapshot is warmed up first. It must then hold every listed section, with its device
        // section matching the model and screen of getDeviceProfileJson.
        LGCollecter.warmUpRiskSnapshot();
        JSONObject risk = new JSONObject(LGCollecter.getRiskSnapshotJson());
        assertTrue(risk.getBoolean("ok"));
        for (String section : new String[] {"device", "app", "battery", "settings", "network", "integrity", "emulator", "sensors"}) {
            assertTrue(section, risk.has(section));
        }
        assertEquals("Pixel 8 Pro", risk.getJSONObject("device").getString("model"));
        assertTrue(risk.getJSONObject("device").getJSONObject("screen").getInt("widthPixels") > 0);
    }

    @Test
    public void restartStartsTheLauncherInANewTaskBeforeExiting() {
        // The previous manager is restored in finally, because later tests would otherwise run
        // with exit blocked.
        SecurityManager previous = System.getSecurityManager();
        // Allowing every permission means only exit is intercepted, so the restart code can start
        // activities before it exits.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status travels in the message, so the test can require exit code 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            LGCollecter.RestartApplication();
            // This line is reached only if RestartApplication returns without trying to exit.
            fail("System.exit was not reached");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The launch must have been started before the exit. It targets MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void performanceCacheAndPermissions() {
        // The cache starts as "{}" and setting null resets it to "{}".
        assertEquals("{}", LGCollecter.getCachedPerformanceDataJSON());
        LGCollecter.setCachedPerformanceDataJSON("{\"fps\":58}");
        assertEquals("{\"fps\":58}", LGCollecter.getCachedPerformanceDataJSON());
        LGCollecter.setCachedPerformanceDataJSON(null);
        assertEquals("{}", LGCollecter.getCachedPerformanceDataJSON());

        // Without storage permissions, "CPU" passes, "memory" fails and the status reads DENIED.
        // Once both storage permissions are granted, even an unknown feature name passes.
        assertTrue(PermissionManager.checkPermissionsForFeature(activity, "CPU"));
        assertFalse(PermissionManager.checkPermissionsForFeature(activity, "memory"));
        assertTrue(PermissionManager.getPermissionStatus(activity).contains("Storage Permissions: DENIED"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionManager.checkPermissionsForFeature(activity, "anything"));
        assertTrue(PermissionManager.getPermissionStatus(activity).contains("Storage Permissions: GRANTED"));
    }
}
