// Stand-in for the LiveChat in-app chat SDK's utilities: the chat session lives in the SDK's own
// preferences, and clearing it empties them.
package com.livechatinc.inappchat;

import android.content.Context;

public class ChatWindowUtils {
    public static final String SESSION_PREFS = "livechat_session";

    public static void clearSession(Context context) {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
