/*
 * Runs MainActivity under Robolectric and drives Share's Facebook methods end to end. It fakes an
 * installed Facebook app with a platform activity and a protocol-versions provider, catches each
 * share dialog the activity starts for result, and answers it with a protocol result intent. It
 * then reads the state Share reports through Host.lastNotify.
 */
package com.dradelin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.internal.NativeProtocol;
import com.garrenia.nativetoolkit.MainActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
    private static final String KATANA = "com.facebook.katana";

    /** The Facebook app's protocol-versions provider, as an installed Facebook app answers it. */
    public static class PlatformProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its arguments, gets the same cursor: one version column with one
         * row per number listed.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            for (int version : new int[] {20121101, 20130502, 20130618, 20131107, 20140204, 20140324, 20140701,
                    20141001, 20141028, 20141107, 20141218, 20160327, 20161017, 20170213, 20170411, 20170417, 20171115}) {
                versions.addRow(new Object[] {version});
            }
            return versions;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MainActivity main;
    private HttpServer server;

    @Before
    public void start() {
        // Share keeps these in static fields that outlive a test. Clearing them lets the first
        // share below run with no Facebook setup.
        Share.dialog = null;
        Share.callbackManager = null;
        main = Host.start().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A Facebook app on the device; its signature check passes as on an emulator with a debuggable app. */
    private void installFacebook() {
        ShadowBuild.setBrand("generic");
        main.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo app = new PackageInfo();
        app.packageName = KATANA;
        shadowOf(main.getPackageManager()).installPackage(app);
        ComponentName platform = new ComponentName(KATANA, KATANA + ".ProxyAuth");
        // The activity, its PLATFORM_ACTIVITY filter and the provider together make the package
        // look like an installed Facebook app. The DEFAULT category is needed because implicit
        // activity starts only match filters that carry it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(platform, filter);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = KATANA + ".provider.PlatformProvider";
        provider.packageName = KATANA;
        provider.name = PlatformProvider.class.getName();
        // Registering the ProviderInfo routes queries for the authority, and buildContentProvider
        // then creates the PlatformProvider instance behind it.
        shadowOf(main.getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.buildContentProvider(PlatformProvider.class).create(provider);
    }

    private ShadowActivity.IntentForResult nextDialog() {
        // Pops the next activity started for result. Its request code must be the one
        // MainActivity.onActivityResult passes to Share.callbackManager.
        ShadowActivity.IntentForResult launch = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no share dialog was started", launch);
        assertEquals(Share.FacebookShareCode, launch.requestCode);
        return launch;
    }

    private void answer(ShadowActivity.IntentForResult launch, String gesture, FacebookException error) {
        Bundle results = new Bundle();
        if (gesture != null) {
            results.putString("completionGesture", gesture);
        }
        // Without an error, the result carries the bundle, which holds completionGesture only when
        // a gesture is given. With an error, the result carries the error instead.
        Intent data = NativeProtocol.createProtocolResultIntent(launch.intent, error == null ? results : null, error);
        // Delivering RESULT_OK runs MainActivity.onActivityResult, which hands the result to
        // Share.callbackManager.
        shadowOf(main).receiveResult(launch.intent, Activity.RESULT_OK, data);
    }

    private String lastState() throws Exception {
        JSONObject json = Host.lastNotify("FacebookShareCalllback");
        // For example, -1:Facebook Init faild! when info is present, or just 0.
        return json.getString("stateCode") + (json.has("info") ? ":" + json.getString("info") : "");
    }

    @Test
    public void sharesNeedTheInitializedSdkAndReportEachResult() throws Exception {
        // Before Host.initFacebook, the share fails at once and reports -1 with an info text.
        Share.facebookTextShare("hi", "");
        assertEquals("-1:Facebook Init faild!", lastState());

        Host.initFacebook(main);
        installFacebook();
        Share.facebookTextShare("Come play", "https://example.org/game");
        // A post gesture reports 0; the cancel gesture below reports 1.
        answer(nextDialog(), "post", null);
        assertEquals("0", lastState());

        // A real 16x16 PNG, so the local image share has a decodable file.
        File picture = new File(main.getExternalFilesDir(null), "win.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Share.facebookImageShareLocal(picture.getPath());
        answer(nextDialog(), "cancel", null);
        assertEquals("1", lastState());

        // Nothing here creates clip.mp4; only the error answer is exercised, and it reports -1
        // without its info being compared.
        Share.fecebookVideoShare(new File(main.getExternalFilesDir(null), "clip.mp4").getPath());
        answer(nextDialog(), null, new FacebookException("video rejected"));
        assertEquals("-1", Host.lastNotify("FacebookShareCalllback").getString("stateCode"));

        server = Host.servePng(10, 10);
        Share.facebookImageShareUrl(Host.pngUrl(server));
        // The share started from a URL does not start its dialog at once. The test therefore polls
        // for up to 10 seconds, sleeping 10 ms and idling the main looper each round so posted
        // work runs, until a dialog appears.
        long deadline = System.currentTimeMillis() + 10_000;
        ShadowActivity.IntentForResult launch = null;
        while (launch == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            launch = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull(launch);
        assertEquals(Share.FacebookShareCode, launch.requestCode);
    }
}
