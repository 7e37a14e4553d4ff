// Stand-in for the screen-capture SDK's camera capturer, which no registry here serves: its
// accessor hands the index it is given on to the capturer.
package com.tencent.liteav.videoproducer.capture.b;

public class a_2 {
    public int lastIndex = -1;

    private void a(int index) {
        lastIndex = index;
    }

    static void access$25900(a_2 owner, int index) {
        owner.a(index);
    }
}
