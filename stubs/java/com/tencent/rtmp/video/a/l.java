// Stand-in for the screen-capture SDK's Runnable that ends every session of a manager once its
// MediaProjection stops.
package com.tencent.rtmp.video.a;

final class l implements Runnable {
    private final f owner;

    private l(f owner) {
        this.owner = owner;
    }

    static Runnable a(f owner) {
        return new l(owner);
    }

    @Override
    public void run() {
        ProjectionCallback.notifySessionEnded(owner);
    }
}
