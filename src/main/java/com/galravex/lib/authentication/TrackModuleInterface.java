/*
 * Contract of the tracker module: GMSDKUtil calls trackModulePreInit during init and
 * trackModuleInit with the server's tracker type and sample rate, while HttpManager installs its
 * OkHttp listener factory.
 */
package com.galravex.lib.authentication;

import android.content.Context;

import okhttp3.EventListener;

/**
 * The tracker module, registered in META-INF/services and found by SDKServiceUtil.
 */
public interface TrackModuleInterface {

    void init(Context context);

    void trackModulePreInit();

    void trackModuleInit(Context context, int type, int netSampleRate);

    void setTrackOptions(String userId, String serverId);

    EventListener.Factory getOkHttpListener();

    com.galravex.lib.network.urlhttp.EventListener.Factory getURLHttpListener();
}
