/*
 * Helpers shared by the tests. start launches MainActivity through Robolectric after clearing
 * UnityPlayer.messages and FileProvider's root cache. last, lastNotify and count read that message
 * log, in which each entry holds a game object, a method and a payload. Every access here locks
 * UnityPlayer.messages. The class also initializes the Facebook SDK with its background work
 * disabled, and serves a generated PNG over loopback HTTP.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.garrenia.nativetoolkit.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/** The host's part in the tests: starts MainActivity as Unity does, and reads what reached Unity. */
public final class Host {
    private Host() {
    }

    public static ActivityController<MainActivity> start() {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // FileProvider keeps its roots across tests, but each test has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity through create, start and resume before returning the
        // controller.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The placeholder id whose FacebookContentProvider the manifest declares. */
    public static final String FACEBOOK_APP_ID = "1234567890123";

    /**
     * What Unity's own Facebook plug-in does: set the application id and client token, then
     * initialize the SDK. Its background work (fetching app settings from Facebook) is not run.
     */
    public static void initFacebook(Context context) {
        FacebookSdk.setApplicationId(FACEBOOK_APP_ID);
        FacebookSdk.setClientToken("placeholder-client-token");
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        // Set before sdkInitialize, so that call already uses the executor that drops every task.
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    /** Serves one PNG of that size at the returned address, on this machine's loopback; stop the server after. */
    public static HttpServer servePng(int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the requested size, compressed once into memory at quality 100,
        // so every request gets the same bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port; pngUrl reads the chosen port back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        return server;
    }

    public static String pngUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
    }

    /** The last message sent to the given game object and method, or null. */
    public static String last(String gameObject, String method) {
        synchronized (UnityPlayer.messages) {
            // Scans newest first, so the most recent match wins.
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String[] m = UnityPlayer.messages.get(i);
                if (m[0].equals(gameObject) && m[1].equals(method)) {
                    return m[2];
                }
            }
        }
        return null;
    }

    /** The last JSON sent to SDKMgr.AndroidNotifyHandle whose Method is the given one, or null. */
    public static JSONObject lastNotify(String methodKey) throws JSONException {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String[] m = UnityPlayer.messages.get(i);
                // Any JSON-object payload sent to AndroidNotifyHandle is parsed, whatever game
                // object it went to; a payload that starts with { but is not valid JSON throws
                // JSONException out of the loop.
                if (m[1].equals("AndroidNotifyHandle") && m[2].startsWith("{")) {
                    JSONObject json = new JSONObject(m[2]);
                    if (methodKey.equals(json.optString("Method"))) {
                        return json;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tests read this before an action and again after it to tell whether the action sent
     * anything.
     */
    public static int count() {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.size();
        }
    }
}
