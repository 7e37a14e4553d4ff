/*
 * Runs MainActivity under Robolectric and checks the intents that Share and LiveChatWindowActivity
 * start for JSON or text requests. Apps count as installed only after install fakes their package.
 * Each check pops the started intents in order, so every start must be consumed before a null
 * assertion can pass.
 */
package com.dradelin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.garrenia.nativetoolkit.MainActivity;
import com.livechatinc.inappchat.ChatWindowUtils;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private MainActivity main;
    private HttpServer server;
    private File localImage;

    @Before
    public void start() throws Exception {
        main = Host.start().get();
        // An 8x8 PNG in the external files directory, which the external_files FileProvider root
        // covers, so shares can turn it into a content Uri.
        localImage = new File(main.getExternalFilesDir(null), "local.png");
        try (FileOutputStream out = new FileOutputStream(localImage)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The package exists only for PackageManager lookups; it has no activities unless a test adds
     * one.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    private Intent nextStarted() {
        // Returns null when nothing more was started, which the null assertions rely on.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextAndBySystem() throws Exception {
        Share.ShareText("hello");
        Intent text = inner(nextStarted());
        assertEquals("text/plain", text.getType());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        // With content present, the text is the content, a space and the url, and the chooser
        // title falls back to share when none is given.
        Share.ShareBySystem("{\"content\":\"hi\",\"url\":\"https://x.org\",\"imagePath\":\"" + localImage + "\"}");
        Intent chooser = nextStarted();
        assertEquals("share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("hi https://x.org", inner(chooser).getStringExtra(Intent.EXTRA_TEXT));

        Share.ShareBySystem("{\"title\":\"Pick\",\"imagePath\":\"" + localImage + "\"}");
        Intent image = inner(nextStarted());
        assertEquals("image/*", image.getType());
        assertEquals(Uri.fromFile(localImage), image.getParcelableExtra(Intent.EXTRA_STREAM));

        server = Host.servePng(12, 6);
        String url = Host.pngUrl(server);
        // A URL image is downloaded to a local file first; decoding that file checks that it holds
        // the served PNG, 12 pixels wide.
        Share.ShareBySystem("{\"imagePath\":\"" + url + "\"}");
        Uri downloaded = inner(nextStarted()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(12, BitmapFactory.decodeFile(downloaded.getPath()).getWidth());

        // A request with neither text nor image, or input that is not JSON, starts nothing.
        Share.ShareBySystem("{\"title\":\"nothing\"}");
        Share.ShareBySystem("not json");
        assertNull(nextStarted());
    }

    @Test
    public void shareToLineWhatsAppInstagramTwitterAndOthers() throws Exception {
        // Line needs no install check and is started for result. The content is URL-encoded with a
        // space appended, so hello world becomes hello+world+.
        Share.ShareToApp("{\"packageName\":\"line\",\"content\":\"hello world\"}");
        ShadowActivity.IntentForResult line = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("line://msg/text/hello+world+", line.intent.getDataString());
        assertEquals(20001, line.requestCode);
        Share.ShareToApp("{\"packageName\":\"line\",\"imageUrl\":\"" + localImage + "\"}");
        assertEquals("line://msg/image/" + localImage, shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        // Clears the record of started activities, so nextStarted below sees only the WhatsApp
        // launches.
        shadowOf(main).clearNextStartedActivities();

        // With neither WhatsApp package installed, a toast reports it and nothing starts.
        Share.ShareToApp("{\"packageName\":\"com.whatsapp\",\"content\":\"hi\"}");
        assertEquals("App have not been installed.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // With only the w4b package present, a com.whatsapp request goes there instead.
        install("com.whatsapp.w4b");
        Share.ShareToApp("{\"packageName\":\"com.whatsapp\",\"content\":\"hi\"}");
        assertEquals("com.whatsapp.w4b", nextStarted().getPackage());
        install("com.whatsapp");
        // Once both packages are installed, even a w4b request goes to com.whatsapp inside a
        // chooser. The image travels as this app's FileProvider Uri: the authority, the
        // external_files root, then the file name.
        Share.ShareToApp("{\"packageName\":\"com.whatsapp.w4b\",\"imageUrl\":\"" + localImage + "\"}");
        Intent whatsapp = inner(nextStarted());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("content://com.ellania.pro.fileprovider/external_files/local.png", whatsapp.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        install("com.instagram.android");
        Share.ShareToApp("{\"packageName\":\"com.instagram.android\",\"imageUrl\":\"" + localImage + "\"}");
        Intent instagram = inner(nextStarted());
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("content://com.ellania.pro.fileprovider/external_files/local.png", instagram.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The install check uses com.twitter, but the share is a tweet web intent with text and
        // url URL-encoded into the query, so a/b becomes a%2Fb. It is aimed at
        // com.twitter.android, whose composer activity the https VIEW filter registers.
        install("com.twitter");
        ComponentName tweet = new ComponentName("com.twitter.android", "com.twitter.Composer");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(tweet);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(tweet, web);
        Share.ShareToApp("{\"packageName\":\"com.twitter\",\"content\":\"hi there\",\"url\":\"a/b\"}");
        Intent twitter = nextStarted();
        assertEquals("https://twitter.com/intent/tweet?text=hi+there&url=a%2Fb", twitter.getDataString());
        assertEquals("com.twitter.android", twitter.getPackage());

        // Any other installed package gets a plain text intent whose text has a space appended; a
        // package that is not installed starts nothing.
        install("org.telegram.messenger");
        Share.ShareToApp("{\"packageName\":\"org.telegram.messenger\",\"content\":\"gg\"}");
        Intent telegram = nextStarted();
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertEquals("gg ", telegram.getStringExtra(Intent.EXTRA_TEXT));
        Share.ShareToApp("{\"packageName\":\"com.not.installed\",\"content\":\"gg\"}");
        assertNull(nextStarted());
    }

    @Test
    public void messengerShareNeedsMessenger() {
        Share.facebookMessageUrlShare("look", "https://x.org", "");
        assertEquals("Messenger have not been installed.", ShadowToast.getTextOfLatestToast());
        install("com.facebook.orca");
        Share.facebookMessageUrlShare("look", "https://x.org", localImage.getPath());
        Intent messenger = nextStarted();
        assertEquals("com.facebook.orca", messenger.getPackage());
        assertEquals("look https://x.org", messenger.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", messenger.getType());
    }

    @Test
    public void liveChatOpensWithItsConfigurationAndClearsTheSessionOnAsk() throws Exception {
        // A stored visitor session, which shows that needClear 0 keeps the session.
        main.getSharedPreferences(ChatWindowUtils.SESSION_PREFS, Context.MODE_PRIVATE).edit().putString("visitor", "v-1").commit();
        LiveChatWindowActivity.openLivechat("{\"userName\":\"Ada\",\"userId\":\"77\",\"licenceNumber\":\"1234567\","
                + "\"groupId\":\"2\",\"systemInfo\":\"Android 15\",\"needClear\":\"0\"}");
        // The chat window is started for result, and its intent carries licenceNumber as
        // KEY_LICENCE_NUMBER.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(65478, open.requestCode);
        assertEquals("1234567", open.intent.getStringExtra("KEY_LICENCE_NUMBER"));

        // Setting up the activity adds fragment 101 once the main looper idles. Its arguments map
        // groupId, userName and userId from the JSON to these keys, the last to a custom-parameter
        // key.
        LiveChatWindowActivity chat = Robolectric.buildActivity(LiveChatWindowActivity.class, open.intent).setup().get();
        ShadowLooper.idleMainLooper();
        android.os.Bundle args = chat.getFragmentManager().findFragmentById(101).getArguments();
        assertEquals("1234567", args.getString("KEY_LICENCE_NUMBER"));
        assertEquals("2", args.getString("KEY_GROUP_ID"));
        assertEquals("Ada", args.getString("KEY_VISITOR_NAME"));
        assertEquals("77", args.getString("#LCcustomParam_玩家ID"));
        assertEquals("v-1", main.getSharedPreferences(ChatWindowUtils.SESSION_PREFS, Context.MODE_PRIVATE).getString("visitor", null));

        // needClear 1 empties the session preferences as soon as the activity is set up.
        LiveChatWindowActivity.openLivechat("{\"licenceNumber\":\"1234567\",\"needClear\":\"1\"}");
        Robolectric.buildActivity(LiveChatWindowActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        assertTrue(main.getSharedPreferences(ChatWindowUtils.SESSION_PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
