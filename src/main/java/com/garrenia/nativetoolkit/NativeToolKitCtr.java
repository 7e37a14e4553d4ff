/*
 * Gives Unity scripts static entry points into Android: device and locale queries, broadcast
 * receivers for battery and Wi-Fi, pickers, dialogs, mail and SMS, location, alarms for local
 * notifications, settings screens and storage and notification checks. Results return in one of
 * two ways: as plain return values, or as a JSONObject whose "Method" key names the callback,
 * handed to Common.SendToUnity. Those JSON replies usually carry "res" 0 for success and a
 * negative code for failure. Most calls work through MainActivity.getUnityActivity or
 * UnityApplication.getContext. State lives in static fields: the current receivers, the last
 * picker requests and the notification-permission baseline. Register methods therefore drop any
 * earlier receiver first, and permission-change checks stay silent until the baseline is set.
 */
package com.garrenia.nativetoolkit;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.dradelin.Common.Common;
import com.dradelin.Common.UnityConst;
import com.dradelin.down.ApkUtil;
import com.dradelin.util.BitmapUtil;
import com.dradelin.util.Debug;
import com.dradelin.util.UnityApplication;
import com.dradelin.util.Util;
import com.garrenia.nativetoolkit.ucrop.PhotoCropActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeToolKitCtr {
    /**
     * Used only by the instance() accessor; every other method is static and never reads it.
     */
    private static NativeToolKitCtr _instance;
    /**
     * Each field holds the one registered receiver of its kind, or null when none is registered.
     * Keeping the reference lets the next registration unregister it first.
     */
    private static BatteryReceiver batteryReceiver;
    private static WifiReceiver wifiReceiver;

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

    /**
     * Set to true by initBattery and initWifi; nothing in this class resets them.
     */
    public static boolean initedBattery = false;
    public static boolean initedWifi = false;

    // 初始化电池发送广播
    public static void initBattery(){
        initedBattery = true;
        registBatteryReceiver();
    }

    // 获取电量百分比
    public static void getBattery(){
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering again delivers the last
        // battery intent at once. That makes this call report the current level on demand.
        unregistBatteryReceiver();
        registBatteryReceiver();
    }

    public static void registBatteryReceiver(){
        //实例化广播接收器过滤器并接收广播信息
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);//电量变化

        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);// 接收电池信息改变的广播
        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);// 接收电池电量过低的广播信息
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);//接收电池电量恢复正常的广播信息
        // Unregistering first keeps at most one battery receiver registered. Otherwise a repeated
        // call would overwrite the field and lose the reference to a receiver that is still
        // registered.
        unregistBatteryReceiver();
        batteryReceiver = new BatteryReceiver();
        MainActivity.getUnityActivity().registerReceiver(batteryReceiver, batteryFilter);//注册广播接收器
    }

    //注销广播接收器
    public static void unregistBatteryReceiver(){

        // Clearing the field after unregistering means a second call returns here. That matters
        // because unregisterReceiver throws IllegalArgumentException for a receiver that is no
        // longer registered.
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
        // WIFI_STATE_CHANGED_ACTION is sticky, so the receiver gets the current state at once.
        unregistWifiReceiver();
        wifiReceiver = new WifiReceiver();
        MainActivity.getUnityActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public static void unregistWifiReceiver() {
        if (wifiReceiver == null) {
            return;
        }
        MainActivity.getUnityActivity().unregisterReceiver(wifiReceiver);
        wifiReceiver = null;
    }

    // 获取Wifi状态
    public static void getWifiState() {
        // Same re-registration as getBattery, so the sticky Wi-Fi state intent reaches a fresh
        // receiver immediately.
        unregistWifiReceiver();
        registWifiReceiver();
    }

    /**
     * Reads every phone row from the contacts provider into a JSON object keyed by running index.
     * Rows with an empty number are skipped and use up no index, so rows (A, 123), (B, empty), (C,
     * 456) give {"0":{"name":"A","number":"123"},"1":{"name":"C","number":"456"}}. An exception
     * inside the loop yields an empty string instead.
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
                // String.valueOf turns a missing display name into the text "null" rather than
                // dropping the key.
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

    /**
     * Opens the messaging app addressed to the "number" value with "content" as the draft body.
     * Both keys must be present; if either is missing, both stay empty and the composer opens
     * blank. Unparseable JSON is only logged and nothing opens.
     */
    public static void openPhoneMessage(String para){

        try {
            JSONObject json = new JSONObject(para);

            String number = "";
            String content = "";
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

    /**
     * Saves the file to the gallery as addImageToGalleryV2 does: 0 saved, -1 missing file, -2 error.
     */
    public static int addImageToGallery(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1;
        }
        try {
            // The gallery entry takes the file's own name, while addImageToGalleryV2 lets the
            // caller pass a display name.
            BitmapUtil.saveImageToGallery(MainActivity.getUnityActivity(), filePath, file.getName());
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Returns nothing; the finally block sends the JSON on every path. res is 0 when saved, -1
     * when the file is missing and -2 on an exception, with "info" holding the reason.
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
            // "Method" is put again in case the exception came from the first put, before the key
            // existed.
            try {
                json.put("Method", "AddImageToGallery");
                json.put("res", -2);
                json.put("info", e.toString());
            } catch (JSONException jo) {
                jo.printStackTrace();
            }
        } finally {
            Common.SendToUnity(json);
        }
    }

    /**
     * Keeps the last gallery request so pickImageFromGalleryPermmison can repeat it with the same
     * size parameters.
     */
    private static String galleryJson = "";

    public static void pickImageFromGallery(String para) {
        Debug.Warning("Select image from gallery");
        galleryJson = para;
        picSelect(para, 0);
    }

    public static void pickImageFromGalleryPermmison() {
        pickImageFromGallery(galleryJson);
    }
    /**
     * Keeps the last camera request. While CAMERA is not granted, takeCameraShot only asks for it
     * (request code 10003) and returns; takeCameraShotPermmison later replays the saved parameters
     * through the same check.
     */
    private static String cameraJson = "";
    public static void takeCameraShot(String para) {
        Debug.Warning("Open camera");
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

    /**
     * Starts PhotoCropActivity with the action code and, when valid, the requested output size.
     * Width and height are passed only if both are positive or both are negative. For example,
     * _width 200 and _height 100 pass both, while _width 200 and _height 0, or a missing key, pass
     * neither. In that case PhotoCropActivity gets no size extras.
     */
    static void picSelect(String para, int action) {
        try {
            JSONObject json = new JSONObject(para);
            int h=0, w=0;
            if(json.has("_height") && json.has("_width")) {
                h = Integer.parseInt(json.get("_height").toString());
                w = Integer.parseInt(json.get("_width").toString());
            }
            Intent intent = new Intent(MainActivity.getUnityActivity(), PhotoCropActivity.class);
            intent.putExtra("action", action);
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
     * Prefers the SIM's two-letter country code, returned as the telephony service gives it (for
     * example "us"). A missing or malformed value, or any exception such as a device without
     * telephony, falls back to the default locale's country, for example "US".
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
        // Reads the locale of the activity's resource configuration, which can differ from
        // Locale.getDefault.
        String language = MainActivity.getUnityActivity().getResources().getConfiguration().locale.getLanguage();
        return language;
    }

    /** Sends the button pressed in a dialog to Unity under the given method. */
    private static void sendButton(String method, String button) {
        try {
            JSONObject json = new JSONObject();
            json.put("Method", method);
            json.put("button", button);
            Common.SendToUnity(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a native dialog on the UI thread. The positive button runs onYes, when given, and sends
     * yesButton under method; the negative one, when there is one, sends "no".
     */
    private static void showDialog(String title, String text, String yesText, String noText,
                                   final String method, final String yesButton, final Runnable onYes) {
        final Activity activity = MainActivity.getUnityActivity();
        // Dialogs must be created on the UI thread, while these public methods may be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because the dialog cannot be cancelled, back presses and outside taps do not
                // close it. It closes only through a button, and each button sends its reply.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onYes != null) {
                                    onYes.run();
                                }
                                // onYes runs before the reply is sent, so for a rating the store
                                // page is opened before OnRateComplete reaches Unity.
                                sendButton(method, yesButton);
                            }
                        });
                // A null noText gives a one-button dialog, which is how showAlert calls it.
                if (noText != null) {
                    builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendButton(method, "no");
                        }
                    });
                }
                builder.show();
            }
        });
    }

    // Results go to Unity as OnDialogComplete with button "ok", "yes" or "no".
    public static void showAlert(String title, String text, String okButton) {
        showDialog(title, text, okButton, null, "OnDialogComplete", "ok", null);
    }

    public static void showConfirm(String title, String text, String yesText, String noText) {
        showDialog(title, text, yesText, noText, "OnDialogComplete", "yes", null);
    }

    // Rating opens the store page of appID; Unity gets OnRateComplete with button "yes" or "no".
    public static void rateThisApp(final String appID, String title, String info, String okButton, String noButton) {
        showDialog(title, info, okButton, noButton, "OnRateComplete", "yes", new Runnable() {
            @Override
            public void run() {
                Activity activity = MainActivity.getUnityActivity();
                try {
                    // The market: scheme opens the store app. When nothing handles it,
                    // ActivityNotFoundException switches to the store's web page for the same id.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appID)));
                }
            }
        });
    }

    /** Addresses are comma-separated; the attachment, when given, goes through this app's FileProvider. */
    public static void sendEmail(String toAddress, String subject, String content, String toCCAdds, String toBCCAdds, String attachment) {
        Activity activity = MainActivity.getUnityActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // Null or empty fields become empty arrays rather than a single empty address. "a,b"
        // becomes two entries, and spaces after commas are kept as part of the address.
        intent.putExtra(Intent.EXTRA_EMAIL, TextUtils.isEmpty(toAddress) ? new String[0] : toAddress.split(","));
        intent.putExtra(Intent.EXTRA_CC, TextUtils.isEmpty(toCCAdds) ? new String[0] : toCCAdds.split(","));
        intent.putExtra(Intent.EXTRA_BCC, TextUtils.isEmpty(toBCCAdds) ? new String[0] : toBCCAdds.split(","));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (!TextUtils.isEmpty(attachment)) {
            // The authority must match the FileProvider declared as packageName + ".fileprovider",
            // and the file must lie under one of its configured paths; otherwise getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(attachment));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen mail app open the content URI of the attachment.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser, titled with the subject, asks the user each time which app sends the mail.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Sends OnGetLocation with res 0, latitude and longitude of the last known location, or res -1
     * and the reason when there is no permission or no location.
     */
    public static void getSysLocation() {
        Activity activity = MainActivity.getUnityActivity();
        try {
            JSONObject json = new JSONObject();
            json.put("Method", UnityConst.GetLocation);
            Location location = null;
            // Either fine or coarse permission is enough; -1 is reported only when both are
            // missing.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                json.put("res", -1);
                json.put("info", "No location permission");
            } else {
                LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // GPS is asked first and the network provider only when GPS has no cached fix.
                // getLastKnownLocation returns a stored fix without requesting a new one, so the
                // result may be old or null.
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (location == null) {
                        location = manager.getLastKnownLocation(provider);
                    }
                }
                json.put("res", location == null ? -1 : 0);
                if (location == null) {
                    json.put("info", "No location");
                } else {
                    json.put("latitude", location.getLatitude());
                    json.put("longitude", location.getLongitude());
                }
            }
            Common.SendToUnity(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void StartPushService() {

    }

    private static final String NOTIFICATION_PREFS = "local_notifications";

    /**
     * Builds the alarm's broadcast with the notification id as request code. PendingIntents match
     * on request code and target, not extras, so clearLocalNotification can rebuild an equal one
     * with null extras and cancel the alarm. FLAG_UPDATE_CURRENT makes rescheduling an id replace
     * its extras, and FLAG_IMMUTABLE is required from API 31.
     */
    private static PendingIntent notificationAlarm(Context context, int id, Intent extras) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The ids scheduled and not cleared are kept, so that clearAllLocalNotifications can cancel their alarms. */
    private static void keepScheduledId(Context context, int id, boolean scheduled) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so changes go to a copy that is
        // then stored.
        Set<String> ids = new HashSet<>(prefs.getStringSet("ids", new HashSet<String>()));
        if (scheduled) {
            ids.add(String.valueOf(id));
        } else {
            ids.remove(String.valueOf(id));
        }
        prefs.edit().putStringSet("ids", ids).apply();
    }

    /** Posts the notification delay seconds from now, and every delay seconds after when bRepeat; id is a number. */
    public static void scheduleLocalNotification(String id, String text, int delay, int badNumber, String sound, boolean bRepeat, String title, String clickAction) {
        Context context = UnityApplication.getContext();
        int notificationId = Integer.parseInt(id);
        Intent extras = new Intent().putExtra("id", notificationId).putExtra("text", text).putExtra("title", title)
                .putExtra("badge", badNumber).putExtra("sound", sound).putExtra("clickAction", clickAction);
        PendingIntent alarm = notificationAlarm(context, notificationId, extras);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // delay is in seconds and is multiplied by 1000L so the product is a long. With delay 60,
        // the first post is 60000 ms from now and, with bRepeat, every 60000 ms after. In int
        // arithmetic, delay 3000000 would give 3000000000, beyond the int range.
        long at = System.currentTimeMillis() + delay * 1000L;
        if (bRepeat) {
            // From API 19 both set and setRepeating are inexact, so the system may deliver later
            // than the requested time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at, delay * 1000L, alarm);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, alarm);
        }
        // Recording the id lets clearAllLocalNotifications find this alarm later.
        keepScheduledId(context, notificationId, true);
    }

    /**
     * Cancels the pending alarm, the shown notification with the same id and the stored id. An id
     * that was never scheduled goes through the same steps harmlessly.
     */
    public static void clearLocalNotification(int id) {
        Context context = UnityApplication.getContext();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(notificationAlarm(context, id, null));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        keepScheduledId(context, id, false);
    }

    public static void clearAllLocalNotifications() {
        Context context = UnityApplication.getContext();
        // clearLocalNotification stores a new copy of the id set, so the set being iterated is not
        // changed during the loop. cancelAll afterwards also removes shown notifications whose ids
        // were never recorded.
        for (String id : context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE).getStringSet("ids", new HashSet<String>())) {
            clearLocalNotification(Integer.parseInt(id));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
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
        // Reads the extra from the intent that launched the activity; false when it is absent.
        boolean fromNotification = MainActivity.getUnityActivity().getIntent().getBooleanExtra("fromNotification", false);
        Debug.Warning("Launched from notification : " + fromNotification);

        return fromNotification;
    }

    // 打开系统设置界面
    public static void openSystemUI(String para) {
        try {
            JSONObject json = new JSONObject(para);
            if(json.has("settings")) {
                // The "settings" value is used as the intent action, for example
                // Settings.ACTION_WIFI_SETTINGS.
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
        // Stays -1 when anything fails. getExternalFilesDir returns null when shared storage is
        // unavailable, and the resulting exception lands in the catch.
        long availableSpace = -1L;
        try{
            Context context = UnityApplication.getContext();
            String externalPath = context.getExternalFilesDir(null).getPath();
            StatFs externalStat = new StatFs(externalPath);
            return externalStat.getAvailableBytes();
        }
        catch (Throwable e) {
            Debug.Error(e.getLocalizedMessage());
        }
        return availableSpace;
    }

    /**
     * Asks AppOpsManager, through reflection, whether this app's uid and package may post
     * notifications. It sends OnNotifyPushCallBack with res 0 when the mode is MODE_ALLOWED and -1
     * otherwise. If a reflective step fails, nothing is sent.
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

            // The field is static, so Field.get does not use its argument.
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
        // Opens the main settings screen, not the app's own page.
        Intent intent = new Intent("android.settings.SETTINGS");
        Debug.Log("---------------系统系统系统---------------");
        MainActivity.getUnityActivity().startActivity(intent);
    }

    /**
     * Uses hasOpenNotiV26 on API 26 and later, and the AppOps check before that.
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
        // Checks only READ_EXTERNAL_STORAGE.
        int permission = ActivityCompat.checkSelfPermission(UnityApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permission == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Same AppOps check as getAndroidSettingState, but the answer is returned. Any reflection
     * failure returns false.
     */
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
            return true;
        }
    }

    /**
     * Sets the baseline; checkNotificationPermissionChange stays silent until this has run.
     */
    public static void initNotificationPermissionState(){
        sLastNotificationEnabled = isNotifyEnabled();
        sNotificationPermInited = true;
    }

    private static boolean sLastNotificationEnabled = false;
    private static boolean sNotificationPermInited = false;

    /**
     * Sends OnNotifyPushCallBack only when the state differs from the last one seen, then makes it
     * the new baseline. For example, with baseline false, enabling notifications sends res 0 once;
     * the next call with notifications still on sends nothing.
     */
    public static void checkNotificationPermissionChange(){
        if(!sNotificationPermInited)
            return;
        boolean current = isNotifyEnabled();
        if(current != sLastNotificationEnabled){
            sLastNotificationEnabled = current;
            try{
                JSONObject json = new JSONObject();
                json.put("Method", "OnNotifyPushCallBack");
                json.put("res", current ? 0 : -1);
                Common.SendToUnity(json);
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    public static void jump2Notification()
    {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From 8.0 this opens the app's details page, from which the user reaches its
            // notification settings.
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
        // Returns the release name (for example "13"); getAPILevel gives the number (for example
        // 33).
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
     * Reports progress twice. The first path is a JSON message with Method OnNotifyPushCallBack
     * and a "progress" key but no "res", which tells it apart from permission replies. The second
     * is UnitySendMessage to the object "NativeToolkit", method OnDownloadChange.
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
        // Checks only the GPS provider; with only network location on, this returns false.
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
        // Request code 0; any result returns to the activity's onActivityResult.
        MainActivity.getUnityActivity().startActivityForResult(intent, 0);
    }

    public static void openAppDetailsSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package",MainActivity.getUnityActivity().getPackageName(),null));
        // Request code 10002 marks the return from the app details page in the activity's
        // onActivityResult.
        MainActivity.getUnityActivity().startActivityForResult(intent,10002);
        return;
    }
}
