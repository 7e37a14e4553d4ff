/*
 * Collects a device-integrity snapshot as JSON in two cached stages. ensureLight fills lightCache
 * on the calling thread, and warmUp also starts one daemon thread that runs runHeavy to fill
 * heavyCache. getSnapshotJson and getLightJson return whatever the caches hold at that moment, so
 * a caller may see an empty heavy object until heavyDone turns true. Each probe catches its own
 * exceptions and reports only hits, so a missing or unreadable source gives an empty list rather
 * than an error. isRooted is a separate path that reuses the root-path scan, adds a package lookup
 * and keeps its answer in cachedRooted.
 */
package com.welsarix.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Security snapshot in two phases.
 * <ul>
 *   <li><b>Light</b> — fast checks (debug, VPN, signature, sensors), run on the caller and cached.</li>
 *   <li><b>Heavy</b> — slow checks (root, clone, hooks, mounts, packages, displays) on a
 *       background daemon thread.</li>
 * </ul>
 */
public final class DeviceIntegrityInspector {

    private static final String TAG = "DeviceIntegrity";

    /**
     * Set once by ensureLight and never reset here. It is volatile so other threads see the fully
     * built object published by its single assignment.
     */
    private static volatile JSONObject lightCache;
    /**
     * Written only by runHeavy, after all keys are put. It stays null until that run ends, so
     * readers substitute an empty object.
     */
    private static volatile JSONObject heavyCache;
    /**
     * Milliseconds spent by the light and heavy runs. Each is zero until its run completes.
     */
    private static volatile long lightElapsedMs;
    private static volatile long heavyElapsedMs;
    /**
     * Set in the worker's finally block, so it turns true even when runHeavy throws.
     */
    private static volatile boolean heavyDone;
    /**
     * Guards the one-time start of the heavy worker. compareAndSet lets only one of several
     * concurrent warmUp calls create the thread in this process.
     */
    private static final AtomicBoolean heavyStarted = new AtomicBoolean(false);
    /**
     * Null means not computed yet. Once set, isRooted returns it without scanning again for the
     * rest of the process.
     */
    private static volatile Boolean cachedRooted;

