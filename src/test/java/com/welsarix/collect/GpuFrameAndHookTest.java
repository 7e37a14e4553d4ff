/*
 * Robolectric tests for how LGCollecter reads GL strings, captures a quick frame and drives its
 * native API hook. GL strings come from the static map in ShadowGLStrings, so a test sets the
 * exact extension, renderer, vendor and version text it needs. Setup empties that map and nulls
 * the cached _unityActivity field, because both are static and would otherwise carry over between
 * tests. The frame test asks for a capture and then pumps the main looper until the one-shot
 * result appears. The hook test runs config, start, frame counting, stop and draining in a fixed
 * order and checks that the counters move by exact amounts.
 */
package com.welsarix.collect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpuFrameAndHookTest {
    @Before
    public void start() {
        // The handle returned by Host.start() is not used in this class.
        Host.start();
        // This static is set through reflection so that no activity cached by an earlier test is
        // reused.
        ReflectionHelpers.setStaticField(LGCollecter.class, "_unityActivity", null);
        // The map is static and shared by every test, so one test's extensions would leak into the
        // next unless it is emptied here.
        ShadowGLStrings.strings.clear();
    }

    @Test
    public void textureCompressionAndGpuFromTheGlStrings() throws Exception {
        ShadowGLStrings.strings.put(GLES20.GL_EXTENSIONS, "GL_OES_EGL_image GL_KHR_texture_compression_astc_ldr");
        ShadowGLStrings.strings.put(GLES20.GL_RENDERER, "Mali-G78");
        ShadowGLStrings.strings.put(GLES20.GL_VENDOR, "ARM");
        ShadowGLStrings.strings.put(GLES20.GL_VERSION, "OpenGL ES 3.2 v1.r32p1");
        assertTrue(LGCollecter.isASTCSupported());
        // No block size is named after the extension, so the common three are assumed.
        assertArrayEquals(new String[] {"4x4", "6x6", "8x8"}, LGCollecter.getSupportedASTCBlockSizes());
        // When both strings are present, the vendor comes first, joined to the renderer by a pipe.
        assertEquals("ARM|Mali-G78", LGCollecter.getGPUInfo());
        JSONObject info = new JSONObject(LGCollecter.getTextureCompressionInfo());
        assertTrue(info.getBoolean("etc2Supported"));
        assertEquals("OpenGL ES 3.2 v1.r32p1", info.getString("openGLVersion"));

        ShadowGLStrings.strings.put(GLES20.GL_EXTENSIONS, "GL_OES_compressed_ETC1_RGB8_texture");
        ShadowGLStrings.strings.put(GLES20.GL_VERSION, "OpenGL ES 2.0");
        ShadowGLStrings.strings.remove(GLES20.GL_VENDOR);
        assertFalse(LGCollecter.isASTCSupported());
        // Without an ASTC extension the list is empty, not the three assumed sizes.
        assertEquals(0, LGCollecter.getSupportedASTCBlockSizes().length);
        assertEquals("Mali-G78", LGCollecter.getGPUInfo());
        info = new JSONObject(LGCollecter.getTextureCompressionInfo());
        assertFalse(info.getBoolean("etc2Supported"));
        assertEquals(0, info.getJSONArray("astcBlockSizes").length());
    }

    @Test
    public void quickFrameCapturesTheEngineView() throws Exception {
        // Before any request nothing has been captured, so the failure JSON is returned.
        assertEquals("{\"ok\":false}", LGCollecter.takeQuickFrame());
        LGCollecter.requestQuickFrame();
        String frame = "{\"ok\":false}";
        // The capture finishes asynchronously. The loop idles the main looper and polls every 10
        // ms, for up to ten seconds, until the answer is no longer the failure JSON.
        long deadline = System.currentTimeMillis() + 10_000;
        while (frame.equals("{\"ok\":false}") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            frame = LGCollecter.takeQuickFrame();
        }
        JSONObject json = new JSONObject(frame);
        assertTrue(json.getBoolean("ok"));
        // The image is plain Base64 with no line breaks. The 32-byte check is only a lower bound,
        // not an exact size.
        byte[] jpeg = Base64.decode(json.getString("jpeg"), Base64.NO_WRAP);
        assertTrue(jpeg.length >= 32);
        // Taken once: the payload is cleared.
        assertEquals("{\"ok\":false}", LGCollecter.takeQuickFrame());
    }

    @Test
    public void unityApiHookThroughTheNativeLibrary() throws Exception {
        assertTrue(LGCollecter.isUnityApiHookReady());
        // Hook state and its event queue outlive a test, so the hook is stopped and the queue
        // drained first to start from empty.
        LGCollecter.stopUnityApiHook();
        LGCollecter.drainUnityApiEventsJson();

        LGCollecter.setUnityApiPathDepth("Transform", 3);
        assertEquals(3, LGCollecter.startUnityApiHook());
        assertEquals(3, LGCollecter.startUnityApiHook());
        JSONObject status = new JSONObject(LGCollecter.getUnityApiHookStatus());
        // The frame and count totals may already hold earlier activity, so they are kept as
        // baselines and only differences are checked.
        long framesBefore = status.getLong("frames");
        long countBefore = status.getLong("count");
        assertTrue(status.getBoolean("installed"));
        assertEquals("Transform", status.getString("keyword"));
        assertEquals(3, status.getInt("hooks"));

        // Each frame call reports the 3 installed hooks. Two frames add 2 to frames and 2 × 3 = 6
        // to count.
        assertEquals(3, new JSONObject(LGCollecter.unityApiOnFrame(16.6f)).getInt("count"));
        assertEquals(3, new JSONObject(LGCollecter.unityApiOnFrame(16.6f)).getInt("count"));
        status = new JSONObject(LGCollecter.getUnityApiHookStatus());
        assertEquals(framesBefore + 2, status.getLong("frames"));
        assertEquals(countBefore + 6, status.getLong("count"));

        LGCollecter.stopUnityApiHook();
        assertFalse(new JSONObject(LGCollecter.getUnityApiHookStatus()).getBoolean("installed"));
        // Once stopped, a frame call counts nothing.
        assertEquals(0, new JSONObject(LGCollecter.unityApiOnFrame(16.6f)).getInt("count"));
        JSONArray events = new JSONArray(LGCollecter.drainUnityApiEventsJson());
        assertEquals(3, events.length());
        assertEquals("config", events.getJSONObject(0).getString("type"));
        assertEquals("start", events.getJSONObject(1).getString("type"));
        assertEquals("stop", events.getJSONObject(2).getString("type"));
        assertEquals("[]", LGCollecter.drainUnityApiEventsJson());
        // A null keyword falls back to "setactive".
        LGCollecter.setUnityApiPathDepth(null, 2);
        assertEquals("setactive", new JSONObject(LGCollecter.getUnityApiHookStatus()).getString("keyword"));
    }
}
