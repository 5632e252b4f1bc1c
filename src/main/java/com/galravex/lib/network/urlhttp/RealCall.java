/*
 * Executes a single Request. The constructor asks the client's listener factory for an
 * EventListener; enqueue then runs the chain on the client's connectionPool and posts the result
 * through the client's handler, while execute runs it on the calling thread. Both build the chain
 * from the client's interceptors followed by CallServerInterceptor, and both report start and then
 * end or failure to the listener.
 */
package com.galravex.lib.network.urlhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class RealCall extends Call {

    private final Request request;
    private EventListener eventListener;

    protected RealCall(Request request) {
        this.request = request;
        EventListener.Factory listenerFactory = request.httpClient.eventListenerFactory;
        if (listenerFactory != null) {
            eventListener = listenerFactory.create(this);
        }
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public EventListener getEventListener() {
        return eventListener;
    }

    @Override
    protected void enqueue(CallBack callBack) {
        // 请求之前调用
        callStart();
        // 子线程进行请求
        request.httpClient.connectionPool.execute(() -> {
            Response response = new Response();
            // Any exception leaves a fresh Response carrying it, so the callback still runs.
            try {
                response = getResponseWithInterceptorChain();
            } catch (Exception e) {
                e.printStackTrace();
                response.throwable = e;
            }
            callEndOrFailed(response);
            // Delivery is posted through the client's handler, so callbacks run on that handler's
            // thread rather than on the pool thread.
            mainThreadCallBack(request.httpClient, response, callBack);
        });
    }

    @Override
    protected Response execute() {
        // 请求之前调用
        callStart();
        Response response = new Response();
        try {
            response = getResponseWithInterceptorChain();
        } catch (IOException e) {
            e.printStackTrace();
            response.throwable = e;
        }
        callEndOrFailed(response);
        return response;
    }

    private Response getResponseWithInterceptorChain() throws IOException {
        List<Interceptor> interceptors = new ArrayList<>();
        List<Interceptor> allInterceptors = request.httpClient.interceptors;
        if (allInterceptors != null) {
            interceptors.addAll(allInterceptors);
        }
        // 真正请求拦截器
        interceptors.add(new CallServerInterceptor());

        RealInterceptorChain chain = new RealInterceptorChain(this, request, interceptors, 0);
        return chain.proceed(request);
    }

    private void mainThreadCallBack(URLHttpClient httpClient, Response response, CallBack callBack) {
        httpClient.handler.post(() -> {
            if (callBack != null) {
                // Any code other than 200, such as 404 or a call that failed with an exception,
                // goes to onFailure with the message and any throwable.
                if (response.code == 200) {
                    callBack.onResponse(response);
                } else {
                    callBack.onFailure(response.code, response.responseMessage, response.throwable);
                }
            }
        });
    }

    private void callStart() {
        if (eventListener != null) {
            eventListener.callStart(this);
        }
    }

    private void callEndOrFailed(Response response) {
        if (eventListener == null) return;

        // callFailed can receive a null throwable when the server answered with a non-200 status.
        if (response.code == 200) {
            eventListener.callEnd(this);
        } else {
            eventListener.callFailed(this, response.throwable);
        }
    }
}
