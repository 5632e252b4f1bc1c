package com.galravex.lib.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MD5Util {

    /** The params sorted by key, as "{a=1, b=2}". */
    public static String getParamsSerializeString(Map<String, Object> params) {
        return new TreeMap<>(params).toString();
    }

    /** Lower-case hex HMAC-SHA1 of data. */
    public static String hmacSha1Encrypt(String data, String key) {
        // HMAC pads the key with zeros, so one zero byte stands for the empty key that
        // SecretKeySpec refuses.
        byte[] keyBytes = key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
            return String.format("%040x", new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
