/*
 * Checks that CaptureTask and CaptureResultTask, when run, pass the arguments they were created
 * with to the object they were created for. The test reads lastIndex, lastResult and lastRequest
 * to see what arrived, and compares the result and request by identity.
 */
package com.tencent.liteav.videoproducer.capture.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class CaptureTasksTest {

    @Test
    public void tasksHandWhatTheyWereGivenToTheirOwner() throws Exception {
        a_2 capture = new a_2();
        CaptureTask.create(capture, 7).run();
        assertEquals(7, capture.lastIndex);

        a_2$4 callback = new a_2$4();
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
        // The request comes from CaptureRequest's declared no-argument constructor, opened by
        // reflection, because only its identity matters.
        Constructor<CaptureRequest> emptyRequest = CaptureRequest.class.getDeclaredConstructor();
        emptyRequest.setAccessible(true);
        CaptureRequest request = emptyRequest.newInstance();
        CaptureResultTask.create(callback, result, request).run();
        assertSame(result, callback.lastResult);
        assertSame(request, callback.lastRequest);
    }
}
