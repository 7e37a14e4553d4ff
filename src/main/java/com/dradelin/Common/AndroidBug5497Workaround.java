/*
 * The constructor takes the first child of the activity's content frame and registers a
 * global-layout listener on it. After every layout pass the listener measures the window's visible
 * frame, and when that height has changed it becomes the child's layout height. Call
 * assistActivity after setContentView, because the child must already exist.
 */
package com.dradelin.Common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In full screen the window does not resize for the soft keyboard: this keeps the activity's
 * content as tall as the visible frame, so that nothing stays hidden under the keyboard.
 */
public class AndroidBug5497Workaround {
    private final View content;
    /**
     * Holds the height last applied. It starts at 0, so the first layout pass with a nonzero
     * visible height always sets it.
     */
    private int lastVisibleHeight;

    /**
     * The returned object is not kept by the caller; the listener registered on the view tree
     * holds on to it.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeToVisibleFrame);
    }

    private void resizeToVisibleFrame() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        if (visibleHeight != lastVisibleHeight) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.height = visibleHeight;
            content.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }
}
