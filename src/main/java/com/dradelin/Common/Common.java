/*
 * Routes messages from Android code to Unity through UnityPlayer.UnitySendMessage. The JSON and
 * plain-string overloads always address the receiver object and notify method named in UnityConst.
 * The JSON overload sends the object's text. Save2PlayerPrefs targets the same object but a
 * different Unity method.
 */
package com.dradelin.Common;

import com.dradelin.util.Debug;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Unity与Android交互
 */
public class Common {


    /**
     * 发送给Unity
     *
     * @param objName:  对象名称
     * @param funcName: 方法名
     * @param data:     数据 （Json格式）
     */
    public static void SendToUnity(String objName, String funcName, String data) {
        UnityPlayer.UnitySendMessage(objName, funcName, data);
    }


    /**
     * 发送消息给Unity
     **/
    public static void SendToUnity(JSONObject jsonObject) {
        // A null object, or one without the method key, is logged and dropped, and nothing reaches
        // Unity.
        if (jsonObject == null || !jsonObject.has(UnityConst.MethodKey)) {
            Debug.Error(String.format("当前Json对象找不到%s键值，回调失败！", UnityConst.MethodKey));
            return;
        }
        SendToUnity(UnityConst.UnityObjName, UnityConst.NotifyMethodName, jsonObject.toString());
    }


    /**
     * 发送消息给Unity
     *
     * @param data 数据
     **/
    public static void SendToUnity(String data) {
        SendToUnity(UnityConst.UnityObjName, UnityConst.NotifyMethodName, data);
    }


    /**
     * 保存数据PlayerPrefs
     *
     * @param data: 数据
     */
    public static void Save2PlayerPrefs(String data) {
        SendToUnity(UnityConst.UnityObjName, UnityConst.Save2PlayerPrefsMethodName, data);
    }


}
