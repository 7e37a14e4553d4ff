/*
 * Exercises FPsdk and Common through MainActivity under Robolectric: vibration, notification
 * permission, the live-chat result, Google sign-in and messages to Unity. Each test starts a new
 * activity with Host.start, which also clears the recorded Unity messages, and then takes the
 * FPsdk instance that MainActivity exposes. Results are read either from Robolectric shadows of
 * system services and started activities or from Host's message log.
 */
package com.selnodex.play.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.dradelin.Common.Common;
import com.garrenia.nativetoolkit.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FPsdkTest {
    private MainActivity main;
    private FPsdk sdk;

    @Before
    public void start() {
        // The sign-in library keeps its account store in static singletons: each test starts with none.
        ReflectionHelpers.setStaticField(Storage.class, "zab", null);
        ReflectionHelpers.setStaticField(zbn.class, "zbd", null);
        main = Host.start().get();
        sdk = MainActivity.getSdk();
    }

    /**
     * Builds a signed-in account from the given id token and an expiry in seconds; all other
     * fields are fixed test values.
     */
    private static GoogleSignInAccount account(String idToken, long expirationSecs) {
        return GoogleSignInAccount.zaa("1077", idToken, "ada@example.org", "Ada", "Ada", "Lovelace", null,
                expirationSecs, "obfuscated", new HashSet<>());
    }

    @Test
    public void vibrationPatternOnceAndStop() {
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // Four timings with four amplitudes. A repeat of "-1" follows Android's rule for playing
        // the pattern once, as the getRepeat check confirms.
        sdk.StartVibrator(new String[] {"0", "100", "50", "200"}, new String[] {"0", "255", "0", "128"}, "-1");
        // Only the timings reach the shadow's pattern; the amplitudes are not checked.
        assertArrayEquals(new long[] {0, 100, 50, 200}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        // A single 300 ms pulse at amplitude 128, both parsed from strings.
        sdk.StartVibratorOnce("300", "128");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        sdk.StopVibrator();
        assertTrue(shadowOf(vibrator).isCancelled());

        try {
            sdk.StartVibratorOnce("long", "128");
            fail("a non-numeric duration was accepted");
        } catch (NumberFormatException expected) {
            // as the code says: not caught
        }
        shadowOf(vibrator).setHasVibrator(false);
        // With no vibrator present the same bad duration throws nothing, so the vibrator check
        // runs before the number is parsed.
        sdk.StartVibratorOnce("long", "128");
    }

    @Test
    public void pushPermissionAndItsSettings() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // HavePushPermission follows the notification manager's enabled flag in both directions.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(sdk.HavePushPermission());
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(sdk.HavePushPermission());

        // The started intent targets the app notification settings screen and names this app's own
        // package in the package extra.
        sdk.OpenPushPermission();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.ellania.pro", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void liveChatClosingIsReportedWhateverItsResult() throws Exception {
        Intent other = new Intent(Intent.ACTION_VIEW);
        // A result for an unrelated request code, even RESULT_OK, must not produce
        // OnLiveChatVisible.
        main.startActivityForResult(other, 20001);
        shadowOf(main).receiveResult(other, Activity.RESULT_OK, null);
        assertNull(Host.lastNotify("OnLiveChatVisible"));
        Intent chat = new Intent(main, com.dradelin.social.LiveChatWindowActivity.class);
        main.startActivityForResult(chat, 65478);
        // A cancelled result for the chat's request code still reports visible as false.
        shadowOf(main).receiveResult(chat, Activity.RESULT_CANCELED, null);
        assertFalse(Host.lastNotify("OnLiveChatVisible").getBoolean("visible"));
    }

    @Test
    public void googleSignInResultsReachUnity() throws Exception {
        // Logging out before any sign-in sends no GoogleLogoutCallback.
        sdk.googleLogout();
        assertNull(Host.lastNotify("GoogleLogoutCallback"));

        // With no stored account, login starts the sign-in activity under SDKConst.GoogleLoginId.
        sdk.googleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SDKConst.GoogleLoginId, signIn.requestCode);

        // The status code in the result intent is passed through unchanged as the error field of
        // GoogleLoginFail.
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(12501));
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, cancelled);
        assertEquals(12501, Host.lastNotify("GoogleLoginFail").getInt("error"));

        // An expiry of Long.MAX_VALUE / 2000 seconds lies far in the future, and multiplied by
        // 1000 it still fits in a long.
        Intent signedIn = new Intent().putExtra("googleSignInAccount", account("id-token-1", Long.MAX_VALUE / 2000))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn);
        assertEquals("id-token-1", Host.lastNotify("GoogleLoginCallback").getString("token"));

        sdk.googleLogout();
        // Logout finishes asynchronously, so the test idles the main looper for up to five seconds
        // until the callback arrives; after the earlier sign-in, the state should be 1.
        long deadline = System.currentTimeMillis() + 5_000;
        while (Host.lastNotify("GoogleLogoutCallback") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, Host.lastNotify("GoogleLogoutCallback").getInt("state"));
    }

    @Test
    public void aCachedAccountSignsInAtOnceUnlessExpired() throws Exception {
        // Stored as the sign-in activity stores a signed-in account.
        zbn store = zbn.zbc(main);
        // The account expires an hour from now, so googleLogin returns the stored token without
        // starting any activity.
        store.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account("cached-token", System.currentTimeMillis() / 1000 + 3600));
        sdk.googleLogin();
        assertEquals("cached-token", Host.lastNotify("GoogleLoginCallback").getString("token"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // An expiry of 1000 seconds after the epoch is long past, so login falls back to starting
        // the sign-in activity.
        store.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account("stale-token", 1000));
        sdk.googleLogin();
        assertEquals(SDKConst.GoogleLoginId, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void unityMessagingNeedsTheMethodKeyOnlyForJsonObjects() throws Exception {
        // A JSONObject reaches Unity only when it has a Method key, and the whole object, Method
        // included, becomes the message body.
        Common.SendToUnity(new JSONObject().put("Method", "Ping").put("n", 1));
        assertEquals(1, Host.lastNotify("Ping").getInt("n"));
        int sent = Host.count();
        Common.SendToUnity(new JSONObject().put("n", 2));
        // Neither a JSONObject without Method nor null adds any message.
        Common.SendToUnity((JSONObject) null);
        assertEquals(sent, Host.count());
        // A plain string goes to SDKMgr.AndroidNotifyHandle unchanged; the three-argument form
        // names the game object and method itself.
        Common.SendToUnity("raw text");
        assertEquals("raw text", Host.last("SDKMgr", "AndroidNotifyHandle"));
        Common.SendToUnity("NativeToolkit", "OnPickImage", "/a.png");
        assertEquals("/a.png", Host.last("NativeToolkit", "OnPickImage"));
        // Save2PlayerPrefs forwards its string to SDKMgr under a method of the same name.
        Common.Save2PlayerPrefs("{\"k\":\"v\"}");
        assertEquals("{\"k\":\"v\"}", Host.last("SDKMgr", "Save2PlayerPrefs"));
    }
}
