/*
 * Exercises NativeToolKitCtr's static bridge calls against a MainActivity that Host starts under
 * Robolectric. The tests check return values, the activities started, and the dialogs, alarms and
 * notifications created, as well as the messages sent back to Unity. Each test gets a fresh
 * activity from the @Before method. Results that the code delivers through broadcasts or dialog
 * callbacks are only read after the main looper is idled. Host.lastNotify returns the newest JSON
 * sent for an event name, or null if there is none. Host.count gives the number of messages so
 * far, so an unchanged count proves that nothing was sent.
 */
package com.garrenia.nativetoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeToolKitCtrTest {
    /**
     * Kept so that tests can pause and resume the activity and watch what the bridge does across
     * lifecycle changes.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // These flags are static, so they keep their values from one test to the next within a
        // run. Clearing them before each start means every test begins with them false, whatever
        // an earlier test left behind.
        NativeToolKitCtr.initedBattery = false;
        NativeToolKitCtr.initedWifi = false;
        controller = Host.start();
        main = controller.get();
    }

    /**
     * Pops the next intent started from main, or returns null when none was started. Each call
     * consumes one intent, so calls must follow the order in which the code under test started
     * activities.
     */
    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Grants on the application, so that permission checks made through either the activity or the
     * application context see the grant.
     */
    private void grant(String... permissions) {
        shadowOf(main.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void deviceIds() {
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", NativeToolKitCtr.getAndroidID());
        assertEquals("", NativeToolKitCtr.getIMEICode());
        // With no phone-state permission the IMEI is the empty string, and the device ID falls
        // back to the Android ID set above.
        assertEquals("a1b2c3d4", NativeToolKitCtr.getDeviceID());

        // Both the standard and the privileged phone-state permission are granted before the IMEI
        // is set. Once the IMEI is readable, it takes precedence over the Android ID for the
        // device ID.
        grant(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE");
        shadowOf((TelephonyManager) main.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        assertEquals("356938035643809", NativeToolKitCtr.getIMEICode());
        assertEquals("356938035643809", NativeToolKitCtr.getDeviceID());
    }

    @Test
    public void batteryAndWifiReachUnityAndPauseWithTheActivity() throws Exception {
        // The broadcasts are sticky, so the receivers registered by initBattery and initWifi get
        // the current state as soon as they register. Level 30 out of scale 60 is reported as 30 *
        // 100 / 60 = 50 percent.
        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        main.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        NativeToolKitCtr.initBattery();
        NativeToolKitCtr.initWifi();
        // Receiver callbacks run on the main looper, so nothing reaches Unity until it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(50, Host.lastNotify("OnBatteryChange").getInt("battery"));
        assertTrue(Host.lastNotify("OnWifiChange").getBoolean("enabled"));

        // While paused, a non-sticky Wi-Fi change must send no message at all. The unchanged count
        // checks that the receivers are not active during the pause.
        controller.pause();
        int before = Host.count();
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ShadowLooper.idleMainLooper();
        assertEquals(before, Host.count());

        // The disabled state is made sticky before resume, so the receivers registered again on
        // resume see it at once. The report then carries both the raw state and enabled false,
        // while the battery value stays at 50.
        main.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        controller.resume();
        ShadowLooper.idleMainLooper();
        JSONObject wifi = Host.lastNotify("OnWifiChange");
        assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getInt("state"));
        assertFalse(wifi.getBoolean("enabled"));
        assertEquals(50, Host.lastNotify("OnBatteryChange").getInt("battery"));
    }

    @Test
    public void contactsSkipRowsWithoutANumber() throws Exception {
        // The middle row has an empty number and is skipped, leaving two contacts. Keys count only
        // the rows that were kept, so Cy is stored under "1", not under "2".
        RoboCursor rows = new RoboCursor();
        rows.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER));
        rows.setResults(new Object[][] {{"Ada", "0101"}, {"Bob", ""}, {"Cy", "0303"}});
        shadowOf(main.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows);
        JSONObject contacts = new JSONObject(NativeToolKitCtr.getContact());
        assertEquals(2, contacts.length());
        assertEquals("Cy", contacts.getJSONObject("1").getString("name"));
        assertEquals("0303", contacts.getJSONObject("1").getString("number"));
    }

    @Test
    public void smsComposerAndSystemScreens() {
        // The JSON number becomes an smsto: URI on an ACTION_SENDTO intent, and the content
        // becomes the sms_body extra.
        NativeToolKitCtr.openPhoneMessage("{\"number\":\"5550100\",\"content\":\"hello\"}");
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        // Input that is not JSON starts no activity, and no exception reaches the caller.
        NativeToolKitCtr.openPhoneMessage("not json");
        assertNull(nextStarted());

        // The value of the settings field is used directly as the intent action.
        NativeToolKitCtr.openSystemUI("{\"settings\":\"android.settings.WIFI_SETTINGS\"}");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        NativeToolKitCtr.goToSetting();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        NativeToolKitCtr.jump2Notification();
        // Notification settings are reached through this app's own details page, so the data URI
        // carries the package name.
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.ellania.pro", details.getDataString());
        NativeToolKitCtr.openAppDetailsSetting();
        // This screen is the only one here started for a result, and it uses request code 10002.
        assertEquals(10002, shadowOf(main).getNextStartedActivityForResult().requestCode);
        NativeToolKitCtr.openGPS();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void saveToGalleryBothForms() throws Exception {
        // A few bytes are enough to make the file exist. addImageToGallery returns 0 when the path
        // exists and -1 when it does not.
        File image = new File(main.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        assertEquals(0, NativeToolKitCtr.addImageToGallery(image.getPath()));
        assertEquals(-1, NativeToolKitCtr.addImageToGallery(image.getPath() + ".missing"));

        // V2 returns nothing. It reports the outcome as an AddImageToGallery notification whose
        // res is 0 or -1, with the info text "File not found" for a missing path.
        NativeToolKitCtr.addImageToGalleryV2(image.getPath(), "Shot");
        assertEquals(0, Host.lastNotify("AddImageToGallery").getInt("res"));
        NativeToolKitCtr.addImageToGalleryV2("/nowhere/shot.png", "Shot");
        JSONObject missing = Host.lastNotify("AddImageToGallery");
        assertEquals(-1, missing.getInt("res"));
        assertEquals("File not found", missing.getString("info"));
    }

    @Test
    public void localeLanguageVersionAndDisk() {
        // With no SIM country set, the locale comes from the default locale's country. Once the
        // SIM reports a country, that value is returned as given, in lower case here.
        assertEquals("US", NativeToolKitCtr.getLocale());
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
        assertEquals("jp", NativeToolKitCtr.getLocale());
        assertEquals("en", NativeToolKitCtr.getLanuageCode());
        // API level 35 corresponds to Android release "15", so these two expected values change
        // together with the runner's SDK level.
        assertEquals(35, NativeToolKitCtr.getAPILevel());
        assertEquals("15", NativeToolKitCtr.getVersionID());

        // Registers 1000 total, 500 free and 250 available blocks for the external files folder.
        // The expected result is 250 available blocks times the block size, so the 250 blocks that
        // are free but unavailable are not counted.
        ShadowStatFs.registerStats(main.getExternalFilesDir(null), 1000, 500, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, NativeToolKitCtr.GetFreeDiskSpace());
        assertFalse(NativeToolKitCtr.checkStoragePermission());
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(NativeToolKitCtr.checkStoragePermission());
    }

    @Test
    public void dialogsSendTheButtonPressed() throws Exception {
        // Every dialog reports the pressed button to Unity through OnDialogComplete once the
        // looper runs. The negative button gives "no", the positive gives "yes", and the single
        // button of showAlert gives "ok".
        NativeToolKitCtr.showConfirm("Quit?", "Progress is saved.", "Quit", "Stay");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Progress is saved.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("no", Host.lastNotify("OnDialogComplete").getString("button"));

        NativeToolKitCtr.showConfirm("Quit?", "Progress is saved.", "Quit", "Stay");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("yes", Host.lastNotify("OnDialogComplete").getString("button"));

        NativeToolKitCtr.showAlert("Done", "Saved.", "OK");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ok", Host.lastNotify("OnDialogComplete").getString("button"));

        // The rate dialog's positive button opens the market details page for the given package id
        // and also reports "yes" through OnRateComplete.
        NativeToolKitCtr.rateThisApp("com.ellania.pro", "Rate us", "Enjoying it?", "Rate", "Later");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=com.ellania.pro"), nextStarted().getData());
        assertEquals("yes", Host.lastNotify("OnRateComplete").getString("button"));
    }

    @Test
    public void emailWithRecipientsAndAttachment() throws Exception {
        File log = new File(main.getCacheDir(), "log.txt");
        new FileOutputStream(log).close();
        // Recipient lists are comma-separated and split into arrays, and an empty BCC becomes an
        // empty array rather than one empty address. The attachment path under the cache folder is
        // turned into a content URI through the file provider's cache path.
        NativeToolKitCtr.sendEmail("a@x.org,b@x.org", "Bug", "It broke", "c@x.org", "", log.getPath());
        // The started intent is a chooser, and the mail intent itself travels in its EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_BCC).length);
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("content://com.ellania.pro.fileprovider/cache/log.txt",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void locationAndGps() throws Exception {
        // Without location permission the result has res -1. With permission but no known fix,
        // info is "No location". Once a last known network fix exists, it is reported with res 0
        // and its coordinates.
        NativeToolKitCtr.getSysLocation();
        assertEquals(-1, Host.lastNotify("OnGetLocation").getInt("res"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        NativeToolKitCtr.getSysLocation();
        assertEquals("No location", Host.lastNotify("OnGetLocation").getString("info"));

        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        NativeToolKitCtr.getSysLocation();
        JSONObject location = Host.lastNotify("OnGetLocation");
        assertEquals(0, location.getInt("res"));
        assertEquals(51.5, location.getDouble("latitude"), 1e-9);

        // isGpsEnable follows the enabled flag of the GPS provider alone, even while a network fix
        // exists.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(NativeToolKitCtr.isGpsEnable());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(NativeToolKitCtr.isGpsEnable());
    }

    @Test
    public void localNotificationsScheduleFireOpenAndClear() {
        AlarmManager alarms = (AlarmManager) main.getApplication().getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // The id becomes the notification id and the delay in seconds sets the trigger time. The
        // count becomes the notification number, and the boolean makes the second alarm repeat at
        // its delay, so 3600 s gives an interval of 3 600 000 ms.
        NativeToolKitCtr.scheduleLocalNotification("7", "Your energy is full", 60, 3, "default", false, "Energy", "OPEN_SHOP");
        NativeToolKitCtr.scheduleLocalNotification("8", "Daily reward", 3600, 1, "", true, "Reward", "");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        // The trigger must fall 60 s after now, with up to 10 s allowed for the time the test
        // itself takes.
        assertTrue(alarm.getTriggerAtMs() >= now + 60_000 && alarm.getTriggerAtMs() < now + 70_000);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(3_600_000, shadowOf(alarms).getScheduledAlarms().get(1).getIntervalMs());

        // The alarm's saved intent is handed straight to the receiver, just as firing the alarm
        // would deliver it.
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationReceiver().onReceive(main.getApplication(), fire);
        NotificationManager notifications = (NotificationManager) main.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Energy", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your energy is full", shadowOf(posted).getContentText().toString());
        assertEquals(3, posted.number);

        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // Opening the posted notification launches MainActivity with its content intent, after
        // which wasLaunchedFromNotification reports true.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(NativeToolKitCtr.wasLaunchedFromNotification());
        assertNotNull(launched);

        // Clearing id 7 removes both its posted notification and its alarm, leaving only the
        // repeating alarm. Clearing all then removes that one too.
        NativeToolKitCtr.clearLocalNotification(7);
        assertNull(shadowOf(notifications).getNotification(7));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        NativeToolKitCtr.clearAllLocalNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void notificationPermissionStateAndChanges() throws Exception {
        // Before the state is initialised, and while it is unchanged, checking sends no
        // notification.
        NativeToolKitCtr.checkNotificationPermissionChange();
        assertNull(Host.lastNotify("OnNotifyPushCallBack"));
        boolean enabled = NativeToolKitCtr.isNotifyEnabled();
        NativeToolKitCtr.initNotificationPermissionState();
        NativeToolKitCtr.checkNotificationPermissionChange();
        assertNull(Host.lastNotify("OnNotifyPushCallBack"));
        // As if the state seen last had been the other one: the change is reported once.
        ReflectionHelpers.setStaticField(NativeToolKitCtr.class, "sLastNotificationEnabled", !enabled);
        NativeToolKitCtr.checkNotificationPermissionChange();
        // The report has res 0 when notifications are now enabled and -1 when they are disabled.
        // The check that follows sends nothing, which shows that the remembered state was updated
        // by the first report.
        assertEquals(enabled ? 0 : -1, Host.lastNotify("OnNotifyPushCallBack").getInt("res"));
        int sent = Host.count();
        NativeToolKitCtr.checkNotificationPermissionChange();
        assertEquals(sent, Host.count());

        // getAndroidSettingState reports the app-op mode for posting notifications. The default
        // allowed mode gives res 0, and MODE_IGNORED gives -1.
        NativeToolKitCtr.getAndroidSettingState();
        assertEquals(0, Host.lastNotify("OnNotifyPushCallBack").getInt("res"));
        AppOpsManager appOps = (AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, main.getApplicationInfo().uid, main.getPackageName(), AppOpsManager.MODE_IGNORED);
        NativeToolKitCtr.getAndroidSettingState();
        assertEquals(-1, Host.lastNotify("OnNotifyPushCallBack").getInt("res"));
    }

    @Test
    public void installApkAndDownloadProgress() throws Exception {
        // An APK in the external files folder is exposed through the file provider's
        // external_files path, and the installer gets read permission on that URI. The intent is
        // started from the application context, so it is read from the application's shadow rather
        // than the activity's.
        File apk = new File(main.getExternalFilesDir(null), "update.apk");
        new FileOutputStream(apk).close();
        NativeToolKitCtr.installApk(apk.getPath());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ellania.pro.fileprovider/external_files/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The progress string passes through unchanged, both inside a notification and as a direct
        // OnDownloadChange message.
        NativeToolKitCtr.DownloadChange("0.75");
        assertEquals("0.75", Host.lastNotify("OnNotifyPushCallBack").getString("progress"));
        assertEquals("0.75", Host.last("NativeToolkit", "OnDownloadChange"));
    }

    @Test
    public void foregroundServicePostsItsOngoingNotification() {
        // Creating the service is enough to put it in the foreground with notification id 1024,
        // flagged so it cannot be cleared. Destroying the service ends the foreground state.
        ServiceController<MyForegroundService> service = Robolectric.buildService(MyForegroundService.class).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1024, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Security", shadowOf(notification).getContentTitle().toString());
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
