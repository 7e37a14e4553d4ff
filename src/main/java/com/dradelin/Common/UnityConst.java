/*
 * String constants naming the Unity receiver object, its entry methods and the values used in
 * messages sent to it. Common reads UnityObjName, NotifyMethodName, MethodKey and
 * Save2PlayerPrefsMethodName to address every message. The other constants are method and callback
 * names kept as plain strings.
 */
package com.dradelin.Common;

/**
 * 接口名称
 */
public class UnityConst {
    /**
     * Values are compared as plain strings, so their exact spelling and case count, for example
     * "InitSDk".
     */
    public static final String InitSDKMethodName = "InitSDk";
    public static final String LoginMethodName = "Login";
    public static final String PayMethodName = "Pay";
    public static final String LogoutMethodName = "Logout";
    public static final String ExitMethodName = "Exit";



    public static final String AddImageToGallery = "AddImageToGallery";
    public static final String ProductListMethodName = "ProductList";



    /**
     * 方法名
     */
    public static final String UnityObjName = "SDKMgr";
    /**
     * With UnityObjName, this is the Unity object and method pair that every Common.SendToUnity
     * overload except the three-argument one calls.
     */
    public static final String NotifyMethodName = "AndroidNotifyHandle";
    /**
     * JSON key that Common.SendToUnity(JSONObject) requires. SdkBase also uses it to carry the
     * callback name, such as "OnLiveChatVisible".
     */
    public static final String MethodKey = "Method";
    public static final String IAPMethodName = "IAP";
    /**
     * Unity method called by Common.Save2PlayerPrefs, on the same UnityObjName receiver.
     */
    public static final String Save2PlayerPrefsMethodName = "Save2PlayerPrefs";
    public static final String IAPConsume = "IAPConsume";
    public static final String PersimissionDenied = "PersimissionDenied";
    public static final String RecordPersimission = "RecordPersimission";

    public static final String ShareMethodName = "Share";

    public static final String DownloadChange = "OnDownloadChange";
    public static final String BatteryChange = "OnBatteryChange";
    public static final String WifiChange = "OnWifiChange";
    public static final String GetLocation = "OnGetLocation";
    public static final String FacebookShareCalllback = "FacebookShareCalllback";
    public static final String FacebookVideoShareFail = "FacebookVideoShareFail";

    public static final String GoogleLoginCallback = "GoogleLoginCallback";
    public static final String GoogleLoginFail = "GoogleLoginFail";
    public static final String GoogleLogoutCallback = "GoogleLogoutCallback";
    public static final String NotifyPush = "OnNotifyPushCallBack";
    public static final String DeepLinkNotify = "DeepLinkNotify";

    public static final String LocationCallback = "LocationCallback";


}
