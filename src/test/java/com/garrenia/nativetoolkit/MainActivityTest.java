/*
 * Checks that starting MainActivity through Host installs an FPApplication as the application
 * context, registers the activity, creates the SDK object, and delivers a Common call to Unity as
 * a message.
 */
package com.garrenia.nativetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dradelin.Common.Common;
import com.dradelin.util.UnityApplication;
import com.selnodex.play.FPApplication;
import com.unity3d.player.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTheSdkAndUnityCallsReachUnity() {
        // Host.start builds and starts MainActivity. The static getters asserted below read the
        // state that this start leaves behind.
        MainActivity activity = Host.start().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof FPApplication);
        assertSame(RuntimeEnvironment.getApplication(), UnityApplication.getContext());
        assertSame(activity, MainActivity.getUnityActivity());
        assertNotNull(MainActivity.getSdk());

        Common.Save2PlayerPrefs("{\"coins\":12}");
        // Host.last returns the payload of the newest message sent to the named object and method,
        // so the JSON string must arrive byte for byte unchanged.
        assertEquals("{\"coins\":12}", Host.last("SDKMgr", "Save2PlayerPrefs"));
    }
}
