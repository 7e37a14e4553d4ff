/*
 * Default implementation of SdkBaseInterface. Account, payment, UI and most lifecycle hooks are
 * empty, and Init returns 0. The pause and resume hooks switch the battery and Wi-Fi receivers in
 * NativeToolKitCtr off and back on. onActivityResult tells Unity when the live chat screen closes.
 * Notification permission and vibration go through Android system services.
 */
package com.dradelin.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

import com.dradelin.Common.Common;
import com.dradelin.Common.UnityConst;
import com.dradelin.util.UnityApplication;
import com.garrenia.nativetoolkit.MainActivity;
import com.garrenia.nativetoolkit.NativeToolKitCtr;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkBase implements  SdkBaseInterface {

    /**
     * Ignores its argument and always reports 0.
     */
    public int Init(String infoStr) {
        return 0;
    }

    public void Login(String infoStr) {

    }

    public void Pay(String infoStr) {

    }

    public void Logout(String infoStr) {

    }

    public void ExitGame(String infoStr) {

    }

    public void Contact(String infoStr) {

    }

    public void CreateFloatButton(String infoStr) {

    }

    public void DestoryFloatButton(String infoStr) {

    }

    public void SetDeviceModel(String model) {

    }

    public void SubmitExtendData(String info) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onRestart() {

    }


    public void onCreate() {

    }


    public void onStop() {

    }


    public void onDestroy() {

    }

    /**
     * Only receivers whose init flag is set are unregistered, so a pause before setup does
     * nothing. onResume checks the same flags to register them again.
     */
    public void onPause() {
        if (NativeToolKitCtr.initedBattery) {
            NativeToolKitCtr.unregistBatteryReceiver();
        }

        if (NativeToolKitCtr.initedWifi) {
            NativeToolKitCtr.unregistWifiReceiver();
        }
    }

    public void onResume() {
        if (NativeToolKitCtr.initedBattery) {
            NativeToolKitCtr.registBatteryReceiver();
        }

        if (NativeToolKitCtr.initedWifi) {
            NativeToolKitCtr.registWifiReceiver();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 65478 is the request code LiveChatWindowActivity.openLivechat passes to
        // startActivityForResult. Whatever resultCode is, Unity receives
        // {"Method":"OnLiveChatVisible","visible":false}.
        if (requestCode == 65478) { // 65478=liveChat
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(UnityConst.MethodKey, "OnLiveChatVisible");
                jsonObject.put("visible", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If put failed and left out the method key, SendToUnity logs the error and sends
            // nothing.
            Common.SendToUnity(jsonObject);
        }
    }
    public boolean HavePushPermission() {

        return NotificationManagerCompat.from(UnityApplication.getContext()).areNotificationsEnabled();
    }

    public void OpenPushPermission() {
        Context mContext = UnityApplication.getContext();
        int uid = mContext.getApplicationInfo().uid;
        String pkgName = mContext.getPackageName();
        // First opens the app's notification settings screen, with both the platform extras and
        // the "app_package"/"app_uid" extras. If startActivity throws, the catch falls back to the
        // app details page.
        try {
            Intent intent = new Intent();
            // The new-task flag lets startActivity run from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", pkgName);
            intent.putExtra("android.provider.extra.CHANNEL_ID", uid);
            intent.putExtra("app_package", pkgName);
            intent.putExtra("app_uid", uid);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", pkgName, null));
            mContext.startActivity(intent);
        }
    }

    @Override
    public void StartVibrator(String[] pattern, String[] amps, String repeat) {
        Vibrator vibrator = (Vibrator) MainActivity.getUnityActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }

        // Timings alternate between off and on, starting with off. For example
        // {"0","200","100","300"} waits 0 ms, vibrates for 200 ms, pauses for 100 ms, then
        // vibrates for 300 ms. Text that is not a number throws NumberFormatException.
        long[] lItems = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            lItems[i] = Long.valueOf(pattern[i]);
        }

        // createWaveform needs exactly one amplitude per timing. Each is 0 to 255, or -1 for the
        // device default.
        int[] amplitudes = new int[amps.length];
        for (int i = 0; i < amps.length; i++) {
            amplitudes[i] = Integer.valueOf(amps[i]);
        }

        // -1 plays the pattern once. Any other value is the index in the timings where playback
        // loops back.
        int repeatValue = Integer.valueOf(repeat);

        // Before API 26 only the timings and repeat index are used, and the amplitudes are
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrator.vibrate(lItems, repeatValue);
        } else {
            vibrator.vibrate(VibrationEffect.createWaveform(lItems, amplitudes, repeatValue));
        }
    }

    @Override
    public void StartVibratorOnce(String milliseconds, String amps) {
        Vibrator vibrator = (Vibrator) MainActivity.getUnityActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }

        Long duration = Long.valueOf(milliseconds);
        // createOneShot takes an amplitude of 1 to 255, or -1 for the default, and a positive
        // duration. Below API 26 only the duration applies.
        int amplitude = Integer.valueOf(amps);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrator.vibrate(duration);
        } else {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
        }
    }

    @Override
    public void StopVibrator() {
        Vibrator vibrator = (Vibrator) MainActivity.getUnityActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }
        // Cancels any vibration in progress, whether single or patterned.
        vibrator.cancel();
    }
}
