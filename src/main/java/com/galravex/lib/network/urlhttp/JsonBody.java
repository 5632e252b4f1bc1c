/*
 * JSON request body that serializes the inherited params through JsonConverter once, caching the
 * string and its UTF-8 bytes for later calls and for logging.
 */
package com.galravex.lib.network.urlhttp;

import java.nio.charset.StandardCharsets;

public class JsonBody extends RequestBody{

    private JsonBody(Builder builder) {
        super(builder);
    }

    @Override
    protected byte[] bodyBytes() {
        // Empty or null params send an empty body rather than "{}".
        if (params == null || params.isEmpty()) return "".getBytes(StandardCharsets.UTF_8);
        if (bodyBytes != null) return bodyBytes;
        bodyString = JsonConverter.objectToJson(params);
        bodyBytes = bodyString.getBytes(StandardCharsets.UTF_8);
        return bodyBytes;
    }

    public static class Builder extends RequestBody.Builder {

        public Builder() {
            contentType("application/json; charset=utf-8");
        }

        @Override
        public JsonBody build() {
            return new JsonBody(this);
        }

    }
}
