/*
 * Times each OkHttp call and keeps its status, then on end or failure hands TrackUtil the URL
 * without its query, the method, the status, the start time and any error.
 */
package com.galravex.tracker.impl;

import com.galravex.tracker.util.TrackUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Response;

/**
 * 监听OkHttp请求，每个请求一个实例
 */
public class OKHttpListener extends EventListener {

    private long mStartTime;
    private int mStatusCode;

    /**
     * The factory makes a new listener per call, so the timing fields are never shared between
     * calls.
     */
    public static Factory get() {
        return call -> new OKHttpListener();
    }

    @Override
    public void callStart(Call call) {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        // Stays 0 if the call fails before headers arrive.
        mStatusCode = response.code();
    }

    @Override
    public void callEnd(Call call) {
        track(call, null);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        track(call, ioe);
    }

    private void track(Call call, Throwable error) {
        TrackUtil.trackNetwork(call.request().url().newBuilder().query(null).build().toString(), call.request().method(), mStatusCode, mStartTime, error);
    }
}
