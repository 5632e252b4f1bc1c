/*
 * Holds one HTTP request's URL, method, timeouts, URL parameters, body and headers, built through
 * the nested Builder and then run by a URLHttpClient. Both execute and enqueue go through
 * startCall. It stores the client, fills any zero timeout from the client, and merges the client's
 * default headers with the builder's header entries into requestHeaders. It then hands the request
 * to a new RealCall. Header merging and timeout filling happen at call time rather than at build
 * time, so the public timeout and header fields hold their final values only after startCall has
 * run.
 */
package com.galravex.lib.network.urlhttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Request {

    /**
     * Stored as the same map given to Builder.get(Map); stays null when only get() or post() was
     * used.
     */
    public Map<String, Object> urlParams;
    public RequestBody requestBody;
    public String method;
    public HttpUrl httpUrl;
    /**
     * Zero means unset; checkConfig replaces zero with the client's value when the call starts.
     */
    public int connectTimeOutMillis;
    public int readTimeOutMillis;

    /**
     * Header entries in the order the builder received them, each carrying its add or set flag;
     * mergeRequestHeader applies them on top of the client's headers.
     */
    private final List<HeaderInfo> headerInfoList;
    /**
     * Filled only by mergeRequestHeader; stays null when neither the client nor the builder
     * supplied any header.
     */
    public Map<String, List<String>> requestHeaders;// 请求头
    protected URLHttpClient httpClient;

    private Request(Builder builder) {
        String url = builder.url;
        // The url is checked at build time, so a request without a url never exists and
        // HttpUrl.toHttpUrl only sees a non-empty string.
        if (HttpUtil.isEmpty(url)) {
            HttpUtil.throwNullPointException("Url is null");
        }
        this.httpUrl = HttpUrl.toHttpUrl(url);
        this.connectTimeOutMillis = builder.connectTimeOutMillis;
        this.readTimeOutMillis = builder.readTimeOutMillis;

        String method = builder.method;
        // Neither get nor post was called on the builder, so the request defaults to GET.
        if (HttpUtil.isEmpty(method)) {
            method = "GET";
        }
        this.method = method;
        this.urlParams = builder.urlParams;

        this.headerInfoList = builder.headerInfoList;
        this.requestBody = builder.requestBody;
    }

    protected Response execute(URLHttpClient httpClient) {
        return startCall(httpClient, null, false);
    }

    protected void enqueue(URLHttpClient httpClient, CallBack callBack) {
        startCall(httpClient, callBack, true);
    }

    /**
     * Shared path for the sync and async calls; in the async branch the returned response stays
     * null because the result goes to callBack instead.
     */
    private Response startCall(URLHttpClient httpClient, CallBack callBack, boolean async) {
        this.httpClient = httpClient;
        // Runs before the RealCall is created so the timeouts are final by then; it also stops a
        // call made with a null client.
        checkConfig();

        mergeRequestHeader();// 合并请求头

        Call call = new RealCall(this);
        Response response = null;
        if (async) {
            call.enqueue(callBack);
        } else {
            response = call.execute();
        }
        return response;
    }

    private void checkConfig() {
        HttpUtil.checkThrowNullPointException(httpClient, "URLHttpClient is null");
        // Example: builder timeout 0 with a client value of 10000 gives 10000, while a builder
        // value of 5000 is kept as 5000.
        if (connectTimeOutMillis == 0)
            connectTimeOutMillis = httpClient.connectTimeOutMillis;
        if (readTimeOutMillis == 0)
            readTimeOutMillis = httpClient.readTimeOutMillis;
    }


    private void mergeRequestHeader() {
        // The request's headers start from HttpUtil.deepClone of the client's map rather than the
        // map itself, so the writes below land in that result and not directly in the client's
        // map.
        if (httpClient != null && httpClient.requestHeaders != null && !httpClient.requestHeaders.isEmpty())
            requestHeaders = (Map) HttpUtil.deepClone(httpClient.requestHeaders);
        if (headerInfoList != null && !headerInfoList.isEmpty()) {
            if (requestHeaders == null) {
                requestHeaders = new HashMap<>();
            }
            // Entries are applied in the order they were added, and the set flag from setHeader
            // (true) or addHeader (false) is passed on to HttpUtil.saveHeader, so a later
            // setHeader for a key comes after any earlier addHeader for it.
            for (HeaderInfo headerInfo : headerInfoList) {
                String key = headerInfo.getKey();
                String value = headerInfo.getValue();
                boolean set = headerInfo.isSet();
                HttpUtil.saveHeader(requestHeaders, key, value, set);
            }
        }
    }

    /**
     * Only collects settings; the url is checked in build, while header keys and values are
     * checked by saveHeaderInfo as each one is added.
     */
    public static class Builder {

        private String url;
        private String method;
        private int connectTimeOutMillis;
        private int readTimeOutMillis;
        private Map<String, Object> urlParams;
        private RequestBody requestBody;

        private List<HeaderInfo> headerInfoList;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder connectTimeOut(int timeout) {
            // The plain int overload treats the value as milliseconds; the TimeUnit overload
            // converts through HttpUtil.toMillis.
            this.connectTimeOutMillis = HttpUtil.toMillis(timeout, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder connectTimeOut(int timeout, TimeUnit timeUnit) {
            this.connectTimeOutMillis = HttpUtil.toMillis(timeout, timeUnit);
            return this;
        }

        public Builder readTimeOut(int timeout) {
            this.readTimeOutMillis = HttpUtil.toMillis(timeout, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder readTimeOut(int timeout, TimeUnit timeUnit) {
            this.readTimeOutMillis = HttpUtil.toMillis(timeout, timeUnit);
            return this;
        }

        /**
         * add request header. same key will not override
         *
         * @param key   key
         * @param value value
         * @return builder
         */
        public Builder addHeader(String key, String value) {
            saveHeaderInfo(key, value, false);
            return this;
        }

        /**
         * add request header. same key will not override
         *
         * @param headers request header map
         * @return builder
         */
        public Builder addHeader(Map<String, String> headers) {
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> stringEntry : headers.entrySet()) {
                    addHeader(stringEntry.getKey(), stringEntry.getValue());
                }
            }
            return this;
        }

        /**
         * set request header. same key will override
         *
         * @param key   key
         * @param value value
         * @return builder
         */
        public Builder setHeader(String key, String value) {
            saveHeaderInfo(key, value, true);
            return this;
        }

        /**
         * set request header. same key will override
         *
         * @param headers request header map
         * @return builder
         */
        public Builder setHeader(Map<String, String> headers) {
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> stringEntry : headers.entrySet()) {
                    setHeader(stringEntry.getKey(), stringEntry.getValue());
                }
            }
            return this;
        }

        /**
         * get request
         * {@link #get(Map)}
         */
        public Builder get() {
            this.method = "GET";
            return this;
        }

        /**
         * Calling get() afterwards keeps these params, because get() only changes the method.
         */
        public Builder get(Map<String, Object> params) {
            this.method = "GET";
            this.urlParams = params;
            return this;
        }

        /**
         * Only the method and body change here, so params from an earlier get(Map) are kept and
         * also reach the Request.
         */
        public Builder post(RequestBody requestBody) {
            this.method = "POST";
            this.requestBody = requestBody;
            return this;
        }

        public Request build() {
            return new Request(this);
        }

        private void saveHeaderInfo(String key, String value, boolean set) {
            // An empty key or null value throws, so one bad entry in a map passed to
            // addHeader(Map) or setHeader(Map) stops that loop with earlier entries already
            // stored.
            if (HttpUtil.isEmpty(key)) {
                HttpUtil.throwNullPointException("Header key is null or is empty");
            }
            HttpUtil.checkThrowNullPointException(value, "Header value is null");

            // Created on the first header, so the list stays null when no header was added, which
            // mergeRequestHeader treats as nothing to merge.
            if (headerInfoList == null) {
                headerInfoList = new ArrayList<>();
            }
            headerInfoList.add(new HeaderInfo(key, value, set));
        }

    }


}
