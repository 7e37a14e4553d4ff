/*
 * Builds one JSON text describing the device: build constants, locale and time zone, a coarse
 * device type, screen metrics, a few /proc/cpuinfo lines, uptime counters and a SHA-256 hash of
 * the Android ID. getSnapshotJson fills the root object in a fixed order and calls the private
 * helpers. The screen and CPU helpers catch their own failures and return whatever they gathered,
 * so one bad section does not stop the rest. A failure in the main sequence turns ok to false and
 * records the exception class name, while keys written before it stay. All methods are static and
 * keep no state between calls.
 */
package com.welsarix.collect;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceProfileInspector {
    private DeviceProfileInspector() {
    }

    /**
     * Returns the finished document as a string. elapsedMs is added in a separate try after the
     * main block, so the timing is reported even when collection failed midway.
     */
    static String getSnapshotJson(Context context) {
        long start = SystemClock.elapsedRealtime();
        JSONObject root = new JSONObject();
        try {
            Context appContext = context.getApplicationContext();
            // ok is written first as true, and only putError can turn it false.
            root.put("ok", true);

            // safe turns null Build fields into empty strings, so every key is present with a
            // string value.
            root.put("brand", safe(Build.BRAND));
            root.put("manufacturer", safe(Build.MANUFACTURER));
            root.put("model", safe(Build.MODEL));
            root.put("device", safe(Build.DEVICE));
            root.put("product", safe(Build.PRODUCT));
            root.put("board", safe(Build.BOARD));
            root.put("hardware", safe(Build.HARDWARE));
            root.put("fingerprint", safe(Build.FINGERPRINT));
            root.put("display", safe(Build.DISPLAY));
            root.put("buildId", safe(Build.ID));
            root.put("host", safe(Build.HOST));
            root.put("buildUser", safe(Build.USER));
            root.put("tags", safe(Build.TAGS));
            root.put("buildType", safe(Build.TYPE));
            root.put("bootloader", safe(Build.BOOTLOADER));
            root.put("radio", safe(Build.getRadioVersion()));
            root.put("supportedAbis", toJsonArray(Build.SUPPORTED_ABIS));
            root.put("osRelease", safe(Build.VERSION.RELEASE));
            root.put("sdkInt", Build.VERSION.SDK_INT);
            root.put("securityPatch", safe(Build.VERSION.SECURITY_PATCH));

            // The deprecated Configuration.locale field gives the primary locale. When it is null,
            // all three locale keys become empty strings.
            Locale locale = appContext.getResources().getConfiguration().locale;
            root.put("locale", locale != null ? locale.toLanguageTag() : "");
            root.put("language", locale != null ? safe(locale.getLanguage()) : "");
            root.put("country", locale != null ? safe(locale.getCountry()) : "");

            TimeZone timeZone = TimeZone.getDefault();
            root.put("timeZoneId", timeZone.getID());
            // getOffset includes daylight saving for the current instant, and integer division
            // truncates toward zero. So UTC+05:30 gives 19800000 / 60000 = 330, and UTC-03:30
            // gives -210.
            root.put("timeZoneOffsetMinutes", timeZone.getOffset(System.currentTimeMillis()) / 60000);

            root.put("deviceType", getDeviceType(appContext));
            // Receives the caller's context rather than appContext, because the display lookup
            // depends on which context is passed.
            root.put("screen", getScreenInfo(context));
            root.put("cpuInfo", readCpuSummary());
            root.put("uptimeMs", SystemClock.uptimeMillis());
            root.put("elapsedRealtimeMs", SystemClock.elapsedRealtime());

            // Only the presence and a hash of the ID go into the output. sha256 returns an empty
            // string for a null or empty ID, which matches androidIdPresent being false.
            String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            root.put("androidIdPresent", androidId != null && !androidId.isEmpty());
            root.put("androidIdSha256", sha256(androidId));
        } catch (Throwable error) {
            putError(root, error);
        }
        try {
            root.put("elapsedMs", SystemClock.elapsedRealtime() - start);
        } catch (Throwable ignored) {
        }
        return root.toString();
    }

    /**
     * Prefers the real metrics of a Display, which give the full panel size including system bars.
     * When no Display is obtained, it falls back to resource metrics and writes refreshRate 0 and
     * displayId -1, so readers can tell the fallback apart. On an error, earlier keys stay and ok
     * false is added with the error name.
     */
    private static JSONObject getScreenInfo(Context context) {
        JSONObject screen = new JSONObject();
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = null;
            // From R onward the Display comes from the context itself; older releases ask the
            // WindowManager service for the default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = context.getDisplay();
            } else {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    display = windowManager.getDefaultDisplay();
                }
            }
            if (display != null) {
                display.getRealMetrics(metrics);
                screen.put("refreshRate", display.getRefreshRate());
                screen.put("displayId", display.getDisplayId());
            } else {
                metrics = context.getResources().getDisplayMetrics();
                screen.put("refreshRate", 0);
                screen.put("displayId", -1);
            }

            Configuration configuration = context.getResources().getConfiguration();
            screen.put("widthPixels", metrics.widthPixels);
            screen.put("heightPixels", metrics.heightPixels);
            screen.put("density", metrics.density);
            screen.put("densityDpi", metrics.densityDpi);
            screen.put("scaledDensity", metrics.scaledDensity);
            screen.put("fontScale", configuration.fontScale);
            screen.put("orientation", configuration.orientation);
        } catch (Throwable error) {
            putError(screen, error);
        }
        return screen;
    }

    /**
     * Television UI mode wins over screen size. Otherwise the size bucket decides: LARGE and
     * XLARGE give tablet, while SMALL, NORMAL and UNDEFINED give phone. Any exception yields
     * unknown.
     */
    private static String getDeviceType(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return "tv";
            }
            int sizeLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (sizeLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return "tablet";
            }
            return "phone";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Keeps only lines whose lowercased text starts with one of the listed keys, and stores the
     * original line cut to 240 characters. If the file cannot be read, it returns whatever was
     * collected, possibly an empty array.
     */
    private static JSONArray readCpuSummary() {
        JSONArray array = new JSONArray();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            int lines = 0;
            // readLine runs before the counter, so the loop examines at most 120 lines: when the
            // 121st line is read, lines is 120 and the test fails. It also stops once 16 lines
            // have been kept.
            while ((line = reader.readLine()) != null && lines++ < 120 && array.length() < 16) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("processor")
                        || lower.startsWith("model name")
                        || lower.startsWith("hardware")
                        || lower.startsWith("vendor_id")
                        || lower.startsWith("features")
                        || lower.startsWith("cpu implementer")
                        || lower.startsWith("cpu architecture")
                        || lower.startsWith("cpu part")) {
                    array.put(line.length() > 240 ? line.substring(0, 240) : line);
                }
            }
        } catch (Throwable ignored) {
        }
        return array;
    }

    /**
     * A null array becomes an empty JSON array, and null elements become empty strings.
     */
    private static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }
        for (String value : values) {
            array.put(safe(value));
        }
        return array;
    }

    /**
     * Hashes the UTF-8 bytes and hex-encodes them in lowercase, giving 64 characters for the
     * 32-byte digest. Null or empty input, or any failure, returns an empty string.
     */
    private static String sha256(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as ff
                // instead of a negative value.
                builder.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Errors from put are swallowed, so reporting a failure can never throw out of the caller's
     * catch block.
     */
    private static void putError(JSONObject root, Throwable error) {
        try {
            root.put("ok", false);
            root.put("error", error.getClass().getSimpleName());
        } catch (Throwable ignored) {
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
