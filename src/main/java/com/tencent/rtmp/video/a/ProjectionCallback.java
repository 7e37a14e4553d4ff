/*
 * MediaProjection callback that logs when the projection stops and then hands off to the owning f.
 * A static helper ends every session registered in the owner's map.
 */
package com.tencent.rtmp.video.a;

import android.media.projection.MediaProjection;

import com.tencent.rtmp.video.BaseBridge;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class ProjectionCallback extends MediaProjection.Callback {
    final f manager;

    ProjectionCallback(f owner) {
        manager = owner;
    }

    @Override
    public final void onStop() {
        BaseBridge.printLog("VirtualDisplayManager", "MediaProjection session is no longer valid");
        manager.c.a(l.a(manager));
    }

    // Tells every registered session that capture ended, then clears them and releases the manager.
    static void notifySessionEnded(f owner) {
        // Iterating over a copy made before clearing owner.d means callbacks that change owner.d
        // during the loop cannot disturb the iteration.
        Map map = new HashMap<>(owner.d);
        owner.d.clear();
        for (f.a_2 session : (Collection<f.a_2>) map.values()) {
            // Sessions with a null d are skipped; those with a non-null e get onCaptureError, and
            // the rest get onStartFinish(false, false).
            if (session.d != null) {
                if (session.e != null) {
                    session.d.onCaptureError();
                    continue;
                }
                session.d.onStartFinish(false, false);
            }
        }
        owner.c();
    }
}
