/*
 * Carries a POST body as a content type plus either raw bytes or a name/value parameter map,
 * filled by the nested Builder. RequestBody itself only keeps the bytes it is given; bodyString
 * decodes them as UTF-8 once and caches the text.
 */
package com.galravex.lib.network.urlhttp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestBody {

    protected byte[] bodyBytes;
    protected String contentType;
    protected Map<String, Object> params;
    protected String bodyString;

    protected RequestBody(Builder builder) {
        this.contentType = builder.contentType;
        this.params = builder.params;
        this.bodyBytes = builder.bodyBytes;
    }


    protected String contentType() {
        return contentType;
    }

    protected byte[] bodyBytes() {
        return bodyBytes;
    }

    /**
     * Returns null when no raw bytes were set; the params map is not turned into text here, and
     * the cached string is built at most once.
     */
    public String bodyString() {
        if (bodyBytes == null) {
            bodyBytes();
        }
        if (bodyBytes != null && bodyString == null) {
            bodyString = new String(bodyBytes, StandardCharsets.UTF_8);
        }
        return bodyString;
    }


    public static class Builder {
        protected Map<String, Object> params;
        protected byte[] bodyBytes;
        private String contentType;

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder addParameter(byte[] bytes) {
            this.bodyBytes = bytes;
            return this;
        }

        public Builder addParameter(String name, Object value) {
            HttpUtil.checkThrowNullPointException(name, "Params name is null");
            HttpUtil.checkThrowNullPointException(value, "Params value is null");
            if (params == null) {
                // LinkedHashMap keeps parameters in insertion order; a repeated name replaces its
                // value but keeps its first position.
                params = new LinkedHashMap<>();
            }
            params.put(name, value);
            return this;
        }

        public Builder addParameter(Map<String, Object> params) {
            // Unlike the single-pair overload, which only rejects null name or value, this one
            // also throws for an empty map; its entries are merged into any already added.
            if (params == null || params.isEmpty()) {
                HttpUtil.throwNullPointException("Params is null or is empty");
            }
            if (this.params == null) {
                this.params = new LinkedHashMap<>();
            }
            this.params.putAll(params);
            return this;
        }

        public RequestBody build() {
            return new RequestBody(this);
        }
    }
}
