/*
 * The sdk field is static and is replaced by a new instance in every onCreate. getSdk therefore
 * returns the newest instance, and null before the first onCreate. Every callback reaches the sdk
 * only after the superclass has handled it. A granted permission request goes to NativeToolKitCtr
 * instead.
 */
package com.garrenia.nativetoolkit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dradelin.social.Share;
import com.selnodex.play.sdk.FPsdk;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: the Unity engine's activity, which creates the SDK and hands it the
 * activity's lifecycle and results.
 */
public class MainActivity extends UnityPlayerActivity {
    private static FPsdk sdk;

    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /** How Unity reaches the SDK (sign-in, vibration, push permission). */
    public static FPsdk getSdk() {
        return sdk;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new FPsdk();
        sdk.onCreate();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, for example a notification tap with
        // its extras, rather than the launch intent.
        setIntent(intent);
        sdk.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share.callbackManager is null until a Facebook share sets it. Only then, and only for
        // Share.FacebookShareCode, does it get the result. Every result also reaches the sdk.
        if (Share.callbackManager != null && requestCode == Share.FacebookShareCode) {
            Share.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is cancelled, or a denial does nothing.
        if (requestCode == 10003 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            NativeToolKitCtr.takeCameraShotPermmison();
        }
    }
}
