/*
 * Writes a bitmap to a file as JPEG, shrinking it first only when it is larger than the given
 * bounds.
 */
package com.dradelin.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /** Scales the bitmap down to fit maxWidth x maxHeight, keeping its proportion, and writes it as JPEG at path. */
    public static File compressImage(Bitmap bitmap, String path, int maxWidth, int maxHeight) throws IOException {
        // The scale is the smaller of the two fit ratios, capped at 1 so small images are never
        // enlarged. For example, 4000x3000 into 1000x1000 gives min(0.25, 0.333) = 0.25, so the
        // result is 1000x750.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = scale < 1f
                ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true)
                : bitmap;
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
