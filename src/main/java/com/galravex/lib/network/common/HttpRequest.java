/*
 * Base of the SDK's HTTP requests: each subclass names a base URL and a path, and the send helpers
 * build the body and any signature headers before one shared send pushes them through
 * HttpManager's client. Form and query values go as text; JSON bodies and the JSON of GET params
 * are signed with SignUtils.xSign over the path alone; log records go as a protobuf LogGroup
 * signed by SignUtil. Both callbacks run on the main thread, and any HTTP status, 500 included,
 * reaches onResponseSuccess with its code. An empty path, or a log send that throws, ends with no
 * callback at all.
 */
package com.galravex.lib.network.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galravex.lib.bean.LogOuterClass;
import com.galravex.lib.network.SignUtils;
import com.galravex.lib.network.net.HttpManager;
import com.galravex.lib.network.utils.JsonUtils;
import com.galravex.lib.network.utils.SignUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends through HttpManager's OkHttp client to setBaseUrl() + setUrl() and answers on the main
 * thread: onResponseSuccess with any HTTP answer, onResponseDefeat when none came.
 */
public abstract class HttpRequest {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

    public abstract String setBaseUrl();

    public abstract String setUrl();

    protected abstract void onResponseSuccess(int statusCode, String result);

    protected abstract void onResponseDefeat();

    public abstract void sendGetRequest();

    /**
     * Params go into the query string; with no body the request stays a GET.
     */
    public void sendGetRequest(Map<String, Object> params) {
        send(params, null, null);
    }

    public abstract void sendGetTwoRequest();

    /** GET with xSign headers over the params' JSON. */
    public void sendGetTwoRequest(Map<String, Object> params) {
        // The signature covers the path without the base and the params as JSON, while the params
        // themselves travel in the query.
        String path = setUrl();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        send(params, null, SignUtils.xSign("GET", path, JsonUtils.ObjectToJson(params), new HashMap<>()));
    }

    public abstract void sendPostRequest();

    /** Form POST. */
    public void sendPostRequest(Map<String, Object> params) {
        // A null map gives an empty form that is still sent as a POST; each value becomes text, so
        // a null value goes as the word null.
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        send(null, form.build(), null);
    }

    public void sendPostJsonRequest(Map<String, Object> params) {
        postJson(params);
    }

    public void sendPostJsonRequest(Object params) {
        postJson(params);
    }

    /** The params as one protobuf LogGroup with the log service's signature. */
    public void sendAliYunPostRequest(Map<String, Object> params) {
        String path = setUrl();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The log time is in whole seconds; map values are nested as JSON text and all others are
        // sent by toString.
        LogOuterClass.Log.Builder log = LogOuterClass.Log.newBuilder().setTime(System.currentTimeMillis() / 1000);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            log.addContents(LogOuterClass.Content.newBuilder().setKey(entry.getKey())
                    .setValue(value instanceof Map ? JsonUtils.ObjectToJson(value) : value.toString()));
        }
        // One LogGroup holding an empty tag and the single log built above; these exact bytes are
        // both what SignUtil signs and what is sent.
        byte[] body = LogOuterClass.LogGroup.newBuilder().addLogTags(LogOuterClass.LogTag.newBuilder())
                .addLogs(log).build().toByteArray();
        try {
            send(null, RequestBody.create(body, PROTOBUF), SignUtil.sign("POST", path, new HashMap<>(), body));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** JSON POST with xSign headers over the JSON. */
    private void postJson(Object params) {
        String path = setUrl();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The same JSON string is signed and sent, so the signature matches the body that goes
        // out.
        String json = JsonUtils.ObjectToJson(params);
        send(null, RequestBody.create(json, JSON), SignUtils.xSign("POST", path, json, new HashMap<>()));
    }

    /**
     * GET with the params in the query when body is null, else POST. A url OkHttp can't take
     * gets no answer.
     */
    private void send(Map<String, Object> params, RequestBody body, Map<String, String> headers) {
        // Only an empty base and an empty path together stop here; a URL without a scheme, such as
        // an empty base with /x, fails to parse below and is reported as a defeat.
        String url = setBaseUrl() + setUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Both callbacks are posted through this handler because OkHttp answers on its own
        // threads.
        Handler main = new Handler(Looper.getMainLooper());
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            main.post(this::onResponseDefeat);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        if (body != null) {
            request.post(body);
        }
        if (headers != null) {
            // Headers.of replaces any headers set so far with exactly the signed set.
            request.headers(Headers.of(headers));
        }
        HttpManager.getClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(HttpRequest.this::onResponseDefeat);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the answer once its body has been read in full; a read
                // error becomes a defeat, just like no answer.
                try (Response answer = response) {
                    int code = answer.code();
                    String result = answer.body().string();
                    main.post(() -> onResponseSuccess(code, result));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
