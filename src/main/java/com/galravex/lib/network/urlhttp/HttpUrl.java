/*
 * Wraps a URL string as it is; toHttpUrl neither parses nor checks it.
 */
package com.galravex.lib.network.urlhttp;

public class HttpUrl {

    public final String url;

    private HttpUrl(String url) {
        this.url = url;
    }

    public static HttpUrl toHttpUrl(String url) {
        return new HttpUrl(url);
    }
}
