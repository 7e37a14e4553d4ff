/*
 * Connects Google sign-in to a Unity game and ties Google billing cleanup and purchase queries to
 * the SdkBase lifecycle hooks. onCreate builds the sign-in options from the server_client_id
 * string resource. googleLogin either reuses a cached, unexpired account or starts the sign-in
 * activity under SDKConst.GoogleLoginId, whose result comes back through onActivityResult. Every
 * outcome is sent to Unity as a JSON map whose "Method" key names it: GoogleLoginCallback,
 * GoogleLoginFail or GoogleLogoutCallback. googleInit must run before googleLogin, and
 * googleLogout does nothing until googleLogin has created a client.
 */
package com.selnodex.play.sdk;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.pay.util.GoogleIAPUtils;
import com.dradelin.Common.Common;
import com.dradelin.sdk.SdkBase;
import com.dradelin.util.Debug;
import com.dradelin.util.UnityApplication;
import com.dradelin.util.Util;
import com.garrenia.nativetoolkit.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class FPsdk extends SdkBase {
    //Google
    private static final int RC_REQUEST = 10001;
    /**
     * Built once by googleInit during onCreate; googleLogin passes it to GoogleSignIn.getClient,
     * so it must be set before any login.
     */
    private GoogleSignInOptions gso = null;
    /**
     * Stays null until the first googleLogin call and is rebuilt on each one, which is why
     * googleLogout checks it first.
     */
    private GoogleSignInClient mGoogleSignInClient = null;
    //LINE
    private static final int Line_REQUEST_CODE = 10000;
    @Override
    public void onCreate() {
        super.onCreate();
        // Sign-in options are prepared here so that a later googleLogin call has them ready.
        googleInit();
    }

    @Override
    public void Login(String platform) {
        super.Login(platform);
    }

    @Override
    public void Logout(String platform) {
        super.Logout(platform);
    }

    public void Share(String platform) {

    }

    @Override
    public void onDestroy() {
        Debug.Warning("sdk -> onDestroy");
        super.onDestroy();
        // Releases the GoogleIAPUtils billing manager after the base class has handled
        // destruction.
        GoogleIAPUtils.destroyBillingManager();
    }

    @Override
    public void onPause() {
        Debug.Warning("sdk -> onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Debug.Warning("sdk -> onResume");
        super.onResume();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
        GoogleIAPUtils.queryPurchases();
    }

    @Override
    public void onStop() {
        Debug.Warning("sdk -> onStop");
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Debug.Warning("sdk -> onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onRestart() {
        Debug.Warning("sdk -> onRestart");
        super.onRestart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The base class sees every result first; only GoogleLoginId is handled below, and other
        // request codes pass through the switch with no effect.
        super.onActivityResult(requestCode,resultCode,data);

        switch(requestCode) {

            case SDKConst.GoogleLoginId:

                // Reads the sign-in outcome from the intent returned by the activity that
                // googleLogin started.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed or was cancelled, and that
                    // path reports the status code instead of a token.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String idToken =  account.getIdToken();
                    try {
                        Map map = new HashMap();
                        map.put("Method","GoogleLoginCallback");
                        map.put("token",idToken);
                        // Produces a JSON object with Method and token keys, such as Method
                        // GoogleLoginCallback plus the ID token string; HashMap gives no fixed key
                        // order.
                        Common.SendToUnity(new Gson().toJson(map));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (ApiException e) {
                    try {
                        Map map = new HashMap();
                        map.put("Method","GoogleLoginFail");
                        // The status code goes in as an int, so Gson writes it as a JSON number.
                        map.put("error" ,e.getStatusCode());
                        Common.SendToUnity(new Gson().toJson(map));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    public void googleInit  () {
        // The resource ID is looked up by name through Util.getId rather than through R, then
        // resolved to the client ID string.
        int appId = Util.getId(UnityApplication.getContext(), "string", "server_client_id");
        String server_client_id = UnityApplication.getContext().getString(appId);
        // Default sign-in plus an ID token issued for server_client_id and the user's email.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(server_client_id)
                .requestEmail()
                .build();
    }

    public void googleLogin() {
        // The client is bound to the current Unity activity and recreated on every login.
        mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.getUnityActivity(), gso);
        // An account left from an earlier sign-in lets the interactive flow be skipped.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainActivity.getUnityActivity());
        if (account != null) {
            String idToken =  account.getIdToken();
            // An expired cached account starts a fresh interactive sign-in; the cached token is
            // sent only when the account is still valid.
            if (account.isExpired()) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The result arrives in onActivityResult under SDKConst.GoogleLoginId.
                MainActivity.getUnityActivity().startActivityForResult(signInIntent, SDKConst.GoogleLoginId);
            } else {
                try {
                    Map map = new HashMap();
                    map.put("Method","GoogleLoginCallback");
                    map.put("token",idToken);
                    Common.SendToUnity(new Gson().toJson(map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no cached account, the same interactive flow runs as for an expired one.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            MainActivity.getUnityActivity().startActivityForResult(signInIntent, SDKConst.GoogleLoginId);
        }
    }

    public void googleLogout() {
        if (mGoogleSignInClient != null) {
            // The listener runs on completion whether sign-out succeeded or failed, because
            // onComplete does not inspect the task.
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(MainActivity.getUnityActivity(),  new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            try {
                                Map map = new HashMap();
                                map.put("Method","GoogleLogoutCallback");
                                // State 1 is sent on every completion.
                                map.put("state",1);
                                Common.SendToUnity(new Gson().toJson(map));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }
}
