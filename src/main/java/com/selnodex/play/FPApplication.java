/*
 * Application subclass that adds nothing beyond the UnityApplication base startup.
 */
package com.selnodex.play;

import com.dradelin.util.UnityApplication;

public class FPApplication extends UnityApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
