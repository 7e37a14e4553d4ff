/*
 * Builds a one-shot JSON description of the running app itself: identity, version, SDK levels,
 * flags, installer, SHA-256 digests of signing certificates, requested and granted permissions,
 * and storage paths. getSnapshotJson fetches one PackageInfo with permission and signature data,
 * then passes it to small helpers that turn arrays into JSONArrays or hex strings. Helpers that
 * read optional data swallow their own failures and return empty values, so only a failure in the
 * main block sets ok to false. No state is kept between calls.
 */
package com.welsarix.collect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppProfileInspector {
    private AppProfileInspector() {}

    /**
     * Always returns a JSON string and never throws. Keys are put in order, so after a part-way
     * failure the keys already written stay, ok becomes false and error holds only the exception's
     * simple class name; elapsedMs is added in both cases.
     */
    static String getSnapshotJson(Context context) {
        long startedAt = SystemClock.elapsedRealtime();
        JSONObject objResult = new JSONObject();
        try {
            Context appContext = context.getApplicationContext();
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            PackageInfo pkg = getPackageInfo(pm, packageName);
            ApplicationInfo app = appContext.getApplicationInfo();

            objResult.put("ok", true);
            objResult.put("packageName", packageName);
            objResult.put("appName", String.valueOf(pm.getApplicationLabel(app)));
            objResult.put("versionName", safe(pkg.versionName));
            // From API 28 the long version code is used; older releases only have the deprecated
            // int field.
            objResult.put("versionCode",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkg.getLongVersionCode() : pkg.versionCode);
            objResult.put("firstInstallTime", pkg.firstInstallTime);
            objResult.put("lastUpdateTime", pkg.lastUpdateTime);
            objResult.put("targetSdk", app.targetSdkVersion);
            // minSdkVersion exists on ApplicationInfo only from API 24, so 0 is reported below
            // that.
            objResult.put("minSdk", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? app.minSdkVersion : 0);
            objResult.put("debuggable", (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            objResult.put("systemApp", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            objResult.put("instantApp", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pm.isInstantApp());
            objResult.put("installer", getInstaller(pm, packageName));
            // Because getInstaller returns an empty string on failure, a failed lookup gives false
            // here rather than an error.
            objResult.put("installedFromPlay", "com.android.vending".equals(getInstaller(pm, packageName)));
            objResult.put("signatureSha256", getSigningCertSha256(pkg));
            objResult.put("requestedPermissions", requestedPermissions(pkg));
            objResult.put("grantedPermissions", grantedPermissions(pkg));

            JSONObject paths = new JSONObject();
            paths.put("sourceDir", safe(app.sourceDir));
            paths.put("publicSourceDir", safe(app.publicSourceDir));
            paths.put("dataDir", safe(app.dataDir));
            paths.put("nativeLibraryDir", safe(app.nativeLibraryDir));
            paths.put("filesDir", String.valueOf(appContext.getFilesDir()));
            paths.put("cacheDir", String.valueOf(appContext.getCacheDir()));
            paths.put("codeCacheDir", String.valueOf(appContext.getCodeCacheDir()));
            paths.put("noBackupDir", String.valueOf(appContext.getNoBackupFilesDir()));
            objResult.put("paths", paths);
        } catch (Throwable e) {
            putError(objResult, e);
        }

        try {
            objResult.put("elapsedMs", SystemClock.elapsedRealtime() - startedAt);
        } catch (Throwable ignore) {
        }
        return objResult.toString();
    }

    private static PackageInfo getPackageInfo(PackageManager pm, String packageName) throws Exception {
        // The signing-certificate flag fills signingInfo on API 28 and later, while older releases
        // fill the signatures array; getSigningCertSha256 picks the field with the same version
        // check.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES;
        return pm.getPackageInfo(packageName, flags);
    }

    /**
     * Returns the installing package name, or an empty string when none is recorded or the query
     * throws, so those cases look the same.
     */
    private static String getInstaller(PackageManager pm, String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return safe(pm.getInstallSourceInfo(packageName).getInstallingPackageName());
            }
            return safe(pm.getInstallerPackageName(packageName));
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static JSONArray requestedPermissions(PackageInfo pkg) {
        JSONArray permissions = new JSONArray();
        if (pkg.requestedPermissions == null) return permissions;
        for (String permission : pkg.requestedPermissions) {
            permissions.put(permission);
        }
        return permissions;
    }

    private static JSONArray grantedPermissions(PackageInfo pkg) {
        JSONArray permissions = new JSONArray();
        if (pkg.requestedPermissions == null || pkg.requestedPermissionsFlags == null) return permissions;

        // requestedPermissions and requestedPermissionsFlags are parallel arrays; using the
        // shorter length keeps a length mismatch from indexing past either. If only index 1 has
        // the granted bit, the output is just requestedPermissions[1].
        int count = Math.min(pkg.requestedPermissions.length, pkg.requestedPermissionsFlags.length);
        for (int i = 0; i < count; i++) {
            if ((pkg.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                permissions.put(pkg.requestedPermissions[i]);
            }
        }
        return permissions;
    }

    /**
     * Yields one lowercase hex SHA-256 string per certificate. With several signers it uses the
     * current APK signers; with one signer it uses the certificate history, which can hold more
     * than one entry. Any exception is swallowed, so the array may be empty or hold only digests
     * computed before the failure.
     */
    private static JSONArray getSigningCertSha256(PackageInfo pkg) {
        JSONArray certs = new JSONArray();
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pkg.signingInfo;
                if (signingInfo == null) return certs;
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = pkg.signatures;
            }

            if (signatures == null) return certs;
            for (Signature signature : signatures) {
                certs.put(sha256(signature.toByteArray()));
            }
        } catch (Throwable ignore) {
        }
        return certs;
    }

    private static String sha256(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        // The 32-byte digest gives 64 hex characters; masking with 0xff turns a byte such as -1
        // into 255, printed as ff, so each byte is exactly two digits.
        for (byte b : digest) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void putError(JSONObject objResult, Throwable e) {
        try {
            objResult.put("ok", false);
            objResult.put("error", e.getClass().getSimpleName());
        } catch (Throwable ignore) {
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
