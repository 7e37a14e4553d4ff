/*
 * Robolectric test of SharePlugin's text and image sharing and its error reporting. Every outcome
 * reaches results through the callback in call order, and the final checks read them by position,
 * so reordering the share calls changes the expected list. The last call turns on Robolectric's
 * activity checking so that an uninstalled target package makes the start fail.
 */
package com.welsarix.shareplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    /**
     * Each outcome is prefixed "ok:" or "error:" so that both kinds fit in one ordered list.
     */
    private final List<String> results = new ArrayList<>();
    private final ShareResultCallback callback = new ShareResultCallback() {
        @Override
        public void onSuccess(String message) {
            results.add("ok:" + message);
        }

        @Override
        public void onError(String message) {
            results.add("error:" + message);
        }
    };

    @Test
    public void sharesTextImagesAndReportsErrors() throws Exception {
        MainActivity main = Host.start().get();
        // With text only and a null package, the share goes through a chooser that wraps the text
        // intent as EXTRA_INTENT.
        SharePlugin.share(main, "gg wp", null, callback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("gg wp", text.getStringExtra(Intent.EXTRA_TEXT));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
        // The bytes are written unchanged to share_plugin_temp.png in the cache dir and shared as
        // image/png. A content URI goes into EXTRA_STREAM, and the given package is targeted
        // directly.
        SharePlugin.share(main, "com.whatsapp", "caption", png, callback);
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", image.getPackage());
        assertEquals("image/png", image.getType());
        assertEquals("caption", image.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ellania.pro.sharefileprovider/cache/share_plugin_temp.png", uri.toString());
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(new File(main.getCacheDir(), "share_plugin_temp.png").toPath())));

        // A null activity gives "Activity is null". Empty text with an empty byte array gives
        // "Nothing to share".
        SharePlugin.share(null, "x", null, callback);
        SharePlugin.share(main, "", new byte[0], callback);
        // With checkActivities on, starting an activity that nothing resolves throws, so the share
        // to an uninstalled package reports an error.
        shadowOf(main.getApplication()).checkActivities(true);
        SharePlugin.share(main, "com.not.installed", "hi", null, callback);
        assertEquals("ok:OK", results.get(0));
        assertEquals("ok:OK", results.get(1));
        assertEquals("error:Activity is null", results.get(2));
        assertEquals("error:Nothing to share", results.get(3));
        assertTrue(results.get(4), results.get(4).startsWith("error:"));
        assertEquals(5, results.size());
    }
}
