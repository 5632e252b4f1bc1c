/*
 * Static helpers shared by the urlhttp package for logging, null checks, query-string building,
 * URL encoding, timeout conversion, multi-value header storage and deep copying through Java
 * serialization.
 */
package com.galravex.lib.network.urlhttp;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class HttpUtil {

    /**
     * Treats null, "" and whitespace-only strings alike, so printLog skips all three.
     */
    protected static boolean isEmpty(String str) {
        return str == null
                || str.equals("")
                || str.trim().equals("");
    }
    /** 打印[log]信息 */
    protected static void printLog(String log) {
        if (isEmpty(log)) return;
        // Logging is switched by the static HttpConstant.isOpenLog flag and uses the tag httpLog.
        if (HttpConstant.isOpenLog) {
            Log.i("httpLog", log);
        }
    }

    protected static void throwNullPointException(String msg) {
        throw new NullPointerException(msg);
    }

    protected static void throwRuntimeException(String msg) {
        throw new RuntimeException(msg);
    }
    /**
     *
     * @param object 被检查的对象
     * @param msg 描述信息
     * @param <T>
     */
    protected static <T> void checkThrowNullPointException(T object, String msg) {
        if (object == null) {
            throwNullPointException(msg);
        }
    }

    /** 拼接url跟[url]参数 */
    protected static String appendUrlAndParams(String url, Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("?");
            boolean firstFlag = true;
            Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                if (!firstFlag) {
                    builder.append("&");
                }
                Map.Entry<String, Object> entry = iterator.next();
                // Keys are encoded like the values, as in FormBody.
                builder.append(urlEncode(entry.getKey()));
                builder.append("=");
                builder.append(urlEncode(String.valueOf(entry.getValue())));
                firstFlag = false;
            }
            url += builder.toString();
        }
        return url;
    }
    /** 参数编码 */
    protected static String urlEncode(String value) {
        // URLEncoder encodes spaces as + and reserved characters as %XX; on the exception path the
        // input is returned unencoded.
        try {
            value = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    protected static int toMillis(int time, TimeUnit timeUnit) {
        // Zero, a negative time or a null unit all give 0, which HttpURLConnection treats as no
        // timeout; 2 with SECONDS gives 2000.
        if (time <= 0 || timeUnit == null) return 0;
        return (int) timeUnit.toMillis(time);
    }


    protected static void saveHeader(Map<String, List<String>> headers, String key, String value, boolean replace) {
        if (headers == null) {
            return;
        }
        // Values accumulate per key, and replace clears the existing list first, so that list must
        // be mutable; saving "b" without replace after "a" yields [a, b].
        List<String> headerVal = headers.get(key);
        if (headerVal == null) {
            // 当[key]没对应的[headerVal]时
            List<String> newHeaderVal = new ArrayList<>();
            newHeaderVal.add(value);
            headers.put(key, newHeaderVal);
        } else {
            // 当[key]有对应的[headerVal]时
            if (replace) {
                // 替换
                headerVal.clear();
            }
            headerVal.add(value);
        }
    }

    /** 通过序列化深拷贝对象 */
    protected static Object deepClone(Object object) {
        Object newClone = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            // The object and everything it references must be Serializable; otherwise the
            // exception is printed and null is returned.
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(object);

            bis = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bis);
            newClone = ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newClone;
    }
}
