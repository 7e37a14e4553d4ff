/*
 * Opens a LiveChat in-app chat screen from a JSON request. openLivechat reads the fields, using an
 * empty string for any that are absent, and builds a ChatWindowConfiguration. On the UI thread it
 * starts this activity for a result with request code 65478, which SdkBase.onActivityResult turns
 * into a "chat hidden" message to Unity. onCreate reads the configuration back from the intent
 * extras, may clear the stored chat session, and hosts a ChatWindowFragment in a full-screen
 * container.
 */
package com.dradelin.social;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.dradelin.Common.AndroidBug5497Workaround;
import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowFragment;
import com.livechatinc.inappchat.ChatWindowUtils;
import com.garrenia.nativetoolkit.MainActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public final class LiveChatWindowActivity extends FragmentActivity {
    public static void openLivechat(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String userName = jsonObject.has("userName") ? jsonObject.getString("userName") : "";
            String userId = jsonObject.has("userId") ? jsonObject.getString("userId") : "";
            String licenceNumber = jsonObject.has("licenceNumber") ? jsonObject.getString("licenceNumber") : "";
            String groupId = jsonObject.has("groupId") ? jsonObject.getString("groupId") : "";
            String price = jsonObject.has("price") ? jsonObject.getString("price") : "";
            String sysInfo = jsonObject.has("systemInfo") ? jsonObject.getString("systemInfo") : "";
            String email = jsonObject.has("email") ? jsonObject.getString("email") : "";
            String needClear = jsonObject.has("needClear") ? jsonObject.getString("needClear") : "";
            // Custom parameters sent with the chat. NEED_CLEAR comes back in onCreate under its
            // prefixed bundle key.
            Map<String, String> groupInfo = new HashMap<String, String>();
            groupInfo.put("系统", sysInfo);
            groupInfo.put("玩家ID", userId);
            groupInfo.put("NEED_CLEAR", needClear);
            final ChatWindowConfiguration configuration = new ChatWindowConfiguration(licenceNumber, groupId, userName, email, groupInfo);
            // Starting the activity is posted to the UI thread because openLivechat may be called
            // from another thread.
            MainActivity.getUnityActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.getUnityActivity(), LiveChatWindowActivity.class);
                    intent.putExtras(configuration.asBundle());
                    MainActivity.getUnityActivity().startActivityForResult(intent, 65478);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bundle keys that are passed as explicit fragment arguments. Every other extra counts as a
     * custom parameter.
     */
    private static final HashSet<String> DEFINED_KEYS = new HashSet<String>();

    static {
        DEFINED_KEYS.add("KEY_LICENCE_NUMBER");
        DEFINED_KEYS.add("KEY_GROUP_ID");
        DEFINED_KEYS.add("KEY_VISITOR_NAME");
        DEFINED_KEYS.add("KEY_VISITOR_EMAIL");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mainLayout = new LinearLayout(this);
        FrameLayout fragmentContainer = new FrameLayout(this);
        // Fixed view id that the fragment transaction below targets. The two must match for
        // replace to find the container.
        final int containerId = 101;
        fragmentContainer.setId(containerId);
        mainLayout.addView(fragmentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mainLayout);
        AndroidBug5497Workaround.assistActivity(LiveChatWindowActivity.this);
        Map<String, String> groupInfo = new HashMap<String, String>();
        String licenceNumber = null;
        String groupId = null;
        String visitorName = null;
        String visitorEmail = null;
        final Bundle initData = this.getIntent().getExtras();
        if (initData != null) {
            // Only the exact string "1" clears the session. A missing key gives
            // String.valueOf(null), which is "null", so the session is kept.
            boolean needClear = String.valueOf(initData.get("#LCcustomParam_NEED_CLEAR")).equals("1");
            if (needClear) {
                ChatWindowUtils.clearSession(this);
            }
            // A missing key here yields the text "null" rather than a null reference.
            licenceNumber = String.valueOf(initData.get("KEY_LICENCE_NUMBER"));
            groupId = String.valueOf(initData.get("KEY_GROUP_ID"));
            if (initData.containsKey("KEY_VISITOR_NAME")) {
                visitorName = String.valueOf(initData.get("KEY_VISITOR_NAME"));
            }
            if (initData.containsKey("KEY_VISITOR_EMAIL")) {
                visitorEmail = String.valueOf(initData.get("KEY_VISITOR_EMAIL"));
            }
            // Copies every extra except the four defined keys, including the prefixed custom
            // parameters, back into groupInfo for the fragment.
            for (String key : initData.keySet()) {
                if (!DEFINED_KEYS.contains(key)) {
                    groupInfo.put(key, String.valueOf(initData.get(key)));
                }
            }
        }
        // Uses the framework fragment manager, which matches the android.app.FragmentTransaction
        // import rather than the androidx one.
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        ChatWindowFragment fragment = ChatWindowFragment.newInstance(
                licenceNumber, groupId, visitorName, visitorEmail, groupInfo);
        fTransaction.replace(containerId, fragment);
        fTransaction.commit();
    }
}
