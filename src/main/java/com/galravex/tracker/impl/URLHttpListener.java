/*
 * The same report as the OkHttp listener, for URLHttpClient calls: start time at callStart, status
 * when headers end, then TrackUtil on end or failure.
 */
package com.galravex.tracker.impl;

import com.galravex.lib.network.urlhttp.Call;
import com.galravex.lib.network.urlhttp.EventListener;
import com.galravex.lib.network.urlhttp.Request;
import com.galravex.lib.network.urlhttp.Response;
import com.galravex.tracker.util.TrackUtil;

/**
 * 监听URLHttpClient请求，每个请求一个实例
 */
public class URLHttpListener extends EventListener {

    private long mStartTime;
    private int mStatusCode;

    public static Factory get() {
        // A new instance per call keeps mStartTime and mStatusCode per call.
        return call -> new URLHttpListener();
    }

    @Override
    public void callStart(Call call) {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        // Stays 0 when a failure comes before headers, the same as Response's no-answer code.
        mStatusCode = response.code;
    }

    @Override
    public void callEnd(Call call) {
        track(call, null);
    }

    @Override
    public void callFailed(Call call, Throwable throwable) {
        track(call, throwable);
    }

    private void track(Call call, Throwable error) {
        Request request = call.getRequest();
        TrackUtil.trackNetwork(request.httpUrl.url, request.method, mStatusCode, mStartTime, error);
    }
}
