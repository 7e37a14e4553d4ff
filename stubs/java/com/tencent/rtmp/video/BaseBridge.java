// Stand-in for the screen-capture SDK's logging bridge, which no registry here serves.
package com.tencent.rtmp.video;

import android.util.Log;

public class BaseBridge {
    public static void printLog(String tag, String message) {
        Log.i(tag, message);
    }
}
