/*
 * Contract for the SDK layer: account, payment and UI calls that take a string payload, forwarded
 * Activity lifecycle events, a notification permission check, and vibration control. Vibration
 * numbers arrive as decimal strings that the implementation parses. SdkBase provides the default
 * behaviour.
 */
package com.dradelin.sdk;

import android.content.Intent;

public interface SdkBaseInterface {

    int Init(String data);

    void Login(String data);

    void Pay(String data);

    void Logout(String data);

    void ExitGame(String data);

    void Contact(String data);

    void CreateFloatButton(String data);

    void DestoryFloatButton(String data);

    void SubmitExtendData(String data);

    void SetDeviceModel(String model);

    void onNewIntent(Intent intent);

    void onRestart();

    void onCreate();

    void onStop();

    void onDestroy();

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean HavePushPermission();

    void OpenPushPermission();

    void StartVibrator(String[] pattern, String[] amps, String repeat);

    void StartVibratorOnce(String milliseconds, String amps);

    void StopVibrator();

}
