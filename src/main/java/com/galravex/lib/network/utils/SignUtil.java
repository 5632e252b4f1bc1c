/*
 * Builds the signed header set for a log service POST: it fills in the fixed content headers,
 * collects every x-log- and x-acs- header into a lowercase sorted map, and signs the joined text
 * with the secret read from SDKConstant at call time. The caller's map is filled in place and
 * returned, so the credentials must already be in SDKConstant when sign runs.
 */
package com.galravex.lib.network.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.galravex.lib.constant.SDKConstant;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The log service's request signature for a protobuf body, with the SDKConstant.ALIYUN_* credentials.
 */
public class SignUtil {

    /**
     * Adds the content and x-log-/x-acs- headers to headers, then Authorization:
     * "LOG keyId:" + base64 HMAC-SHA1 of "VERB\nContent-MD5\nContent-Type\nDate\n" + the sorted
     * x-log-/x-acs- headers as "key:value\n" + the path (the SDK's log paths carry no query).
     */
    public static Map<String, String> sign(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        // SimpleDateFormat is not thread-safe, so each call makes its own; GMT and Locale.US give
        // the English day and month names the Date header needs.
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        // BigInteger(1, …) reads the digest as unsigned, and %032X pads to 32 upper-case hex
        // digits, so a digest starting with zero bytes keeps its full length.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        headers.put("Content-MD5", md5);
        headers.put("Content-Type", "application/x-protobuf");
        headers.put("Date", date.format(new Date()));
        headers.put("x-log-apiversion", "0.6.0");
        headers.put("x-log-signaturemethod", "hmac-sha1");
        headers.put("x-log-bodyrawsize", String.valueOf(body.length));
        String token = SDKConstant.INSTANCE.getALIYUN_SECURITY_TOKEN();
        if (!TextUtils.isEmpty(token)) {
            headers.put("x-acs-security-token", token);
        }

        StringBuilder text = new StringBuilder(method).append('\n').append(md5).append('\n')
                .append(headers.get("Content-Type")).append('\n').append(headers.get("Date")).append('\n');
        Map<String, String> logHeaders = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Lowercased, then sorted by the TreeMap, so with a token the order is
            // x-acs-security-token, x-log-apiversion, x-log-bodyrawsize, x-log-signaturemethod,
            // with any such header the caller passed sorted in among them.
            String key = header.getKey().toLowerCase(Locale.US);
            if (key.startsWith("x-log-") || key.startsWith("x-acs-")) {
                logHeaders.put(key, header.getValue());
            }
        }
        for (Map.Entry<String, String> header : logHeaders.entrySet()) {
            text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // The path ends the text, with no newline after it.
        text.append(path);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_SECRET().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // NO_WRAP keeps the Base64 on one line, as a header value needs.
        String signature = Base64.encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        headers.put("Authorization", "LOG " + SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_ID() + ":" + signature);
        return headers;
    }
}
