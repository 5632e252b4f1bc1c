/*
 * Base for concrete API requests: a subclass supplies the base URL, the path and optional headers,
 * and callers pick a send method that prepares the data and hands it to HttpRequestHelper. The
 * variants differ in preparation: addParams with the default headers, addParams2 with headers from
 * SignUtils.xSign, or addParams3 with the map unchanged. The sendAliYunPostRequest variants
 * instead pack the data into a protobuf LogGroup signed by SignUtil. Results come back through the
 * wrapper from newURLHttpCallBack, which parses the body into the type of the CallBack given to
 * setCallBack and routes it to onRequestSuccess or onRequestDefeat. setCallBack has to come before
 * sending, since the wrapper is made at send time.
 */
package com.galravex.lib.network.urlhttp.helper;

import android.text.TextUtils;
import android.util.Log;

import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.bean.LogOuterClass;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.SignUtils;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.urlhttp.JsonConverter;
import com.galravex.lib.network.urlhttp.Response;
import com.galravex.lib.network.urlhttp.TypeReference;
import com.galravex.lib.network.utils.JsonUtils;
import com.galravex.lib.network.utils.SignUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求基类
 */
public abstract class AbsBaseRequest {

    /**
     * Local codes used when no server code is available: -1 for a transport failure reported with
     * code 0, -2 when the body cannot be parsed or a callback throws.
     */
    private static final int DEFEAT_CODE_REQUEST_ERROR = -1;// 请求错误
    private static final int DEFEAT_CODE_DATA_ERROR = -2;// 数据错误

    /**
     * Each instance has its own helper object, but the helper's HTTP client is static and shared
     * by all of them.
     */
    private final HttpRequestHelper mHttpRequestHelper = new HttpRequestHelper();
    /**
     * Read when a request is sent and again when its response arrives, so replacing it in between
     * changes who receives the result but not whether a wrapper was made.
     */
    private CallBack mCallBack;

    /**
     * 设置请求基础地址
     */
    public abstract String setBaseUrl();

    /**
     * 设置请求路径
     */
    public abstract String setUrl();

    /**
     * 增加请求头
     *
     * @return 请求头
     */
    public Map<String, String> addRequestHeaders() {
        // Null means no extra headers; Request.Builder.addHeader(Map) skips a null map.
        return null;
    }

