/*
 * Checks what ProjectionCallback.onStop does with the sessions stored in the manager's map d.
 * Nothing runs until the main looper is idled. After that, each session with a listener hears
 * onCaptureError if its e is set and onStartFinish(false, false) otherwise, the map is empty and
 * released is true.
 */
package com.tencent.rtmp.video.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectionCallbackTest {

    @Test
    public void onStopEndsEverySessionWithTheRightCallbackThenReleases() {
        f manager = new f();
        List<String> calls = new ArrayList<>();
        // Two sessions fail, two succeed and one has no listener, so four calls are expected; each
        // listener records the map size at the moment it runs.
        for (String name : new String[] {"err1", "err2", "ok1", "ok2", "mute"}) {
            f.a_2 session = new f.a_2();
            if (!name.equals("mute")) {
                session.d = new f.CaptureListener() {
                    @Override
                    public void onCaptureError() {
                        calls.add(name + ":error:" + manager.d.size());
                    }

                    @Override
                    public void onStartFinish(boolean started, boolean fromRestart) {
                        calls.add(name + ":finish:" + started + fromRestart + ":" + manager.d.size());
                    }
                };
            }
            if (name.startsWith("err")) {
                session.e = new IllegalStateException("capture failed");
            }
            manager.d.put(name, session);
        }

        new ProjectionCallback(manager).onStop();
        // onStop itself calls no listener; the callbacks wait until the main looper runs.
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idle();

        // The callbacks can arrive in any order, so the calls are sorted before they are compared.
        calls.sort(null);
        // The map is already empty when each listener hears of the end.
        assertEquals(List.of("err1:error:0", "err2:error:0", "ok1:finish:falsefalse:0", "ok2:finish:falsefalse:0"), calls);
        assertTrue(manager.d.isEmpty());
        assertTrue(manager.released);
    }
}
