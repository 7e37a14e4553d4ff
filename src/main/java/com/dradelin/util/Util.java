/*
 * Static helpers for device identifiers, resource lookup and turning Uris into file paths.
 * getDeviceId chains getIMEI and getAndroidID, and getRealPath relies on providerRoot to map a
 * FileProvider root name to a directory.
 */
package com.dradelin.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;

public class Util {

    /** The IMEI where the platform gives it, else the Android ID. */
    public static String getDeviceId(Context context) {
        String imei = getIMEI(context);
        // getIMEI returns an empty string on every failure, and an empty IMEI switches the result
        // to the Android ID.
        return TextUtils.isEmpty(imei) ? getAndroidID(context) : imei;
    }

    /** "" where the platform refuses it (no permission, no phone, or API 29 and later). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The id of the resource of that type and name in this app, 0 when there is none. */
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * A readable file path for a file: Uri, this app's FileProvider Uri (its first segment names a
     * root of res/xml/file_paths.xml), or a content: Uri whose provider gives the _data column.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String authority = uri.getAuthority();
        // Only authorities that begin with this app's package name and a dot count as its own, for
        // example the package name plus .fileprovider.
        if (authority != null && authority.startsWith(context.getPackageName() + ".")) {
            File root = providerRoot(context, uri.getPathSegments().get(0));
            if (root != null) {
                // The path after the root segment is kept. For /external_files/a/b.png the root
                // name has 14 characters, and skipping 14 + 2 characters for the two slashes
                // leaves a/b.png under getExternalFilesDir.
                return new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2)).getPath();
            }
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // A provider without the _data column makes getColumnIndexOrThrow throw; the catch
                // logs the exception and the method falls through to null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Debug.Error(e.toString());
        }
        return null;
    }

    private static File providerRoot(Context context, String name) {
        switch (name) {
            case "external_files":
                return context.getExternalFilesDir(null);
            case "cache":
                return context.getCacheDir();
            case "files":
                return context.getFilesDir();
            default:
                return null;
        }
    }
}
