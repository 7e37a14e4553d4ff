// Stand-in for the screen-capture SDK's capture-session callback, which no registry here serves:
// its accessor hands the capture result and request on to the callback.
package com.tencent.liteav.videoproducer.capture.b;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public class a_2$4 {
    public TotalCaptureResult lastResult;
    public CaptureRequest lastRequest;

    private void a(TotalCaptureResult result, CaptureRequest request) {
        lastResult = result;
        lastRequest = request;
    }

    static void access$7200(a_2$4 owner, TotalCaptureResult result, CaptureRequest request) {
        owner.a(result, request);
    }
}
