/*
 * Assembles one combined risk snapshot by calling each inspector's JSON method. The parsed results
 * are nested under device, app, battery, settings, network, integrity, emulator and sensors. The
 * sections run in that order inside a single try, so a Throwable stops the remaining sections and
 * sets ok false with the exception class name.
 */
package com.welsarix.collect;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONObject;

final class RiskSnapshotInspector {
  private RiskSnapshotInspector() {}

  static void warmUp(Context context) {
    if (context == null) {
      return;
    }
    DeviceIntegrityInspector.warmUp(context.getApplicationContext());
  }

  /**
   * A null context returns a fixed error document without timing fields. Only the device section
   * receives the original context; the other inspectors get the application context.
   * includeSensitive is recorded in the output and forwarded only to the settings inspector.
   */
  static String getSnapshotJson(Context context, boolean includeSensitive) {
    long start = SystemClock.elapsedRealtime();
    JSONObject root = new JSONObject();
    if (context == null) {
      return "{\"ok\":false,\"error\":\"context_unavailable\"}";
    }
    Context appContext = context.getApplicationContext();
    try {
      DeviceIntegrityInspector.warmUp(appContext);
      root.put("ok", true);
      root.put("schemaVersion", 1);
      root.put("sensitiveIncluded", includeSensitive);
      root.put("device", parse(DeviceProfileInspector.getSnapshotJson(context)));
      root.put("app", parse(AppProfileInspector.getSnapshotJson(appContext)));
      root.put("battery", parse(BatteryProfileInspector.getSnapshotJson(appContext)));
      root.put("settings",
              parse(SystemSettingsInspector.getSnapshotJson(appContext, includeSensitive)));
      root.put("network", parse(NetworkInspector.getSnapshotJson(appContext)));
      root.put("integrity", parse(DeviceIntegrityInspector.getSnapshotJson(appContext)));
      root.put("emulator", buildEmulator(appContext));
      root.put("sensors", parse(SensorInspector.getSensorInfoJson(appContext)));
    } catch (Throwable error) {
      try {
        root.put("ok", false);
        root.put("error", error.getClass().getSimpleName());
      } catch (Throwable ignored) {
      }
    }
    try {
      // elapsedMs uses the monotonic clock, while generatedAtEpochMs is wall-clock time.
      root.put("elapsedMs", SystemClock.elapsedRealtime() - start);
      root.put("generatedAtEpochMs", System.currentTimeMillis());
    } catch (Throwable ignored) {
    }
    return root.toString();
  }

  /**
   * Each EmulatorDetector result goes in its own key. On a throw, keys already written stay and an
   * error key is added.
   */
  private static JSONObject buildEmulator(Context context) {
    JSONObject emulator = new JSONObject();
    try {
      emulator.put("detected", EmulatorDetector.isEmulator(context));
      emulator.put("score", EmulatorDetector.getScore(context));
      emulator.put("evidence", EmulatorDetector.getEvidence(context));
      emulator.put("detail", parse(EmulatorDetector.getDetectDetailJson(context)));
      emulator.put("elapsedMs", EmulatorDetector.getLastDetectElapsedMs());
    } catch (Throwable error) {
      try {
        emulator.put("error", error.getClass().getSimpleName());
      } catch (Throwable ignored) {
      }
    }
    return emulator;
  }

  /**
   * Each section's text is parsed back into an object, so the result nests JSON instead of
   * embedding strings. Null or empty text gives an empty object, and unparseable text gives ok
   * false with error invalid_json.
   */
  private static JSONObject parse(String text) {
    try {
      return text == null || text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } catch (Throwable error) {
      JSONObject fallback = new JSONObject();
      try {
        fallback.put("ok", false);
        fallback.put("error", "invalid_json");
      } catch (Throwable ignored) {
      }
      return fallback;
    }
  }
}
