/*
 * Shared constants for the Google sign-in request code and the share and LINE configuration
 * strings.
 */
package com.selnodex.play.sdk;

public class SDKConst {
    //Google Id
    public static final int GoogleLoginId = 6170;

    public static final String ShareId = "YOUR_SHARE_APP_KEY";

    public static final String LineChannel = "YOUR_LINE_CHANNEL_ID";
}
