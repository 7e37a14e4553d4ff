package com.garrenia.nativetoolkit;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.dradelin.Common.Common;
import com.dradelin.down.ApkUtil;
import com.dradelin.util.BitmapUtil;
import com.dradelin.util.Debug;
import com.dradelin.util.UnityApplication;
import com.dradelin.util.Util;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge called from Unity. Results are either returned directly or pushed back as JSON
 * through Common.SendToUnity, where "Method" names the Unity-side handler.
 */
public class NativeToolKitCtr {
    private static NativeToolKitCtr _instance;
    private static BatteryReceiver batteryReceiver;

    public NativeToolKitCtr() {
    }

    public NativeToolKitCtr instance(){
        if(_instance == null){
            _instance = new NativeToolKitCtr();
        }
        return _instance;
    }

    //获取设备ID
    public static String getDeviceID() {
        return Util.getDeviceId(UnityApplication.getContext());
    }

    //手机IMEI序列码
    public static String getIMEICode(){
        return Util.getIMEI(UnityApplication.getContext());
    }

    //安卓ID
    public static String getAndroidID(){
        return Util.getAndroidID(UnityApplication.getContext());
    }

    public static boolean initedBattery = false;
    public static boolean initedWifi = false;

    // 初始化电池发送广播
    public static void initBattery(){
        initedBattery = true;
        registBatteryReceiver();
    }

    // 获取电量百分比
    public static void getBattery(){
        // Re-registering makes the platform redeliver the sticky ACTION_BATTERY_CHANGED intent
        // right away, so the receiver gets the current level.
        unregistBatteryReceiver();
        registBatteryReceiver();
    }