    /**
     * Paths whose mere existence counts as a root hit. scanRootPaths tests each with File.exists
     * and reports matching paths as written here.
     */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
            "/data/adb/magisk", "/sbin/.magisk", "/data/adb/modules",
            "/cache/.disable_magisk", "/dev/.magisk.unblock",
            "/data/adb/ksu", "/data/adb/ap", "/data/adb/apatch",
            "/system/bin/busybox", "/system/xbin/busybox", "/data/magisk/resetprop",
            "/system/framework/XposedBridge.jar", "/data/data/org.lsposed.manager",
    };

    /**
     * All members are static, and the private constructor blocks instantiation.
     */
    private DeviceIntegrityInspector() {
    }

    /** Light now + start heavy in background (only once). */
    public static void warmUp(Context ctx) {
        // A null context returns before heavyStarted is touched, so a later call with a real
        // context can still launch the worker.
        if (ctx == null) {
            return;
        }
        // The worker holds the application context rather than the caller's context, so it does
        // not keep a shorter-lived context reachable.
        final Context app = ctx.getApplicationContext();
        // The light probe finishes on the caller before the worker starts, so lightCache is filled
        // by the time this method returns.
        ensureLight(app);
        if (heavyStarted.compareAndSet(false, true)) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runHeavy(app);
                    } catch (Throwable t) {
                        // Any throwable, errors included, is logged and dropped, so the worker
                        // ends without propagating anything.
                        Log.e(TAG, "heavy probe failed: " + t.getMessage(), t);
                    } finally {
                        heavyDone = true;
                    }
                }
            }, "lg-integrity-heavy");
            // Daemon status means a scan that is still running does not keep the process's JVM
            // from exiting.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Always returns current cache (heavy may still run). */
    public static String getSnapshotJson(Context ctx) {
        // Each call builds a new envelope around the shared cache objects. Until the worker
        // finishes, heavyMs reads 0 and heavy is {}. A null context skips the light probe, so
        // light is also {} if no earlier call supplied a context.
        try {
            if (ctx != null) {
                ensureLight(ctx.getApplicationContext());
            }
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("lightMs", lightElapsedMs);
            o.put("heavyDone", heavyDone);
            o.put("heavyMs", heavyElapsedMs);
            JSONObject l = lightCache;
            o.put("light", l != null ? l : new JSONObject());
            JSONObject h = heavyCache;
            o.put("heavy", h != null ? h : new JSONObject());
            return o.toString();
        } catch (Throwable e) {
            // The fallback is built by hand because JSON building itself failed. esc doubles
            // backslashes and escapes quotes so the message stays inside the string literal. A
            // null message gives an empty error value.
            return "{\"ok\":false,\"error\":\"" + esc(e.getMessage()) + "\"}";
        }
    }

    /**
     * Returns only the light object as text. It returns {} when that object was never built or
     * anything throws.
     */
    public static String getLightJson(Context ctx) {
        try {
            if (ctx != null) {
                ensureLight(ctx.getApplicationContext());
            }
            JSONObject l = lightCache;
            return l != null ? l.toString() : "{}";
        } catch (Throwable e) {
            return "{}";
        }
    }

    /**
     * Reports only whether the worker finished. It is false both while the worker runs and when
     * warmUp was never called.
     */
    public static boolean isHeavyDone() {
        return heavyDone;
    }

    /**
     * Synchronized, so concurrent first callers run the probe once; the lightCache check inside
     * the lock makes later calls return at once. An exception stops the remaining checks, but the
     * partly filled object is still cached with an error key, so the light probe is not retried.
     */
    private static synchronized void ensureLight(Context ctx) {
        if (lightCache != null || ctx == null) {
            return;
        }
        long t0 = SystemClock.elapsedRealtime();
        JSONObject o = new JSONObject();
        try {
            // debugAny is true if any of three signals fires: an attached debugger, this app's own
            // debuggable flag, or the ro.debuggable property reading exactly "1".
            boolean dbgPm = Debug.isDebuggerConnected();
            boolean appDbg =
                    (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
                            != 0;
            // getProp returns an empty string on failure, so an unreadable property counts as
            // false here.
            boolean dbgProp = "1".equals(getProp("ro.debuggable"));
            o.put("debuggerConnected", dbgPm);
            o.put("appDebuggable", appDbg);
            o.put("roDebuggable", dbgProp);
            o.put("debugAny", dbgPm || appDbg || dbgProp);

            o.put("secondaryUser", isSecondaryUser(ctx));
            o.put("vpnActive", isVpnActive(ctx));
            // A fixed marker string stored next to the VPN flag; nothing in this class acts on the
            // flag.
            o.put("vpnNote", "label_only_not_hard_block");

            String sig = getSigningCertSha256(ctx);
            // A missing signature is stored as an empty string, so the key is always present.
            o.put("appSignatureSha256", sig == null ? "" : sig);
            o.put("packageName", ctx.getPackageName());

            // 传感器体检：关键运动传感器缺失数 + 虚拟化传感器名字命中 + AOSP 融合传感器命中
            o.put("sensorMissingCritical", SensorInspector.countMissingCriticalMotionSensors(ctx));
            o.put("sensorVirtualHits", SensorInspector.countVirtualSensorNameHits(ctx));
            o.put("sensorAospFusionHits", SensorInspector.countAospFusionSensorHits(ctx));
        } catch (Throwable e) {
            try {
                o.put("error", e.getMessage());
            } catch (Throwable ignore) {
            }
        }
        // Timing is taken even after a failure, so lightMs also covers an aborted run.
        lightElapsedMs = SystemClock.elapsedRealtime() - t0;
        // Assigned last, after every put, so readers never reach a partly built object through the
        // volatile field.
        lightCache = o;
        Log.i(TAG, "light probe done ms=" + lightElapsedMs);
    }

    /**
     * First divides the uid by 100000, the per-user uid range on Android, to get the user id; for
     * example uid 1010123 gives 10, which counts as secondary. For user 0 it asks
     * UserManager.isSystemUser. A missing service or any exception answers false.
     */
    private static boolean isSecondaryUser(Context ctx) {
        try {
            int uid = android.os.Process.myUid();
            if (uid / 100000 != 0) {
                return true;
            }
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            if (um == null) {
                return false;
            }
            return !um.isSystemUser();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Looks only at the current default network. The result is true if that network carries VPN
     * transport or lacks the NOT_VPN capability. No network, no capabilities or any exception
     * answers false.
     */
    private static boolean isVpnActive(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network n = cm.getActiveNetwork();
            if (n == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) {
                return false;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
            return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Hashes the encoded bytes of the first certificate in the chosen array with SHA-256 and
     * returns lowercase hex. A missing SigningInfo, an empty array or any failure gives an empty
     * string.
     */
    private static String getSigningCertSha256(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            Signature[] sigs;
            // On API 28 and later, SigningInfo supplies the current APK signers when there are
            // several signers, and otherwise the signing certificate history. In both cases only
            // sigs[0] is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si == null) {
                    return "";
                }
                if (si.hasMultipleSigners()) {
                    sigs = si.getApkContentsSigners();
                } else {
                    sigs = si.getSigningCertificateHistory();
                }
            } else {
                // Releases before API 28 read the older signatures array instead.
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) {
                return "";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Formatter treats a byte by its unsigned value, so -1 prints as ff. Each byte
                // becomes exactly two digits, and the 32-byte digest gives 64 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            Log.w(TAG, "signature: " + e.getMessage());
            return "";
        }
    }

    /**
     * Runs the scans in a fixed order and stores each result as a JSON array. A throw stops the
     * remaining scans, records error and still publishes the object. Two keys hold fixed skipped
     * markers rather than results.
     */
    private static void runHeavy(Context ctx) {
        long t0 = SystemClock.elapsedRealtime();
        JSONObject o = new JSONObject();
        try {
            o.put("cpuinfoHits", toJsonArray(scanCpuInfoHints()));
            o.put("mapsHits", toJsonArray(scanMapsHints()));
            o.put("rootHits", toJsonArray(scanRootPaths()));
            o.put("cloneHits", toJsonArray(scanCloneHeuristics(ctx)));
            o.put("hookHits", toJsonArray(scanHookWeak(ctx)));
            o.put("systemIntegrityHits", toJsonArray(scanSystemIntegrityHints()));
            o.put("riskPackageHits", toJsonArray(scanRiskPackages(ctx)));
            o.put("castOrRecordHits", toJsonArray(scanCastOrVirtualDisplay(ctx)));
            o.put("factoryResetHits", toJsonArray(scanFactoryResetHeuristics(ctx)));
            o.put("tamperDeepHash", "skipped_use_signature_only");
            o.put("gpsAnomaly", "skipped");
        } catch (Throwable e) {
            try {
                o.put("error", e.getMessage());
            } catch (Throwable ignore) {
            }
        }
        heavyElapsedMs = SystemClock.elapsedRealtime() - t0;
        heavyCache = o;
        Log.i(TAG, "heavy probe done ms=" + heavyElapsedMs + " " + o);
    }

    /** Cheap root probe (paths + root manager packages). Cached for session. */
    public static boolean isRooted(Context ctx) {
        Boolean c = cachedRooted;
        if (c != null) {
            return c;
        }
        boolean r = !scanRootPaths().isEmpty();
        if (!r && ctx != null) {
            r = hasRootManagerPackages(ctx);
        }
        cachedRooted = r;
        return r;
    }

    /**
     * getPackageInfo throws for a package it cannot resolve, so a normal return counts as present.
     * The first present package returns true at once.
     */
    private static boolean hasRootManagerPackages(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String[] pkgs = new String[]{
                "com.topjohnwu.magisk", "me.weishu.kernelsu", "me.bmax.apatch",
                "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
        };
        for (String p : pkgs) {
            try {
                pm.getPackageInfo(p, 0);
                return true;
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    /**
     * Reads /proc/cpuinfo and processes at most its first 80 lines. Matching uses a lower-cased
     * copy, but the original text is recorded, cut to 120 characters. The scan stops after 8 hits,
     * and an unreadable file gives an empty list.
     */
    private static List<String> scanCpuInfoHints() {
        List<String> out = new ArrayList<String>();
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                int lines = 0;
                while ((line = r.readLine()) != null && lines < 80) {
                    lines++;
                    String lower = line.toLowerCase(Locale.US);
                    if (containsAny(lower,
                            "goldfish", "ranchu", "qemu", "hypervisor",
                            "virtualbox", "vmware", "xen", "intel", "amd",
                            "authenticamd", "genuineintel")) {
                        if (line.length() > 120) {
                            line = line.substring(0, 120);
                        }
                        out.add(line);
                        if (out.size() >= 8) {
                            break;
                        }
                    }
                }
            } finally {
                r.close();
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Scans this process's own memory map in the same way as the cpuinfo scan. It processes up to
     * 4000 lines against the keyword list, keeps up to 160 characters of each matching line and
     * stops at 10 hits.
     */
    private static List<String> scanMapsHints() {
        List<String> out = new ArrayList<String>();
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                String line;
                int lines = 0;
                while ((line = r.readLine()) != null && lines < 4000) {
                    lines++;
                    String lower = line.toLowerCase(Locale.US);
                    if (containsAny(lower, "frida", "gadget", "xposed", "substrate",
                            "magisk", "zygisk", "riru", "lsposed", "edxposed",
                            "libsandhook", "sandhook", "dobby", "shadowhook",
                            "whale", "yahfa", "pine", "epic", "apatch", "kernelsu")) {
                        if (line.length() > 160) {
                            line = line.substring(0, 160);
                        }
                        out.add(line);
                        if (out.size() >= 10) {
                            break;
                        }
                    }
                }
            } finally {
                r.close();
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Never throws. A path whose check fails is left out instead of being reported.
     */
    private static List<String> scanRootPaths() {
        List<String> out = new ArrayList<String>();
        for (String p : ROOT_PATHS) {
            try {
                if (new File(p).exists()) {
                    out.add(p);
                }
            } catch (Throwable ignore) {
            }
        }
        return out;
    }

    /**
     * Gathers tagged evidence: keywords in the data directory, a data directory outside
     * /data/user/0/ and /data/data/, keywords in the files directory, and installed packages from
     * a fixed list. For example, a dataDir of /data/user/10/pkg adds unusualDataDir, because
     * neither expected prefix appears in it.
     */
    private static List<String> scanCloneHeuristics(Context ctx) {
        List<String> out = new ArrayList<String>();
        try {
            String dir = ctx.getApplicationInfo().dataDir;
            if (dir != null) {
                String lower = dir.toLowerCase(Locale.US);
                if (containsAny(lower, "parallel", "dual", "clone", "virtual",
                        "plugin", "lbe", "com.qihoo.magic", "com.excelliance",
                        "multiaccount")) {
                    out.add("dataDir=" + dir);
                }
                if (!lower.contains("/data/user/0/") && !lower.contains("/data/data/")) {
                    out.add("unusualDataDir=" + dir);
                }
            }
            // String.valueOf turns a null files directory into the text "null", which matches no
            // keyword.
            String files = String.valueOf(ctx.getFilesDir());
            if (containsAny(files.toLowerCase(Locale.US), "parallel", "dual", "clone", "virtual")) {
                out.add("filesDir=" + files);
            }
        } catch (Throwable ignore) {
        }
        String[] clonePkgs = new String[]{
                "com.lbe.parallel", "com.excelliance.dualaid", "com.qihoo.magic",
                "com.parallel.space", "info.cloneapp.mochat.inclone",
                "com.trendmicro.tmmspersonal",
        };
        // The package checks sit outside the try above, so they still run if the directory checks
        // threw.
        PackageManager pm = ctx.getPackageManager();
        for (String p : clonePkgs) {
            try {
                pm.getPackageInfo(p, 0);
                out.add("pkg=" + p);
            } catch (Throwable ignore) {
            }
        }
        return out;
    }

    /**
     * Climbs to the root thread group so that recursive enumeration covers every live Java thread
     * in the process, not only the caller's group.
     */
    private static List<String> scanHookWeak(Context ctx) {
        List<String> out = new ArrayList<String>();
        try {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            while (tg != null && tg.getParent() != null) {
                tg = tg.getParent();
            }
            if (tg != null) {
                // The array gets 32 spare slots because activeCount is an estimate and threads can
                // start between the two calls; enumerate drops any thread that does not fit.
                Thread[] threads = new Thread[tg.activeCount() + 32];
                int n = tg.enumerate(threads, true);
                for (int i = 0; i < n; i++) {
                    Thread th = threads[i];
                    if (th == null) {
                        continue;
                    }
                    String name = th.getName();
                    if (name == null) {
                        continue;
                    }
                    String lower = name.toLowerCase(Locale.US);
                    if (containsAny(lower, "frida", "gadget", "xposed", "substrate")) {
                        out.add("thread=" + name);
                        // The thread-name part stops at 5 hits, but the port checks below still
                        // run.
                        if (out.size() >= 5) {
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        // Probes two fixed loopback ports. A connection accepted within 80 ms adds port=N.
        int[] ports = new int[]{27042, 27043};
        for (int port : ports) {
            if (canConnectLocal(port, 80)) {
                out.add("port=" + port);
            }
        }
        return out;
    }

    /**
     * Any failure, including refusal or timeout, returns false. The socket is closed in the
     * finally block on every path.
     */
    private static boolean canConnectLocal(int port, int timeoutMs) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Reports every display other than the default with its id, name and flags, for example
     * displayId=2,name=X,flags=0. The default display is reported only when it carries the
     * presentation or private flag.
     */
    private static List<String> scanCastOrVirtualDisplay(Context ctx) {
        List<String> out = new ArrayList<String>();
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) {
                return out;
            }
            Display[] list = dm.getDisplays();
            if (list == null) {
                return out;
            }
            for (Display d : list) {
                if (d == null) {
                    continue;
                }
                int flags = d.getFlags();
                int id = d.getDisplayId();
                if (id != Display.DEFAULT_DISPLAY) {
                    out.add("displayId=" + id + ",name=" + safe(d.getName()) + ",flags=" + flags);
                    continue;
                }
                if ((flags & Display.FLAG_PRESENTATION) != 0 || (flags & Display.FLAG_PRIVATE) != 0) {
                    out.add("defaultUnusualFlags=" + flags);
                }
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Combines install age, ANDROID_ID and uptime. An install 5 hours old adds
     * appInstallAgeHours=5, and one 7 hours old adds nothing. freshBootAndInstall requires uptime
     * under one hour and an install less than one hour ago.
     */
    private static List<String> scanFactoryResetHeuristics(Context ctx) {
        List<String> out = new ArrayList<String>();
        // Zero stays as the unknown value when the lookup fails, and the firstInstall > 0 tests
        // then skip both install-age checks.
        long firstInstall = 0L;
        try {
            firstInstall = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
        } catch (Throwable ignore) {
        }
        try {
            long now = System.currentTimeMillis();
            if (firstInstall > 0) {
                // Integer division truncates, so 5 h 59 min gives 5. The hours >= 0 test drops
                // negative ages, which occur when the wall clock reads earlier than the install
                // time.
                long hours = (now - firstInstall) / 3600_000L;
                if (hours >= 0 && hours < 6) {
                    out.add("appInstallAgeHours=" + hours);
                }
            }
            String aid = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID, or one shorter than 8 characters, is reported as weak.
            if (aid == null || aid.length() < 8) {
                out.add("androidIdWeak");
            }
            long up = SystemClock.elapsedRealtime();
            if (up / 3600_000L < 1 && firstInstall > 0 && now - firstInstall < 3600_000L) {
                out.add("freshBootAndInstall");
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Collects build tags, properties, tracer and SELinux state, mount lines and loadable classes
     * into one list. The property checks, the two file reads, the mount scan and each class probe
     * are guarded separately, so a failure in one leaves the others running.
     */
    private static List<String> scanSystemIntegrityHints() {
        List<String> out = new ArrayList<String>();
        try {
            String tags = safe(Build.TAGS).toLowerCase(Locale.US);
            if (tags.contains("test-keys") || tags.contains("dev-keys")) {
                out.add("buildTags=" + Build.TAGS);
            }
            if ("0".equals(getProp("ro.secure"))) {
                out.add("ro.secure=0");
            }
            if ("1".equals(getProp("ro.debuggable"))) {
                out.add("ro.debuggable=1");
            }
            if ("1".equals(getProp("service.adb.root"))) {
                out.add("service.adb.root=1");
            }
        } catch (Throwable ignore) {
        }
        // Takes the TracerPid line of /proc/self/status and records any value other than 0, for
        // example tracerPid=1234 while another process traces this one.
        readKeyValueHit("/proc/self/status", "TracerPid", false, out, "tracerPid");
        // An empty prefix means the first line of the enforce file is taken whole, and a value of
        // 0 there is recorded as selinuxPermissive=0.
        readKeyValueHit("/sys/fs/selinux/enforce", "", true, out, "selinuxPermissive");
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/mountinfo"));
            try {
                String line;
                int lines = 0;
                // Putting lines++ < 3000 in the condition caps the scan at 3000 lines. out.size()
                // < 16 stops the scan once the shared list, earlier hits included, reaches 16
                // entries.
                while ((line = r.readLine()) != null && lines++ < 3000 && out.size() < 16) {
                    String lower = line.toLowerCase(Locale.US);
                    // Mountinfo fields are separated by spaces, so " /system " matches that mount
                    // point exactly, and " rw," or " rw " finds the read-write option. One line
                    // can add both a writableMount entry and a mount entry.
                    if ((lower.contains(" /system ") || lower.contains(" /vendor ") || lower.contains(" /product "))
                            && (lower.contains(" rw,") || lower.contains(" rw "))) {
                        out.add("writableMount=" + clip(line, 180));
                    }
                    if (containsAny(lower, "magisk", "zygisk", "kernelsu", "apatch", "overlayfs")) {
                        out.add("mount=" + clip(line, 180));
                    }
                }
            } finally {
                r.close();
            }
        } catch (Throwable ignore) {
        }
        String[] hookClasses = new String[]{
                "de.robv.android.xposed.XposedBridge",
                "org.lsposed.lspd.core.Main",
                "com.saurik.substrate.MS$2",
                "com.swift.sandhook.SandHook",
                "me.weishu.epic.art.Epic",
        };
        for (String cls : hookClasses) {
            try {
                // Passing false loads the class without running its static initializers. Lookup
                // uses this class's loader, so only classes visible to that loader count.
                Class.forName(cls, false, DeviceIntegrityInspector.class.getClassLoader());
                out.add("class=" + cls);
            } catch (Throwable ignore) {
            }
        }
        return out;
    }

    /**
     * Adds every package from the fixed list that resolves, whereas hasRootManagerPackages stops
     * at the first one.
     */
    private static List<String> scanRiskPackages(Context ctx) {
        List<String> out = new ArrayList<String>();
        String[] pkgs = new String[]{
                "com.topjohnwu.magisk", "me.weishu.kernelsu", "me.bmax.apatch",
                "org.lsposed.manager", "de.robv.android.xposed.installer",
                "com.saurik.substrate", "com.gbox.android", "io.virtualapp",
                "com.vmos.pro", "com.vmos.app", "com.x8zs.sandbox",
                "com.vphone.launcher", "com.parallel.space", "com.lbe.parallel",
        };
        PackageManager pm = ctx.getPackageManager();
        for (String p : pkgs) {
            try {
                pm.getPackageInfo(p, 0);
                out.add(p);
            } catch (Throwable ignore) {
            }
        }
        return out;
    }

    /**
     * Uses only the first line that matches keyPrefix and returns after it, hit or not. The value
     * is the text after the first colon; with no colon, indexOf gives -1, so the whole line is
     * used. expectEqual true reports a value of 0, and false reports anything except 0. An
     * unreadable file adds nothing.
     */
    private static void readKeyValueHit(String path, String keyPrefix, boolean expectEqual,
                                        List<String> out, String label) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(path));
            String line;
            while ((line = r.readLine()) != null) {
                if (keyPrefix.isEmpty() || line.startsWith(keyPrefix)) {
                    String value = keyPrefix.isEmpty() ? line : line.substring(line.indexOf(':') + 1);
                    value = value.trim();
                    boolean hit = expectEqual ? "0".equals(value) : !"0".equals(value);
                    if (hit) {
                        out.add(label + "=" + value);
                    }
                    return;
                }
            }
        } catch (Throwable ignore) {
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Null becomes an empty string. Longer input is cut to max characters, so a 200-character line
     * with max 180 keeps its first 180.
     */
    private static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : safe(s);
    }

    /**
     * A null list gives an empty array. Entries are added in list order.
     */
    private static JSONArray toJsonArray(List<String> list) {
        JSONArray a = new JSONArray();
        if (list == null) {
            return a;
        }
        for (String s : list) {
            a.put(s);
        }
        return a;
    }

    /**
     * A plain, case-sensitive substring test, which is why callers lower-case the text first. A
     * null haystack returns false, and null needles are skipped.
     */
    private static boolean containsAny(String s, String... needles) {
        if (s == null) {
            return false;
        }
        for (String n : needles) {
            if (n != null && s.contains(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties.get(String). Any lookup
     * or invocation failure returns an empty string, which matches neither "1" nor "0" in the
     * callers.
     */
    private static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method m = c.getMethod("get", String.class);
            return (String) m.invoke(null, key);
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Escapes only backslashes and double quotes, backslashes first so the added escapes are not
     * doubled again. Null becomes empty.
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
