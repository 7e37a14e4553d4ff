/*
 * onCreate stores the application context in a static field that getContext returns; the field is
 * null until onCreate has run.
 */
package com.dradelin.util;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context where the static plug-in classes can reach it.
 */
public class UnityApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
