/*
 * Holds the settings handed to each request along with the client: timeouts in milliseconds,
 * headers added to every request, interceptors in order and an event listener factory, all fixed
 * by the Builder. enqueue and execute hand the client to the request itself and do no work of
 * their own; release only stops the pool. Building also sets the logging flag in HttpConstant.
 */
package com.galravex.lib.network.urlhttp;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests on its own threads and answers enqueued ones on the main thread.
 */
public class URLHttpClient {

    protected final int connectTimeOutMillis;
    protected final int readTimeOutMillis;
    /**
     * The Builder's own map and list are taken, not copied, so adding to a Builder after build
     * also changes the client built from it.
     */
    protected final Map<String, List<String>> requestHeaders;
    protected final List<Interceptor> interceptors;
    protected final EventListener.Factory eventListenerFactory;
    /**
     * A cached pool makes a new thread when no idle one is free and reuses idle ones, so there is
     * no cap on concurrent calls.
     */
    protected final ExecutorService connectionPool = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, whichever thread builds the client.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private URLHttpClient(Builder builder) {
        connectTimeOutMillis = builder.connectTimeOutMillis;
        readTimeOutMillis = builder.readTimeOutMillis;
        requestHeaders = builder.requestHeaders;
        interceptors = builder.interceptors;
        eventListenerFactory = builder.eventListenerFactory;
        // A static flag, so the last client built sets logging for every client.
        HttpConstant.isOpenLog = builder.openLog;
    }

    public void enqueue(Request request, CallBack callBack) {
        request.enqueue(this, callBack);
    }

    public Response execute(Request request) {
        return request.execute(this);
    }

    /** Calls already running finish; no new ones can start. */
    public void release() {
        connectionPool.shutdown();
    }

    public static class Builder {
        private int connectTimeOutMillis;
        private int readTimeOutMillis;
        private final Map<String, List<String>> requestHeaders = new HashMap<>();
        private final List<Interceptor> interceptors = new ArrayList<>();
        private EventListener.Factory eventListenerFactory;
        private boolean openLog;

        public Builder connectTimeOut(int timeout, TimeUnit timeUnit) {
            // Unset, a timeout stays 0; the unit is folded into milliseconds here.
            connectTimeOutMillis = HttpUtil.toMillis(timeout, timeUnit);
            return this;
        }

        public Builder readTimeOut(int timeout, TimeUnit timeUnit) {
            readTimeOutMillis = HttpUtil.toMillis(timeout, timeUnit);
            return this;
        }

        /** Added to every request; a request header of the same key is added beside it. */
        public Builder addHeader(String key, String value) {
            HttpUtil.saveHeader(requestHeaders, key, value, false);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder eventListenerFactory(EventListener.Factory factory) {
            eventListenerFactory = factory;
            return this;
        }

        public Builder openLog(boolean openLog) {
            this.openLog = openLog;
            return this;
        }

        public URLHttpClient build() {
            return new URLHttpClient(this);
        }
    }
}
