/*
 * Builds network-request events for the tracker and reads their status code back. trackNetwork
 * skips URLs that ReportDataManager filters; otherwise it collects the url, method, code, elapsed
 * time and error text into an ordered map, logs it and hands it on as a network event.
 */
package com.galravex.tracker.util;

import com.galravex.tracker.ReportDataManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackUtil {

    /**
     * 事件内容中的状态码，没有则为0
     */
    public static int getStatusCodeFromMap(Map<String, Object> map) {
        Object code = map == null ? null : map.get("status_code");
        // A missing or non-numeric entry gives 0; e.g. Integer 200 gives 200, but the String "200"
        // gives 0.
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    /**
     * 网络请求结束后上报：url、请求方式、状态码、耗时(ms)、错误
     */
    public static void trackNetwork(String url, String method, int code, long startTime, Throwable error) {
        if (ReportDataManager.get().reportFilter(url)) {
            return;
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("url", url);
        content.put("method", method);
        content.put("status_code", code);
        // startTime must be a currentTimeMillis reading; a start of 1000 and a now of 1250 give
        // 250 ms.
        content.put("take_time", System.currentTimeMillis() - startTime);
        // An empty string, not null, when there was no error.
        content.put("error", error == null ? "" : error.toString());
        TrackLog.i("track: " + content);
        ReportDataManager.get().toTrackUpload(Constants.EVENT_TYPE_NETWORK, content);
    }
}
