/*
 * Form-urlencoded request body that turns the inherited params map into key=value pairs joined by
 * &, caching both the string and its UTF-8 bytes on first use.
 */
package com.galravex.lib.network.urlhttp;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class FormBody extends RequestBody {

    private FormBody(Builder builder) {
        super(builder);
    }

    @Override
    protected byte[] bodyBytes() {
        // Empty or null params give an empty array and leave the cache untouched.
        if (params == null || params.isEmpty()) return "".getBytes(StandardCharsets.UTF_8);
        // Once bytes are cached, later changes to params are ignored.
        if (bodyBytes != null) return bodyBytes;
        StringBuilder builder = new StringBuilder();
        boolean firstFlag = true;
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!firstFlag) {
                builder.append("&");
            }
            Map.Entry<String, Object> entry = iterator.next();
            builder.append(HttpUtil.urlEncode(entry.getKey()));
            builder.append("=");
            Object value = entry.getValue();
            // String values are URL-encoded, so {"a":"x y","n":3} gives a=x+y&n=3; other values
            // are appended through toString without encoding.
            if (value instanceof String) {
                builder.append(HttpUtil.urlEncode((String) value));
            } else {
                builder.append(value);
            }
            firstFlag = false;
        }
        bodyString = builder.toString();
        bodyBytes = bodyString.getBytes(StandardCharsets.UTF_8);
        return bodyBytes;
    }

    public static class Builder extends RequestBody.Builder {

        public Builder() {
            contentType("application/x-www-form-urlencoded");
        }

        @Override
        public FormBody build() {
            return new FormBody(this);
        }

    }

}
