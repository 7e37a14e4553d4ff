/*
 * Checks that LGLocalStorageSpace.querySpaceBytes returns available and total bytes for the first
 * candidate whose file-system figures show a positive total. The candidates are tried in order:
 * the given path, then the activity's files folder, then the data directory. ShadowStatFs supplies
 * block counts per path, so each expected value is a block count times BLOCK_SIZE.
 */
package com.lg.localstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LGLocalStorageSpaceTest {

    @Test
    public void spaceOfAPathThenItsFallbacks() {
        MainActivity activity = Host.start().get();
        String files = activity.getFilesDir().getAbsolutePath();
        String data = Environment.getDataDirectory().getAbsolutePath();
        long block = ShadowStatFs.BLOCK_SIZE;

        // Registered as 1000 total, 600 free and 500 available blocks; the result pairs available
        // 500 with total 1000, so the free count never appears.
        ShadowStatFs.registerStats("/sdcard/game", 1000, 600, 500);
        ShadowStatFs.registerStats(files, 2000, 900, 800);
        ShadowStatFs.registerStats(data, 3000, 1200, 1100);
        // The given path; then, with none given or no figures for it, the activity's files folder.
        assertArrayEquals(new long[] {500 * block, 1000 * block}, LGLocalStorageSpace.querySpaceBytes("/sdcard/game"));
        assertArrayEquals(new long[] {800 * block, 2000 * block}, LGLocalStorageSpace.querySpaceBytes(""));
        assertArrayEquals(new long[] {800 * block, 2000 * block}, LGLocalStorageSpace.querySpaceBytes("/mnt/unknown"));

        // Last comes the data directory; null when no candidate gives a positive total.
        ShadowStatFs.registerStats(files, 0, 0, 0);
        // A zero block count for the files folder is treated like having no figures, so the data
        // directory answers.
        assertArrayEquals(new long[] {1100 * block, 3000 * block}, LGLocalStorageSpace.querySpaceBytes("/mnt/unknown"));
        ShadowStatFs.registerStats(data, 0, 0, 0);
        assertNull(LGLocalStorageSpace.querySpaceBytes("/mnt/unknown"));
    }
}