    public static void registBatteryReceiver(){
        //实例化广播接收器过滤器并接收广播信息
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);//电量变化

        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);// 接收电池信息改变的广播
        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);// 接收电池电量过低的广播信息
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);//接收电池电量恢复正常的广播信息
        batteryReceiver = new BatteryReceiver();
        // The receiver is registered on the Unity activity, so unregistering must go through the
        // same activity.
        MainActivity.getUnityActivity().registerReceiver(batteryReceiver, batteryFilter);//注册广播接收器
    }

    //注销广播接收器
    public static void unregistBatteryReceiver(){

        // Does nothing when no receiver is registered. Clearing the field makes a repeated call
        // return early.
        if(batteryReceiver == null){
            return;
        }
        MainActivity.getUnityActivity().unregisterReceiver(batteryReceiver);
        batteryReceiver = null;
    }

    //设置Wifi状态监听
    public static void initWifi(){
        initedWifi = true;
        registWifiReceiver();
    }

    public static void registWifiReceiver() {
    }

    public static void unregistWifiReceiver() {
    }

    // 获取Wifi状态
    public static void getWifiState() {
        unregistWifiReceiver();
        registWifiReceiver();
    }

    /**
     * Returns a JSON object keyed "0", "1", ... in cursor order, each value being {name, number}.
     * Rows with an empty number are skipped and do not use up an index. For example, if three rows
     * arrive and the second has no number, the keys are "0" and "1". Returns "" when an exception
     * is caught.
     */
    public static String getContact() {
        Context context = UnityApplication.getContext();
        //1.获取内容解析者
        ContentResolver resolver = context.getContentResolver();
        //2.内容提供者的地址
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;//←共享数据库地址
        Cursor cursor = resolver.query(uri, null, null, null, null);

        try {
            JSONObject data = new JSONObject();

            int i = 0;
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (TextUtils.isEmpty(number))
                    continue;

                JSONObject item = new JSONObject();
                // String.valueOf turns a null name into the text "null".
                item.put("name", String.valueOf(name));
                item.put("number", String.valueOf(number));
                data.put(String.valueOf(i++),item);
            }
            cursor.close();

            return data.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void openPhoneMessage(String para){

        try {
            JSONObject json = new JSONObject(para);

            String number = "";
            String content = "";
            // Both keys must be present. Otherwise the composer opens with no recipient and an
            // empty body. On malformed JSON, nothing is opened.
            if(json.has("number") && json.has("content")) {
                number = json.get("number").toString();
                content = json.get("content").toString();
            }

            Uri uri = Uri.parse("smsto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", content);

            MainActivity.getUnityActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int addImageToGallery(String filePath) {

        return 0;
    }

    /**
     * Reports to Unity under AddImageToGallery: res 0 when saved, -1 with info when the file is
     * missing, -2 with the exception text when something throws.
     */
    public static void addImageToGalleryV2(String filePath, String displayName) {
        JSONObject json = new JSONObject();
        try {
            json.put("Method", "AddImageToGallery");
            File file = new File(filePath);
            if (file != null && file.exists()) {
                BitmapUtil.saveImageToGallery(MainActivity.getUnityActivity(), filePath, displayName);
                json.put("res", 0);
            }
            else {
                json.put("res", -1);
                json.put("info", "File not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json.put("Method", "AddImageToGallery");
                json.put("res", -2);
                json.put("info", e.toString());
                Common.SendToUnity(json);
            } catch (JSONException jo) {
                jo.printStackTrace();
            }
        } finally {
            Common.SendToUnity(json);
        }
    }

    private static String galleryJson = "";

    public static void pickImageFromGallery(String para) {
        Debug.Warning("Select image from gallery");
        // Kept so pickImageFromGalleryPermmison can repeat the same request after a permission
        // result.
        galleryJson = para;
        picSelect(para, 0);
    }

    public static void pickImageFromGalleryPermmison() {
        pickImageFromGallery(galleryJson);
    }
    private static String cameraJson = "";
    public static void takeCameraShot(String para) {
        Debug.Warning("Open camera");
        // Kept so takeCameraShotPermmison can repeat the request once permission is granted. While
        // permission is missing, only the permission prompt (code 10003) is shown.
        cameraJson = para;
        if(MainActivity.getUnityActivity().getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.getUnityActivity().requestPermissions(new String[] { Manifest.permission.CAMERA }, 10003);
            return;
        }
        picSelect(para, 1);
    }

    public static void takeCameraShotPermmison() {
        takeCameraShot(cameraJson);
    }

    public static void pickContact(String para) {
        Debug.Warning("Pick contact");
        //action：0 图库，1 拍照，2 联系人
        picSelect(para, 2);
    }

    static void picSelect(String para, int action) {
        try {
            JSONObject json = new JSONObject(para);
            int h=0, w=0;
            if(json.has("_height") && json.has("_width")) {
                h = Integer.parseInt(json.get("_height").toString());
                w = Integer.parseInt(json.get("_width").toString());
            }
            Intent intent = new Intent(MainActivity.getUnityActivity(), com.garrenia.nativetoolkit.ucrop.PhotoCropActivity.class);
            intent.putExtra("action", action);
            // Width and height are passed only when both are positive or both are negative. Zero,
            // mixed signs or missing keys leave them out of the intent.
            if ((h > 0 && w > 0) || (h < 0 && w < 0)) {
                intent.putExtra("width", w);
                intent.putExtra("height", h);
            }
            MainActivity.getUnityActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the two-letter SIM country and falls back to the default locale's country. The SIM
     * value is lower case and the locale value upper case, for example "us" versus "US".
     */
    public static String getLocale() {
        Debug.Warning("Get Locale");
        String res = "";
        Locale locale = Locale.getDefault();
        try {
            TelephonyManager telephonyManager = (TelephonyManager)MainActivity.getUnityActivity().getSystemService(Context.TELEPHONY_SERVICE);
            res = telephonyManager.getSimCountryIso();
            if(res == null || res.length() != 2)
                locale = Locale.getDefault();
            else
                return res;
        }catch (Exception e) {
            locale = Locale.getDefault();
        }
        return locale.getCountry();
    }

    public static String getLanuageCode() {
        String language = MainActivity.getUnityActivity().getResources().getConfiguration().locale.getLanguage();
        return language;
    }

    public static void showAlert(String title, String text, String okButton) {
    }

    public static void showConfirm(String title, String text, String yesText, String noText) {
    }

    public static void rateThisApp(String appID, String title, String info, String okButton, String noButton) {
    }

    public static void sendEmail(String toAddress, String subject, String content, String toCCAdds, String toBCCAdds, String attachment) {

    }

    public static void getSysLocation() {

    }

    public static void StartPushService() {

    }

    public static void scheduleLocalNotification(String id, String text, int delay, int badNumber, String sound, boolean bRepeat, String title, String clickAction) {

    }

    public static void clearLocalNotification(int id) {

    }

    public static void clearAllLocalNotifications() {

    }

    //Push setting
    public static void DeleteTag(String str) {
    }

    public static void SetTags(String str) {
    }

    public static void SetAlias(String str) {
    }

    //---------------------------------------------------------------
    public static boolean wasLaunchedFromNotification(){
        boolean fromNotification = MainActivity.getUnityActivity().getIntent().getBooleanExtra("fromNotification", false);
        Debug.Warning("Launched from notification : " + fromNotification);

        return fromNotification;
    }

    // 打开系统设置界面
    public static void openSystemUI(String para) {
        try {
            JSONObject json = new JSONObject(para);
            if(json.has("settings")) {
                Intent intent = new Intent(json.get("settings").toString());
                MainActivity.getUnityActivity().startActivity(intent);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //外部存储可用空间大小
    public static long GetFreeDiskSpace(){
        long availableSpace = -1L;
        try{
            Context CP = UnityApplication.getContext();
            // getExternalFilesDir can return null when external storage is unavailable. The
            // resulting exception is caught, and -1 is returned.
            String externalPath = CP.getExternalFilesDir(null).getPath();
            StatFs externalStat = new StatFs(externalPath);
            return externalStat.getAvailableBytes();
        }
        catch (Throwable e) {
            Debug.Error(e.getLocalizedMessage());
        }
        return availableSpace;
    }

    /**
     * Sends OnNotifyPushCallBack with res 0 when posting notifications is allowed and -1
     * otherwise. If the reflective lookup fails, nothing is sent.
     */
    public static void getAndroidSettingState()
    {
        Debug.Log("---------------调用安卓设置状态开始---------------");
        Context context = UnityApplication.getContext() ;
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = UnityApplication.getContext().getApplicationInfo();
        String pkg = UnityApplication.getContext().getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        boolean aBoolean = false;

        try {
            Class<?> mAppOpsManagerClass = Class.forName(AppOpsManager.class.getName());

            Method checkOpNoThrowMethod = mAppOpsManagerClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = mAppOpsManagerClass.getDeclaredField(OP_POST_NOTIFICATION);

            // OP_POST_NOTIFICATION is a static field, so the object passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);

            int n = (Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
            aBoolean = (n == AppOpsManager.MODE_ALLOWED);

            if(aBoolean)
            {
                Debug.Log("---------------yes---------------");
                try
                {
                    JSONObject json = new JSONObject();
                    json.put("Method", "OnNotifyPushCallBack");
                    json.put("res", 0);
                    Common.SendToUnity(json);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Debug.Log("---------------no---------------");
                try
                {
                    JSONObject json = new JSONObject();
                    json.put("Method", "OnNotifyPushCallBack");
                    json.put("res", -1);
                    Common.SendToUnity(json);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //去设置界面
    public static void goToSetting()
    {
        Intent intent = new Intent("android.settings.SETTINGS");
        Debug.Log("---------------系统系统系统---------------");
        MainActivity.getUnityActivity().startActivity(intent);
    }

    /**
     * API 26+ asks the notification service. Older levels ask AppOps.
     */
    public static boolean isNotifyEnabled()
    {
        Context context = UnityApplication.getContext();
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)        //8.0以上
        {
            return hasOpenNotiV26(context);
        }
        return hasOpenNotiV19(context);
    }

    public static boolean checkStoragePermission() {
        // Only READ_EXTERNAL_STORAGE is checked.
        int permission = ActivityCompat.checkSelfPermission(UnityApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permission == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    private static boolean hasOpenNotiV19(Context context)
    {
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try
        {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (Integer)opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A reflection failure here reports notifications as disabled.
        return false;
    }

    ////    -------------------------------------------------------------------------------------------------------------------------------
    private static boolean hasOpenNotiV26(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;

        try
        {
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Method sService = mNotificationManager.getClass().getDeclaredMethod("getService");
            sService.setAccessible(true);

            Object sInstance = sService.invoke(mNotificationManager);
            Method areNotificationsEnabledForPackage = sInstance.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            areNotificationsEnabledForPackage.setAccessible(true);
            return (boolean) areNotificationsEnabledForPackage.invoke(sInstance, pkg, uid);
        }
        catch (Exception e0)
        {
            // Unlike hasOpenNotiV19, a reflection failure here reports notifications as enabled.
            return true;
        }
    }

    /**
     * Records the baseline. checkNotificationPermissionChange does nothing until this has run.
     * After that, it notifies Unity only when the state differs from the last one seen.
     */
    public static void initNotificationPermissionState(){
        sLastNotificationEnabled = isNotifyEnabled();
        sNotificationPermInited = true;
    }

    private static boolean sLastNotificationEnabled = false;
    private static boolean sNotificationPermInited = false;

    public static void checkNotificationPermissionChange(){
        if(!sNotificationPermInited)
            return;
        boolean current = isNotifyEnabled();
        if(current != sLastNotificationEnabled){
            sLastNotificationEnabled = current;
            try{
                JSONObject json = new JSONObject();
                json.put("Method", "OnNotifyPushCallBack");
                // Same encoding as getAndroidSettingState: 0 means enabled, -1 means disabled.
                json.put("res", current ? 0 : -1);
                Common.SendToUnity(json);
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    public static void jump2Notification()
    {
        Intent intent = new Intent();
        // API 26+ opens the app details page. Older levels open the app notification settings,
        // identified by package and uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", UnityApplication.getContext().getApplicationContext().getPackageName(), null));
        }
        else
        {
            //API 26 以下使用应用通知设置界面
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", UnityApplication.getContext().getApplicationContext().getPackageName());
            intent.putExtra("app_uid", UnityApplication.getContext().getApplicationInfo().uid);
        }
        MainActivity.getUnityActivity().startActivity(intent);
    }

    public static String getVersionID(){
        return Build.VERSION.RELEASE;
    }

    public static int getAPILevel(){
        return Build.VERSION.SDK_INT;
    }
    //    -------------------------------------------------------------------------------------------------------------------------------
    public static void installApk(String filePath){
        ApkUtil.installApkIntent(MainActivity.getUnityActivity().getApplicationContext(), filePath);
    }

    /**
     * Progress goes out twice: as OnNotifyPushCallBack JSON, and through UnitySendMessage to
     * NativeToolkit.OnDownloadChange.
     */
    public static void DownloadChange(String progress) {
        try {
            JSONObject json = new JSONObject();
            json.put("Method", "OnNotifyPushCallBack");
            json.put("progress", String.valueOf(progress));
            Common.SendToUnity(json);
            UnityPlayer.UnitySendMessage("NativeToolkit", "OnDownloadChange", String.valueOf(progress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    -------------------------------------------------------------------------------------------------------------------------------
    public static boolean isGpsEnable() {
        LocationManager locationManager = (LocationManager) MainActivity.getUnityActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public static void openGPS() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        MainActivity.getUnityActivity().startActivityForResult(intent, 0);
    }

    public static void openAppDetailsSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package",MainActivity.getUnityActivity().getPackageName(),null));
        MainActivity.getUnityActivity().startActivityForResult(intent,10002);
        return;
    }
}
