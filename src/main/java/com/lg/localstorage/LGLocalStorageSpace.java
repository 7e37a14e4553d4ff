/*
 * Measures the filesystem that holds a path and returns {free, total} in bytes, or null when
 * nothing could be measured. Candidates are tried in turn: the given path, the default path from
 * resolveDefaultPath, and the system data directory. A candidate is skipped when it equals one
 * already tried.
 */
package com.lg.localstorage;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class LGLocalStorageSpace {
    private static final String TAG = "LGLocalStorageSpace";

    private LGLocalStorageSpace() {}

    public static long[] querySpaceBytes(String basePath) {
        String path = basePath;
        if (path == null || path.length() == 0) {
            path = resolveDefaultPath();
        }
        if (path == null || path.length() == 0) {
            Log.w(TAG, "querySpaceBytes: empty path");
            return null;
        }
        // Example: basePath null and the activity's files directory cannot be statted. def equals
        // path and is skipped, so the data directory is tried next.
        long[] r = statFsBytes(path);
        if (r != null) {
            return r;
        }
        String def = resolveDefaultPath();
        if (def != null && def.length() > 0 && !def.equals(path)) {
            r = statFsBytes(def);
            if (r != null) {
                return r;
            }
        }
        try {
            File df = Environment.getDataDirectory();
            if (df != null) {
                String p = df.getAbsolutePath();
                if (p != null && p.length() > 0 && !p.equals(path) && !p.equals(def)) {
                    return statFsBytes(p);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "getDataDirectory failed: " + e.getMessage());
        }
        return null;
    }

    /** 优先当前 Activity 的 files 目录，否则使用系统数据目录 */
    public static String resolveDefaultPath() {
        try {
            // currentActivity may be null before the Unity player has an activity; the data
            // directory is used then.
            Activity a = UnityPlayer.currentActivity;
            if (a != null) {
                File f = a.getFilesDir();
                if (f != null) {
                    return f.getAbsolutePath();
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "resolveDefaultPath activity: " + e.getMessage());
        }
        try {
            File df = Environment.getDataDirectory();
            if (df != null) {
                return df.getAbsolutePath();
            }
        } catch (Throwable e) {
            Log.w(TAG, "resolveDefaultPath data: " + e.getMessage());
        }
        return null;
    }

    private static long[] statFsBytes(String path) {
        try {
            StatFs stat = new StatFs(path);
            // The long getters keep large volumes exact. 1000000 available blocks of 4096 bytes is
            // 4096000000, beyond the int range. Available blocks count only space usable by apps.
            // A total of zero or less is treated as a failure, so the caller moves on to the next
            // candidate.
            long bs = stat.getBlockSizeLong();
            long free = stat.getAvailableBlocksLong() * bs;
            long total = stat.getBlockCountLong() * bs;
            if (total <= 0) {
                Log.w(TAG, "statFsBytes invalid total path=" + path);
                return null;
            }
            return new long[] { free, total };
        } catch (Throwable e) {
            Log.w(TAG, "statFsBytes failed path=" + path + " err=" + e.getMessage());
            return null;
        }
    }
}
