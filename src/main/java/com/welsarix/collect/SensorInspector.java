/*
 * Inspects the device's motion sensors in two ways and reports each as a JSON string. A static
 * query reads the default accelerometer, magnetometer and gyroscope plus the full sensor list,
 * matches their names and vendors against text patterns, and sums a static risk score. A timed
 * probe registers a listener for the same three types on its own handler thread and feeds every
 * event into a per-type SensorStats. When the window ends it computes variance, entropy, frozen
 * and integer-valued checks into a dynamic risk score. The finished result, counters and
 * per-sensor metrics are kept in static fields that the getters read, with probeLock guarding the
 * probe slot and result string.
 */
package com.welsarix.collect;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in static
 * fields shared by every caller in the process.
 */
public final class SensorInspector {
    private static final String TAG = "SensorInspector";

    /**
     * Probe window used when a caller passes zero or a negative duration; MotionProbe falls back
     * to it as well.
     */
    public static final int DEFAULT_PROBE_DURATION_MS = 1000;
    /**
     * Number of finished probes, as counted by completedSessionCount, needed before
     * hasEnoughBehaviorSessions and the behaviorReady flag turn true.
     */
    public static final int MIN_SESSIONS_FOR_BEHAVIOR = 2;

    /**
     * The three types that both the static query and the probe iterate, in this order. The order
     * fixes the order of entries in each sensors array, and the length is the missing count
     * reported when no SensorManager exists.
     */
    private static final int[] CORE_MOTION_TYPES = new int[] {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE
    };

    /**
     * A population variance of the magnitude window below this marks a sensor as low-variance.
     */
    private static final float LOW_VARIANCE_THRESHOLD = 1.0E-6f;
    /**
     * Minimum sample count before the low-variance and integer-valued checks apply, and the
     * minimum number of magnitudes for the entropy check, so a sensor with only a few events is
     * not flagged.
     */
    private static final int LOW_VARIANCE_MIN_SAMPLES = 8;
    /**
     * Share of raw samples that must lie within 0.001 of an integer for looksComputerGenerated;
     * with 10 samples, 8 must qualify.
     */
    private static final float COMPUTER_GENERATED_RATIO = 0.80f;

    /**
     * Guards runningProbe and lastProbeJson together and is held while finish increments
     * completedSessionCount, so a reader never sees a cleared slot without the matching result.
     */
    private static final Object probeLock = new Object();
    /**
     * Probe that owns the slot. It is non-null from startMotionProbe until its finish clears it,
     * and it can briefly point at a probe whose running flag is already false.
     */
    private static MotionProbe runningProbe;

    /**
     * Timings of the last static query, the last buildJson call and the last finished probe
     * window; they are written without the lock and read through the getters.
     */
    private static volatile long lastStaticQueryMs;
    private static volatile long lastProbeBuildMs;
    private static volatile long lastProbeElapsedMs;
    /**
     * Finished probes since the class loaded; only finish increments it, and it does so under
     * probeLock.
     */
    private static volatile int completedSessionCount;

    /**
     * Flag counts and the dynamic risk score of the last finished probe; only buildJson(true)
     * writes them.
     */
    private static volatile int lastFrozenCount;
    private static volatile int lastLowVarianceCount;
    private static volatile int lastComputerGeneratedCount;
    private static volatile int lastLowEntropyCount;
    private static volatile int lastDynamicRiskScore;
    /**
     * Latest probe result string. It starts as the idle JSON built during class initialization,
     * while completedSessionCount is still zero, and is later replaced by running, error or
     * finished JSON.
     */
    private static String lastProbeJson = buildIdleJson();

    /**
     * Per-sensor metrics of the last finished probe, copied by publishSensorMetrics. They stay at
     * their defaults until a probe finishes, and each finish then overwrites the values for all
     * three core types.
     */
    private static volatile long lastAccelElapsedMs;
    private static volatile long lastMagElapsedMs;
    private static volatile long lastGyroElapsedMs;
    private static volatile float lastAccelVariance;
    private static volatile float lastMagVariance;
    private static volatile float lastGyroVariance;
    private static volatile float lastAccelEntropy;
    private static volatile float lastMagEntropy;
    private static volatile float lastGyroEntropy;
    private static volatile int lastAccelSampleCount;
    private static volatile int lastMagSampleCount;
    private static volatile int lastGyroSampleCount;
    private static volatile float lastAccelMean;
    private static volatile float lastMagMean;
    private static volatile float lastGyroMean;
    /**
     * Duration requested by the last startMotionProbe call that won the slot, after the default
     * has been substituted.
     */
    private static volatile int lastProbeDurationMs;
    /**
     * Set equal to lastProbeElapsedMs by finish, and zero until the first probe ends.
     */
    private static volatile long lastProbeTotalMs;

    private SensorInspector() {
    }

