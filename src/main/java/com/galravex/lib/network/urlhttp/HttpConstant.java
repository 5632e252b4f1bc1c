/*
 * Holds the urlhttp client's logging switch, off by default.
 */
package com.galravex.lib.network.urlhttp;

public class HttpConstant {

    /** Set by URLHttpClient.Builder.openLog. */
    public static boolean isOpenLog = false;
}
