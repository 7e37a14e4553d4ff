// Stand-in for the Unity engine's activity (the engine is not rebuilt here): it makes itself the
// current activity that the plug-in classes reach through UnityPlayer.currentActivity, and shows the
// engine's render view as the engine does: a SurfaceView that fills the window, whose holder gives
// a live Surface (backed by a SurfaceTexture, as no GPU renders here).
package com.unity3d.player;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        final Surface surface = new Surface(new SurfaceTexture(false));
        setContentView(new SurfaceView(this) {
            // The view's own holder, but for the surface that the engine renders into.
            @Override
            public SurfaceHolder getHolder() {
                final SurfaceHolder holder = super.getHolder();
                return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                        (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
            }
        });
    }
}
