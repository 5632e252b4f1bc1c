/*
 * Request body whose bodyBytes is null, so CallServerInterceptor sets its content type but writes
 * nothing.
 */
package com.galravex.lib.network.urlhttp;

public class MultipartBody extends RequestBody{

    private MultipartBody(Builder builder) {
        super(builder);
    }

    @Override
    protected byte[] bodyBytes() {
        return null;
    }
}
