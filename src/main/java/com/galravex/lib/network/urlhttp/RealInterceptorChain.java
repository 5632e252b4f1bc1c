/*
 * Walks a request through an interceptor list: each chain stands at one index, and proceed builds
 * the chain for the next index and hands it to the interceptor at this one. All chains share one
 * call.
 */
package com.galravex.lib.network.urlhttp;

import java.io.IOException;
import java.util.List;

/**
 * Hands the request to the interceptor at index, giving it the chain of the ones after it.
 */
class RealInterceptorChain implements Interceptor.Chain {

    private final Call call;
    private final Request request;
    private final List<Interceptor> interceptors;
    private final int index;

    RealInterceptorChain(Call call, Request request, List<Interceptor> interceptors, int index) {
        this.call = call;
        this.request = request;
        this.interceptors = interceptors;
        this.index = index;
    }

    public Call call() {
        return call;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Response proceed(Request request) throws IOException {
        // The request passed in goes forward, not the field, so an interceptor can replace it
        // before calling on.
        RealInterceptorChain next = new RealInterceptorChain(call, request, interceptors, index + 1);
        return interceptors.get(index).intercept(next);
    }
}
