package com.welsarix.shareplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Generic share plugin.
 * <p>
 * Shares image/text to the specified app package, or shows a system chooser if no package is specified.
 * Image is saved to cache and shared via FileProvider as image/png.
 * Building the intent and starting the activity run on the UI thread.
 * </p>
 * <p><b>AndroidManifest.xml declaration:</b>
 * <pre>
 * &lt;provider
 *     android:name="androidx.core.content.FileProvider"
 *     android:authorities="${applicationId}.sharefileprovider"
 *     android:exported="false"
 *     android:grantUriPermissions="true"&gt;
 *     &lt;meta-data
 *         android:name="android.support.FILE_PROVIDER_PATHS"
 *         android:resource="@xml/file_paths" /&gt;
 * &lt;/provider&gt;
 * </pre>
 * The paths resource must cover the cache directory.
 * The FileProvider authority used in the code is packageName + ".sharefileprovider"; ensure it matches AndroidManifest.
 * </p>
 */
public final class SharePlugin {

    /**
     * The name is fixed, so each image share replaces the previous file instead of adding files to
     * the cache.
     */
    private static final String CACHE_SHARE_FILE = "share_plugin_temp.png";

    private SharePlugin() {
    }

    /**
     * Share image and/or text through the system chooser.
     *
     * @param activity   Activity context
     * @param text       Text to share, can be null
     * @param imageBytes Image byte array, passed via FileProvider sharing
     * @param callback   Callback, can be null
     */
    public static void share(Activity activity, String text, byte[] imageBytes, ShareResultCallback callback) {
        share(activity, null, text, imageBytes, callback);
    }

    /**
     * Share image and/or text to the specified app package name or system chooser.
     * At least one of imageBytes or text must be non-empty.
     * Writes the image and calls startActivity on the UI thread; callback is invoked there too.
     *
     * @param activity    Activity context
     * @param packageName Target app package name; empty uses system chooser
     * @param text        Text to share, can be null; uses ACTION_SEND type text/plain if no image
     * @param imageBytes  Image byte array
     * @param callback    Callback, can be null
     */
    public static void share(Activity activity, String packageName, String text, byte[] imageBytes, ShareResultCallback callback) {
        // These checks run on the calling thread, so these errors reach the callback there, not on
        // the UI thread.
        if (activity == null) {
            notifyError(callback, "Activity is null");
            return;
        }
        final String safeText = text != null ? text : "";
        final String safePackage = packageName != null ? packageName : "";
        // An empty array counts as no image, so the share falls back to text only.
        final boolean hasImage = imageBytes != null && imageBytes.length > 0;
        if (!hasImage && TextUtils.isEmpty(safeText)) {
            notifyError(callback, "Nothing to share");
            return;
        }
        // The cache file write inside buildSendIntent also happens here, on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = buildSendIntent(activity, safePackage, safeText, hasImage ? imageBytes : null);
                activity.startActivity(intent);
                // Success means only that the activity started, not that the user finished
                // sharing.
                notifySuccess(callback, "OK");
            } catch (ActivityNotFoundException e) {
                notifyError(callback, e.getMessage() != null ? e.getMessage() : "No app can handle share");
            } catch (Exception e) {
                notifyError(callback, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        });
    }

    private static Intent buildSendIntent(Activity activity, String packageName, String text, byte[] imageBytes) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri contentUri = null;
        if (imageBytes != null && imageBytes.length > 0) {
            File dir = activity.getCacheDir();
            File file = new File(dir, CACHE_SHARE_FILE);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(imageBytes);
            }
            // Must match the authority declared in the manifest. Otherwise getUriForFile throws
            // and the share reports an error.
            String authority = activity.getPackageName() + ".sharefileprovider";
            contentUri = FileProvider.getUriForFile(activity, authority, file);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Text goes along as a caption only when it is non-empty.
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Set before grantReadPermission, so that the activity query resolves only within this
        // package.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        grantReadPermission(activity, intent, contentUri, packageName);
        // The chooser is used only without a target package. A named package is launched directly,
        // and if nothing in it matches, ActivityNotFoundException is reported.
        return TextUtils.isEmpty(packageName) ? Intent.createChooser(intent, null) : intent;
    }

    /** Grants read permission on the shared file to the target package and to every app that can handle the intent. */
    private static void grantReadPermission(Activity activity, Intent intent, Uri contentUri, String packageName) {
        // Text-only shares have no file URI to grant.
        if (contentUri == null) {
            return;
        }
        if (!TextUtils.isEmpty(packageName)) {
            activity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Grants each resolved package as well as relying on the intent flag.
        List<ResolveInfo> resList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resList) {
            if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
                activity.grantUriPermission(ri.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private static void notifySuccess(ShareResultCallback callback, String msg) {
        if (callback != null) {
            callback.onSuccess(msg);
        }
    }

    private static void notifyError(ShareResultCallback callback, String msg) {
        if (callback != null) {
            callback.onError(msg);
        }
    }
}
