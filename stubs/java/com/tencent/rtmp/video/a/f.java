// Stand-in for the screen-capture SDK's virtual display manager, which no registry here serves:
// its handler (c), its capture sessions by key (d) and its release (c()).
package com.tencent.rtmp.video.a;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class f {
    public final Poster c = new Poster();
    public final Map<Object, a_2> d = new HashMap<>();
    public boolean released;

    public void c() {
        released = true;
    }

    /** The manager's handler: runs what it is given on the main thread. */
    public static class Poster {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void a(Runnable runnable) {
            handler.post(runnable);
        }
    }

    /** What a capture session tells the one who started it. */
    public interface CaptureListener {
        void onCaptureError();

        void onStartFinish(boolean started, boolean fromRestart);
    }

    /** One capture session: its listener (d), and the error it met, if any (e). */
    public static class a_2 {
        public CaptureListener d;
        public Object e;
    }
}
