/*
 * Robolectric test of the sensor inventory and of a timed motion probe session. The test adds an
 * accelerometer, a magnetometer and a gyroscope to the shadow SensorManager and starts a 500 ms
 * probe. It feeds 20 events per sensor while advancing the shadow clock, then waits for the probe
 * to finish on its own. It checks the sample counts, variance, mean, frozen count and risk score,
 * which the probe computes from the events it received while registered.
 */
package com.welsarix.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SensorProbeTest {

    @Test
    public void inventoryThenAMotionProbeSession() throws Exception {
        MainActivity activity = Host.start().get();
        ReflectionHelpers.setStaticField(LGCollecter.class, "_unityActivity", null);
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // With no sensors registered, all 3 critical motion sensors count as missing.
        JSONObject none = new JSONObject(LGCollecter.getSensorInfoJson());
        assertEquals(3, none.getInt("missingCriticalMotionSensors"));

        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        for (Sensor sensor : new Sensor[] {accel, mag, gyro}) {
            shadowOf(manager).addSensor(sensor);
        }
        JSONObject info = new JSONObject(LGCollecter.getSensorInfoJson());
        assertEquals(0, info.getInt("missingCriticalMotionSensors"));
        assertTrue(info.getJSONObject("support").getBoolean("gyroscope"));

        // A second start while the probe runs returns false and starts nothing new.
        assertTrue(LGCollecter.startSensorProbe(500));
        assertFalse(LGCollecter.startSensorProbe(500));
        assertTrue(LGCollecter.isSensorProbeRunning());
        for (int i = 0; i < 20; i++) {
            // The wobble cycles 0, 0.37, 0.74, 1.11, 1.48, and together with i it makes the
            // accelerometer and magnetometer readings vary. The gyroscope, by contrast, never
            // changes.
            float wobble = (i % 5) * 0.37f;
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[] {0.1f + wobble, 9.8f - wobble, 0.3f * i}).setTimestamp((i + 1) * 30_000_000L).build());
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                    .setValues(new float[] {20 + i, -30 + wobble * 4, 40 - i}).setTimestamp((i + 1) * 30_000_000L).build());
            // The gyroscope stays frozen on one reading.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setValues(new float[] {0.01f, 0.01f, 0.01f}).setTimestamp((i + 1) * 30_000_000L).build());
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        long deadline = System.currentTimeMillis() + 10_000;
        // The probe stops off the test thread, so the test polls for up to ten seconds.
        while (LGCollecter.isSensorProbeRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(LGCollecter.isSensorProbeRunning());

        JSONObject result = new JSONObject(LGCollecter.getSensorProbeResultJson());
        assertTrue(result.getBoolean("finished"));
        assertEquals(3, result.getInt("registeredCount"));
        assertEquals(1, LGCollecter.getSensorProbeSessionCount());
        // A single session is not enough for hasEnoughSensorBehaviorSessions.
        assertFalse(LGCollecter.hasEnoughSensorBehaviorSessions());
        assertEquals(500, LGCollecter.getSensorProbeDurationMs());
        assertTrue(LGCollecter.getSensorProbeElapsedMs() >= 500);
        assertEquals(20, LGCollecter.getSensorAccelSampleCount());
        assertEquals(20, LGCollecter.getSensorMagSampleCount());
        assertEquals(20, LGCollecter.getSensorGyroSampleCount());
        assertTrue(LGCollecter.getSensorAccelVariance() > 0);
        // Every gyroscope sample is (0.01, 0.01, 0.01), so the variance is 0. The mean is the
        // vector magnitude, sqrt(3 × 0.01²) ≈ 0.01732.
        assertEquals(0f, LGCollecter.getSensorGyroVariance(), 1e-9f);
        assertEquals(Math.sqrt(3 * 0.01 * 0.01), LGCollecter.getSensorGyroMean(), 1e-6);
        // The unchanging gyroscope must count as frozen at least once, and the risk score getter
        // must agree with the JSON.
        assertTrue(LGCollecter.getSensorFrozenCount() >= 1);
        assertEquals(result.getInt("dynamicRiskScore"), LGCollecter.getSensorDynamicRiskScore());
        assertTrue(LGCollecter.getSensorDynamicRiskScore() >= 2);
    }
}
