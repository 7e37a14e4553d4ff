/*
 * Gathers device and process facts for Unity callers through static methods, and returns plain
 * numbers, strings or hand-built JSON. Most methods first obtain the Activity through getActivity,
 * which reads UnityPlayer.currentActivity by reflection and caches it; without an Activity they
 * return -1, 0, an empty string or an error JSON instead of throwing. Memory figures combine
 * ActivityManager snapshots with /proc files, storage uses StatFs on the app's files directory,
 * and battery data comes from BatteryManager or the sticky ACTION_BATTERY_CHANGED intent.
 * Emulator, integrity, sensor and profile queries are forwarded to other inspector classes. A
 * quick screen capture works in two calls: requestQuickFrame starts a PixelCopy on the main
 * thread, a worker thread encodes the JPEG, and takeQuickFrame hands the stored JSON out once. The
 * hook entry points reach the native methods only when the static block managed to load
 * lg_fastpath.
 */
package com.welsarix.collect;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LGCollecter - 供 Unity C# 调用的静态工具类
 *
 * <p>提供多维度设备信息采集能力</p>
 *
 * <h2>功能模块：</h2>
 * <ul>
 *   <li><b>内存信息：</b>总内存、可用内存、已用内存、内存使用百分比</li>
 *   <li><b>存储信息：</b>可用存储空间、总存储空间（MB/KB）</li>
 *   <li><b>热状态监测：</b>设备发热状态</li>
 *   <li><b>设备信息：</b>品牌、制造商、设备代号、型号名称</li>
 *   <li><b>纹理压缩信息：</b>OpenGL版本、GPU信息、ASTC/ETC2 支持状态</li>
 * </ul>
 *
 * @see com.welsarix.collect.PerformanceMonitor 热状态监测实现
 */
public class LGCollecter {
    
    /** 日志标签，用于Android Logcat过滤 */
    private static final String TAG = "LGCollecter";

    /** 性能数据 JSON 缓存 */
    private static String cachedPerformanceDataJSON = "{}";

    /** 同步锁，仅用于在 Java 侧保护缓存读写 */
    private static final Object dataLock = new Object();

    /** 缓存的Activity引用 */
    private static Activity _unityActivity = null;
    
    /** PerformanceMonitor初始化标志 */
    private static boolean monitorInitialized = false;

    /** 快速截帧采样线程 */
    private static HandlerThread quickFrameThread;
    /**
     * Bound to quickFrameThread's looper and created lazily by ensureQuickFrameThread. It moves
     * JPEG encoding off the main thread once PixelCopy reports back.
     */
    private static Handler quickFrameHandler;
    /**
     * Guards quickFrameBusy and quickFramePayload. The worker thread writes them in
     * finishQuickFrame, and callers of requestQuickFrame and takeQuickFrame read them on their own
     * threads.
     */
    private static final Object quickFrameLock = new Object();
    /**
     * Set when requestQuickFrame accepts a request and cleared only in finishQuickFrame, so at
     * most one capture is in flight. Each exit path of beginPixelCopy has to end in
     * finishQuickFrame, otherwise every later request is dropped.
     */
    private static boolean quickFrameBusy = false;
    /**
     * Holds the JSON of the latest successful capture until takeQuickFrame clears it. A failed
     * capture leaves an untaken earlier result in place.
     */
    private static String quickFramePayload = null;

    /** lg_fastpath 原生库是否加载成功 */
    private static boolean nativeLibLoaded = false;

    static {
        // Runs once, when the class is initialized. Catching Throwable matters because a missing
        // or incompatible library raises UnsatisfiedLinkError, an Error. If that escaped here, the
        // class would fail to initialize and every memory and battery method would become unusable
        // along with the hook methods.
        try {
            System.loadLibrary("lg_fastpath");
            nativeLibLoaded = true;
            Log.i(TAG, "liblg_fastpath loaded");
        } catch (Throwable t) {
            nativeLibLoaded = false;
            Log.w(TAG, "lg_fastpath not loaded: " + t.getMessage());
        }
    }

