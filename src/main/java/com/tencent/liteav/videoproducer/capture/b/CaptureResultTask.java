/*
 * Wraps a camera2 TotalCaptureResult and its CaptureRequest in a Runnable so they can be handled
 * later. When run, it passes both values, together with the owning a_2$4 callback, to
 * a_2$4.access$7200. Instances come only from the static create factory, because the constructor
 * is private.
 */
package com.tencent.liteav.videoproducer.capture.b;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

final class CaptureResultTask implements Runnable {
    private final a_2$4 owner;
    private final TotalCaptureResult result;
    private final CaptureRequest request;

    private CaptureResultTask(a_2$4 callback, TotalCaptureResult result, CaptureRequest request) {
        owner = callback;
        this.result = result;
        this.request = request;
    }

    public static Runnable create(a_2$4 callback, TotalCaptureResult result, CaptureRequest request) {
        return new CaptureResultTask(callback, result, request);
    }

    @Override
    public final void run() {
        a_2$4.access$7200(owner, result, request);
    }
}
