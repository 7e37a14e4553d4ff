/*
 * Inserts a MediaStore image row for the picture, then streams the source file's bytes into the
 * Uri that insert returned, so the file lands in the shared Pictures directory.
 */
package com.dradelin.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {

    /** Copies the image file into the device's gallery (MediaStore) under displayName. */
    public static void saveImageToGallery(Activity activity, String filePath, String displayName) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        // Only a name ending in .png, in any letter case, is marked image/png; every other name is
        // marked image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, filePath.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means no row was created, so the IOException stops the method before any
        // copying.
        if (uri == null) {
            throw new IOException("MediaStore refused " + displayName);
        }
        // Both streams close even when reading or writing throws. The copy moves 8 KB at a time
        // until read returns -1.
        try (InputStream in = new FileInputStream(filePath); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