    /**
     * Builds the static report: for each core type either a full description or a present:false
     * stub, then one support flag per type, then a scan of the whole sensor list for AOSP-vendor
     * fusion sensors. missingCriticalMotionSensors, fullSensorCount and staticRiskScore come from
     * helper calls that query the SensorManager again, not from the loop's counters. Any throwable
     * is logged and yields ok:false with the message, and keys already set are kept; queryMs is
     * added either way.
     */
    public static String getSensorInfoJson(Context context) {
        long start = SystemClock.elapsedRealtime();
        JSONObject result = new JSONObject();
        try {
            SensorManager sensorManager = getSensorManager(context);
            JSONArray sensorsArray = new JSONArray();
            JSONObject support = new JSONObject();
            JSONArray aospFusionEvidence = new JSONArray();

            int virtualNameHitCount = 0;
            int aospFusionHitCount = 0;
            int missingCoreCount = countMissingCriticalMotionSensors(context);

            // Without a SensorManager the arrays stay empty and support gets no keys. The helpers
            // below still contribute their fallback values, so staticRiskScore comes out as 2 from
            // a missing count of three.
            if (sensorManager != null) {
                for (int type : CORE_MOTION_TYPES) {
                    Sensor sensor = sensorManager.getDefaultSensor(type);
                    if (sensor != null) {
                        sensorsArray.put(sensorToJson(sensor));
                        // Absent sensors skip this branch, matching countVirtualSensorNameHits,
                        // where looksVirtual(null) is false.
                        if (looksVirtual(sensor)) {
                            virtualNameHitCount++;
                        }
                    } else {
                        JSONObject missing = new JSONObject();
                        safePut(missing, "type", type);
                        safePut(missing, "typeName", sensorTypeName(type));
                        safePut(missing, "present", false);
                        sensorsArray.put(missing);
                    }
                }

                support.put("accelerometer", hasDefaultSensor(sensorManager, Sensor.TYPE_ACCELEROMETER));
                support.put("magneticField", hasDefaultSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD));
                support.put("gyroscope", hasDefaultSensor(sensorManager, Sensor.TYPE_GYROSCOPE));

                // Every sensor on the device is checked, not only the defaults, so each matching
                // AOSP-vendor fusion sensor adds its own hit and evidence line.
                List<Sensor> fullSensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                if (fullSensorList != null) {
                    for (Sensor sensor : fullSensorList) {
                        if (isAospFusionLike(sensor)) {
                            aospFusionHitCount++;
                            aospFusionEvidence.put(describeAospFusionSensor(sensor));
                        }
                    }
                }
            }

            // ok only reflects whether a SensorManager was obtained, not whether any sensor
            // exists.
            result.put("ok", sensorManager != null);
            result.put("category", "static");
            result.put("sensorCount", sensorsArray.length());
            result.put("fullSensorCount", getSensorCount(context));
            result.put("support", support);
            result.put("virtualNameHits", virtualNameHitCount);
            result.put("aospFusionHits", aospFusionHitCount);
            result.put("aospFusionEvidence", aospFusionEvidence);
            result.put("missingCriticalMotionSensors", missingCoreCount);
            result.put("staticRiskScore", getStaticSensorRiskScore(context));
            result.put("sensors", sensorsArray);
            result.put("note", "核心三轴用于行为采样；额外扫描全量传感器是否出现 AOSP fusion/rotation/gravity/linear_acceleration/orientation 模式");
        } catch (Throwable t) {
            Log.e(TAG, "获取传感器信息 JSON 失败: " + t.getMessage(), t);
            safePut(result, "ok", false);
            safePut(result, "error", t.getMessage());
        }
        // Measured after the catch, so failed queries are timed too.
        lastStaticQueryMs = SystemClock.elapsedRealtime() - start;
        safePut(result, "queryMs", lastStaticQueryMs);
        return result.toString();
    }

    public static long getLastStaticQueryMs() {
        return lastStaticQueryMs;
    }

    public static long getLastProbeBuildMs() {
        return lastProbeBuildMs;
    }

    public static long getLastProbeElapsedMs() {
        return lastProbeElapsedMs;
    }

    public static long getLastProbeTotalMs() {
        // Once a probe has finished this returns the total, which finish sets equal to the elapsed
        // value; before any finish both are zero.
        return lastProbeTotalMs > 0 ? lastProbeTotalMs : lastProbeElapsedMs;
    }

    public static int getCompletedSessionCount() {
        return completedSessionCount;
    }

    /**
     * With the current constant this is true from the second finished probe onward.
     */
    public static boolean hasEnoughBehaviorSessions() {
        return completedSessionCount >= MIN_SESSIONS_FOR_BEHAVIOR;
    }

    public static int getLastFrozenCount() {
        return lastFrozenCount;
    }

    public static int getLastLowVarianceCount() {
        return lastLowVarianceCount;
    }

    public static int getLastComputerGeneratedCount() {
        return lastComputerGeneratedCount;
    }

    public static int getLastLowEntropyCount() {
        return lastLowEntropyCount;
    }

    public static int getLastDynamicRiskScore() {
        return lastDynamicRiskScore;
    }

    public static long getLastAccelElapsedMs() {
        return lastAccelElapsedMs;
    }

    public static long getLastMagElapsedMs() {
        return lastMagElapsedMs;
    }

    public static long getLastGyroElapsedMs() {
        return lastGyroElapsedMs;
    }

    public static float getLastAccelVariance() {
        return lastAccelVariance;
    }

    public static float getLastMagVariance() {
        return lastMagVariance;
    }

    public static float getLastGyroVariance() {
        return lastGyroVariance;
    }

    public static float getLastAccelEntropy() {
        return lastAccelEntropy;
    }

    public static float getLastMagEntropy() {
        return lastMagEntropy;
    }

    public static float getLastGyroEntropy() {
        return lastGyroEntropy;
    }

    public static int getLastAccelSampleCount() {
        return lastAccelSampleCount;
    }

    public static int getLastMagSampleCount() {
        return lastMagSampleCount;
    }

    public static int getLastGyroSampleCount() {
        return lastGyroSampleCount;
    }

    public static float getLastAccelMean() {
        return lastAccelMean;
    }

    public static float getLastMagMean() {
        return lastMagMean;
    }

    public static float getLastGyroMean() {
        return lastGyroMean;
    }

    public static int getLastProbeDurationMs() {
        return lastProbeDurationMs;
    }

    /**
     * Starts a timed probe unless one still holds the slot and is running; returns true only when
     * a new probe was started. A missing SensorManager stores an error result, clears the slot and
     * returns false. Zero or negative durations become the default, so durationMs 0 gives a 1000
     * ms window.
     */
    public static boolean startMotionProbe(Context context, int durationMs) {
        SensorManager sensorManager = getSensorManager(context);
        if (sensorManager == null) {
            setLastProbeJson(errorJson("sensor_manager_unavailable"));
            return false;
        }
        if (durationMs <= 0) {
            durationMs = DEFAULT_PROBE_DURATION_MS;
        }
        synchronized (probeLock) {
            // A slot holder whose running flag is already false is inside finish but has not yet
            // cleared the slot. A new probe may replace it here, and the identity check in finish
            // keeps it from clearing the newcomer.
            if (runningProbe != null && runningProbe.isRunning()) {
                return false;
            }
            MotionProbe probe = new MotionProbe(sensorManager, durationMs);
            runningProbe = probe;
            lastProbeDurationMs = durationMs;
            // Stored before the probe starts, so a reader who takes the lock right after this sees
            // running:true. While the probe runs, getMotionProbeResultJson builds a live snapshot
            // instead.
            lastProbeJson = buildRunningJson(durationMs);
            // Called under probeLock. start only registers listeners and posts the end-of-window
            // task, even when nothing registers, so finish never runs inside this call.
            probe.start();
            return true;
        }
    }

    public static boolean startMotionProbe(Context context) {
        return startMotionProbe(context, DEFAULT_PROBE_DURATION_MS);
    }

    /**
     * A probe holds the slot until finish() has published its result and count under the lock, so
     * once this answers false, the result JSON is that probe's finished one.
     */
    public static boolean isMotionProbeRunning() {
        synchronized (probeLock) {
            return runningProbe != null;
        }
    }

    /**
     * While a probe runs, returns a fresh snapshot with finished:false that leaves the published
     * metrics untouched. Otherwise it returns the stored idle, running, error or finished result.
     */
    public static String getMotionProbeResultJson() {
        synchronized (probeLock) {
            if (runningProbe != null && runningProbe.isRunning()) {
                return runningProbe.buildProgressJson();
            }
            return lastProbeJson != null ? lastProbeJson : buildIdleJson();
        }
    }

    /**
     * Size of the full sensor list, or -1 when there is no SensorManager, no list or the call
     * throws, so -1 stays distinct from a device with zero sensors.
     */
    static int getSensorCount(Context context) {
        try {
            SensorManager sensorManager = getSensorManager(context);
            if (sensorManager == null) {
                return -1;
            }
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);
            return list != null ? list.size() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Counts core types whose default sensor text matches a virtual pattern. Absent sensors count
     * nothing, and any throwable gives 0.
     */
    static int countVirtualSensorNameHits(Context context) {
        try {
            SensorManager sensorManager = getSensorManager(context);
            if (sensorManager == null) {
                return 0;
            }
            int hit = 0;
            for (int type : CORE_MOTION_TYPES) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (looksVirtual(sensor)) {
                    hit++;
                }
            }
            return hit;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Delegates to the evidence list, so the count and the listed strings come from the same scan.
     */
    static int countAospFusionSensorHits(Context context) {
        try {
            return listAospFusionSensorEvidence(context).size();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns one description per AOSP-vendor fusion sensor; a failure partway through keeps the
     * strings gathered so far.
     */
    static List<String> listAospFusionSensorEvidence(Context context) {
        List<String> evidence = new ArrayList<>();
        try {
            SensorManager sensorManager = getSensorManager(context);
            if (sensorManager == null) {
                return evidence;
            }
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (sensors == null) {
                return evidence;
            }
            for (Sensor sensor : sensors) {
                if (isAospFusionLike(sensor)) {
                    evidence.add(describeAospFusionSensor(sensor));
                }
            }
        } catch (Throwable ignored) {
        }
        return evidence;
    }

    /**
     * Counts core types with no default sensor. It returns 3 when no SensorManager is available
     * but 0 when the lookup throws.
     */
    static int countMissingCriticalMotionSensors(Context context) {
        try {
            SensorManager sensorManager = getSensorManager(context);
            if (sensorManager == null) {
                return CORE_MOTION_TYPES.length;
            }
            int missing = 0;
            for (int type : CORE_MOTION_TYPES) {
                if (!hasDefaultSensor(sensorManager, type)) {
                    missing++;
                }
            }
            return missing;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Sums weights: 3 for any virtual name hit, 3 for any AOSP fusion hit, 2 each for a missing
     * accelerometer or magnetometer, 1 for a missing gyroscope, and 2 more once two or more core
     * sensors are missing. With only an accelerometer and no name hits this gives 2 + 1 + 2 = 5,
     * and a full set whose names contain an emulator pattern gives 3; the maximum is 13.
     */
    static int getStaticSensorRiskScore(Context context) {
        int score = 0;
        int virtualNameHits = countVirtualSensorNameHits(context);
        int aospFusionHits = countAospFusionSensorHits(context);
        int missing = countMissingCriticalMotionSensors(context);

        if (virtualNameHits > 0) score += 3;
        if (aospFusionHits > 0) score += 3;

        // Without a SensorManager this block adds nothing, which leaves only the 2 from a missing
        // count of three.
        try {
            SensorManager sensorManager = getSensorManager(context);
            if (sensorManager != null) {
                if (!hasDefaultSensor(sensorManager, Sensor.TYPE_ACCELEROMETER)) score += 2;
                if (!hasDefaultSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD)) score += 2;
                if (!hasDefaultSensor(sensorManager, Sensor.TYPE_GYROSCOPE)) score += 1;
            }
        } catch (Throwable ignored) {
        }

        if (missing >= 2) score += 2;
        return score;
    }

    /**
     * Returns null for a null context, a missing service or any throwable, and every caller treats
     * that as having no sensors.
     */
    private static SensorManager getSensorManager(Context context) {
        try {
            if (context == null) {
                return null;
            }
            return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean hasDefaultSensor(SensorManager sensorManager, int type) {
        try {
            return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * If any getter throws, the keys already put are kept and the rest are left out.
     */
    private static JSONObject sensorToJson(Sensor sensor) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", sensor.getType());
            json.put("typeName", sensorTypeName(sensor.getType()));
            json.put("name", safe(sensor.getName()));
            json.put("vendor", safe(sensor.getVendor()));
            json.put("version", sensor.getVersion());
            json.put("power", sensor.getPower());
            json.put("resolution", sensor.getResolution());
            json.put("maximumRange", sensor.getMaximumRange());
            json.put("minDelayMicros", sensor.getMinDelay());
            json.put("virtualNameHit", looksVirtual(sensor));
            json.put("stringType", safe(sensor.getStringType()));
            json.put("maxDelayMicros", sensor.getMaxDelay());
            json.put("wakeUp", sensor.isWakeUpSensor());
            // isDynamicSensor and isAdditionalInfoSupported exist only from API 24, so older
            // devices get no such keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                json.put("dynamic", sensor.isDynamicSensor());
                json.put("additionalInfoSupported", sensor.isAdditionalInfoSupported());
            }
        } catch (Throwable ignored) {
        }
        return json;
    }

    /**
     * Joins the lower-cased name, vendor and string type with spaces and checks them for plain
     * substrings; a null sensor never matches. Because the check is substring-based, a pattern
     * such as nox or aosp also hits inside a longer word, and any vendor containing aosp counts
     * here as well as in isAospFusionLike.
     */
    private static boolean looksVirtual(Sensor sensor) {
        if (sensor == null) {
            return false;
        }
        String text = (lower(sensor.getName()) + " " + lower(sensor.getVendor()) + " " + lower(sensor.getStringType()));
        return containsAny(text, "goldfish", "ranchu", "qemu", "virtual", "emulator",
                "android open source project", "aosp", "genymotion", "bluestacks",
                "nox", "mumu", "nemu", "microvirt", "ldplayer", "unknown");
    }

    /**
     * Requires an AOSP vendor first, then looks for a fusion pattern in the name, the string type
     * or this class's type name. Since sensorTypeName returns gravity, linear_acceleration,
     * rotation_vector and orientation for those types, the type alone is enough; types outside its
     * switch can only match through the name or string type.
     */
    private static boolean isAospFusionLike(Sensor sensor) {
        if (sensor == null) {
            return false;
        }
        String vendor = lower(sensor.getVendor());
        if (!vendor.contains("aosp")) {
            return false;
        }
        String text = lower(sensor.getName()) + " "
                + lower(sensor.getStringType()) + " "
                + sensorTypeName(sensor.getType());
        return containsAny(text,
                "rotation vector", "rotation_vector", "game rotation vector", "game_rotation_vector",
                "geomag rotation", "geomagnetic_rotation_vector", "gravity", "linear acceleration",
                "linear_acceleration", "orientation", "corrected gyroscope", "gyroscope bias");
    }

    /**
     * Pipe-separated line: the name first, then vendor, type name and string type, with nulls
     * shown as empty text.
     */
    private static String describeAospFusionSensor(Sensor sensor) {
        if (sensor == null) {
            return "AOSP";
        }
        StringBuilder builder = new StringBuilder(96);
        builder.append(safe(sensor.getName()))
                .append("|vendor=").append(safe(sensor.getVendor()))
                .append("|type=").append(sensorTypeName(sensor.getType()))
                .append("|stringType=").append(safe(sensor.getStringType()));
        return builder.toString();
    }

    /**
     * Lower-case names used both in pattern matching and in output; any other type becomes type_
     * followed by its number.
     */
    private static String sensorTypeName(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: return "accelerometer";
            case Sensor.TYPE_MAGNETIC_FIELD: return "magnetic_field";
            case Sensor.TYPE_GYROSCOPE: return "gyroscope";
            case Sensor.TYPE_ORIENTATION: return "orientation";
            case Sensor.TYPE_GRAVITY: return "gravity";
            case Sensor.TYPE_LINEAR_ACCELERATION: return "linear_acceleration";
            case Sensor.TYPE_ROTATION_VECTOR: return "rotation_vector";
            case Sensor.TYPE_LIGHT: return "light";
            case Sensor.TYPE_PROXIMITY: return "proximity";
            case Sensor.TYPE_PRESSURE: return "pressure";
            default: return "type_" + type;
        }
    }

    /**
     * Reads completedSessionCount at the moment of the call, so the stored idle JSON keeps
     * whatever count it had then.
     */
    private static String buildIdleJson() {
        JSONObject json = new JSONObject();
        safePut(json, "running", false);
        safePut(json, "finished", false);
        safePut(json, "message", "no_probe_started");
        safePut(json, "completedSessionCount", completedSessionCount);
        return json.toString();
    }

    private static String buildRunningJson(int durationMs) {
        JSONObject json = new JSONObject();
        safePut(json, "running", true);
        safePut(json, "finished", false);
        safePut(json, "durationMs", durationMs);
        safePut(json, "completedSessionCount", completedSessionCount);
        return json.toString();
    }

    /**
     * Result for a probe that never started: finished:true together with ok:false and the error
     * code.
     */
    private static String errorJson(String error) {
        JSONObject json = new JSONObject();
        safePut(json, "running", false);
        safePut(json, "finished", true);
        safePut(json, "ok", false);
        safePut(json, "error", error);
        safePut(json, "completedSessionCount", completedSessionCount);
        return json.toString();
    }

    /**
     * Stores a result and clears the slot under the lock, even if another probe still runs; that
     * probe's finish later overwrites the result but leaves the slot alone.
     */
    private static void setLastProbeJson(String json) {
        synchronized (probeLock) {
            lastProbeJson = json;
            runningProbe = null;
        }
    }

    /**
     * Drops any exception from put, such as a JSONException for a non-finite number, and leaves
     * the key out.
     */
    private static void safePut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Locale.US keeps the lower-casing independent of the device language, as with the Turkish
     * dotted and dotless i.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Empty text matches nothing, and null or empty patterns are skipped, because an empty pattern
     * would otherwise match every text.
     */
    private static boolean containsAny(String text, String... patterns) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (String pattern : patterns) {
            if (pattern != null && !pattern.isEmpty() && text.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Running statistics for one sensor type during one probe. add runs on the probe's handler
     * thread, and the readers run on whichever thread builds JSON, so the methods that touch the
     * buffers synchronize on the instance. It keeps the first, last, min and max of up to three
     * axes, plus sliding windows of magnitudes and raw axis values.
     */
    private static final class SensorStats {
        private static final int MAX_VALUES = 3;
        /**
         * Cap for the magnitude window; the raw window holds three times as many values, enough
         * for 256 three-axis events.
         */
        private static final int MAX_MAGNITUDE_SAMPLES = 256;

        private final int type;
        /**
         * Null when the device has no default sensor of this type; the checks then return false
         * and the JSON shows present:false.
         */
        private final Sensor sensor;
        /**
         * Shared with the probe, so sample times are measured from the probe start.
         */
        private final long probeStartElapsedMs;
        private final ArrayList<Float> magnitudes = new ArrayList<>();
        private final ArrayList<Float> rawSamples = new ArrayList<>();
        private final float[] min = new float[MAX_VALUES];
        private final float[] max = new float[MAX_VALUES];
        private final float[] first = new float[MAX_VALUES];
        private final float[] last = new float[MAX_VALUES];

        private int sampleCount;
        /**
         * Events whose axis vector moved more than the type's epsilon away from the previous
         * event.
         */
        private int changedFrames;
        /**
         * Axis count fixed by the first event, at most three; later events update only that many
         * axes.
         */
        private int valueLen;
        /**
         * -1 until onAccuracyChanged reports a value; the probe writes it without taking this
         * monitor.
         */
        private int lastAccuracy = -1;
        private long firstTimestampNs;
        private long lastTimestampNs;
        private long firstSampleElapsedMs;
        private long lastSampleElapsedMs;
        private boolean initialized;

        SensorStats(int type, Sensor sensor, long probeStartElapsedMs) {
            this.type = type;
            this.sensor = sensor;
            this.probeStartElapsedMs = probeStartElapsedMs;
        }

        /**
         * Folds one event into the stats. Events without values are ignored and not counted. The
         * first event seeds first, last, min and max, and later events are compared with the
         * previous values before overwriting them, so the change check runs frame to frame. Each
         * accepted event adds one magnitude and up to three raw values and increments sampleCount.
         */
        synchronized void add(SensorEvent event) {
            // Caps the axis count at three, so a six-value event contributes only its first three.
            int len = Math.min(MAX_VALUES, event.values == null ? 0 : event.values.length);
            if (len <= 0) {
                return;
            }
            long nowElapsedMs = SystemClock.elapsedRealtime();
            if (!initialized) {
                valueLen = len;
                for (int i = 0; i < len; i++) {
                    first[i] = event.values[i];
                    last[i] = event.values[i];
                    min[i] = event.values[i];
                    max[i] = event.values[i];
                    appendRawSample(event.values[i]);
                }
                firstTimestampNs = event.timestamp;
                firstSampleElapsedMs = nowElapsedMs - probeStartElapsedMs;
                initialized = true;
            } else {
                // Distance over the axes both vectors share. For example, previous (0, 0, 9.81)
                // and new (0, 0, 9.812) give 0.002, above the accelerometer's 0.001, so the frame
                // counts as changed.
                float delta = vectorDistance(last, event.values, Math.min(valueLen, len));
                if (delta > epsilonForType(type)) {
                    changedFrames++;
                }
                for (int i = 0; i < Math.min(valueLen, len); i++) {
                    float value = event.values[i];
                    last[i] = value;
                    if (value < min[i]) min[i] = value;
                    if (value > max[i]) max[i] = value;
                    appendRawSample(value);
                }
            }
            // The magnitude uses the current event's axis count, which can differ from valueLen
            // when a later event carries fewer values.
            float magnitude = vectorMagnitude(event.values, len);
            appendMagnitude(magnitude);
            lastTimestampNs = event.timestamp;
            lastSampleElapsedMs = nowElapsedMs - probeStartElapsedMs;
            sampleCount++;
        }

        /**
         * Offset of the newest sample from the probe start, or 0 before any sample.
         */
        synchronized long collectElapsedMs() {
            if (sampleCount <= 0) {
                return 0L;
            }
            return Math.max(0L, lastSampleElapsedMs);
        }

        /**
         * Keeps the newest 256 magnitudes by dropping the oldest; remove(0) shifts the whole list
         * each time.
         */
        private void appendMagnitude(float magnitude) {
            magnitudes.add(magnitude);
            if (magnitudes.size() > MAX_MAGNITUDE_SAMPLES) {
                magnitudes.remove(0);
            }
        }

        /**
         * Same sliding window for raw values, capped at 768 entries.
         */
        private void appendRawSample(float value) {
            rawSamples.add(value);
            if (rawSamples.size() > MAX_MAGNITUDE_SAMPLES * MAX_VALUES) {
                rawSamples.remove(0);
            }
        }

        /**
         * Snapshot of all stats and flags, computed while holding this monitor so add cannot
         * change the buffers partway. A throwable keeps the keys put so far.
         */
        synchronized JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                float variance = calculateVariance(magnitudes);
                float entropy = calculateEntropy(magnitudes);
                // Unlike isComputerGeneratedLike, this field has no sensor or sample-count guard,
                // so a single event whose values are all integers yields true here.
                boolean computerGenerated = looksComputerGenerated(rawSamples);
                json.put("type", type);
                json.put("typeName", sensorTypeName(type));
                json.put("typeNameZh", sensorTypeNameZh(type));
                json.put("present", sensor != null);
                if (sensor != null) {
                    json.put("name", safe(sensor.getName()));
                    json.put("vendor", safe(sensor.getVendor()));
                    json.put("virtualNameHit", looksVirtual(sensor));
                }
                json.put("sampleCount", sampleCount);
                json.put("changedFrames", changedFrames);
                json.put("lastAccuracy", lastAccuracy);
                json.put("elapsedMs", collectElapsedMs());
                json.put("firstSampleElapsedMs", firstSampleElapsedMs);
                json.put("lastSampleElapsedMs", lastSampleElapsedMs);
                json.put("timestampSpanMs", timestampSpanMs());
                json.put("maxAxisRange", maxAxisRange());
                json.put("meanMagnitude", calculateMean(magnitudes));
                json.put("variance", variance);
                json.put("entropy", entropy);
                json.put("frozenLike", isFrozenLike());
                json.put("lowVarianceLike", isLowVarianceLike());
                json.put("computerGeneratedLike", computerGenerated);
                json.put("lowEntropyLike", isLowEntropyLike());
                json.put("firstValues", valuesArray(first, valueLen));
                json.put("lastValues", valuesArray(last, valueLen));
                json.put("axisRanges", rangesArray());
            } catch (Throwable ignored) {
            }
            return json;
        }

        /**
         * A present sensor counts as frozen with at least 8 samples over at least 400 ms of event
         * timestamps, every axis within the type's epsilon, and no changed frame. For example, ten
         * accelerometer events spread over 500 ms that all read (0, 0, 9.81) qualify.
         */
        synchronized boolean isFrozenLike() {
            return sensor != null
                    && sampleCount >= 8
                    && timestampSpanMs() >= 400L
                    && maxAxisRange() <= epsilonForType(type)
                    && changedFrames == 0;
        }

        /**
         * Population variance of the magnitude window, checked only with at least 8 samples;
         * identical magnitudes give 0 and trip it.
         */
        synchronized boolean isLowVarianceLike() {
            if (sensor == null || sampleCount < LOW_VARIANCE_MIN_SAMPLES) {
                return false;
            }
            float variance = calculateVariance(magnitudes);
            return variance < LOW_VARIANCE_THRESHOLD;
        }

        synchronized boolean isComputerGeneratedLike() {
            if (sensor == null || sampleCount < LOW_VARIANCE_MIN_SAMPLES) {
                return false;
            }
            return looksComputerGenerated(rawSamples);
        }

        /**
         * Gated on the magnitude window size rather than sampleCount; the two are equal until the
         * window fills. Below 1.5 bits means the values crowd into roughly three or fewer of the
         * sixteen bins, since four equally used bins give 2 bits.
         */
        synchronized boolean isLowEntropyLike() {
            if (sensor == null || magnitudes.size() < LOW_VARIANCE_MIN_SAMPLES) {
                return false;
            }
            float entropy = calculateEntropy(magnitudes);
            return entropy < 1.5f;
        }

        /**
         * Span between event timestamps, converted from nanoseconds. It is 0 with one sample, a
         * non-positive first timestamp or a timestamp that did not advance; 1_500_000_000 to
         * 1_950_000_000 ns gives 450 ms.
         */
        private long timestampSpanMs() {
            if (firstTimestampNs <= 0 || lastTimestampNs <= firstTimestampNs) {
                return 0L;
            }
            return (lastTimestampNs - firstTimestampNs) / 1_000_000L;
        }

        /**
         * Largest max-min spread across the recorded axes, or 0 before any sample.
         */
        private float maxAxisRange() {
            float range = 0f;
            for (int i = 0; i < valueLen; i++) {
                range = Math.max(range, Math.abs(max[i] - min[i]));
            }
            return range;
        }

        /**
         * Spread per axis; max never falls below min, so each entry is zero or more.
         */
        private JSONArray rangesArray() {
            JSONArray array = new JSONArray();
            for (int i = 0; i < valueLen; i++) {
                safeArrayPut(array, max[i] - min[i]);
            }
            return array;
        }
    }

    /**
     * One timed sampling session. start registers it as listener for each present core sensor on a
     * dedicated HandlerThread and posts finish after the window, so events and finish run in order
     * on that one thread. finish stops listening, publishes the result and counters under
     * probeLock, then quits the thread. statsByType is filled once in start and only read
     * afterwards, always under its own monitor.
     */
    private static final class MotionProbe implements SensorEventListener {
        private final SensorManager sensorManager;
        private final Map<Integer, SensorStats> statsByType = new HashMap<>();
        private final long startElapsedMs;
        private final int durationMs;

        /**
         * Created in start; sensor callbacks and finish run on this thread.
         */
        private HandlerThread thread;
        private Handler handler;
        /**
         * True from start until finish; volatile because other threads read it through isRunning.
         */
        private volatile boolean running;
        /**
         * Sensors whose registerListener call succeeded; a present sensor can still fail to
         * register.
         */
        private int registeredCount;

        MotionProbe(SensorManager sensorManager, int durationMs) {
            this.sensorManager = sensorManager;
            this.startElapsedMs = SystemClock.elapsedRealtime();
            // Repeats the default substitution, so a direct caller passing 0 still gets a window.
            this.durationMs = durationMs > 0 ? durationMs : DEFAULT_PROBE_DURATION_MS;
        }

        void start() {
            // Set before any listener registers, so the running check does not drop the first
            // event.
            running = true;
            thread = new HandlerThread("sensor-inspector");
            thread.start();
            handler = new Handler(thread.getLooper());

            for (int type : CORE_MOTION_TYPES) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                SensorStats stats = new SensorStats(type, sensor, startElapsedMs);
                // Stats are stored for every core type, absent sensors included, so the JSON
                // always lists three entries.
                synchronized (statsByType) {
                    statsByType.put(type, stats);
                }
                // Passing the handler delivers callbacks on the probe thread, and
                // SENSOR_DELAY_GAME asks for a faster rate than the normal delay.
                if (sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler)) {
                    registeredCount++;
                }
            }

            // With nothing registered, finish right away instead of waiting out the window.
            if (registeredCount == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                // The delay counts from here, after registration, while elapsed times count from
                // the constructor's start time, so elapsedMs comes out at or above durationMs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, durationMs);
            }
        }

        boolean isRunning() {
            return running;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive after finish clears running, before the unregister takes effect,
            // are ignored.
            if (event == null || event.sensor == null || !running) {
                return;
            }
            SensorStats stats;
            // Only the map lookup holds the map lock; add then takes the stats monitor on its own.
            synchronized (statsByType) {
                stats = statsByType.get(event.sensor.getType());
            }
            if (stats != null) {
                stats.add(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor == null) {
                return;
            }
            SensorStats stats;
            synchronized (statsByType) {
                stats = statsByType.get(sensor.getType());
            }
            if (stats != null) {
                stats.lastAccuracy = accuracy;
            }
        }

        /**
         * Live snapshot for callers polling a running probe; passing false keeps it from
         * publishing metrics.
         */
        String buildProgressJson() {
            return buildJson(false);
        }

        /**
         * Runs once, since the running check makes a later call return early. Listening stops
         * first so no event lands while the final JSON is built. Elapsed time is set before
         * buildJson(true) reads it, and the count is incremented before building so the finished
         * JSON includes this session. The slot is cleared only if this probe still owns it,
         * because startMotionProbe may already have installed a newer one.
         */
        private void finish() {
            if (!running) {
                return;
            }
            running = false;
            try {
                sensorManager.unregisterListener(this);
            } catch (Throwable ignored) {
            }
            lastProbeElapsedMs = SystemClock.elapsedRealtime() - startElapsedMs;
            lastProbeTotalMs = lastProbeElapsedMs;
            synchronized (probeLock) {
                completedSessionCount++;
                lastProbeJson = buildJson(true);
                if (runningProbe == this) {
                    runningProbe = null;
                }
            }
            if (thread != null) {
                // quitSafely lets messages that are already due run, then stops the looper.
                thread.quitSafely();
            }
        }

        /**
         * Assembles the report from all three stats while holding statsByType, taking each stats
         * monitor in turn. The lock order is probeLock, then statsByType, then stats, the same as
         * in getMotionProbeResultJson. With finished true it also publishes the per-sensor metrics
         * and the counts.
         */
        private String buildJson(boolean finished) {
            long buildStart = SystemClock.elapsedRealtime();
            JSONObject json = new JSONObject();
            JSONArray sensorsArray = new JSONArray();
            int missingCount = 0;
            int noCallbackCount = 0;
            int frozenLikeCount = 0;
            int lowVarianceCount = 0;
            int computerGeneratedCount = 0;
            int lowEntropyCount = 0;
            int virtualHitCount = 0;

            synchronized (statsByType) {
                for (int type : CORE_MOTION_TYPES) {
                    SensorStats stats = statsByType.get(type);
                    if (stats == null) {
                        continue;
                    }
                    sensorsArray.put(stats.toJson());
                    // An absent sensor counts as missing and a present one with no events counts
                    // as silent; a sensor is never counted as both.
                    if (stats.sensor == null) {
                        missingCount++;
                    } else if (stats.sampleCount == 0) {
                        noCallbackCount++;
                    }
                    if (stats.isFrozenLike()) frozenLikeCount++;
                    if (stats.isLowVarianceLike()) lowVarianceCount++;
                    if (stats.isComputerGeneratedLike()) computerGeneratedCount++;
                    if (stats.isLowEntropyLike()) lowEntropyCount++;
                    if (looksVirtual(stats.sensor)) virtualHitCount++;

                    if (finished) {
                        publishSensorMetrics(stats);
                    }
                }
            }

            // Weights: 3 for any virtual name; 2 each for two or more missing, two or more silent,
            // any frozen, any low-variance and any integer-valued sensor; 1 for any low-entropy
            // one; 3 when nothing registered. A device with no core sensors scores 2 + 3 = 5. A
            // frozen accelerometer reading (0, 0, 9.81) scores 2 + 2 + 1 = 5, since zero variance
            // and zero entropy both trip, while only two thirds of its raw values are integers.
            int dynamicRisk = 0;
            if (virtualHitCount > 0) dynamicRisk += 3;
            if (missingCount >= 2) dynamicRisk += 2;
            if (noCallbackCount >= 2) dynamicRisk += 2;
            if (frozenLikeCount >= 1) dynamicRisk += 2;
            if (lowVarianceCount >= 1) dynamicRisk += 2;
            if (computerGeneratedCount >= 1) dynamicRisk += 2;
            if (lowEntropyCount >= 1) dynamicRisk += 1;
            if (registeredCount == 0) dynamicRisk += 3;

            if (finished) {
                lastFrozenCount = frozenLikeCount;
                lastLowVarianceCount = lowVarianceCount;
                lastComputerGeneratedCount = computerGeneratedCount;
                lastLowEntropyCount = lowEntropyCount;
                lastDynamicRiskScore = dynamicRisk;
            }

            // Read once, so behaviorReady and completedSessionCount agree within this JSON.
            int sessionsSnapshot = completedSessionCount;
            boolean enough = sessionsSnapshot >= MIN_SESSIONS_FOR_BEHAVIOR;

            safePut(json, "ok", true);
            safePut(json, "category", "behavior");
            safePut(json, "running", !finished);
            safePut(json, "finished", finished);
            safePut(json, "durationMs", durationMs);
            // A finished report uses the stored window length, and a live one measures up to now.
            long probeElapsed = finished
                    ? lastProbeElapsedMs
                    : (SystemClock.elapsedRealtime() - startElapsedMs);
            safePut(json, "elapsedMs", probeElapsed);
            safePut(json, "totalMs", probeElapsed);
            safePut(json, "registeredCount", registeredCount);
            safePut(json, "missingCount", missingCount);
            safePut(json, "noCallbackCount", noCallbackCount);
            safePut(json, "frozenLikeCount", frozenLikeCount);
            safePut(json, "lowVarianceCount", lowVarianceCount);
            safePut(json, "computerGeneratedCount", computerGeneratedCount);
            safePut(json, "lowEntropyCount", lowEntropyCount);
            safePut(json, "virtualNameHits", virtualHitCount);
            safePut(json, "dynamicRiskScore", dynamicRisk);
            safePut(json, "completedSessionCount", sessionsSnapshot);
            safePut(json, "behaviorReady", enough);
            safePut(json, "sensors", sensorsArray);
            safePut(json, "note", "单次会话按时窗结束（默认1000ms）；行为定性需累计≥2次有效会话");

            // Time spent building this JSON, stored for getLastProbeBuildMs; live snapshots update
            // it too.
            lastProbeBuildMs = SystemClock.elapsedRealtime() - buildStart;
            safePut(json, "buildMs", lastProbeBuildMs);
            return json.toString();
        }

        /**
         * Copies one sensor's metrics into the matching static fields. Values are read under the
         * stats monitor and the fields are written afterwards; types other than the three core
         * ones are ignored.
         */
        private static void publishSensorMetrics(SensorStats stats) {
            if (stats == null) {
                return;
            }
            float variance;
            float entropy;
            long elapsedMs;
            int sampleCount;
            float mean;
            synchronized (stats) {
                variance = calculateVariance(stats.magnitudes);
                entropy = calculateEntropy(stats.magnitudes);
                elapsedMs = stats.collectElapsedMs();
                sampleCount = stats.sampleCount;
                mean = calculateMean(stats.magnitudes);
            }
            switch (stats.type) {
                case Sensor.TYPE_ACCELEROMETER:
                    lastAccelElapsedMs = elapsedMs;
                    lastAccelVariance = variance;
                    lastAccelEntropy = entropy;
                    lastAccelSampleCount = sampleCount;
                    lastAccelMean = mean;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    lastMagElapsedMs = elapsedMs;
                    lastMagVariance = variance;
                    lastMagEntropy = entropy;
                    lastMagSampleCount = sampleCount;
                    lastMagMean = mean;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    lastGyroElapsedMs = elapsedMs;
                    lastGyroVariance = variance;
                    lastGyroEntropy = entropy;
                    lastGyroSampleCount = sampleCount;
                    lastGyroMean = mean;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chinese labels for the core types, used in the typeNameZh field; other types get a prefix
     * followed by the number.
     */
    private static String sensorTypeNameZh(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: return "加速度计";
            case Sensor.TYPE_MAGNETIC_FIELD: return "磁力计";
            case Sensor.TYPE_GYROSCOPE: return "陀螺仪";
            default: return "传感器_" + type;
        }
    }

    /**
     * Euclidean norm of the first len values; (3, 4, 0) gives 5.
     */
    private static float vectorMagnitude(float[] values, int len) {
        float sum = 0f;
        for (int i = 0; i < len; i++) {
            sum += values[i] * values[i];
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * Returns 0 for null or empty input, so a sensor with no samples reports a zero mean.
     */
    private static float calculateMean(ArrayList<Float> data) {
        if (data == null || data.isEmpty()) {
            return 0f;
        }
        float sum = 0f;
        for (Float value : data) {
            sum += value;
        }
        return sum / data.size();
    }

    /**
     * Population variance, dividing by n rather than n-1; 1, 2, 3 give a mean of 2 and a variance
     * of 2/3.
     */
    private static float calculateVariance(ArrayList<Float> data) {
        if (data == null || data.isEmpty()) {
            return 0f;
        }
        float mean = calculateMean(data);
        float sumSquaredDiff = 0f;
        for (Float value : data) {
            float diff = value - mean;
            sumSquaredDiff += diff * diff;
        }
        return sumSquaredDiff / data.size();
    }

    // True when most samples sit on (near) integer values.
    private static boolean looksComputerGenerated(ArrayList<Float> data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        int roundCount = 0;
        for (Float value : data) {
            // Distance to the nearest integer: 9.0004 gives 0.0004 and counts, while 9.81 gives
            // 0.19 and does not.
            float fractional = Math.abs(value - Math.round(value));
            if (fractional < 0.001f) {
                roundCount++;
            }
        }
        // A full raw window of 768 values needs at least 614.4, so 615 near-integer values.
        return roundCount >= data.size() * COMPUTER_GENERATED_RATIO;
    }

    // Shannon entropy (bits) over a 16-bin histogram spanning the sample range.
    private static float calculateEntropy(ArrayList<Float> data) {
        // Fewer than four values, or a flat range, give 0 bits; with enough samples,
        // isLowEntropyLike reads that as low entropy.
        if (data == null || data.size() < 4) {
            return 0f;
        }
        int bins = 16;
        int[] histogram = new int[bins];
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (Float value : data) {
            if (value < min) min = value;
            if (value > max) max = value;
        }
        float range = max - min;
        if (range <= 1e-8f) {
            return 0f;
        }
        for (Float value : data) {
            // Scales each value into 0..15, and only a value equal to max reaches bin 15; with min
            // 9.0 and max 10.0, 9.5 lands in bin 7. The clamps below guard against rounding.
            int bin = (int) (((value - min) / range) * (bins - 1));
            if (bin < 0) bin = 0;
            if (bin >= bins) bin = bins - 1;
            histogram[bin]++;
        }
        float entropy = 0f;
        int total = data.size();
        for (int count : histogram) {
            if (count <= 0) {
                continue;
            }
            float p = count / (float) total;
            // Accumulates -p log2 p, which reaches at most 4 bits when all 16 bins hold equal
            // counts.
            entropy -= p * (float) (Math.log(p) / Math.log(2));
        }
        return entropy;
    }

    /**
     * Both arrays need at least len values; add passes the smaller of the two axis counts.
     */
    private static float vectorDistance(float[] a, float[] b, int len) {
        float sum = 0f;
        for (int i = 0; i < len; i++) {
            float diff = a[i] - b[i];
            sum += diff * diff;
        }
        return (float) Math.sqrt(sum);
    }

    private static JSONArray valuesArray(float[] values, int len) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < len; i++) {
            safeArrayPut(array, values[i]);
        }
        return array;
    }

    /**
     * JSONArray.put(double) throws for NaN or infinite values; such a value is left out, which
     * shifts the later axes in the array.
     */
    private static void safeArrayPut(JSONArray array, float value) {
        try {
            array.put(value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Change threshold per type, in the sensor's units, used for frame changes and the frozen
     * check; unlisted types fall back to 0.001.
     */
    private static float epsilonForType(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                return 0.001f;
            case Sensor.TYPE_MAGNETIC_FIELD:
                return 0.01f;
            case Sensor.TYPE_GYROSCOPE:
                return 0.0005f;
            default:
                return 0.001f;
        }
    }
}
