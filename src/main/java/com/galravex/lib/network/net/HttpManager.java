/*
 * Builds one shared OkHttp client with 10-second connect, read and write timeouts; later init
 * calls return at once and keep the first client. If a tracker module is linked, its listener
 * factory is installed so every call made through the client is reported to it. getClient returns
 * null until init has run, so init must come before any request.
 */
package com.galravex.lib.network.net;

import android.content.Context;

import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.authentication.TrackModuleInterface;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client every BaseHttpRequest shares.
 */
public class HttpManager {

    private static final int TIME_OUT_SECONDS = 10;
    public static boolean isInit = false;
    private static OkHttpClient mClient;

    public static void init(Context context) {
        if (isInit) {
            return;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        TrackModuleInterface trackService = SDKServiceUtil.getTrackService();
        if (trackService != null) {
            // The tracker times every call.
            builder.eventListenerFactory(trackService.getOkHttpListener());
        }
        mClient = builder.build();
        isInit = true;
    }

    public static OkHttpClient getClient() {
        return mClient;
    }
}
