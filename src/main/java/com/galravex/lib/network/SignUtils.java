package com.galravex.lib.network;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.MD5Util;

import java.util.Map;
import java.util.UUID;

public class SignUtils {

    /**
     * Adds x-timestamp (seconds), x-nonce and x-sign, the HMAC-SHA1 with the app key over
     * "method\npath\njson\ntimestamp\nnonce", to headers and returns them.
     */
    public static Map<String, String> xSign(String method, String path, String json, Map<String, String> headers) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String data = method + "\n" + path + "\n" + json + "\n" + timestamp + "\n" + nonce;
        headers.put("x-timestamp", timestamp);
        headers.put("x-nonce", nonce);
        headers.put("x-sign", MD5Util.hmacSha1Encrypt(data, HttpConstant.SDK_SHA1Key));
        return headers;
    }
}
