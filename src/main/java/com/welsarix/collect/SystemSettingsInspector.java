/*
 * Builds a one-shot JSON text snapshot of device settings and state: Global and System integers,
 * display configuration values, keyguard, ringer, NFC and power-save state, and the Secure default
 * input method. getSnapshotJson calls one helper per value in a fixed order. Each helper catches
 * its own failures and returns a fallback (-1, "", false, "unknown", or an object marked by
 * putError), so one failing read does not stop the rest. Only an exception outside those helpers
 * stops filling root, which then gets ok=false and the exception's simple name while keeping any
 * keys already put. The installed input method list is added only when the caller asks for
 * sensitive data.
 */
package com.welsarix.collect;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings inspector. Reads common Global, System and Secure settings and device state into a JSON snapshot.
 */
final class SystemSettingsInspector {

    private SystemSettingsInspector() {}

    /**
     * includeSensitive sets the sensitiveIncluded flag and also decides whether
     * installedInputMethods appears at all.
     */
    static String getSnapshotJson(Context context, boolean includeSensitive) {
        // elapsedRealtime is monotonic, so elapsedMs is not skewed if the wall clock changes
        // during the reads.
        long startedAt = SystemClock.elapsedRealtime();
        JSONObject root = new JSONObject();
        try {
            // Every read below goes through the application context rather than the caller's
            // context.
            Context appContext = context.getApplicationContext();
            // ok is set to true first, and putError overwrites it with false only if a later step
            // throws out to the outer catch.
            root.put("ok", true);
            // -1 is the fallback for every integer setting, both for a missing key and for a
            // failed read, so a stored -1 looks the same as a failure.
            root.put("adbEnabled", globalInt(appContext, Settings.Global.ADB_ENABLED, -1));
            root.put("developerOptionsEnabled", globalInt(appContext, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1));
            root.put("autoTime", globalInt(appContext, Settings.Global.AUTO_TIME, -1));
            root.put("autoTimeZone", globalInt(appContext, Settings.Global.AUTO_TIME_ZONE, -1));
            root.put("airplaneMode", globalInt(appContext, Settings.Global.AIRPLANE_MODE_ON, -1));
            root.put("deviceProvisioned", globalInt(appContext, Settings.Global.DEVICE_PROVISIONED, -1));

            root.put("accelerometerRotation", systemInt(appContext, Settings.System.ACCELEROMETER_ROTATION, -1));
            root.put("screenBrightness", systemInt(appContext, Settings.System.SCREEN_BRIGHTNESS, -1));
            root.put("screenBrightnessMode", systemInt(appContext, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
            root.put("screenOffTimeoutMs", systemInt(appContext, Settings.System.SCREEN_OFF_TIMEOUT, -1));
            root.put("showPassword", systemInt(appContext, Settings.System.TEXT_SHOW_PASSWORD, -1));
            root.put("soundEffectsEnabled", systemInt(appContext, Settings.System.SOUND_EFFECTS_ENABLED, -1));
            root.put("dtmfToneEnabled", systemInt(appContext, Settings.System.DTMF_TONE_WHEN_DIALING, -1));
            // These Configuration fields have no fallback of their own, so a failure here goes to
            // the outer catch and skips every later key.
            root.put("fontScale", appContext.getResources().getConfiguration().fontScale);
            root.put("uiMode", appContext.getResources().getConfiguration().uiMode);
            root.put("orientation", appContext.getResources().getConfiguration().orientation);

            root.put("lockScreenSecure", isLockScreenSecure(appContext));
            root.put("ringerMode", getRingerMode(appContext));
            root.put("nfc", getNfcState(appContext));
            root.put("powerSaveMode", isPowerSaveMode(appContext));
            // An unset default input method comes back as an empty string, not as JSON null.
            root.put("defaultInputMethod", secureString(appContext, Settings.Secure.DEFAULT_INPUT_METHOD));

            // This flag is written before the list so a reader can tell an omitted list from an
            // empty one: true with no services still yields an empty installedInputMethods array.
            root.put("sensitiveIncluded", includeSensitive);
            if (includeSensitive) {
                root.put("installedInputMethods", getInstalledInputMethods(appContext));
            }
        } catch (Throwable t) {
            // Keys put before the failure stay in root. ok becomes false, and error holds only the
            // exception's simple class name.
            putError(root, t);
        }
        // This sits outside the main try so that elapsedMs is recorded even after a failure above.
        try {
            root.put("elapsedMs", SystemClock.elapsedRealtime() - startedAt);
        } catch (Throwable ignored) {
            // ignore
        }
        return root.toString();
    }

    /**
     * Returns def both when the key is absent, through getInt's default, and when the read throws.
     */
    private static int globalInt(Context context, String key, int def) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), key, def);
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static int systemInt(Context context, String key, int def) {
        try {
            return Settings.System.getInt(context.getContentResolver(), key, def);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Both an unset value (null) and a failed read map to "".
     */
    private static String secureString(Context context, String key) {
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), key);
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * false covers a missing service and errors too, so false alone does not prove that there is
     * no secure lock.
     */
    private static boolean isLockScreenSecure(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardSecure();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any ringer value other than the three known constants, a null service, or an error all give
     * "unknown".
     */
    private static String getRingerMode(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return "unknown";
            }
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    return "silent";
                case AudioManager.RINGER_MODE_VIBRATE:
                    return "vibrate";
                case AudioManager.RINGER_MODE_NORMAL:
                    return "normal";
                default:
                    return "unknown";
            }
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Always returns an object. supported is false when there is no adapter, and enabled is true
     * only when an adapter exists and reports itself enabled. If a call throws, ok=false and error
     * are added, possibly after supported was already put.
     */
    private static JSONObject getNfcState(Context context) {
        JSONObject item = new JSONObject();
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            item.put("supported", adapter != null);
            item.put("enabled", adapter != null && adapter.isEnabled());
        } catch (Throwable t) {
            putError(item, t);
        }
        return item;
    }

    private static boolean isPowerSaveMode(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager != null && powerManager.isPowerSaveMode();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Each entry holds id and packageName. A missing service or a null list gives an empty array.
     * A throw inside the loop keeps the entries already added, so the array can be partial.
     */
    private static JSONArray getInstalledInputMethods(Context context) {
        JSONArray array = new JSONArray();
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> methods = imm == null ? null : imm.getInputMethodList();
            if (methods == null) {
                return array;
            }
            for (InputMethodInfo method : methods) {
                JSONObject item = new JSONObject();
                item.put("id", method.getId());
                item.put("packageName", method.getPackageName());
                array.put(item);
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return array;
    }

    /**
     * For example, a SecurityException gives error "SecurityException". Its own failures are
     * swallowed, so it is safe to call from any catch block.
     */
    private static void putError(JSONObject object, Throwable t) {
        try {
            object.put("ok", false);
            object.put("error", t.getClass().getSimpleName());
        } catch (Throwable ignored) {
            // ignore
        }
    }
}
