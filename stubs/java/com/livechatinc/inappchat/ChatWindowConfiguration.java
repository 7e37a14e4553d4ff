// Stand-in for the LiveChat in-app chat SDK, which no registry here serves: the chat window's
// configuration, handed on as the intent extras that LiveChatWindowActivity reads.
package com.livechatinc.inappchat;

import android.os.Bundle;

import java.util.Map;

public class ChatWindowConfiguration {
    public static final String KEY_LICENCE_NUMBER = "KEY_LICENCE_NUMBER";
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";
    public static final String KEY_VISITOR_NAME = "KEY_VISITOR_NAME";
    public static final String KEY_VISITOR_EMAIL = "KEY_VISITOR_EMAIL";
    public static final String CUSTOM_PARAM_PREFIX = "#LCcustomParam_";

    private final String licenceNumber;
    private final String groupId;
    private final String visitorName;
    private final String visitorEmail;
    private final Map<String, String> customParams;

    public ChatWindowConfiguration(String licenceNumber, String groupId, String visitorName,
                                   String visitorEmail, Map<String, String> customParams) {
        this.licenceNumber = licenceNumber;
        this.groupId = groupId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customParams = customParams;
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_LICENCE_NUMBER, licenceNumber);
        bundle.putString(KEY_GROUP_ID, groupId);
        if (visitorName != null) {
            bundle.putString(KEY_VISITOR_NAME, visitorName);
        }
        if (visitorEmail != null) {
            bundle.putString(KEY_VISITOR_EMAIL, visitorEmail);
        }
        if (customParams != null) {
            for (Map.Entry<String, String> param : customParams.entrySet()) {
                bundle.putString(CUSTOM_PARAM_PREFIX + param.getKey(), param.getValue());
            }
        }
        return bundle;
    }
}
