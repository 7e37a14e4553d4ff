/*
 * Tests LGCollecter's emulator and root probes and the EmulatorDetector rules behind them. Setup
 * starts MainActivity and clears LGCollecter's _unityActivity and EmulatorDetector's cache, so the
 * first LGCollecter call in each test detects from scratch. Inside a test, resetCache is called
 * again after Build, property or package changes, since a cached verdict would hide them. Scores
 * are compared against a base measured on the host machine, and integrity results come from a
 * light part ready at once and a heavy part computed in the background.
 */
package com.welsarix.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorAndIntegrityTest {
    private MainActivity activity;

    @Before
    public void startWithFreshCaches() {
        activity = Host.start().get();
        ReflectionHelpers.setStaticField(LGCollecter.class, "_unityActivity", null);
        EmulatorDetector.resetCache();
    }

    /**
     * Registers a package with the shadow package manager, so package-based probes find it
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void tierNeedsTheScoreAndStrongEvidence() {
        // A score of 2 is real and 5 is suspect, even with goldfish evidence; 6 with an x86 ABI
        // entry is an emulator, and the detail JSON later reports 6 as the threshold.
        assertEquals(EmulatorDetector.TIER_REAL, EmulatorDetector.computeTier(2, "hw=goldfish(+5)"));
        assertEquals(EmulatorDetector.TIER_SUSPECT, EmulatorDetector.computeTier(5, "hw=goldfish(+5)"));
        assertEquals(EmulatorDetector.TIER_EMULATOR, EmulatorDetector.computeTier(6, "abi=x86(+6)[x86]"));
        // Sensor signals alone never reach the emulator tier.
        assertEquals(EmulatorDetector.TIER_SUSPECT,
                EmulatorDetector.computeTier(8, "sensor_virtual=2(+3);sensor_aosp=1(+3);sensor_missing=2(+2)"));

        // Strong evidence needs a suspicious renderer under gl= or unity_gpu=. Sensor entries do
        // not count, and neither does an angle renderer that names a device GPU, while angle
        // (vulkan) does.
        assertFalse(EmulatorDetector.hasStrongEvidence("none"));
        assertTrue(EmulatorDetector.hasStrongEvidence("sensor_missing=2(+2);gl=swiftshader(+4)"));
        assertFalse(EmulatorDetector.hasStrongEvidence("gl=angle (samsung xclipse 920)(+4)"));
        assertTrue(EmulatorDetector.hasStrongEvidence("unity_gpu=llvmpipe"));
        assertFalse(EmulatorDetector.hasStrongEvidence("unity_gpu=x;gl=angle (adreno)"));

        // The renderer strings are lower-case, the same form in which enrichEmulatorGlRenderer
        // stores a renderer in the evidence.
        assertTrue(EmulatorDetector.isSuspiciousGlRenderer("google swiftshader"));
        assertTrue(EmulatorDetector.isSuspiciousGlRenderer("angle (vulkan)"));
        assertFalse(EmulatorDetector.isSuspiciousGlRenderer("angle (samsung xclipse 920)"));
        assertFalse(EmulatorDetector.isSuspiciousGlRenderer("adreno (tm) 740"));
    }

    @Test
    public void deviceSignalsRaiseTheVerdict() throws Exception {
        // The host's own /proc/cpuinfo scores too, so only what the test adds is compared.
        int base = LGCollecter.getEmulatorScore();
        // The host must not already report hardware evidence, or the goldfish entry added below
        // could not be told apart.
        assertFalse(LGCollecter.getEmulatorEvidence().contains("hw="));

        // Reset so the next score call runs detection again with the changed Build, property and
        // package state.
        EmulatorDetector.resetCache();
        ShadowBuild.setHardware("goldfish");
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        install("com.gbox.android");
        // Each of the three signals, the qemu property, goldfish hardware and the installed
        // package, adds 5, giving 15 above the base.
        assertEquals(base + 5 + 5 + 5, LGCollecter.getEmulatorScore());
        String evidence = LGCollecter.getEmulatorEvidence();
        assertTrue(evidence, evidence.contains("ro.kernel.qemu=1(+5)") && evidence.contains("hw=goldfish")
                && evidence.contains("pkgs=com.gbox.android"));
        assertTrue(LGCollecter.isEmulator());
        assertEquals(EmulatorDetector.TIER_EMULATOR, LGCollecter.getEmulatorTier());
        // The detail JSON repeats the score and the evidence and states the threshold of 6.
        JSONObject detail = new JSONObject(LGCollecter.getEmulatorDetectDetail());
        assertEquals(base + 15, detail.getInt("score"));
        assertEquals(6, detail.getInt("threshold"));
        assertEquals(evidence, detail.getString("evidence"));
        assertTrue(LGCollecter.getEmulatorDetectElapsedMs() >= 0);
        JSONObject dump = new JSONObject(LGCollecter.dumpEmulatorProbeJson());
        assertTrue(dump.getBoolean("ok"));
        assertEquals(base + 15, dump.getInt("score"));
        // A tab in the evidence, as /proc/cpuinfo lines have, is escaped in the detail JSON.
        EmulatorDetector.resetCache();
        ShadowBuild.setHardware("goldfish\tranchu");
        // The tab is written escaped as backslash-t in the detail JSON text.
        assertTrue(LGCollecter.getEmulatorDetectDetail().contains("hw=goldfish\\tranchu"));
    }

    @Test
    public void glRendererEnrichesOnceAfterDetection() {
        int base = LGCollecter.getEmulatorScore();
        // Detection had already run when base was read, so this renderer is judged; one that names
        // a device GPU adds nothing.
        LGCollecter.enrichEmulatorGlRenderer("ANGLE (Samsung Xclipse 920)");
        assertEquals(base, LGCollecter.getEmulatorScore());
        // Only the first renderer after detection is judged.
        LGCollecter.enrichEmulatorGlRenderer("Google SwiftShader");
        assertEquals(base, LGCollecter.getEmulatorScore());

        // A renderer given before detection waits for it.
        EmulatorDetector.resetCache();
        // With the cache cleared, the renderer is held until the next score call runs detection,
        // which then adds 4 points, ends the evidence with the gl entry and reaches the emulator
        // tier.
        LGCollecter.enrichEmulatorGlRenderer("Google SwiftShader");
        assertEquals(base + 4, LGCollecter.getEmulatorScore());
        assertTrue(LGCollecter.getEmulatorEvidence().endsWith("gl=google swiftshader(+4)"));
        assertEquals(EmulatorDetector.TIER_EMULATOR, LGCollecter.getEmulatorTier());
    }

    @Test
    public void rootAndIntegrityProbes() throws Exception {
        // The rooted verdict is cached in cachedRooted, so the test clears it before each fresh
        // check.
        ReflectionHelpers.setStaticField(DeviceIntegrityInspector.class, "cachedRooted", null);
        assertFalse(LGCollecter.isRooted());
        install("com.topjohnwu.magisk");
        // Installing the package after the verdict was cached leaves it false until the cache is
        // cleared again.
        assertFalse(LGCollecter.isRooted());
        ReflectionHelpers.setStaticField(DeviceIntegrityInspector.class, "cachedRooted", null);
        assertTrue(LGCollecter.isRooted());

        // Light fields are ready at once, while heavy ones are computed in the background, so the
        // test polls isIntegrityHeavyDone for up to 30 seconds.
        LGCollecter.initIntegrityProbes();
        JSONObject light = new JSONObject(LGCollecter.getIntegrityLightJson());
        assertEquals("com.ellania.pro", light.getString("packageName"));
        assertFalse(light.getBoolean("debuggerConnected"));
        long deadline = System.currentTimeMillis() + 30_000;
        while (!LGCollecter.isIntegrityHeavyDone() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        JSONObject snapshot = new JSONObject(LGCollecter.getIntegritySnapshotJson());
        assertTrue(snapshot.getBoolean("heavyDone"));
        // The package installed above appears among the heavy snapshot's riskPackageHits.
        assertTrue(snapshot.getJSONObject("heavy").getJSONArray("riskPackageHits").toString().contains("com.topjohnwu.magisk"));
    }
}
