/*
 * Turns a URL, parameters or bytes, and headers into a Request and enqueues it on one static
 * URLHttpClient, which init creates on the first send and release drops. Three parameter builders
 * serve AbsBaseRequest: addParams adds app, channel and device fields, removes spaces from string
 * values and appends a sign from MD5Util.hmacSha1Encrypt; addParams2 adds device fields only;
 * addParams3 passes the map through. Each send method returns without doing anything on an empty
 * url, so no callback fires in that case.
 */
package com.galravex.lib.network.urlhttp.helper;

import android.text.TextUtils;

import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.authentication.TrackModuleInterface;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.urlhttp.CallBack;
import com.galravex.lib.network.urlhttp.EventListener;
import com.galravex.lib.network.urlhttp.FormBody;
import com.galravex.lib.network.urlhttp.JsonBody;
import com.galravex.lib.network.urlhttp.Request;
import com.galravex.lib.network.urlhttp.RequestBody;
import com.galravex.lib.network.urlhttp.URLHttpClient;
import com.galravex.lib.util.MD5Util;
import com.galravex.lib.util.deviceutils.GMAppVersionUtils;
import com.galravex.lib.util.deviceutils.GMNetworkUtils;
import com.galravex.lib.util.oaid.OAIDConstants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpRequestHelper {

    /**
     * Applied to both the connect and the read timeout, i.e. 10000 ms each.
     */
    private static final int TIME_OUT_SECONDS = 10;
    /**
     * Public and static, so every helper instance shares this state; release resets it so the next
     * send builds a new client.
     */
    public static boolean mIsInit = false;
    private static URLHttpClient mHttpClient;

    public static void init() {
        if (mIsInit) {
            return;
        }
        // The track service, when present, supplies an event listener factory; without it the
        // client is built with a null factory.
        TrackModuleInterface trackService = SDKServiceUtil.getTrackService();
        EventListener.Factory listenerFactory = null;
        if (trackService != null) {
            listenerFactory = trackService.getURLHttpListener();
        }
        // Every request from this client carries device=android as a default header, which Request
        // merges with its own headers at call time.
        mHttpClient = new URLHttpClient.Builder()
                .connectTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .readTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .eventListenerFactory(listenerFactory)
                .addHeader("device", "android")
                .openLog(false)
                .build();
        // Set only after the build succeeds, so if building throws, the next send runs init again.
        mIsInit = true;
    }


    public void sendGetRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        init();

        // A null headers map is skipped by addHeader(Map); params are kept as the request's
        // urlParams.
        Request request = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .get(params)
                .build();
        mHttpClient.enqueue(request, callBack);

    }

    public void sendPostRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        init();

        // Parameters go out as a form body, while the JSON variant below uses JsonBody for the
        // same map.
        RequestBody formBody = new FormBody.Builder()
                .addParameter(params)
                .build();
        //创建一个请求
        Request request = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .post(formBody)
                .build();
        mHttpClient.enqueue(request, callBack);

    }

    public void sendPostJsonRequest(String url, CallBack callBack, Map<String, Object> params, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        init();


        RequestBody requestBody = new JsonBody.Builder()
                .addParameter(params)
                .build();
        //创建一个请求
        Request request = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .post(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);

    }

    public void sendPostProtobufRequest(String url, CallBack callBack, byte[] bytes, Map<String, String> headers) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        init();


        // Raw bytes only, so the content type is set here explicitly since no parameter map
        // describes the body.
        RequestBody requestBody = new RequestBody.Builder().contentType("application/x-protobuf").addParameter(bytes)
                .build();
        //创建一个请求
        Request request = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .post(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);

    }


    /**
     * 公参增加
     */
    protected Map<String, Object> addParams(Map<String, Object> params) {
        // Stays null when any step below throws; the exception is printed and null is returned to
        // the caller.
        Map<String, Object> newParams = null;
        try {
            if (params == null) {
                // A caller's map is written into directly, so it gains these keys too, while the
                // signed copy from replaceMap is what gets returned.
                params = new HashMap<>();
            }
            params.put("appid", HttpConstant.SDK_APPID);
            params.put("game_id", HttpConstant.SDK_GAME_ID);
            params.put("promote_id", HttpConstant.SDK_PROMOTE_ID);
            params.put("package_name", HttpConstant.SDK_PACK_NAME);
            params.put("oaid", OAIDConstants.OAID);
            params.put("imei", HttpConstant.IMEI);
            params.put("channel_id", HttpConstant.SDK_CHANNEL_ID);
            params.put("is_ad_bag", HttpConstant.SDK_IS_BAG);
            params.put("device_id", DeviceInfoConstant.INSTANCE.getANDROID_ID());

            // Device info is added only once the SDK reports it is initialized, and goes in as
            // URL-encoded JSON under the single key _device_info.
            if (GMSDKUtil.INSTANCE.getInited()) {
                Map<String, Object> device_info_params = new HashMap<>();

                device_info_params.put("device", DeviceInfoConstant.getDeviceInfo());
                device_info_params.put("net_type", GMNetworkUtils.getNetworkType(SDKContextHolder.getContext()));
                device_info_params.put("sdk_ver", "1.2.1");
                device_info_params.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getContext()));
                device_info_params.put("appid", SDKConstant.INSTANCE.getSDK_APP_ID());
                if (!"".equals(SDKConstant.INSTANCE.getSDK_CHANNEL())) {
                    device_info_params.put("channel", SDKConstant.INSTANCE.getSDK_CHANNEL());
                }

                params.put("_device_info", URLEncoder.encode(new JSONObject(device_info_params).toString(), "UTF-8"));
            }

            newParams = replaceMap(params);

            // The sign input comes from the serialized map: a string such as {a=1, b=2} becomes
            // a=1&b=2; sign is put in afterwards, so it is not part of its own input.
            String paramsString = MD5Util.getParamsSerializeString(newParams).replace(", ", "&").replace("{", "").replace("}", "");
            newParams.put("sign", MD5Util.hmacSha1Encrypt(paramsString, HttpConstant.SDK_SHA1Key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newParams;
    }
    /**
     * Writes into the given map like addParams but adds no sign and catches nothing, so an
     * exception reaches the caller.
     */
    protected Map<String, Object> addParams2(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("device", DeviceInfoConstant.getDeviceInfo());
        params.put("net_type", GMNetworkUtils.getNetworkType(SDKContextHolder.getContext()));
        params.put("sdk_ver", "1.2.1");
        params.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getContext()));
        params.put("appid", SDKConstant.INSTANCE.getSDK_APP_ID());
        // channel is left out when the SDK channel is the empty string.
        if (!"".equals(SDKConstant.INSTANCE.getSDK_CHANNEL())) {
            params.put("channel", SDKConstant.INSTANCE.getSDK_CHANNEL());
        }
        return params;
    }

    /**
     * Copies into a new HashMap, removing every plain space from String values, e.g. "a b c"
     * becomes "abc"; other values are copied as the same object.
     */
    private Map<String, Object> replaceMap(Map<String, Object> map) {

        Map<String, Object> newMap = new HashMap<>();
        for (String keyName : map.keySet()) {
            Object keyValue = map.get(keyName);
            if (keyValue instanceof String) {
                String value = keyValue.toString();
                value = value.replaceAll(" ", "");

                newMap.put(keyName, value);
            } else {

                newMap.put(keyName, keyValue);
            }
        }
        return newMap;

    }

    /**
     * Releases the shared client and clears mIsInit, so the next send runs init again and builds a
     * new client.
     */
    public static void release() {
        if (mHttpClient != null) {
            mHttpClient.release();
            mHttpClient = null;
        }
        mIsInit = false;
    }

    /**
     * Returns the same map it is given, null included, with nothing added.
     */
    protected Map<String, Object> addParams3(Map<String, Object> params) {
        return params;
    }

}