    /**
     * GET方式请求网络 不带参数
     */
    public void sendGetRequest() {
        // url() joins base URL and path, addParams adds the common fields and the sign, and the
        // helper then sends asynchronously.
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams(null), addRequestHeaders());
    }

    /**
     * GET方式请求网络
     *
     * @param params 请求参数
     */
    public void sendGetRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams(params), addRequestHeaders());
    }

    /**
     * GET方式请求网络(新加密方式)
     */
    public void sendGetTwoRequest() {
        // Only the path from setUrl is signed, not the joined url; an empty path sends nothing and
        // no callback fires.
        String url = setUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // addParams2 adds device fields but no sign entry; the signature travels in the headers
        // returned by xSign instead.
        Map<String, Object> params = mHttpRequestHelper.addParams2(null);
        Map<String, String> headers = new HashMap<>();
        // headers starts empty, so only the headers produced by xSign are sent and
        // addRequestHeaders is not used. The signed JSON must come from the same map that is sent.
        Map<String, String> headersAll = SignUtils.xSign("GET",
                url,
                JsonConverter.objectToJson(params),
                headers);
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), params, headersAll);
    }

    /**
     * GET方式请求网络(新加密方式)
     *
     * @param params 请求参数
     */
    public void sendGetTwoRequest(Map<String, Object> params) {
        String url = setUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // When the caller passed a map, newParams is that same map, because addParams2 writes into
        // it and returns it.
        Map<String, Object> newParams = mHttpRequestHelper.addParams2(params);
        Map<String, String> headers = new HashMap<>();
        Map<String, String> headersAll = SignUtils.xSign("GET",
                url,
                JsonConverter.objectToJson(newParams),
                headers);
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), newParams, headersAll);
    }

    /**
     * GET方式请求网络
     */
    public void sendGetThreeRequest() {
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams3(null), addRequestHeaders());
    }

    /**
     * GET方式请求网络
     *
     * @param params 请求参数
     */
    public void sendGetThreeRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendGetRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams3(params), addRequestHeaders());
    }

    /**
     * POST方式请求数据
     */
    public void sendPostRequest() {
        mHttpRequestHelper.sendPostRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams(null), addRequestHeaders());
    }

    /**
     * POST方式请求数据
     *
     * @param params 请求参数
     */
    public void sendPostRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendPostRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams(params), addRequestHeaders());
    }

    /**
     * POST方式请求数据(新加密方式)
     *
     * @param params 请求参数
     */
    public void sendPostJsonRequest(Map<String, Object> params) {
        // The JSON text of the params is signed with method POST, and the helper then sends the
        // same map as a JSON body.
        String url = setUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Map<String, Object> newParams = mHttpRequestHelper.addParams2(params);
        Map<String, String> headers = new HashMap<>();
        Map<String, String> headersAll = SignUtils.xSign("POST",
                url,
                JsonConverter.objectToJson(newParams),
                headers);
        mHttpRequestHelper.sendPostJsonRequest(url(), newURLHttpCallBack(), newParams, headersAll);
    }

    /**
     * POST方式请求数据
     *
     * @param params 请求参数
     */
    public void sendPostJsonThreeRequest(Map<String, Object> params) {
        // addParams3 returns the params unchanged, so no common fields or sign are added and the
        // headers come from addRequestHeaders.
        mHttpRequestHelper.sendPostJsonRequest(url(), newURLHttpCallBack(), mHttpRequestHelper.addParams3(params), addRequestHeaders());
    }

    public void sendAliYunPostRequest(Map<String, Object> params) {

        // Defaults isCommon to true so the common device fields are included.
        sendAliYunPostRequest(params, true);
    }

    /**
     * POST方式请求数据
     *
     * @param params 请求参数
     */
    public void sendAliYunPostRequest(Map<String, Object> params, boolean isCommon) {
        String url = setUrl();

        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (isCommon) {
            // With isCommon false, only the caller's own entries are logged and packed.
            params = mHttpRequestHelper.addParams2(params);
        }
        Log.i(SDKConstant.INSTANCE.getSDK_TAG(), "Data: " + params.toString());
        Map<String, String> headers = new HashMap<>();
        LogOuterClass.Log.Builder logBuilder = LogOuterClass.Log.newBuilder();
        // All contents go into one log whose time is in whole seconds; e.g. 12345678 ms becomes
        // 12345.
        logBuilder.setTime(System.currentTimeMillis() / 1000);
        // One Content builder is reused: each pass sets key and value, and protobuf's add with a
        // builder builds a message at that moment, so later changes do not alter contents already
        // added.
        LogOuterClass.Content.Builder contentBuilder = LogOuterClass.Content.newBuilder();
        //拼接数据
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            contentBuilder.setKey(entry.getKey());
            // A nested map value becomes its JSON text through JsonConverter, while any other
            // value is stored as its toString.
            if (entry.getValue() instanceof Map) {
                contentBuilder.setValue(JsonConverter.objectToJson(entry.getValue()));
            } else {
                contentBuilder.setValue(entry.getValue().toString());
            }
            logBuilder.addContents(contentBuilder);
        }
        LogOuterClass.LogTag.Builder logTagBuilder = LogOuterClass.LogTag.newBuilder();
        LogOuterClass.LogGroup.Builder logGroupBuilder = LogOuterClass.LogGroup.newBuilder();
        // One empty tag and the single log make up the group that is signed and sent.
        logGroupBuilder.addLogTags(logTagBuilder);
        logGroupBuilder.addLogs(logBuilder);


        try {
            // The signature covers the serialized group, and the body is serialized again from the
            // same builder; any exception from signing or sending is printed and nothing is sent.
            Map<String, String> headersAll = SignUtil.sign("POST", url, headers, logGroupBuilder.build().toByteArray());
            mHttpRequestHelper.sendPostProtobufRequest(url(), newURLHttpCallBack(), logGroupBuilder.build().toByteArray(), headersAll);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch form: each string in listLog is parsed into a map by JsonUtils.getMap and becomes one
     * log, and all logs share one group and one signature.
     */
    public void sendAliYunPostRequest(List<String> listLog) {
        String url = setUrl();
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            Log.i(SDKConstant.INSTANCE.getSDK_TAG(), "Data: " + listLog.toString());
            Map<String, String> headers = new HashMap<>();

            LogOuterClass.LogTag.Builder logTagBuilder = LogOuterClass.LogTag.newBuilder();
            LogOuterClass.LogGroup.Builder logGroupBuilder = LogOuterClass.LogGroup.newBuilder();
            logGroupBuilder.addLogTags(logTagBuilder);
            // Every log gets the time in seconds at which its string is parsed, not a time taken
            // from the data.
            for (int i = 0; i < listLog.size(); i++) {
                Map<String, Object> params = JsonUtils.getMap(listLog.get(i));
                LogOuterClass.Log.Builder logBuilder = LogOuterClass.Log.newBuilder();
                logBuilder.setTime(System.currentTimeMillis() / 1000);
                LogOuterClass.Content.Builder contentBuilder = LogOuterClass.Content.newBuilder();
                //拼接数据
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    contentBuilder.setKey(entry.getKey());
                    contentBuilder.setValue(entry.getValue() instanceof Map ? JsonConverter.objectToJson(entry.getValue()) : entry.getValue().toString());
                    logBuilder.addContents(contentBuilder);
                }
                logGroupBuilder.addLogs(logBuilder);
            }
            try {
                Map<String, String> headersAll = SignUtil.sign("POST", url, headers, logGroupBuilder.build().toByteArray());
                mHttpRequestHelper.sendPostProtobufRequest(url(), newURLHttpCallBack(), logGroupBuilder.build().toByteArray(), headersAll);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {

        }
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Full request address; the signed variants sign setUrl alone while sending to this joined
     * value.
     */
    private String url() {
        return setBaseUrl() + setUrl();
    }

    /**
     * Returns null when no CallBack is set, so the helper enqueues the request with a null
     * callback.
     */
    private com.galravex.lib.network.urlhttp.CallBack newURLHttpCallBack() {
        if (mCallBack == null) {
            return null;
        }
        return new com.galravex.lib.network.urlhttp.CallBack() {
            @Override
            public void onResponse(Response response) {
                if (null == mCallBack) {
                    return;
                }

                // An empty body is reported as success with an empty ResponseBean rather than as a
                // failure.
                String rb = response.body;

                if (TextUtils.isEmpty(rb)) {
                    mCallBack.onRequestSuccess(new ResponseBean<>());
                } else {
                    try {
                        // mCallBack is passed as the type reference for parsing; for a
                        // ResponseBean, code 200 means success and any other code goes through
                        // errorHandle and then onRequestDefeat.
                        Object o = JsonConverter.jsonToObject(rb, mCallBack);
                        if (o instanceof ResponseBean) {
                            ResponseBean responseBean = (ResponseBean) o;
                            int code = responseBean.getCode();
                            if (code == 200) {
                                mCallBack.onRequestSuccess(responseBean);
                            } else {
                                errorHandle(code, responseBean.getMsg());
                                mCallBack.onRequestDefeat(responseBean);
                            }
                        } else {
                            // A result that is not a ResponseBean has no code to check, so it is
                            // always reported as success.
                            mCallBack.onRequestSuccess(o);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors and any exception thrown from onRequestSuccess,
                        // onRequestDefeat or errorHandle end here as -2.
                        callRequestDefeat(DEFEAT_CODE_DATA_ERROR);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                // Transport errors keep their own code; only 0 is mapped to -1.
                callRequestDefeat(errorCode == 0 ? DEFEAT_CODE_REQUEST_ERROR : errorCode);
            }
        };
    }


    /**
     * Protected so subclasses can change the handling; each listed code calls logout, any other
     * code does nothing, and an exception from logout is printed and not rethrown.
     */
    protected void errorHandle(int code, String message) {
        // 登录状态相关错误码，退出登录
        switch (code) {
            case 50001:
            case 50002:
            case 50003:
            case 50004:
            case 50006:
            case 50007:
                try {
                    SDKServiceUtil.getLoginService().logout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }


    private void callRequestDefeat(int errorCode) {
        if (null == mCallBack) {
            return;
        }
        ResponseBean responseBean = new ResponseBean<>();
        responseBean.setCode(errorCode);
        // Only the two local codes get a message; a transport code passed through from onFailure
        // gets an empty message.
        String msg = "";
        if (errorCode == DEFEAT_CODE_REQUEST_ERROR) {
            msg = "请求失败";
        } else if (errorCode == DEFEAT_CODE_DATA_ERROR) {
            msg = "数据异常";
        }
        responseBean.setMsg(msg);
        mCallBack.onRequestDefeat(responseBean);
    }

    /**
     * @param <T>自定义CallBack接口，在实现onRequestSuccess回调方法时可直接返回相应实体类对象，而不需解析Json
     */
    public static class CallBack<T> extends TypeReference<T> {

        /**
         * 请求成功
         *
         * @param result 响应数据
         */
        public void onRequestSuccess(T result) {
        }

        /**
         * 请求失败（响应失败/数据异常解析异常等）
         *
         * @param responseData 响应数据
         */
        public void onRequestDefeat(ResponseBean responseData) {
        }

    }

}