    /**
     * /proc/self/status 中 VmRSS，单位 kB。
     * 比 Debug.getMemoryInfo() 轻，不依赖 Activity / Unity。
     */
    private static long readVmRSSkB() {
        // Scans /proc/self/status until it reaches the VmRSS entry. A line such as "VmRSS:
        // 123456 kB" splits on runs of whitespace into ["VmRSS:", "123456", "kB"], so parts[1]
        // holds the kB count.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        return Long.parseLong(parts[1]);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading VmRSS: " + e.getMessage());
        }
        // -1 covers a missing field, an unreadable file and a parse failure alike, because all of
        // them reach this line. Callers check for a negative value before converting units.
        return -1L;
    }

    /** 从 {@code /proc/meminfo} 读 MemTotal（字节），不依赖 Activity。 */
    private static long readMemTotalBytesFromProc() {
        // Same scan over /proc/meminfo. The kernel reports MemTotal in kB, so multiplying by 1024
        // gives bytes that can replace ActivityManager's totalMem directly. For example,
        // "MemTotal: 7864320 kB" becomes 8053063680 bytes.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        return Long.parseLong(parts[1]) * 1024L;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading MemTotal: " + e.getMessage());
        }
        return -1L;
    }

    /**
     * 一次读取四项：在同一 {@code ActivityManager.MemoryInfo}（{@code getMemoryInfo}）内完成。
     * MEMINFO 数据或主进程 Activity 为空时单项为 -1，勿与 -1 混算做除法。
     * <ol start="0">
     *   <li>[0] RSS_MB</li>
     *   <li>[1] TOTAL_MB（MemoryInfo 无总量时 /proc/meminfo MemTotal）</li>
     *   <li>[2] AVAIL_PCT_OF_TOTAL</li>
     *   <li>[3] RSS_PCT_OF_TOTAL</li>
     * </ol>
     * 长度恒为 4。
     */
    public static double[] getMemoryStats() {
        // Each of the four values starts at -1 so it can fail on its own. Without a total, for
        // example, both percentages stay -1 while RSS may still be filled in.
        double rssMB = -1;
        double totalMB = -1;
        double availPct = -1;
        double rssPct = -1;
        Activity activity = getActivity();
        // With no Activity there is no ActivityManager, so the method returns the all -1 array
        // early, still of length 4.
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get memory info");
            return new double[]{rssMB, totalMB, availPct, rssPct};
        }
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // One getMemoryInfo call fills totalMem and availMem together, so the availability
            // percentage below uses a pair taken from the same snapshot.
            activityManager.getMemoryInfo(memInfo);

            long totalBytes = memInfo.totalMem;
            // Falls back to /proc/meminfo only when totalMem is not positive. If that read also
            // fails, totalBytes stays non-positive and both the total and the availability
            // percentage remain -1.
            if (totalBytes <= 0) {
                long fromProc = readMemTotalBytesFromProc();
                if (fromProc > 0) {
                    totalBytes = fromProc;
                }
            }

            // RSS comes from /proc/self/status, not from MemoryInfo. It is this process's resident
            // memory, while the other figures describe the whole device.
            long rssKb = readVmRSSkB();
            if (rssKb >= 0) {
                rssMB = rssKb / 1024.0;
            }
            if (totalBytes > 0) {
                // Converts bytes to MB with a fraction: 8053063680 / 1048576 = 7680.0.
                totalMB = totalBytes / (1048576.0);
            }

            if (totalBytes > 0) {
                // Example: availMem 2013265920 against a total of 8053063680 gives 25.0.
                availPct = (double) memInfo.availMem / (double) totalBytes * 100.0;
            }
            // Both values are in MB, so the ratio needs no unit conversion. An RSS of 768 MB
            // against 7680 MB gives 10.0.
            if (totalMB > 0 && rssMB >= 0) {
                rssPct = rssMB / totalMB * 100.0;
            }
        } catch (Exception e) {
            // An exception partway through keeps whatever was already computed and leaves the
            // remaining entries at -1.
            Log.e(TAG, "getMemoryStats: " + e.getMessage());
        }
        // The order is fixed as RSS MB, total MB, available percent, RSS percent. Any negative
        // size is reported as exactly -1.
        return new double[]{
                (rssMB >= 0) ? rssMB : -1,
                (totalMB >= 0) ? totalMB : -1,
                availPct,
                rssPct
        };
    }

    /** 一次 Debug.getMemoryInfo，长度 3。0 nativePssMB；1 summaryTotalPssMB；2 dalvikPssMB。 */
    public static double[] getProcessPssMB() {
        // Starts with all three at -1. If Debug.getMemoryInfo throws, nothing is overwritten; an
        // exception after some assignments keeps the values already stored.
        double[] r = new double[]{-1, -1, -1};
        try {
            Debug.MemoryInfo mem = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mem);
            // Debug.MemoryInfo reports PSS in kB, so dividing by 1024.0 gives MB with a fraction.
            // For example, 204800 kB becomes 200.0.
            r[0] = mem.nativePss / 1024.0;
            r[1] = mem.getTotalPss() / 1024.0;
            r[2] = mem.dalvikPss / 1024.0;
        } catch (Throwable t) {
            Log.e(TAG, "getProcessPssMB: " + t.getMessage());
        }
        return r;
    }

    /**
     * RSS (MB)，从 /proc，轻采集口；与 Activity 无关。失败返回 -1。
     */
    public static int getRSSMemoryMBProc() {
        // Reads only /proc and needs no Activity. It is the cheapest memory reading here.
        long rssKb = readVmRSSkB();
        if (rssKb < 0) {
            return -1;
        }
        // Integer division truncates, so 1500 kB reports as 1 MB.
        return (int) (rssKb / 1024L);
    }

    /**
     * 可用内存占总内存的百分比，失败返回-1。
     */
    public static double getAvailableMemoryPercent() {
        // Computes the same value as entry 2 of getMemoryStats from a separate, fresh
        // ActivityManager snapshot.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get memory info");
            return -1;
        }
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memInfo);
            long total = memInfo.totalMem;
            if (total <= 0) {
                // If the /proc fallback also fails it returns -1, which the next check turns into
                // the -1 result.
                total = readMemTotalBytesFromProc();
            }
            if (total <= 0) {
                return -1;
            }
            // Example: an availMem of 3 GiB against a total of 12 GiB returns 25.0.
            return memInfo.availMem / (double) total * 100.0;
        } catch (Exception e) {
            Log.e(TAG, "Error getting memory info: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 硬件 CPU 核心数。优先 {@code present}，无数据时再读 {@code possible}。
     */
    public static int getHardwareCpuCoreCount() {
        // The kernel's present list covers CPUs that physically exist, and possible also counts
        // slots that could be brought online. The method tries present first and returns 0 when
        // neither file yields a positive count.
        int n = countCpuListFile("/sys/devices/system/cpu/present");
        if (n > 0) {
            return n;
        }
        n = countCpuListFile("/sys/devices/system/cpu/possible");
        if (n > 0) {
            return n;
        }
        return 0;
    }

    /**
     * Only the first line is read. A missing file, an empty file or a read error all give 0, which
     * lets the caller move on to the next file.
     */
    private static int countCpuListFile(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line = br.readLine();
            if (line == null) {
                return 0;
            }
            return countCpuList(line.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 支持 {@code 0-7}、{@code 0,2,4-6} 等片段，以逗号拆分。
     */
    static int countCpuList(String list) {
        // Counts CPUs in a kernel cpulist. For example, "0-3,6,8-9" gives 4 + 1 + 2 = 7, and an
        // empty or null list gives 0.
        if (list == null || list.isEmpty()) {
            return 0;
        }
        int total = 0;
        String[] chunks = list.split(",");
        for (String ch : chunks) {
            String p = ch.trim();
            if (p.isEmpty()) {
                continue;
            }
            // A chunk without a dash counts as one CPU without being parsed, so even a non-numeric
            // token adds 1.
            int dash = p.indexOf('-');
            if (dash < 0) {
                total++;
            } else {
                try {
                    int a = Integer.parseInt(p.substring(0, dash).trim());
                    int b = Integer.parseInt(p.substring(dash + 1).trim());
                    // A reversed range such as "5-2" adds nothing, and a range with an unparseable
                    // end is skipped without any message.
                    if (b >= a) {
                        total += (b - a + 1);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return total;
    }

    /**
     * 获取设备总内存大小（MB）
     *
     * @return 设备总内存（MB），失败返回-1
     */
    public static int getTotalMemoryMB() {
        // Uses the same totalMem snapshot with the /proc fallback as the other memory methods, but
        // returns whole MB by integer division, so 8053063680 bytes gives 7680.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get memory info");
            return -1;
        }
        
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = 
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memInfo);
            long total = memInfo.totalMem;
            if (total <= 0) {
                total = readMemTotalBytesFromProc();
            }
            if (total <= 0) {
                return -1;
            }
            return (int) (total / (1024 * 1024));
        } catch (Exception e) {
            Log.e(TAG, "Error getting total memory: " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * 获取本进程 RSS 占总内存的百分比
     *
     * @return 已用内存百分比（0.0-100.0），失败返回-1
     */
    public static double getUsedMemoryPercent() {
        // The Activity check applies even though RSS comes from /proc, because the denominator
        // comes from getTotalMemoryMB, which needs ActivityManager.
        if (getActivity() == null) {
            Log.e(TAG, "Activity is null, cannot get memory info");
            return -1;
        }
        
        try {
            long rssKb = readVmRSSkB();
            if (rssKb < 0) {
                return -1;
            }
            double usedMB = rssKb / 1024.0;
            // The denominator is whole MB taken from a separate ActivityManager snapshot, and it
            // already carries the /proc fallback.
            int totalMB = getTotalMemoryMB();
            if (totalMB <= 0) {
                return -1;
            }
            // Example: an RSS of 1536000 kB is 1500.0 MB, and against 7680 MB that gives about
            // 19.53.
            return (usedMB / totalMB) * 100.0;
        } catch (Exception e) {
            Log.e(TAG, "Error calculating used memory percent: " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * 获取设备可用存储空间（MB）
     * 获取应用内部存储目录的可用空间
     *
     * @return 可用存储空间（MB），失败返回-1
     */
    public static long getAvailableStorageMB() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get storage info");
            return -1;
        }
        
        try {
            // getFilesDir points at the app's internal storage, so StatFs describes the filesystem
            // holding that directory rather than external storage.
            File path = activity.getFilesDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Both factors are long, so the product does not overflow on large partitions. The
            // available count excludes blocks that the filesystem reserves away from ordinary
            // apps.
            long availableBytes = availableBlocks * blockSize;
            
            // Example: 2621440 available blocks of 4096 bytes is 10737418240 bytes, which is 10240
            // MB.
            return availableBytes / (1024 * 1024);
        } catch (Exception e) {
            Log.e(TAG, "Error getting available storage: " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * 获取设备可用存储空间（KB）
     * 获取应用内部存储目录的可用空间
     *
     * @return 可用存储空间（KB），失败返回-1
     */
    public static long getAvailableStorageKB() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get storage info");
            return -1;
        }
        
        try {
            File path = activity.getFilesDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long availableBytes = availableBlocks * blockSize;
            
            // Uses the same byte count as the MB variant but divides once: 10737418240 bytes gives
            // 10485760 KB.
            return availableBytes / 1024;
        } catch (Exception e) {
            Log.e(TAG, "Error getting available storage (KB): " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * 获取设备总存储空间（MB）
     * 获取应用内部存储目录所在分区的总空间
     *
     * @return 总存储空间（MB），失败返回-1
     */
    public static long getTotalStorageMB() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get storage info");
            return -1;
        }
        
        try {
            File path = activity.getFilesDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            
            long blockSize = stat.getBlockSizeLong();
            // getBlockCountLong counts every block on the filesystem, used and free, so this is
            // the partition size rather than the space left.
            long totalBlocks = stat.getBlockCountLong();
            long totalBytes = totalBlocks * blockSize;
            
            return totalBytes / (1024 * 1024);
        } catch (Exception e) {
            Log.e(TAG, "Error getting total storage: " + e.getMessage());
            return -1;
        }
    }
    
    // ==================== 热状态监测相关方法 ====================
    
    /**
     * 初始化热监控器
     * 必须在使用其他热监控方法前调用
     */
    public static void initializeThermal() {
        // Returns immediately once initialization has succeeded. A failed attempt leaves the flag
        // false, so the next call tries again.
        if (monitorInitialized) {
            return;
        }
        
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot initialize thermal monitoring");
            return;
        }
        
        try {
            // The flag is set only after PerformanceMonitor.initialize returns without throwing.
            PerformanceMonitor.initialize(activity);
            monitorInitialized = true;
            Log.d(TAG, "Thermal Monitor initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing thermal monitoring: " + e.getMessage());
            monitorInitialized = false;
        }
    }
    
    /**
     * 获取热状态字符串，未初始化时先初始化热监控器
     *
     * @return 热状态字符串
     */
    public static String getThermalStatusString() {
        // Tries lazy initialization first, but PerformanceMonitor.getThermalStatusString is called
        // whether or not that initialization succeeded.
        if (!monitorInitialized) {
            initializeThermal();
        }
        return PerformanceMonitor.getThermalStatusString();
    }

    /**
     * 当前电量百分比，范围 0–100（与系统电量条一致）。
     * 采集失败或无 Activity 时返回 0。
     */
    public static int getBatteryLevel() {
        // 0 doubles as the failure value, so a caller cannot tell a failed read from an empty
        // battery.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot get battery level");
            return 0;
        }
        try {
            // On API 24 and above the capacity property is read first. A value outside 0–100, such
            // as the error value returned when the property is unsupported, falls through to the
            // intent path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                BatteryManager bm =
                        (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
                if (bm != null) {
                    int p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    if (p >= 0 && p <= 100) {
                        return p;
                    }
                }
            }
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
            // broadcast without subscribing, so there is nothing to unregister afterwards.
            Intent bat = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    // Scales level to a percentage. Level 37 on a scale of 50 gives 74, and the
                    // clamp keeps a malformed pair inside 0–100.
                    int p = Math.round(100f * (float) level / (float) scale);
                    return Math.min(100, Math.max(0, p));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting battery level: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 返回电量为十进制整型的 **字符串**，范围 {@code "0".."100"}。
     * <p>与 {@link #getBatteryLevel()} 相同数值。</p>
     */
    public static String getBatteryLevelString() {
        // Returns "0" whenever getBatteryLevel fails, because it passes that value straight
        // through.
        return String.valueOf(getBatteryLevel());
    }

    /**
     * 电池温度 {@link BatteryManager#EXTRA_TEMPERATURE}（十分之一摄氏度）换算为摄氏度的字符串，
     * 例如 {@code "32.5"} 表示 32.5 °C。{@code ACTION_BATTERY_CHANGED} 无该 Extra 时返回空串。
     */
    public static String getBatteryTemperatureString() {
        Activity activity = getActivity();
        if (activity == null) {
            return "";
        }
        try {
            Intent bat = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                // Integer.MIN_VALUE marks an absent extra, so a genuine reading of 0 still
                // formats. A value of 325 becomes "32.5", and Locale.US keeps the decimal point a
                // dot whatever the device locale is.
                int t = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                if (t != Integer.MIN_VALUE) {
                    return String.format(Locale.US, "%.1f", t / 10f);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getBatteryTemperatureString: " + e.getMessage());
        }
        return "";
    }

    /**
     * 当前充电状态 JSON（由粘性 {@code ACTION_BATTERY_CHANGED} 读取；无 Intent 时返回错误 JSON）。
     */
    public static String getBatteryChargingDetail() {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_null\"}";
        }
        try {
            Intent bat = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat == null) {
                return "{\"ok\":false,\"error\":\"no_battery_intent\"}";
            }
            int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The defaults matter: plugged 0 reports as UNPLUGGED, and a missing scale is taken as
            // 100, so level is then used as a percentage directly.
            int plugged = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A FULL status counts as charging alongside CHARGING.
            boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING)
                    || (status == BatteryManager.BATTERY_STATUS_FULL);
            // -1 when level is missing. Level 180 on a scale of 200 gives 90.
            int percent = (level >= 0 && scale > 0)
                    ? Math.min(100, Math.max(0, Math.round(100f * level / (float) scale)))
                    : -1;
            StringBuilder sb = new StringBuilder(160);
            // The JSON is assembled by hand. The two name fields come only from fixed literals or
            // from a prefix plus an integer, so they never hold a quote that would need escaping.
            sb.append("{\"ok\":true,\"isCharging\":")
              .append(charging)
              .append(",\"status\":")
              .append(status)
              .append(",\"statusName\":\"")
              .append(batteryStatusName(status))
              .append("\",\"plugged\":")
              .append(plugged)
              .append(",\"pluggedName\":\"")
              .append(batteryPluggedName(plugged))
              .append("\",\"level\":")
              .append(percent)
              .append("}");
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "getBatteryChargingDetail: " + e.getMessage());
            // Double quotes in the exception message become apostrophes so they cannot close the
            // JSON string early, and String.valueOf turns a null message into "null".
            return "{\"ok\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
    }

    /**
     * Maps the BatteryManager status constants to names. An unrecognised code keeps its number,
     * for example "STATUS_9".
     */
    private static String batteryStatusName(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "CHARGING";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "DISCHARGING";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "FULL";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "NOT_CHARGING";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return "UNKNOWN";
            default:
                return "STATUS_" + status;
        }
    }

    /**
     * 0 means running on battery. Only exact matches of the three constants get a name; any other
     * value becomes "PLUGGED_" followed by its number.
     */
    private static String batteryPluggedName(int plugged) {
        if (plugged == 0) {
            return "UNPLUGGED";
        }
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "USB";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "WIRELESS";
            default:
                return "PLUGGED_" + plugged;
        }
    }
    
    /**
     * 获取设备信息（品牌）
     *
     * @return 设备品牌，失败返回空字符串
     */
    public static String getBrand() {
        // Build fields are static strings read without any Activity. A null turns into an empty
        // string, and the three methods below use the same pattern.
        try {
            return (Build.BRAND != null) ? Build.BRAND : "";
        } catch (Exception e) {
            Log.e(TAG, "getBrand: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 获取设备制造商
     *
     * @return 设备制造商，失败返回空字符串
     */
    public static String getManufacturer() {
        try {
            return (Build.MANUFACTURER != null) ? Build.MANUFACTURER : "";
        } catch (Exception e) {
            Log.e(TAG, "getManufacturer: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 获取设备代号
     *
     * @return 设备代号，失败返回空字符串
     */
    public static String getDevice() {
        try {
            return (Build.DEVICE != null) ? Build.DEVICE : "";
        } catch (Exception e) {
            Log.e(TAG, "getDevice: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 获取设备型号名称
     *
     * @return 设备型号名称，失败返回空字符串
     */
    public static String getModelName() {
        try {
            return (Build.MODEL != null) ? Build.MODEL : "";
        } catch (Exception e) {
            Log.e(TAG, "getModelName: " + e.getMessage());
            return "";
        }
    }

    /**
     * 模拟器判定（由 {@link EmulatorDetector} 完成）。
     */
    public static boolean isEmulator() {
        // Passes getActivity() through as it is, null included. Catching Throwable means a failure
        // inside EmulatorDetector reaches Unity as false rather than as an exception.
        try {
            return EmulatorDetector.isEmulator(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "isEmulator: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * 模拟器判定总分（{@link EmulatorDetector#getScore}）。
     */
    public static int getEmulatorScore() {
        // Same guarded delegation as isEmulator, with 0 as the fallback score.
        try {
            return EmulatorDetector.getScore(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "getEmulatorScore: " + t.getMessage(), t);
            return 0;
        }
    }

    /**
     * 模拟器判定档位 {@link EmulatorDetector#getTier}。
     */
    public static int getEmulatorTier() {
        try {
            return EmulatorDetector.getTier(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "getEmulatorTier: " + t.getMessage(), t);
            return 0;
        }
    }

    /**
     * 模拟器判定证据 {@link EmulatorDetector#getEvidence}。
     */
    public static String getEmulatorEvidence() {
        try {
            return EmulatorDetector.getEvidence(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "getEmulatorEvidence: " + t.getMessage(), t);
            return "";
        }
    }

    /** Root 判定，由 {@link DeviceIntegrityInspector#isRooted} 完成。 */
    public static boolean isRooted() {
        // Logs failures at warning level, unlike the emulator wrappers, and falls back to false.
        try {
            return DeviceIntegrityInspector.isRooted(getActivity());
        } catch (Throwable t) {
            Log.w(TAG, "isRooted: " + t.getMessage());
            return false;
        }
    }

    /**
     * 模拟器判定详情 JSON：含 {@code isEmulator, score, threshold, evidence}。
     */
    public static String getEmulatorDetectDetail() {
        try {
            return EmulatorDetector.getDetectDetailJson(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "getEmulatorDetectDetail: " + t.getMessage(), t);
            // The fallback keeps the key set of the detail JSON, with a fixed threshold of 6, so
            // callers can parse the same fields after a failure.
            return "{\"isEmulator\":false,\"score\":0,\"threshold\":6,\"evidence\":\"\"}";
        }
    }

    /**
     * 模拟器探针分项 JSON。
     */
    public static String dumpEmulatorProbeJson() {
        try {
            return EmulatorDetector.dumpProbeJson(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "dumpEmulatorProbeJson: " + t.getMessage(), t);
            return "{\"ok\":false,\"error\":\"dumpEmulatorProbeJson_failed\"}";
        }
    }

    /**
     * 拉起设备完整性预热。
     */
    public static void initIntegrityProbes() {
        try {
            // Failures are logged and swallowed, so a caller gets no signal that warm-up did not
            // start.
            DeviceIntegrityInspector.warmUp(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "initIntegrityProbes: " + t.getMessage(), t);
        }
    }

    /** 设备完整性快照 JSON。 */
    public static String getIntegritySnapshotJson() {
        try {
            return DeviceIntegrityInspector.getSnapshotJson(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "getIntegritySnapshotJson: " + t.getMessage(), t);
            return "{\"ok\":false,\"error\":\"getIntegritySnapshotJson_failed\"}";
        }
    }

    /** 轻探针快照 JSON，失败返回 {@code {}}。 */
    public static String getIntegrityLightJson() {
        // Fails without logging and returns an empty JSON object.
        try {
            return DeviceIntegrityInspector.getLightJson(getActivity());
        } catch (Throwable t) {
            return "{}";
        }
    }

    /** 重探针是否已完成。 */
    public static boolean isIntegrityHeavyDone() {
        // Reports false when the check itself throws, which looks the same as the heavy probes not
        // having finished.
        try {
            return DeviceIntegrityInspector.isHeavyDone();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 传感器静态信息 JSON。
     */
    public static String getSensorInfoJson() {
        try {
            return SensorInspector.getSensorInfoJson(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "getSensorInfoJson: " + t.getMessage(), t);
            return "{\"ok\":false,\"error\":\"getSensorInfoJson_failed\"}";
        }
    }

    /**
     * 启动一次传感器动态探针会话。
     * @param durationMs 会话时长 ms
     */
    public static boolean startSensorProbe(int durationMs) {
        try {
            // durationMs is forwarded unchanged along with the possibly null Activity, and false
            // is returned on any Throwable.
            return SensorInspector.startMotionProbe(getActivity(), durationMs);
        } catch (Throwable t) {
            Log.e(TAG, "startSensorProbe: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Passes 0 as the duration and leaves its meaning to SensorInspector.startMotionProbe.
     */
    public static boolean startSensorProbe() {
        return startSensorProbe(0);
    }

    /**
     * Unlike the guarded wrappers around it, this getter and the plain getters that follow call
     * SensorInspector or EmulatorDetector without try/catch, so any exception they raise reaches
     * the caller.
     */
    public static int getSensorProbeSessionCount() {
        return SensorInspector.getCompletedSessionCount();
    }

    /** 已完成的会话数是否足以上报行为数据。 */
    public static boolean hasEnoughSensorBehaviorSessions() {
        return SensorInspector.hasEnoughBehaviorSessions();
    }

    /** 最近一次会话已用毫秒。 */
    public static long getSensorProbeElapsedMs() {
        return SensorInspector.getLastProbeElapsedMs();
    }

    /** 最近一次会话总毫秒。 */
    public static long getSensorProbeTotalMs() {
        return SensorInspector.getLastProbeTotalMs();
    }

    /** 最近一次会话时长毫秒。 */
    public static int getSensorProbeDurationMs() {
        return SensorInspector.getLastProbeDurationMs();
    }

    /** 最近一次会话加速度计耗时毫秒。 */
    public static long getSensorAccelElapsedMs() {
        return SensorInspector.getLastAccelElapsedMs();
    }

    /** 最近一次会话磁力计耗时毫秒。 */
    public static long getSensorMagElapsedMs() {
        return SensorInspector.getLastMagElapsedMs();
    }

    /** 最近一次会话陀螺仪耗时毫秒。 */
    public static long getSensorGyroElapsedMs() {
        return SensorInspector.getLastGyroElapsedMs();
    }

    /** 最近一次会话方差（加速度计/磁力计/陀螺仪）。 */
    public static float getSensorAccelVariance() {
        return SensorInspector.getLastAccelVariance();
    }

    public static float getSensorMagVariance() {
        return SensorInspector.getLastMagVariance();
    }

    public static float getSensorGyroVariance() {
        return SensorInspector.getLastGyroVariance();
    }

    /** 最近一次会话熵（加速度计/磁力计/陀螺仪）。 */
    public static float getSensorAccelEntropy() {
        return SensorInspector.getLastAccelEntropy();
    }

    public static float getSensorMagEntropy() {
        return SensorInspector.getLastMagEntropy();
    }

    public static float getSensorGyroEntropy() {
        return SensorInspector.getLastGyroEntropy();
    }

    /** 最近一次会话样本数（加速度计/磁力计/陀螺仪）。 */
    public static int getSensorAccelSampleCount() {
        return SensorInspector.getLastAccelSampleCount();
    }

    public static int getSensorMagSampleCount() {
        return SensorInspector.getLastMagSampleCount();
    }

    public static int getSensorGyroSampleCount() {
        return SensorInspector.getLastGyroSampleCount();
    }

    /** 最近一次会话均值（加速度计/磁力计/陀螺仪）。 */
    public static float getSensorAccelMean() {
        return SensorInspector.getLastAccelMean();
    }

    public static float getSensorMagMean() {
        return SensorInspector.getLastMagMean();
    }

    public static float getSensorGyroMean() {
        return SensorInspector.getLastGyroMean();
    }

    /** 最近一次会话冻结/低方差计数。 */
    public static int getSensorFrozenCount() {
        return SensorInspector.getLastFrozenCount();
    }

    public static int getSensorLowVarianceCount() {
        return SensorInspector.getLastLowVarianceCount();
    }

    /** 最近一次会话计算机生成信号计数。 */
    public static int getSensorComputerGeneratedCount() {
        return SensorInspector.getLastComputerGeneratedCount();
    }

    /** 最近一次会话低熵信号计数。 */
    public static int getSensorLowEntropyCount() {
        return SensorInspector.getLastLowEntropyCount();
    }

    /** 最近一次会话动态风险分数。 */
    public static int getSensorDynamicRiskScore() {
        return SensorInspector.getLastDynamicRiskScore();
    }

    /** 最近一次模拟器探测耗时。 */
    public static long getEmulatorDetectElapsedMs() {
        return EmulatorDetector.getLastDetectElapsedMs();
    }

    /** 静态元数据查询阶段耗时。 */
    public static long getSensorStaticQueryMs() {
        return SensorInspector.getLastStaticQueryMs();
    }

    /** 探针组装阶段耗时。 */
    public static long getSensorProbeBuildMs() {
        return SensorInspector.getLastProbeBuildMs();
    }

    /**
     * 动态探针会话是否仍在运行。
     */
    public static boolean isSensorProbeRunning() {
        // Guarded, so a failure reports as not running.
        try {
            return SensorInspector.isMotionProbeRunning();
        } catch (Throwable t) {
            Log.e(TAG, "isSensorProbeRunning: " + t.getMessage(), t);
            return false;
        }
    }

    /** 动态探针结果 JSON。 */
    public static String getSensorProbeResultJson() {
        try {
            return SensorInspector.getMotionProbeResultJson();
        } catch (Throwable t) {
            Log.e(TAG, "getSensorProbeResultJson: " + t.getMessage(), t);
            return "{\"ok\":false,\"error\":\"getSensorProbeResultJson_failed\"}";
        }
    }

    /**
     * Passes a renderer string obtained elsewhere, for example from getGPUInfo, into
     * EmulatorDetector. Failures are only logged.
     */
    public static void enrichEmulatorGlRenderer(String rendererRaw) {
        try {
            EmulatorDetector.enrichWithGlRenderer(rendererRaw);
        } catch (Throwable t) {
            Log.e(TAG, "enrichEmulatorGlRenderer: " + t.getMessage(), t);
        }
    }

    /**
     * Checks for the Activity here. The inspector call is not wrapped, so an exception it throws
     * reaches the caller. The two profile methods below follow the same pattern.
     */
    public static String getDeviceProfileJson() {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_unavailable\"}";
        }
        return DeviceProfileInspector.getSnapshotJson(activity);
    }

    public static String getBatteryProfileJson() {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_unavailable\"}";
        }
        return BatteryProfileInspector.getSnapshotJson(activity);
    }

    public static String getAppProfileJson() {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_unavailable\"}";
        }
        return AppProfileInspector.getSnapshotJson(activity);
    }

    /**
     * 系统设置快照 JSON。
     */
    public static String getSystemSettingsJson() {
        // The no-argument form leaves evidence samples out.
        return getSystemSettingsJson(false);
    }

    /**
     * @param includeEvidenceSamples 是否包含证据样本。
     */
    public static String getSystemSettingsJson(boolean includeEvidenceSamples) {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_unavailable\"}";
        }
        return SystemSettingsInspector.getSnapshotJson(activity, includeEvidenceSamples);
    }

    /**
     * 网络快照 JSON。
     */
    public static String getNetworkSnapshotJson() {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_unavailable\"}";
        }
        return NetworkInspector.getSnapshotJson(activity);
    }

    /** 启动风控快照预热。 */
    public static void warmUpRiskSnapshot() {
        // Returns without doing anything when no Activity is available, so the caller gets no
        // indication that warm-up was skipped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        RiskSnapshotInspector.warmUp(activity);
    }

    /**
     * 设备级风控快照 JSON。
     */
    public static String getRiskSnapshotJson() {
        return getRiskSnapshotJson(false);
    }

    /**
     * Returns the same activity_unavailable error JSON as the other snapshot getters and forwards
     * the sample flag unchanged.
     */
    public static String getRiskSnapshotJson(boolean includeEvidenceSamples) {
        Activity activity = getActivity();
        if (activity == null) {
            return "{\"ok\":false,\"error\":\"activity_unavailable\"}";
        }
        return RiskSnapshotInspector.getSnapshotJson(activity, includeEvidenceSamples);
    }
    
    /**
     * 重启应用程序
     * 用于在必要时重新启动应用
     */
    public static void RestartApplication() {
        // Restarts the app in a fresh process. It builds a task-clearing launch intent for the
        // package's launcher component, starts it from the application context, then ends the
        // current process.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot restart application");
            return;
        }
        
        Context context = activity.getApplicationContext();
        // makeRestartActivityTask adds the new-task and clear-task flags, so the launcher activity
        // starts in a fresh task. That is also why starting it from the application context is
        // allowed.
        Intent restartIntent = Intent.makeRestartActivityTask(
            context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .getComponent()
        );
        context.startActivity(restartIntent);
        // Ends the process right after handing the launch to the system, so the relaunch runs in a
        // new process with fresh static state.
        System.exit(0);
    }
    
    // ==================== 辅助方法 ====================
    
    /**
     * 获取Unity Activity实例
     * 使用反射从Unity Player获取当前Activity
     *
     * @return Unity Activity实例，失败返回null
     */
    private static Activity getActivity() {
        // Once set, the cached reference is returned on every later call without reading the Unity
        // field again.
        if (_unityActivity != null) {
            return _unityActivity;
        }
        
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            // currentActivity is a static field, so Field.get ignores its object argument; passing
            // the Class object works.
            Field activityField = unityPlayerClass.getDeclaredField("currentActivity");
            // If the field is still null, the cache stays null and the next call repeats the
            // lookup.
            _unityActivity = (Activity) activityField.get(unityPlayerClass);
            return _unityActivity;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "UnityPlayer class not found: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal access to UnityPlayer: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "currentActivity field not found: " + e.getMessage());
        }
        
        return null;
    }
    
    // ==================== 性能数据缓存接口 ====================
    
    /**
     * 设置缓存的性能数据 JSON
     * 同步，避免写与读之间的竞态
     *
     * @param json JSON 字符串，空时存为 {@code {}}
     */
    public static void setCachedPerformanceDataJSON(String json) {
        // A null argument is stored as "{}" so readers never receive null. The lock also makes the
        // new string visible to other threads.
        synchronized (dataLock) {
            cachedPerformanceDataJSON = (json != null) ? json : "{}";
        }
    }
    
    /**
     * 获取缓存的性能数据 JSON
     *
     * @return JSON 字符串，无数据返回 {@code {}}
     */
    public static String getCachedPerformanceDataJSON() {
        synchronized (dataLock) {
            return cachedPerformanceDataJSON != null ? cachedPerformanceDataJSON : "{}";
        }
    }
    
    // ==================== 纹理压缩格式检测接口 ====================
    
    /**
     * 检测设备是否支持 ASTC 纹理压缩
     * 通过查询 OpenGL ES 扩展字符串实现
     *
     * @return 支持ASTC返回true，否则返回false
     */
    public static boolean isASTCSupported() {
        // The check is a substring search of the GL extension string for the KHR ASTC LDR or HDR
        // name. glGetString answers only on a thread with a current GL context, and a null result
        // returns false.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot detect ASTC support");
            return false;
        }
        
        try {
            // 注意：需要在GL上下文中调用
            EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            
            // 尝试获取扩展字符串
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (extensions == null) {
                return false;
            }
            
            // 检查 ASTC 扩展
            return extensions.contains("GL_KHR_texture_compression_astc_ldr") ||
                   extensions.contains("GL_KHR_texture_compression_astc_hdr");
        } catch (Exception e) {
            Log.e(TAG, "Error detecting ASTC support: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 获取设备支持的 ASTC 块大小列表
     *
     * @return 支持的块大小字符串数组（例如 "4x4", "6x6", "8x8", "10x10", "12x12"）
     */
    public static String[] getSupportedASTCBlockSizes() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot detect ASTC block sizes");
            return new String[0];
        }
        
        try {
            // Requires the LDR extension specifically, so an extension string that lists only HDR
            // yields an empty array.
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (extensions == null || !extensions.contains("GL_KHR_texture_compression_astc_ldr")) {
                return new String[0];
            }
            
            // 常见的 ASTC 块大小
            java.util.List<String> sizes = new ArrayList<>();
            String[] commonSizes = {"4x4", "5x4", "5x5", "6x5", "6x6", "8x5", "8x6", "8x8", 
                                    "10x5", "10x6", "10x8", "10x10", "12x10", "12x12"};
            
            // After the check above, this condition and the index test below always hold, because
            // "astc_ldr" appears inside the full extension name.
            if (extensions.contains("astc_ldr")) {
                // 尝试解析扩展字符串获取更准确的块大小信息
                int astcIndex = extensions.indexOf("astc_ldr");
                if (astcIndex >= 0) {
                    // The text searched runs from the ASTC name to the end of the whole extension
                    // string, so a size token in any later extension also counts. Sizes are added
                    // in commonSizes order.
                    String astcPart = extensions.substring(astcIndex);
                    // 检查常见的块大小是否在扩展字符串中
                    for (String size : commonSizes) {
                        if (astcPart.contains(size)) {
                            sizes.add(size);
                        }
                    }
                    
                    // 如果找不到具体信息，使用常见值
                    if (sizes.isEmpty()) {
                        sizes.add("4x4");
                        sizes.add("6x6");
                        sizes.add("8x8");
                    }
                }
            }
            
            return sizes.toArray(new String[0]);
        } catch (Exception e) {
            Log.e(TAG, "Error getting ASTC block sizes: " + e.getMessage());
            return new String[0];
        }
    }
    
    /**
     * 获取GPU信息
     *
     * @return GPU制造商和渲染器信息，格式：{@code "Vendor|Renderer"}，失败返回"Unknown"
     */
    public static String getGPUInfo() {
        // Both strings come from the current GL context. With both present the result is
        // "Vendor|Renderer", with one present it is that value alone, and with neither it is
        // "Unknown".
        try {
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            
            if (renderer != null && vendor != null) {
                return vendor + "|" + renderer;
            } else if (renderer != null) {
                return renderer;
            } else if (vendor != null) {
                return vendor;
            }
            return "Unknown";
        } catch (Exception e) {
            Log.e(TAG, "Error getting GPU info: " + e.getMessage());
            return "Unknown";
        }
    }
    
    /**
     * 获取完整的纹理压缩格式信息
     *
     * @return JSON格式的纹理压缩信息
     */
    public static String getTextureCompressionInfo() {
        // Keys are added in order. If JSONObject.put throws, the remaining keys are skipped and
        // the partial object is still returned. The helpers catch their own exceptions, so the
        // usual outcome is a complete object with fallback values.
        JSONObject result = new JSONObject();
        
        try {
            result.put("astcSupported", isASTCSupported());
            result.put("gpu", getGPUInfo());
            result.put("openGLVersion", getOpenGLVersion());
            
            String[] blockSizes = getSupportedASTCBlockSizes();
            JSONArray blockSizesArray = new JSONArray();
            for (String size : blockSizes) {
                blockSizesArray.put(size);
            }
            result.put("astcBlockSizes", blockSizesArray);
            result.put("etc2Supported", isETC2Supported());
        } catch (Exception e) {
            Log.e(TAG, "Error building texture compression info: " + e.getMessage());
        }
        
        return result.toString();
    }
    
    /**
     * 获取OpenGL版本
     */
    private static String getOpenGLVersion() {
        // Returns "Unknown" when there is no GL context or the query fails.
        try {
            String version = GLES20.glGetString(GLES20.GL_VERSION);
            return version != null ? version : "Unknown";
        } catch (Exception e) {
            Log.e(TAG, "Error getting OpenGL version: " + e.getMessage());
            return "Unknown";
        }
    }
    
    /**
     * 检测是否支持 ETC2 纹理压缩
     */
    private static boolean isETC2Supported() {
        try {
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // A null extension string returns false before the version check, even when the
            // context is ES 3.
            if (extensions == null) {
                return false;
            }
            
            // OpenGL ES 3.0+ 通常支持 ETC2
            String version = GLES20.glGetString(GLES20.GL_VERSION);
            // A version string containing "OpenGL ES 3." returns true without consulting
            // extensions. "OpenGL ES 3.2 ..." gives true, while "OpenGL ES 2.0" falls through to
            // the extension search.
            if (version != null && version.contains("OpenGL ES 3.")) {
                return true;
            }
            
            // 检查扩展字符串
            return extensions.contains("GL_OES_compressed_ETC2_RGB8_texture");
        } catch (Exception e) {
            Log.e(TAG, "Error detecting ETC2 support: " + e.getMessage());
            return false;
        }
    }

    // ==================== 快速截帧接口 ====================

    /**
     * 请求一次快速截帧；已有请求进行中时直接返回。
     * 截帧结果由 {@link #takeQuickFrame()} 读取。
     */
    public static void requestQuickFrame() {
        // The worker thread is created before the busy check. The flag is claimed under the lock,
        // so a second request made while one is in flight returns without queueing anything.
        ensureQuickFrameThread();
        synchronized (quickFrameLock) {
            if (quickFrameBusy) {
                return;
            }
            quickFrameBusy = true;
        }
        // elapsedRealtime is monotonic, so the costMs reported later is unaffected by wall-clock
        // changes.
        final long requestAt = SystemClock.elapsedRealtime();
        // View and PixelCopy work is posted to the main looper. Any Throwable from beginPixelCopy
        // still routes to finishQuickFrame so the busy flag is cleared.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    beginPixelCopy(requestAt);
                } catch (Throwable t) {
                    finishQuickFrame(null, requestAt);
                }
            }
        });
    }

    /**
     * 读取并清空最近一次截帧结果。
     * 无结果时返回最小 JSON {@code {"ok":false}}。
     */
    public static String takeQuickFrame() {
        // Each result can be taken once: reading clears it, and a second call returns
        // {"ok":false}.
        synchronized (quickFrameLock) {
            String out = quickFramePayload;
            quickFramePayload = null;
            return (out != null && out.length() != 0) ? out : "{\"ok\":false}";
        }
    }

    /**
     * Starts the thread once and keeps it for later captures. Later calls return at the first
     * check.
     */
    private static void ensureQuickFrameThread() {
        if (quickFrameHandler != null) {
            return;
        }
        quickFrameThread = new HandlerThread("lg-quick-frame");
        quickFrameThread.start();
        quickFrameHandler = new Handler(quickFrameThread.getLooper());
    }

    private static void beginPixelCopy(final long requestAt) {
        // PixelCopy is available only from API 24, so earlier versions finish at once with no
        // image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            finishQuickFrame(null, requestAt);
            return;
        }
        Activity a = getActivity();
        if (a == null || a.getWindow() == null) {
            finishQuickFrame(null, requestAt);
            return;
        }
        View root = a.getWindow().getDecorView();
        // Picks the largest SurfaceView under the window's decor view, because PixelCopy copies
        // from a surface rather than from the view hierarchy.
        final SurfaceView sv = findSurfaceView(root);
        // The surface must exist and be valid, otherwise no copy is attempted.
        if (sv == null || sv.getHolder() == null || sv.getHolder().getSurface() == null || !sv.getHolder().getSurface().isValid()) {
            finishQuickFrame(null, requestAt);
            return;
        }
        final int srcW = sv.getWidth();
        final int srcH = sv.getHeight();
        // Views smaller than 16 pixels on either side are treated as not ready.
        if (srcW < 16 || srcH < 16) {
            finishQuickFrame(null, requestAt);
            return;
        }
        // 缩放到不超过 1280x720，不放大
        float scale = Math.min(1280f / srcW, 720f / srcH);
        if (scale > 1f) {
            scale = 1f;
        }
        // Rounds to whole pixels and enforces at least 16 on each side, matching the size check
        // above.
        final int outW = Math.max(16, Math.round(srcW * scale));
        final int outH = Math.max(16, Math.round(srcH * scale));
        final Bitmap bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // PixelCopy scales the surface into the smaller bitmap and calls the listener on the
            // main handler. The listener then posts the encoding to the worker thread to keep JPEG
            // compression off the main thread.
            PixelCopy.request(sv, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(final int copyResult) {
                    quickFrameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a SUCCESS result is compressed. The bitmap is recycled after
                            // encoding on every listener path, and it is not touched again.
                            byte[] jpeg = (copyResult == PixelCopy.SUCCESS) ? compressQuickJpeg(bitmap) : null;
                            bitmap.recycle();
                            finishQuickFrame(jpeg, requestAt);
                        }
                    });
                }
            }, mainHandler);
        } catch (Throwable t) {
            // A synchronous throw from PixelCopy.request means no callback will come, so the
            // bitmap is recycled and the busy flag cleared here.
            bitmap.recycle();
            finishQuickFrame(null, requestAt);
        }
    }

    /** 递归查找面积最大的 SurfaceView。 */
    private static SurfaceView findSurfaceView(View v) {
        // A SurfaceView is returned as is, without searching its children. For a ViewGroup, the
        // child result with the larger width times height wins and ties keep the earlier one. A
        // zero-area surface is chosen only if nothing larger was found, and any other view gives
        // null.
        if (v instanceof SurfaceView) {
            return (SurfaceView) v;
        }
        if (!(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) v;
        SurfaceView best = null;
        int bestArea = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            SurfaceView c = findSurfaceView(g.getChildAt(i));
            if (c != null) {
                int area = c.getWidth() * c.getHeight();
                if (best == null || area > bestArea) {
                    best = c;
                    bestArea = area;
                }
            }
        }
        return best;
    }

    private static byte[] compressQuickJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 40 keeps the payload small. A compression failure returns null, which the caller
        // stores as no result.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out)) {
            return null;
        }
        byte[] jpeg = out.toByteArray();
        // Rejects outputs under 32 bytes or over 1500000 bytes. After Base64's 4/3 growth the
        // upper bound stays near 2000000 characters in the JSON.
        if (jpeg.length < 32 || jpeg.length > 1500000) {
            return null;
        }
        return jpeg;
    }

    /**
     * Builds the JSON only when there is a JPEG. costMs is the time since requestQuickFrame, and
     * NO_WRAP keeps line breaks out of the Base64 string.
     */
    private static void finishQuickFrame(byte[] jpeg, long requestAt) {
        String payload = null;
        if (jpeg != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("ok", true);
                json.put("costMs", (double) (SystemClock.elapsedRealtime() - requestAt));
                json.put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP));
                payload = json.toString();
            } catch (Throwable ignored) {
                payload = null;
            }
        }
        // A null payload leaves any earlier untaken result in place, but the busy flag is cleared
        // in every case so the next request can start.
        synchronized (quickFrameLock) {
            if (payload != null) {
                quickFramePayload = payload;
            }
            quickFrameBusy = false;
        }
    }

    // ==================== Unity API hook 入口 ====================
    // 原生库未加载时各入口返回默认值。

    /** 设置 hook 路径关键字与深度 */
    public static void setUnityApiPathDepth(String keyword, int maxHooks) {
        // Every hook entry checks nativeLibLoaded first, because calling a native method whose
        // library never loaded throws UnsatisfiedLinkError. A null keyword is replaced with
        // "setactive".
        if (!nativeLibLoaded) return;
        try {
            nativeUnityApiSetPathDepth(keyword == null ? "setactive" : keyword, maxHooks);
        } catch (Throwable t) {
            Log.w(TAG, "setUnityApiPathDepth: " + t.getMessage());
        }
    }

    /** 安装 hook；原生库未加载或异常时返回 0 */
    public static int startUnityApiHook() {
        // 0 covers both a missing library and a native failure.
        if (!nativeLibLoaded) return 0;
        try {
            return nativeUnityApiStart();
        } catch (Throwable t) {
            Log.w(TAG, "startUnityApiHook: " + t.getMessage());
            return 0;
        }
    }

    /** 卸载 hook */
    public static void stopUnityApiHook() {
        if (!nativeLibLoaded) return;
        try {
            nativeUnityApiStop();
        } catch (Throwable t) {
            Log.w(TAG, "stopUnityApiHook: " + t.getMessage());
        }
    }

    /** 当前 hook 状态摘要，JSON 字符串 */
    public static String getUnityApiHookStatus() {
        // Returns status JSON from native code, or a fixed ok:false object when the library is
        // absent or returns null.
        if (!nativeLibLoaded) return "{\"ok\":false,\"err\":\"lib not loaded\"}";
        try {
            String s = nativeUnityApiStatus();
            return s != null ? s : "{\"ok\":false}";
        } catch (Throwable t) {
            return "{\"ok\":false,\"err\":\"" + t.getMessage() + "\"}";
        }
    }

    /** 逐帧推进 native 统计，返回 JSON 摘要。 */
    public static String unityApiOnFrame(float dtMs) {
        // Returns a zeroed summary when the library is absent, and a probeMs of 0 when native code
        // returns null or throws.
        if (!nativeLibLoaded) return "{\"probeMs\":0,\"count\":0,\"pct\":0}";
        try {
            String s = nativeUnityApiOnFrame(dtMs);
            return s != null ? s : "{\"probeMs\":0}";
        } catch (Throwable t) {
            return "{\"probeMs\":0,\"err\":\"" + t.getMessage() + "\"}";
        }
    }

    /** 拉取 native 事件（JSON 数组字符串）。 */
    public static String drainUnityApiEventsJson() {
        // An empty JSON array stands for no events, whether the library is absent, it returned
        // null or it threw.
        if (!nativeLibLoaded) return "[]";
        try {
            String s = nativeUnityApiDrain();
            return s != null ? s : "[]";
        } catch (Throwable t) {
            Log.w(TAG, "drainUnityApiEventsJson: " + t.getMessage());
            return "[]";
        }
    }

    /**
     * Reports only whether the library loaded, not whether startUnityApiHook has installed
     * anything.
     */
    public static boolean isUnityApiHookReady() {
        return nativeLibLoaded;
    }

    // Implemented natively.
    private static native void nativeUnityApiSetPathDepth(String keyword, int maxHooks);
    /**
     * These signatures must match what lg_fastpath exports or registers. Renaming a method or
     * changing a parameter type makes the call throw UnsatisfiedLinkError, which the wrappers
     * above catch and turn into default values.
     */
    private static native int nativeUnityApiStart();
    private static native void nativeUnityApiStop();
    private static native String nativeUnityApiStatus();
    private static native String nativeUnityApiOnFrame(float dtMs);
    private static native String nativeUnityApiDrain();
}
