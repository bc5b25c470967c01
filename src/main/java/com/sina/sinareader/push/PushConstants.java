/*
 * Holds the push service app id and channel id as mutable static strings.
 */
package com.sina.sinareader.push;

public final class PushConstants {

    public static String appId = "YOUR_PUSH_APP_ID";

    public static String channelId = "xytx02";

}
