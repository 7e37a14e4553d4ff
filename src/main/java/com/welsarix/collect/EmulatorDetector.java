/*
 * Scores an Android device against fixed static signals (Build fields, system properties read
 * through reflection, marker files, installed packages, /proc/cpuinfo lines and SensorInspector
 * counts) and maps the total plus the evidence string to one of three tiers. The first query runs
 * detect() once under the class lock in ensureDetected and caches score, evidence, tier and
 * elapsed time in static volatile fields, which later queries read until resetCache clears them. A
 * GL renderer passed to enrichWithGlRenderer is held until detection has run, then applied once,
 * possibly adding 4 points and recomputing the tier. getDetectDetailJson and dumpProbeJson export
 * the cached result with raw probe data for diagnosis.
 */
package com.welsarix.collect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android 端模拟器检测。
 *
 * <p>采用<b>三档分级</b> + <b>强证据门槛</b>，而不是“命中任一指标即判定模拟器”。
 *
 * <ul>
 *   <li>{@link #TIER_REAL} 真机：总分低于疑似阈值</li>
 *   <li>{@link #TIER_SUSPECT} 疑似模拟器：总分 &ge; {@value #SUSPECT_SCORE_THRESHOLD} 但未达模拟器门槛——提示但不拦截</li>
 *   <li>{@link #TIER_EMULATOR} 模拟器：总分 &ge; {@value #EMULATOR_SCORE_THRESHOLD} 且含强证据项——可拦截</li>
 * </ul>
 *
 * <p>强证据项见 {@link #hasStrongEvidence(String)}；传感器类信号不属于强证据。
 */
public final class EmulatorDetector {

    private static final String TAG = "EmulatorDetector";

    /** 分级结果：真机 */
    public static final int TIER_REAL = 0;
    /** 分级结果：疑似模拟器（提示但不拦截） */
    public static final int TIER_SUSPECT = 1;
    /** 分级结果：模拟器（可拦截） */
    public static final int TIER_EMULATOR = 2;

    /** 疑似模拟器分数阈值（达到后字段提示，但不直接判模拟器） */
    public static final int SUSPECT_SCORE_THRESHOLD = 3;
    /** 判定模拟器分数阈值（需同时含强证据） */
    public static final int EMULATOR_SCORE_THRESHOLD = 6;

    /** 缓存是否为模拟器档；为 null 表示尚未检测 */
    private static volatile Boolean cachedResult;
    /**
     * Running total from detect(), plus 4 if the GL enrichment fired; it is meaningful only once
     * cachedResult is non-null.
     */
    private static volatile int cachedScore;
    /**
     * Always recomputed through computeTier after any change to score or evidence, so the three
     * cached values stay consistent.
     */
    private static volatile int cachedTier = TIER_REAL;
    private static volatile String cachedEvidence = "";
    /**
     * Wall time of the last detect() call in milliseconds, measured with elapsedRealtime so clock
     * changes do not skew it.
     */
    private static volatile long lastDetectElapsedMs;

    /** 待补判的 GL 渲染器 */
    private static volatile String pendingGlRenderer;
    /**
     * Set as soon as a pending renderer is consumed, even if that renderer turns out not to be
     * suspicious, so only the first renderer after detection is ever judged until resetCache.
     */
    private static volatile boolean glEnrichDone;

    /**
     * Existence of any one of these paths adds 5 points once in detect(), however many exist; the
     * list is also part of the dump path set.
     */
    private static final String[] EMULATOR_FILE_PATHS = {
            "/dev/qemu_pipe",
            "/dev/socket/qemud",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/vboxguest",
            "/dev/vboxuser",
            "/dev/bst_gps",
            "/fstab.vbox86",
            "/init.vbox86.rc",
            "/ueventd.android_x86.rc",
            "/system/bin/androVM-prop",
            "/system/bin/microvirt-prop",
            "/system/lib/libdroid4x.so",
            "/system/bin/windroyed",
            "/system/bin/nox-prop",
            "/system/bin/ttVM-prop",
            "/system/bin/ldinit",
            "/system/bin/ldmountsf",
            "/system/app/LDAppStore",
            "/system/lib/libldutils.so",
            "/system/lib64/libldutils.so",
            "/system/vphone_space",
            "/system/x8",
            "/vmos.prop",
            "/x8.prop",
            "/system/priv-app/VPhoneQuickHelp",
            "/data/data/com.gbox.android"
    };

    /**
     * Checked inside listMuMuSignals, whose hits add 6 points as a group.
     */
    private static final String[] MUMU_FILE_PATHS = {
            "/system/bin/nemuVM_x64",
            "/system/bin/nemud",
            "/system/lib/libnemu.so",
            "/system/lib64/libnemu.so",
            "/system/lib/libnemuv.so",
            "/system/lib64/libnemuv.so",
            "/data/data/com.mumu.launcher",
            "/data/data/com.netease.mumu.cloner",
            "/system/app/MuMuLauncher"
    };

    /**
     * Each name is probed with getPackageInfo; any installed one feeds the shared known_vendor/pkg
     * bucket, which adds 5 points once together with the vendor Build matches.
     */
    private static final String[] EMULATOR_PACKAGES = {
            "com.bluestacks",
            "com.bluestacks.appmart",
            "com.bignox.app",
            "com.vphone.launcher",
            "com.microvirt.guide",
            "com.microvirt.installer",
            "com.microvirt.launcher",
            "com.mumu.launcher",
            "com.mumu.store",
            "com.netease.mumu",
            "com.netease.mumu.cloner",
            "com.netease.mumu.nemux",
            "com.nemux.app",
            "com.kaopu001.tiantianserver",
            "com.tiantian.ime",
            // 雷电 LDPlayer 自带商店 / 启动器
            "com.ldmnq.launcher3",
            "com.ldmnq.appstore",
            "com.android.flysilkworm",
            "com.tencent.tinput",
            "com.gbox.android",
            "io.virtualapp",
            "com.vmos.pro",
            "com.vmos.app",
            "com.x8zs.sandbox",
            "com.parallel.space",
            "com.lbe.parallel",
            "com.excelliance.dualaid"
    };

    /**
     * dump 专用扩展路径。
     * 不参与 detect()；仅 {@link #dumpProbeJson(Context)} 使用。
     */
    private static final String[] DUMP_EXTRA_FILE_PATHS = {
            "/system/bin/ld",
            "/system/bin/ldbox",
            "/system/lib/libldutils.so",
            "/system/lib64/libldutils.so",
            "/system/etc/init/leidian.rc",
            "/vendor/bin/ld",
            "/data/data/com.ldmnq.launcher3",
            "/data/data/com.ldmnq.appstore",
            "/system/app/LDMarket",
            "/system/priv-app/LDAppStore",
            // 夜神 Nox
            "/system/bin/noxd",
            "/system/bin/nox-vbox-sf",
            "/fstab.nox",
            "/init.nox.rc",
            "/ueventd.nox.rc",
            "/system/etc/init.nox.rc",
            "/system/etc/ueventd.nox.rc"
    };

    /**
     * Probed only by listDumpPackages; names already found through EMULATOR_PACKAGES are not added
     * twice.
     */
    private static final String[] DUMP_EXTRA_PACKAGES = {
            "com.ldmnq.launcher",
            "com.ldmnq.device",
            "com.changxiang.launch",
            "com.android.ld.appstore",
            "com.vphone.googlesign",
            "com.vphone.helper"
    };

    /**
     * Static utility only; no instances.
     */
    private EmulatorDetector() {
    }

    /**
     * Clears every cached value so the next query reruns detect(). A renderer passed in earlier is
     * dropped too, so the caller must pass it again if the GL check should apply to the new run.
     */
    public static synchronized void resetCache() {
        cachedResult = null;
        cachedScore = 0;
        cachedTier = TIER_REAL;
        cachedEvidence = "";
        lastDetectElapsedMs = 0L;
        glEnrichDone = false;
        pendingGlRenderer = null;
    }

    /** 三档分级：{@link #TIER_REAL} / {@link #TIER_SUSPECT} / {@link #TIER_EMULATOR}。 */
    public static int getTier(Context context) {
        // Any failure, including one inside detect(), is logged and reported as the real-device
        // tier.
        try {
            ensureDetected(context);
            return cachedTier;
        } catch (Throwable t) {
            Log.e(TAG, "getTier failed: " + t.getMessage(), t);
            return TIER_REAL;
        }
    }

    /** 仅模拟器档为 true（疑似模拟器不视为模拟器）。 */
    public static boolean isEmulator(Context context) {
        try {
            ensureDetected(context);
            // The suspect tier counts as false here; only a score of at least 6 backed by strong
            // evidence yields true.
            return cachedTier == TIER_EMULATOR;
        } catch (Throwable t) {
            Log.e(TAG, "isEmulator failed: " + t.getMessage(), t);
            return false;
        }
    }

    public static int getScore(Context context) {
        try {
            ensureDetected(context);
            return cachedScore;
        } catch (Throwable t) {
            Log.e(TAG, "getScore failed: " + t.getMessage(), t);
            return 0;
        }
    }

    public static String getEvidence(Context context) {
        try {
            ensureDetected(context);
            // cachedEvidence is set from detect(), which returns "none" rather than an empty
            // string when nothing matched.
            return cachedEvidence != null ? cachedEvidence : "";
        } catch (Throwable t) {
            Log.e(TAG, "getEvidence failed: " + t.getMessage(), t);
            return "";
        }
    }

    /**
     * Not synchronized and does not trigger detection, so it returns 0 before the first detection
     * and after resetCache.
     */
    public static long getLastDetectElapsedMs() {
        return lastDetectElapsedMs;
    }

    /**
     * Uses the cached tier, score and evidence, but reads /proc/cpuinfo again on every call, so
     * the cpuinfo flags reflect the current read, not the one that was scored. Only the evidence
     * string needs escaping; the other values are numbers or booleans.
     */
    public static String getDetectDetailJson(Context context) {
        try {
            ensureDetected(context);
            List<String> cpuHits = listCpuInfoX86Hits();
            List<String> cpuVm = listCpuInfoVmHits();
            StringBuilder sb = new StringBuilder(480);
            sb.append("{\"isEmulator\":").append(cachedTier == TIER_EMULATOR)
                    .append(",\"tier\":").append(cachedTier)
                    .append(",\"score\":").append(cachedScore)
                    .append(",\"suspectThreshold\":").append(SUSPECT_SCORE_THRESHOLD)
                    .append(",\"threshold\":").append(EMULATOR_SCORE_THRESHOLD)
                    .append(",\"detectMs\":").append(lastDetectElapsedMs)
                    .append(",\"abiX86\":").append(isX86Abi())
                    .append(",\"cpuinfoX86\":").append(!cpuHits.isEmpty())
                    .append(",\"cpuinfoVm\":").append(!cpuVm.isEmpty())
                    .append(",\"evidence\":\"").append(escapeJson(cachedEvidence)).append("\"}");
            return sb.toString();
        } catch (Throwable t) {
            Log.e(TAG, "getDetectDetailJson failed: " + t.getMessage(), t);
            // The fallback has a smaller shape than the normal reply: it has no abiX86 or cpuinfo
            // keys.
            return "{\"isEmulator\":false,\"tier\":0,\"score\":0,\"suspectThreshold\":" + SUSPECT_SCORE_THRESHOLD
                    + ",\"threshold\":" + EMULATOR_SCORE_THRESHOLD
                    + ",\"detectMs\":0,\"evidence\":\"\"}";
        }
    }

    /** 探针 dump：导出检测结果、Build、属性、文件与包名等详情 JSON */
    public static String dumpProbeJson(Context context) {
        // Called outside the try block, so an exception from detection reaches the caller here,
        // unlike in the getters above.
        ensureDetected(context);
        JSONObject root = new JSONObject();
        try {
            root.put("ok", true);
            root.put("tier", cachedTier);
            root.put("score", cachedScore);
            root.put("evidence", cachedEvidence != null ? cachedEvidence : "");
            root.put("build", dumpBuild());
            root.put("props", dumpProps());
            // Scans the detect() path lists together with the dump-only paths.
            String[] allPaths = mergeDumpPaths();
            root.put("filesPresent", toJsonArray(listExistingFiles(allPaths)));
            root.put("packagesPresent", toJsonArray(listDumpPackages(context)));
            root.put("cpuinfoHead", readTextHead("/proc/cpuinfo", 40));
            root.put("procVersion", readTextHead("/proc/version", 2));
            // Starts a getprop process, which makes this the slowest step of the dump.
            root.put("getpropHits", toJsonArray(listInterestingGetprop()));
        } catch (Throwable t) {
            // Keys already written stay in the object; ok is overwritten with false and the
            // exception message is added.
            try {
                root.put("ok", false);
                root.put("error", t.getMessage());
            } catch (Throwable ignored) {
            }
        }
        return root.toString();
    }

    /**
     * 传入 GL 渲染器串；检测已完成时立即补判，否则在首次检测后补判。
     * 可疑渲染器加 4 分并记入证据。
     */
    public static synchronized void enrichWithGlRenderer(String glRenderer) {
        // Blank input returns before touching any state, so it does not use up the single
        // enrichment.
        if (glRenderer == null || glRenderer.trim().isEmpty()) {
            return;
        }
        // Before detection has run, a later call replaces any renderer still pending, so only the
        // last one given is judged.
        pendingGlRenderer = glRenderer;
        applyPendingGlEnrichLocked();
    }

    /**
     * Both callers are synchronized on the class, so this runs under the class lock. It does
     * nothing until detection has filled the cache, and nothing after the one enrichment has
     * happened.
     */
    private static void applyPendingGlEnrichLocked() {
        if (glEnrichDone || pendingGlRenderer == null || cachedResult == null) {
            return;
        }
        glEnrichDone = true;
        // Lowercased because isSuspiciousGlRenderer and isBenignAngleRenderer match lowercase
        // words only.
        String r = lower(pendingGlRenderer);
        pendingGlRenderer = null;
        if (!isSuspiciousGlRenderer(r)) {
            return;
        }
        // Keeps a second gl= token out of the evidence, because evidenceContainsStrongGl reads
        // only the first one.
        if (cachedEvidence != null && cachedEvidence.contains("gl=")) {
            return;
        }
        String glEvidence = "gl=" + r + "(+4)";
        // The "none" marker is replaced rather than appended to. For example, evidence "none" with
        // score 0 becomes "gl=<renderer>(+4)" with score 4; the gl token counts as strong, but 4
        // is below 6, so computeTier gives the suspect tier.
        cachedEvidence = (cachedEvidence == null || "none".equals(cachedEvidence) || cachedEvidence.isEmpty())
                ? glEvidence
                : cachedEvidence + ";" + glEvidence;
        cachedScore += 4;
        cachedTier = computeTier(cachedScore, cachedEvidence);
        // Keeps the legacy Boolean flag in step with the tier.
        cachedResult = cachedTier == TIER_EMULATOR;
        Log.i(TAG, "emulator GL enrich score=" + cachedScore + " tier=" + cachedTier
                + " evidence=" + cachedEvidence);
    }

    /**
     * Synchronized, so threads that arrive together before the first detection run detect() only
     * once; the others see a non-null cachedResult.
     */
    private static synchronized void ensureDetected(Context context) {
        if (cachedResult != null) {
            applyPendingGlEnrichLocked();
            return;
        }
        long t0 = SystemClock.elapsedRealtime();
        DetectResult r = detect(context);
        lastDetectElapsedMs = SystemClock.elapsedRealtime() - t0;
        cachedScore = r.score;
        cachedEvidence = r.evidence;
        cachedTier = computeTier(r.score, r.evidence);
        cachedResult = cachedTier == TIER_EMULATOR;
        // The snapshot repeats the file, cpuinfo, package and sensor queries, so the first
        // detection does most of its I/O twice.
        logFullDetectSnapshot("ensureDetected", context);
        // Applies a renderer that arrived before detection finished.
        applyPendingGlEnrichLocked();
    }

    /** 全量模拟器检测快照：一次检测后集中打印每一项。 */
    private static void logFullDetectSnapshot(String reason, Context context) {
        // Reads the cached fields set just before; any failure is logged and never affects the
        // result.
        try {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("===== 模拟器检测快照 开始 原因=").append(reason).append(" =====\n");
            sb.append("【综合判定】tier=").append(cachedTier)
                    .append(" 是否模拟器=").append(cachedTier == TIER_EMULATOR)
                    .append(" 得分=").append(cachedScore)
                    .append(" 疑似阈值=").append(SUSPECT_SCORE_THRESHOLD)
                    .append(" 模拟器阈值=").append(EMULATOR_SCORE_THRESHOLD)
                    .append(" 耗时=").append(lastDetectElapsedMs).append("ms\n");
            sb.append("【命中证据】").append(cachedEvidence).append("\n");
            sb.append("【静态-机型】BRAND=").append(safe(Build.BRAND))
                    .append(" MANUFACTURER=").append(safe(Build.MANUFACTURER))
                    .append(" MODEL=").append(safe(Build.MODEL)).append("\n");
            sb.append("【静态-硬件】DEVICE=").append(safe(Build.DEVICE))
                    .append(" PRODUCT=").append(safe(Build.PRODUCT))
                    .append(" HARDWARE=").append(safe(Build.HARDWARE))
                    .append(" FINGERPRINT=").append(safe(Build.FINGERPRINT)).append("\n");
            sb.append("【静态-信号】emu_files=").append(hasAnyEmulatorFile())
                    .append(" mumu_signal=").append(hasMuMuSignals())
                    .append(" abi_x86=").append(isX86Abi())
                    .append(" cpuinfo_x86=").append(!listCpuInfoX86Hits().isEmpty())
                    .append(" cpuinfo_vm=").append(cpuInfoLooksLikeVm())
                    .append(" pkgHits=").append(countEmulatorPackages(context)).append("\n");
            // These counts come from new SensorInspector queries, not from the values detect()
            // scored.
            sb.append("【静态-三轴传感器】缺失数=")
                    .append(SensorInspector.countMissingCriticalMotionSensors(context))
                    .append(" 虚拟名称命中=").append(SensorInspector.countVirtualSensorNameHits(context))
                    .append(" AOSP融合命中=").append(SensorInspector.countAospFusionSensorHits(context))
                    .append(" 静态查询耗时=").append(SensorInspector.getLastStaticQueryMs()).append("ms\n");
            sb.append("===== 模拟器检测快照 结束 =====");
            Log.i(TAG, sb.toString());
        } catch (Throwable t) {
            Log.e(TAG, "logFullDetectSnapshot failed: " + t.getMessage(), t);
        }
    }

    /**
     * Each signal group adds a fixed score once, however many items in it match. Each hit becomes
     * a token "name(+n)[details]" and tokens are joined with ";". hasStrongEvidence matches the
     * token names as substrings, so renaming a token changes how tiers are decided.
     */
    private static DetectResult detect(Context context) {
        int score = 0;
        ArrayList<String> hits = new ArrayList<>();

        String hw = lower(Build.HARDWARE);
        String board = lower(Build.BOARD);
        String fp = lower(Build.FINGERPRINT);
        String product = lower(Build.PRODUCT);
        String model = lower(Build.MODEL);
        String brand = lower(Build.BRAND);
        String manufacturer = lower(Build.MANUFACTURER);
        String device = lower(Build.DEVICE);
        String host = lower(Build.HOST);
        String tags = lower(Build.TAGS);
        String display = lower(Build.DISPLAY);

        // Only the exact value "1" counts; an empty string from a failed property read does not.
        if ("1".equals(getSystemProperty("ro.kernel.qemu"))) {
            score += 5;
            hits.add("ro.kernel.qemu=1(+5)");
        }

        // Hardware and board share one +5; a hit in both still adds 5.
        if (containsAny(hw, "goldfish", "ranchu", "vbox", "ttvm", "nox", "android_x86")
                || containsAny(board, "goldfish", "ranchu", "nox", "vbox")) {
            score += 5;
            hits.add("hw=" + safe(Build.HARDWARE) + "/board=" + safe(Build.BOARD) + "(+5)");
        }

        // Eight separate checks feed this list, but together they add 4 points only once.
        ArrayList<String> fpHits = new ArrayList<String>();
        if (containsAny(fp, "generic", "sdk_gphone", "emulator", "unknown", "test-keys",
                "vbox", "nox", "genymotion", "bluestacks", "ttvm", "memu", "mumu", "nemu", "microvirt")) {
            fpHits.add("fingerprint=" + safe(Build.FINGERPRINT));
        }
        if (containsAny(product, "sdk", "google_sdk", "emulator", "simulator",
                "vbox", "nox", "ttvm", "nemu", "mumu", "microvirt")) {
            fpHits.add("product=" + safe(Build.PRODUCT));
        }
        if (containsAny(model, "google_sdk", "emulator", "android sdk",
                "droid4x", "nox", "bluestacks", "memu", "mumu", "ldplayer")) {
            fpHits.add("model=" + safe(Build.MODEL));
        }
        if (containsAny(host, "buildbot", "android-build", "vmos", "mumu", "nox", "genymotion")) {
            fpHits.add("host=" + safe(Build.HOST));
        }
        // Brand and device must equal "generic" exactly, while the other fields match on
        // substrings.
        if ("generic".equals(brand)) {
            fpHits.add("brand=generic");
        }
        if ("generic".equals(device)) {
            fpHits.add("device=generic");
        }
        if (containsAny(tags, "test-keys")) {
            fpHits.add("tags=" + safe(Build.TAGS));
        }
        if (containsAny(display, "vbox", "nox", "mumu", "nemu")) {
            fpHits.add("display=" + safe(Build.DISPLAY));
        }
        if (!fpHits.isEmpty()) {
            score += 4;
            hits.add("fp/product/host(+4)[" + join(fpHits, "|") + "]");
        }

        List<String> fileHits = listExistingFiles(EMULATOR_FILE_PATHS);
        if (!fileHits.isEmpty()) {
            score += 5;
            hits.add("emu_files(+5)[" + join(fileHits, ",") + "]");
        }

        // describeX86Abi returns null when no supported ABI starts with x86, which is what abiX86
        // tests.
        String x86Abi = describeX86Abi();
        boolean abiX86 = x86Abi != null;
        List<String> cpuHits = listCpuInfoX86Hits();
        boolean cpuX86 = !cpuHits.isEmpty();
        if (abiX86) {
            score += 6;
            hits.add("abi=x86(+6)[" + x86Abi + "]");
        }
        if (cpuX86) {
            score += 6;
            hits.add("cpuinfo_x86(+6)[" + join(cpuHits, "|") + "]");
        }
        // Extra points when Build reports no x86 ABI but cpuinfo shows x86 lines. With both flags
        // true the block scores 6+6=12; with only cpuinfo it scores 6+4=10.
        if (abiX86 == false && cpuX86) {
            score += 4;
            hits.add("abi_cpuinfo_mismatch(+4)[Build=ARM,cpuinfo=x86]");
        }

        // Installed packages and vendor words in Build fields share one +5 bucket.
        List<String> pkgHits = listEmulatorPackages(context);
        ArrayList<String> vendorHits = new ArrayList<>();
        if (containsAny(manufacturer, "genymotion", "netease", "microvirt", "bignox")) {
            vendorHits.add("manufacturer=" + safe(Build.MANUFACTURER));
        }
        if (containsAny(brand, "genymotion", "mumu", "nox")) {
            vendorHits.add("brand=" + safe(Build.BRAND));
        }
        if (containsAny(product, "vbox", "nox", "bluestacks", "ttvm", "nemu", "microvirt", "bignox", "mumu")) {
            vendorHits.add("product=" + safe(Build.PRODUCT));
        }
        if (containsAny(hw, "vbox", "nox", "ttvm", "transpeed", "android_x86")) {
            vendorHits.add("hardware=" + safe(Build.HARDWARE));
        }
        // Several words here also appear in the hardware and fingerprint checks above, so one
        // fingerprint word found in both lists scores 4 there and 5 here, 9 in all.
        if (containsAny(fp, "vbox", "nox", "genymotion", "bluestacks", "ttvm", "memu", "mumu", "nemu")) {
            vendorHits.add("fingerprint含模拟器词");
        }
        if (!pkgHits.isEmpty() || !vendorHits.isEmpty()) {
            score += 5;
            StringBuilder pv = new StringBuilder();
            if (!pkgHits.isEmpty()) {
                pv.append("pkgs=").append(join(pkgHits, ","));
            }
            if (!vendorHits.isEmpty()) {
                if (pv.length() > 0) {
                    pv.append("|");
                }
                pv.append(join(vendorHits, ","));
            }
            hits.add("known_vendor/pkg(+5)[" + pv + "]");
        }

        // Each of the four group signals below adds 6 when its list is non-empty. Some of their
        // files and packages also appear in EMULATOR_FILE_PATHS or EMULATOR_PACKAGES, so one
        // artefact can score in two groups.
        List<String> muMuSig = listMuMuSignals();
        if (!muMuSig.isEmpty()) {
            score += 6;
            hits.add("mumu_signal(+6)[" + join(muMuSig, ",") + "]");
        }

        List<String> ldSig = listLdPlayerSignals();
        if (!ldSig.isEmpty()) {
            score += 6;
            hits.add("ldplayer_signal(+6)[" + join(ldSig, ",") + "]");
        }

        List<String> bstSig = listBlueStacksSignals();
        if (!bstSig.isEmpty()) {
            score += 6;
            hits.add("bluestacks_signal(+6)[" + join(bstSig, ",") + "]");
        }

        List<String> noxSig = listNoxSignals(context);
        if (!noxSig.isEmpty()) {
            score += 6;
            hits.add("nox_signal(+6)[" + join(noxSig, ",") + "]");
        }

        // The three sensor tokens are left out of hasStrongEvidence's list. Without other hits
        // they add at most 3+3+2=8, and computeTier then stops at the suspect tier.
        int sensorVirtual = SensorInspector.countVirtualSensorNameHits(context);
        if (sensorVirtual > 0) {
            score += 3;
            hits.add("sensor_virtual=" + sensorVirtual + "(+3)");
        }

        List<String> aospSensors = SensorInspector.listAospFusionSensorEvidence(context);
        if (!aospSensors.isEmpty()) {
            score += 3;
            hits.add("sensor_aosp=" + aospSensors.size() + "(+3)[" + join(aospSensors, "|") + "]");
        }

        // Two or more missing sensors add 2, exactly one adds 1, and zero or less adds nothing.
        int missingSensors = SensorInspector.countMissingCriticalMotionSensors(context);
        if (missingSensors >= 2) {
            score += 2;
            hits.add("sensor_missing=" + missingSensors + "(+2)");
        } else if (missingSensors == 1) {
            score += 1;
            hits.add("sensor_missing=1(+1)");
        }

        String hwQemu = getSystemProperty("ro.hardware.qemu");
        if ("1".equals(hwQemu) || "yes".equalsIgnoreCase(hwQemu)) {
            score += 5;
            hits.add("ro.hardware.qemu(+5)");
        }

        String init = getSystemProperty("init.svc.qemud");
        // Any non-empty state other than "stopped" counts as a running or configured service.
        if (init != null && init.length() > 0 && !"stopped".equalsIgnoreCase(init)) {
            score += 3;
            hits.add("init.svc.qemud(+3)");
        }

        List<String> cpuVm = listCpuInfoVmHits();
        if (!cpuVm.isEmpty()) {
            score += 4;
            hits.add("cpuinfo_vm(+4)[" + join(cpuVm, "|") + "]");
        }

        DetectResult result = new DetectResult();
        result.score = score;
        // "none" marks an empty result; hasStrongEvidence and the GL enrichment both check for
        // this exact value.
        result.evidence = hits.isEmpty() ? "none" : join(hits, ";");
        return result;
    }

    /**
     * Each non-empty property becomes one hit. The two library paths are also in
     * EMULATOR_FILE_PATHS, so either file scores both here and in emu_files.
     */
    private static List<String> listLdPlayerSignals() {
        ArrayList<String> hits = new ArrayList<>();
        String init = getSystemProperty("init.svc.ldinit");
        if (!isEmpty(init) && !"stopped".equalsIgnoreCase(init)) {
            hits.add("init.svc.ldinit=" + safe(init));
        }
        String bt = getSystemProperty("ro.boottime.ldinit");
        if (!isEmpty(bt)) {
            hits.add("ro.boottime.ldinit=" + safe(bt));
        }
        String[] props = {
                "ro.ld.vm",
                "persist.ld.vm",
                "ro.leidian.deviceid",
                "persist.sys.ldplayer"
        };
        for (String k : props) {
            String v = getSystemProperty(k);
            if (!isEmpty(v)) {
                hits.add(k + "=" + safe(v));
            }
        }
        List<String> fileHits = listExistingFiles(new String[]{
                "/system/lib/libldutils.so",
                "/system/lib64/libldutils.so"
        });
        hits.addAll(fileHits);
        return hits;
    }

    /** BlueStacks 信号：服务、属性与设备节点 */
    private static List<String> listBlueStacksSignals() {
        // A service state of "stopped" is ignored; each property counts as soon as it is
        // non-empty.
        ArrayList<String> hits = new ArrayList<>();
        String init = getSystemProperty("init.svc.bstsvcmanager");
        if (!isEmpty(init) && !"stopped".equalsIgnoreCase(init)) {
            hits.add("init.svc.bstsvcmanager=" + safe(init));
        }
        String[] bstProps = {
                "ro.bst.ime_listener_port",
                "ro.bst.app_install_mode",
                "persist.bst.cpu",
                "persist.sys.bst.ime"
        };
        for (String k : bstProps) {
            String v = getSystemProperty(k);
            if (!isEmpty(v)) {
                hits.add(k + "=" + safe(v));
            }
        }
        hits.addAll(listExistingFiles(new String[]{
                "/dev/bst_gps",
                "/dev/bst_ime"
        }));
        return hits;
    }

    /** 夜神 Nox / VPhone 系信号：nox 服务与属性、nox 文件、相关启动器包名。 */
    private static List<String> listNoxSignals(Context context) {
        // Both property values and file existence add hits. nox-prop is also in
        // EMULATOR_FILE_PATHS, and two of the package names are also in EMULATOR_PACKAGES, so
        // those artefacts score in two groups.
        ArrayList<String> hits = new ArrayList<>();
        // 服务状态与 nox 属性（值为 stopped 的不计）
        String[] noxProps = {
                "init.svc.noxd",
                "init.svc.nox-prop",
                "init.svc.nox-vbox-sf",
                "persist.nox.serialno",
                "persist.nox.wifimac",
                "ro.nox.emulator"
        };
        for (String k : noxProps) {
            String v = getSystemProperty(k);
            if (!isEmpty(v) && !"stopped".equalsIgnoreCase(v)) {
                hits.add(k + "=" + safe(v));
            }
        }
        // 二进制 / rc 文件
        hits.addAll(listExistingFiles(new String[]{
                "/system/bin/nox-prop",
                "/system/bin/noxd",
                "/system/bin/nox-vbox-sf",
                "/fstab.nox",
                "/init.nox.rc",
                "/ueventd.nox.rc",
                "/system/etc/init.nox.rc",
                "/system/etc/ueventd.nox.rc"
        }));
        // Nox / VPhone 包名
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String[] vphonePkgs = {
                    "com.bignox.app",
                    "com.vphone.launcher",
                    "com.vphone.helper",
                    "com.vphone.googlesign"
            };
            for (String pkg : vphonePkgs) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, so
                    // reaching the next line means the package was found.
                    pm.getPackageInfo(pkg, 0);
                    hits.add("pkg=" + pkg);
                } catch (Exception ignored) {
                }
            }
        }
        return hits;
    }

    private static boolean hasMuMuSignals() {
        return !listMuMuSignals().isEmpty();
    }

    /**
     * Two rules apply: a value that contains one of the listed words counts for any key, and the
     * three dedicated keys count whenever they are non-empty. The continue stops a key from being
     * added twice.
     */
    private static List<String> listMuMuSignals() {
        ArrayList<String> hits = new ArrayList<>();
        String[] muKeys = {
                "ro.product.brand",
                "ro.product.manufacturer",
                "ro.product.name",
                "ro.product.device",
                "ro.build.flavor",
                "ro.boot.hardware",
                "ro.hardware",
                "persist.sys.mumu_ro_account",
                "persist.nemu.fps",
                "ro.nemu.cpuinfo",
                "ro.bootimage.build.fingerprint"
        };
        for (String key : muKeys) {
            String raw = getSystemProperty(key);
            String v = lower(raw);
            if (containsAny(v, "mumu", "nemu", "netease")) {
                hits.add(key + "=" + safe(raw));
                continue;
            }
            if (("persist.sys.mumu_ro_account".equals(key)
                    || "persist.nemu.fps".equals(key)
                    || "ro.nemu.cpuinfo".equals(key))
                    && !isEmpty(raw)) {
                hits.add(key + "=" + safe(raw));
            }
        }
        hits.addAll(listExistingFiles(MUMU_FILE_PATHS));
        return hits;
    }

    private static boolean hasAnyEmulatorFile() {
        return !listExistingFiles(EMULATOR_FILE_PATHS).isEmpty();
    }

    /**
     * Returns the matching paths in input order; a null array gives an empty list.
     */
    private static List<String> listExistingFiles(String[] paths) {
        ArrayList<String> hits = new ArrayList<>();
        if (paths == null) {
            return hits;
        }
        for (String path : paths) {
            if (fileExists(path)) {
                hits.add(path);
            }
        }
        return hits;
    }

    private static boolean hasAnyFile(String[] paths) {
        return !listExistingFiles(paths).isEmpty();
    }

    private static int countEmulatorPackages(Context context) {
        return listEmulatorPackages(context).size();
    }

    private static List<String> listEmulatorPackages(Context context) {
        ArrayList<String> hits = new ArrayList<>();
        if (context == null) {
            return hits;
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : EMULATOR_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                hits.add(pkg);
            } catch (Exception ignored) {
            }
        }
        return hits;
    }

    private static boolean cpuInfoLooksLikeVm() {
        return !listCpuInfoVmHits().isEmpty();
    }

    /**
     * Trims the line and caps it at 120 characters plus "...", so evidence and logs stay bounded.
     */
    private static String trimCpuLine(String line) {
        String t = line == null ? "" : line.trim();
        if (t.length() > 120) {
            return t.substring(0, 120) + "...";
        }
        return t;
    }

    /**
     * Stops after 5 matching lines and does not drop duplicates, so repeated per-processor lines
     * can fill all five slots. A read failure quietly yields an empty list.
     */
    private static List<String> listCpuInfoVmHits() {
        ArrayList<String> hits = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String l = lower(line);
                if (containsAny(l, "hypervisor", "qemu", "kvm", "virtualbox", "vmware", "xen")) {
                    hits.add(trimCpuLine(line));
                    if (hits.size() >= 5) {
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return hits;
    }

    /** 列出 cpuinfo 中的 x86 厂商 / 型号行（去重，最多 5 条） */
    private static List<String> listCpuInfoX86Hits() {
        // Deduplication matters because cpuinfo repeats its block for each processor; eight cores
        // that each report the same Intel vendor line give one entry. The loop stops once 5
        // distinct lines are held.
        ArrayList<String> hits = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String l = lower(line);
                boolean x86Line = (l.contains("vendor_id")
                        && containsAny(l, "genuineintel", "authenticamd", "centaurhauls"))
                        || (l.startsWith("model name")
                        && containsAny(l, "intel", "amd ", "ryzen", "core(tm)", "pentium", "xeon"))
                        || containsAny(l, "genuineintel", "authenticamd");
                if (x86Line) {
                    String trimmed = trimCpuLine(line);
                    if (!hits.contains(trimmed)) {
                        hits.add(trimmed);
                    }
                    if (hits.size() >= 5) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "listCpuInfoX86Hits read failed: " + e.getMessage());
        }
        return hits;
    }

    private static boolean isX86Abi() {
        return describeX86Abi() != null;
    }

    /**
     * Returns the x86 entries joined by commas, for example "x86_64,x86", or null when there are
     * none. The "x86" prefix also covers x86_64.
     */
    private static String describeX86Abi() {
        ArrayList<String> abis = new ArrayList<>();
        try {
            if (Build.SUPPORTED_ABIS != null) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    String a = lower(abi);
                    if (a.startsWith("x86")) {
                        abis.add(safe(abi));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return abis.isEmpty() ? null : join(abis, ",");
    }

    /**
     * Any failure, such as a SecurityException, counts as absent.
     */
    private static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * If a put fails, the fields written up to that point are kept.
     */
    private static JSONObject dumpBuild() {
        JSONObject o = new JSONObject();
        try {
            o.put("brand", safe(Build.BRAND));
            o.put("manufacturer", safe(Build.MANUFACTURER));
            o.put("model", safe(Build.MODEL));
            o.put("device", safe(Build.DEVICE));
            o.put("product", safe(Build.PRODUCT));
            o.put("board", safe(Build.BOARD));
            o.put("hardware", safe(Build.HARDWARE));
            o.put("fingerprint", safe(Build.FINGERPRINT));
            o.put("display", safe(Build.DISPLAY));
            o.put("host", safe(Build.HOST));
            o.put("user", safe(Build.USER));
            o.put("tags", safe(Build.TAGS));
            o.put("type", safe(Build.TYPE));
            o.put("id", safe(Build.ID));
            o.put("bootloader", safe(Build.BOOTLOADER));
            o.put("supportedAbis", toJsonArray(Build.SUPPORTED_ABIS));
            o.put("sdkInt", Build.VERSION.SDK_INT);
            o.put("release", safe(Build.VERSION.RELEASE));
        } catch (Throwable ignored) {
        }
        return o;
    }

    /**
     * getSystemProperty returns "" for unreadable keys, so every listed key appears in the output.
     */
    private static JSONObject dumpProps() {
        JSONObject o = new JSONObject();
        String[] keys = {
                "ro.product.brand",
                "ro.product.manufacturer",
                "ro.product.model",
                "ro.product.name",
                "ro.product.device",
                "ro.build.flavor",
                "ro.build.fingerprint",
                "ro.bootimage.build.fingerprint",
                "ro.hardware",
                "ro.boot.hardware",
                "ro.kernel.qemu",
                "ro.hardware.qemu",
                "init.svc.qemud",
                "persist.sys.mumu_ro_account",
                "persist.nemu.fps",
                "ro.nemu.cpuinfo",
                "ro.ld.vm",
                "persist.ld.vm",
                "ro.leidian.deviceid",
                "persist.sys.ldplayer",
                "init.svc.bstsvcmanager",
                "ro.bst.ime_listener_port",
                "ro.bst.app_install_mode",
                "init.svc.noxd",
                "init.svc.nox-prop",
                "persist.nox.serialno",
                "persist.nox.wifimac"
        };
        for (String k : keys) {
            try {
                String v = getSystemProperty(k);
                o.put(k, v);
            } catch (Throwable ignored) {
            }
        }
        return o;
    }

    /**
     * Plain concatenation without deduplication. The two libldutils paths appear in both
     * EMULATOR_FILE_PATHS and DUMP_EXTRA_FILE_PATHS, so filesPresent can list them twice.
     */
    private static String[] mergeDumpPaths() {
        String[] merged = new String[EMULATOR_FILE_PATHS.length
                + MUMU_FILE_PATHS.length
                + DUMP_EXTRA_FILE_PATHS.length];
        System.arraycopy(EMULATOR_FILE_PATHS, 0, merged, 0, EMULATOR_FILE_PATHS.length);
        System.arraycopy(MUMU_FILE_PATHS, 0, merged, EMULATOR_FILE_PATHS.length, MUMU_FILE_PATHS.length);
        System.arraycopy(DUMP_EXTRA_FILE_PATHS, 0,
                merged, EMULATOR_FILE_PATHS.length + MUMU_FILE_PATHS.length, DUMP_EXTRA_FILE_PATHS.length);
        return merged;
    }

    /**
     * Starts from the detect() package hits, then adds the dump-only names that are installed and
     * not already listed.
     */
    private static List<String> listDumpPackages(Context context) {
        ArrayList<String> hits = new ArrayList<>(listEmulatorPackages(context));
        if (context == null) {
            return hits;
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : DUMP_EXTRA_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                if (!hits.contains(pkg)) {
                    hits.add(pkg);
                }
            } catch (Exception ignored) {
            }
        }
        return hits;
    }

    /**
     * Joins up to maxLines lines with newlines, each cut to 200 characters. On a read error it
     * returns the exception message instead, so the JSON field holds either file text or error
     * text.
     */
    private static String readTextHead(String path, int maxLines) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null && n < maxLines) {
                if (n > 0) {
                    sb.append('\n');
                }
                if (line.length() > 200) {
                    line = line.substring(0, 200);
                }
                sb.append(line);
                n++;
            }
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "";
        }
        return sb.toString();
    }

    /** 读 getprop 中模拟器相关行（可能较慢，仅 dump 使用） */
    private static List<String> listInterestingGetprop() {
        // Scans the full getprop output for marker words, keeping up to 80 matching lines of at
        // most 240 characters each.
        ArrayList<String> hits = new ArrayList<>();
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"getprop"});
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line;
            int scanned = 0;
            // scanned is only incremented while lines keep coming, and the loop stops after 4000
            // lines or 80 hits.
            while ((line = r.readLine()) != null && scanned++ < 4000 && hits.size() < 80) {
                String l = lower(line);
                if (containsAny(l, "ldplayer", "ldmnq", "ldinit", "leidian", "changxiang",
                        "mumu", "nemu", "qemu", "goldfish", "ranchu", "vbox", "microvirt",
                        "bluestacks", "bstsvc", "ro.bst.", "persist.bst", "init.svc.bst", "/dev/bst",
                        "bst_gps", "tencent", "flysilkworm", "bignox", "noxd", "nox-prop", "init.nox",
                        "fstab.nox", "ueventd.nox", "persist.nox",
                        "com.vphone", "vmos", "genymotion", "ttvm", "droid4x", "windroy")) {
                    if (line.length() > 240) {
                        line = line.substring(0, 240);
                    }
                    hits.add(line);
                }
            }
            r.close();
            // The stream is closed before waitFor, and the finally block destroys the process even
            // if reading failed.
            p.waitFor();
        } catch (Throwable ignored) {
        } finally {
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
        return hits;
    }

    private static JSONArray toJsonArray(String[] arr) {
        JSONArray ja = new JSONArray();
        if (arr == null) {
            return ja;
        }
        for (String s : arr) {
            ja.put(s);
        }
        return ja;
    }

    private static JSONArray toJsonArray(List<String> list) {
        JSONArray ja = new JSONArray();
        if (list == null) {
            return ja;
        }
        for (String s : list) {
            ja.put(s);
        }
        return ja;
    }

    /**
     * Calls the platform's SystemProperties.get(String) through reflection. Any failure or null
     * gives "", so callers cannot tell an unset key from an unreadable one.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class);
            Object v = get.invoke(null, key);
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable e) {
            return "";
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Locale.US keeps lowercasing independent of the device locale; the Turkish dotless i, for
     * example, would otherwise break matches.
     */
    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Plain case-sensitive substring matching, so callers pass lowercased text. An empty or null
     * value never matches, and empty needles are skipped.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (String n : needles) {
            if (n != null && n.length() > 0 && value.contains(n)) {
                return true;
            }
        }
        return false;
    }

    private static String join(List<String> list, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Removes the surrounding quote marks that JSONObject.quote adds, leaving only the escaped
     * body to splice into hand-built JSON.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        // JSONObject.quote also escapes control characters, such as the tabs of /proc/cpuinfo lines.
        String quoted = JSONObject.quote(s);
        return quoted.substring(1, quoted.length() - 1);
    }

    /** 由分数 + 证据计算三档分级。 */
    public static int computeTier(int score, String evidence) {
        if (score < SUSPECT_SCORE_THRESHOLD) {
            return TIER_REAL;
        }
        if (score >= EMULATOR_SCORE_THRESHOLD && hasStrongEvidence(evidence)) {
            return TIER_EMULATOR;
        }
        return TIER_SUSPECT;
    }

    /** 是否含足以判定模拟器的强证据。 */
    static boolean hasStrongEvidence(String evidence) {
        // An empty string and the "none" marker both mean that nothing matched.
        if (evidence == null || evidence.isEmpty() || "none".equals(evidence)) {
            return false;
        }
        // A gl token counts as strong unless the renderer inside it passes isBenignAngleRenderer.
        if (evidenceContainsStrongGl(evidence)) {
            return true;
        }
        // A unity_gpu token counts unless a gl token is present and that renderer is benign. No
        // code in this class writes the unity_ tokens; they count only if present in the evidence
        // string given.
        if (evidence.contains("unity_gpu") && !evidenceUnityGpuFromBenignAngle(evidence)) {
            return true;
        }
        // Every token name detect() emits is listed here except the three sensor tokens, so any
        // non-sensor hit is strong. Matching is by substring anywhere in the string, including
        // bracketed detail text.
        String[] strong = {
                "ro.kernel.qemu",
                "hw=",
                "fp/product",
                "emu_files",
                "abi=x86",
                "cpuinfo_x86",
                "abi_cpuinfo_mismatch",
                "known_vendor",
                "mumu_signal",
                "ldplayer_signal",
                "bluestacks_signal",
                "nox_signal",
                "ro.hardware.qemu",
                "init.svc.qemud",
                "cpuinfo_vm",
                "unity_name",
                "unity_x86"
        };
        for (String s : strong) {
            if (evidence.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /** Samsung/Xclipse 等真机 ANGLE 合规层，不计入强证据 / GL 加分。 */
    static boolean isBenignAngleRenderer(String renderer) {
        // Expects lowercase input. A renderer is benign only when it mentions angle together with
        // one of the GPU or vendor words.
        if (renderer == null || !renderer.contains("angle")) {
            return false;
        }
        return containsAny(renderer, "samsung", "xclipse", "adreno", "mali", "powervr",
                "immortalis", "tegra", "vivante", "kirin", "maleoon", "huawei", "imgtec", "arm");
    }

    /** 可疑 GL 渲染器（强证据）；排除真机 ANGLE。 */
    static boolean isSuspiciousGlRenderer(String renderer) {
        // A renderer that mentions angle without any of those words is treated as suspicious.
        if (renderer == null || renderer.isEmpty()) {
            return false;
        }
        if (isBenignAngleRenderer(renderer)) {
            return false;
        }
        return containsAny(renderer, "swiftshader", "angle", "bluestacks", "translator",
                "virtualbox", "llvmpipe", "softpipe", "vmware", "microsoft basic render", "nemu");
    }

    /**
     * Takes the text between "gl=" and the next "(+", or else the next ";", or else the end of the
     * string. For example, "hw=x(+5);gl=swiftshader(+4)" yields "swiftshader", which is not
     * benign, so the result is true.
     */
    private static boolean evidenceContainsStrongGl(String evidence) {
        int idx = evidence.indexOf("gl=");
        if (idx < 0) {
            return false;
        }
        int end = evidence.indexOf("(+", idx);
        if (end < 0) {
            end = evidence.indexOf(";", idx);
        }
        String glPart = evidence.substring(idx + 3, end < 0 ? evidence.length() : end).trim();
        String l = lower(glPart);
        return !l.isEmpty() && !isBenignAngleRenderer(l) && true;
    }

    /**
     * True only when a gl token exists and its renderer is benign; hasStrongEvidence uses it to
     * stop unity_gpu from counting.
     */
    private static boolean evidenceUnityGpuFromBenignAngle(String evidence) {
        return evidence.contains("gl=") && !evidenceContainsStrongGl(evidence);
    }

    /**
     * Internal carrier that hands detect()'s score and evidence to ensureDetected.
     */
    private static final class DetectResult {
        int score;
        String evidence;
    }
}
