package com.galravex.lib.network.net;

/**
 * Settings of the game and the SDK start; the base URLs point nowhere until they are set.
 */
public class HttpConstant {

    public static final int UMENG_TRIPARTITE = 1;
    public static final int MONITOR_TRIPARTITE = 2;
    public static final int GAT_TRIPARTITE = 3;

    public static String SDK_APPID = "";
    public static String SDK_GAME_ID = "";
    public static String SDK_PROMOTE_ID = "";
    public static String SDK_PACK_NAME = "";
    public static String IMEI = "";
    public static String SDK_CHANNEL_ID = "";
    public static int SDK_IS_BAG = 0;
    /** Key of the HMAC-SHA1 request signs. */
    public static String SDK_SHA1Key = "";
    /** Third-party statistics of the app, one of the *_TRIPARTITE values; 0 for none. */
    public static int SDK_TRIPARTITE = 0;

    /** SDK server base. */
    public static String appraisalUrl = "";
    /** Log service base, https://<project>.<endpoint>. */
    public static String trackUrl = "";
}
