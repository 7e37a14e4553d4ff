/*
 * Runnable that holds an a_2 instance and an int index and passes both to a_2.access$25900 when
 * run. Instances come only from the static create factory.
 */
package com.tencent.liteav.videoproducer.capture.b;

final class CaptureTask implements Runnable {
    private final a_2 owner;
    private final int index;

    private CaptureTask(a_2 capture, int index) {
        owner = capture;
        this.index = index;
    }

    public static Runnable create(a_2 capture, int index) {
        return new CaptureTask(capture, index);
    }

    @Override
    public final void run() {
        a_2.access$25900(owner, index);
    }
}
