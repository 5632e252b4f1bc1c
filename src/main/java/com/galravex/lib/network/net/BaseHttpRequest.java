/*
 * Builds, sends and interprets SDK HTTP requests. Each send method first makes sure HttpManager is
 * initialized, then decorates the caller's parameters and hands them to the matching HttpRequest
 * send method. Form GET and POST use addParams, which adds SDK identifiers and a "sign" value,
 * while the "two", AliYun and JSON variants use addParams2, which adds unsigned device and app
 * fields. Results come back through onResponseSuccess or onResponseDefeat, which parse the body
 * with the subclass's TypeReference and report to the Callback set by setCallback, handing it the
 * map given to setSaveParams first.
 */
package com.galravex.lib.network.net;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.common.HttpRequest;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.utils.JsonUtils;
import com.galravex.lib.util.MD5Util;
import com.galravex.lib.util.deviceutils.GMAppVersionUtils;
import com.galravex.lib.util.deviceutils.GMNetworkUtils;
import com.galravex.lib.util.oaid.OAIDConstants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description: 网络请求基类
 */

public abstract class BaseHttpRequest<T> extends HttpRequest {

    /**
     * Stored only to be passed back to the callback before every success or failure report; it is
     * not added to the request.
     */
    private Map<String, Object> mSaveParams;
    private Callback mCallback;
    /**
     * When false, a 200 response is reported as an empty ResponseBean success and a non-200
     * response as a failure carrying the HTTP status, without reading the body.
     */
    private boolean mIsParse = true;
    /**
     * Fixed at construction; when null, 200 bodies are parsed as a plain ResponseBean instead of
     * the subclass type.
     */
    private final TypeReference mTypeReference;

    public BaseHttpRequest() {
        // setTypeReference is called from the base constructor, so it runs before the subclass's
        // own field initializers and must not depend on them.
        mTypeReference = setTypeReference();
    }

    /**
     * 设置范型
     */
    protected abstract TypeReference setTypeReference();

    /**
     * 是否初始化
     */
    private void isInitFinish() {
        // HttpManager.isInit is a static flag, so the first request from any subclass initializes
        // the manager with the SDK context and later requests skip it.
        if (!HttpManager.isInit) {
            HttpManager.init(SDKContextHolder.getContext());
        }
    }

    @Override
    public void sendGetRequest() {
        isInitFinish();
        super.sendGetRequest(addParams(null));
    }

    @Override
    public void sendGetRequest(Map<String, Object> params) {
        isInitFinish();
        super.sendGetRequest(addParams(params));
    }

    @Override
    public void sendGetTwoRequest() {
        isInitFinish();
        super.sendGetTwoRequest(addParams2(null));
    }

    @Override
    public void sendGetTwoRequest(Map<String, Object> params) {
        isInitFinish();
        super.sendGetTwoRequest(addParams2(params));
    }

    @Override
    public void sendAliYunPostRequest(Map<String, Object> params) {
        isInitFinish();
        super.sendAliYunPostRequest(addParams2(params));
    }

    @Override
    public void sendPostRequest() {
        isInitFinish();
        super.sendPostRequest(addParams(null));
    }

    @Override
    public void sendPostRequest(Map<String, Object> params) {
        isInitFinish();
        super.sendPostRequest(addParams(params));
    }

    @Override
    public void sendPostJsonRequest(Map<String, Object> params) {
        isInitFinish();
        super.sendPostJsonRequest(addParams2(params));
    }

    @Override
    public void sendPostJsonRequest(Object params) {
        isInitFinish();
        // If the object cannot be turned into a map, it is sent unchanged and gets none of the
        // common device fields.
        Map<String, Object> map = JsonUtils.objectToMap(params);
        if (map != null) {
            super.sendPostJsonRequest(addParams2(map));
        } else {
            super.sendPostJsonRequest(params);
        }
    }

    // 添加设备与应用公共参数
    protected Map<String, Object> addParams2(Map<String, Object> params) {
        // Writes into the caller's map when one is given, so keys such as appid or channel
        // overwrite the caller's values of the same name; null starts a new map.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("device", DeviceInfoConstant.getDeviceInfo());
        params.put("net_type", GMNetworkUtils.getNetworkType(SDKContextHolder.getContext()));
        params.put("sdk_ver", "1.2.1");
        params.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getContext()));
        params.put("appid", SDKConstant.INSTANCE.getSDK_APP_ID());
        // The channel is added only when the configured channel is non-empty; otherwise the key is
        // left out entirely.
        if (!"".equals(SDKConstant.INSTANCE.getSDK_CHANNEL())) {
            params.put("channel", SDKConstant.INSTANCE.getSDK_CHANNEL());
        }
        return params;
    }

    // 添加公共参数并签名
    protected Map<String, Object> addParams(Map<String, Object> params) {
        // Stays null if any step below throws, in which case the caller's send method receives
        // null instead of a map.
        Map<String, Object> signedParams = null;
        try {
            if (params == null) {
                params = new HashMap<>();
            }
            // These puts also land in the caller's map, while the map actually sent is the
            // space-stripped copy made by replaceMap.
            params.put("appid", HttpConstant.SDK_APPID);
            params.put("game_id", HttpConstant.SDK_GAME_ID);
            params.put("promote_id", HttpConstant.SDK_PROMOTE_ID);
            params.put("package_name", HttpConstant.SDK_PACK_NAME);
            params.put("oaid", OAIDConstants.OAID);
            params.put("imei", HttpConstant.IMEI);
            params.put("channel_id", HttpConstant.SDK_CHANNEL_ID);
            params.put("is_ad_bag", HttpConstant.SDK_IS_BAG);
            params.put("device_id", DeviceInfoConstant.INSTANCE.getANDROID_ID());
            // _device_info carries the same fields that addParams2 adds, but only once GMSDKUtil
            // reports it is initialized; they are serialized to JSON and URL-encoded as UTF-8 so
            // they travel as one string value.
            if (GMSDKUtil.INSTANCE.getInited()) {
                Map<String, Object> device = new HashMap<>();
                device.put("device", DeviceInfoConstant.getDeviceInfo());
                device.put("net_type", GMNetworkUtils.getNetworkType(SDKContextHolder.getContext()));
                device.put("sdk_ver", "1.2.1");
                device.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getContext()));
                device.put("appid", SDKConstant.INSTANCE.getSDK_APP_ID());
                if (!"".equals(SDKConstant.INSTANCE.getSDK_CHANNEL())) {
                    device.put("channel", SDKConstant.INSTANCE.getSDK_CHANNEL());
                }
                params.put("_device_info", URLEncoder.encode(new JSONObject(device).toString(), "UTF-8"));
            }
            // Signing works on the copy, so the sign covers exactly the values that are sent; for
            // example, a value "A B" is both signed and sent as "AB".
            signedParams = replaceMap(params);
            String requestString = MD5Util.getParamsSerializeString(signedParams);
            // The serialized string has ", " turned into "&" and its braces removed before it is
            // signed with HttpConstant.SDK_SHA1Key; sign is added after serialization, so it is
            // not part of its own input.
            signedParams.put("sign", MD5Util.hmacSha1Encrypt(requestString
                    .replace(", ", "&")
                    .replace("{", "")
                    .replace("}", ""), HttpConstant.SDK_SHA1Key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signedParams;
    }

    @Override
    protected void onResponseSuccess(int statusCode, String result) {
        // Without a callback the response is dropped.
        if (mCallback == null) {
            return;
        }
        mCallback.setSaveParams(mSaveParams);
        // HTTP 200 only means the transport succeeded; the body's own code must also be 200 before
        // onRequestSuccess is called.
        if (statusCode == 200) {
            if (mIsParse) {
                if (mTypeReference != null) {
                    // The casts here and on the next line require the TypeReference to describe a
                    // ResponseBean type; otherwise a ClassCastException is thrown.
                    T model = (T) JsonUtils.jsonToObject(result, mTypeReference);
                    if (model != null && ((ResponseBean) model).getCode() == 200) {
                        mCallback.onRequestSuccess(model);
                    } else {
                        // The body is parsed a second time as a plain ResponseBean, so a failure
                        // can still report the server's code and msg; for example, code 50002 is
                        // reported and also triggers logout through errorHandle.
                        ResponseBean responseBean = (ResponseBean) JsonUtils.jsonToObject(result, new TypeReference<ResponseBean>() {
                        });
                        if (responseBean != null) {
                            errorHandle(responseBean.getCode(), responseBean.getMsg());
                            mCallback.onRequestDefeat(responseBean);
                        } else {
                            // -2 marks a body that could not be parsed at all, distinct from the
                            // -1 that onResponseDefeat uses when no response arrived.
                            ResponseBean bean = new ResponseBean();
                            bean.setCode(-2);
                            bean.setMsg("数据异常");
                            mCallback.onRequestDefeat(bean);
                        }
                    }
                } else {
                    ResponseBean responseBean = (ResponseBean) JsonUtils.jsonToObject(result, new TypeReference<ResponseBean>() {
                    });
                    if (responseBean != null) {
                        int code = responseBean.getCode();
                        if (code == 200) {
                            mCallback.onRequestSuccess(responseBean);
                        } else {
                            errorHandle(code, responseBean.getMsg());
                            mCallback.onRequestDefeat(responseBean);
                        }
                    } else {
                        ResponseBean bean = new ResponseBean();
                        bean.setCode(-2);
                        bean.setMsg("数据异常");
                        mCallback.onRequestDefeat(bean);
                    }
                }
            } else {
                // Non-parsing mode reports success with an empty ResponseBean, so the callback
                // never sees the body text.
                mCallback.onRequestSuccess(new ResponseBean());
            }
        } else {
            // errorHandle is not called for non-200 statuses, so only a 200 response carrying a
            // logout code triggers logout.
            if (mIsParse) {
                ResponseBean responseBean = (ResponseBean) JsonUtils
                        .jsonToObject(result, new TypeReference<ResponseBean>() {
                        });
                // A non-200 body that cannot be parsed reports -2, as on a 200.
                if (responseBean != null) {
                    mCallback.onRequestDefeat(responseBean);
                } else {
                    ResponseBean bean = new ResponseBean();
                    bean.setCode(-2);
                    bean.setMsg("数据异常");
                    mCallback.onRequestDefeat(bean);
                }
            } else {
                // The HTTP status itself becomes the code, for example 404 with an empty msg.
                ResponseBean bean = new ResponseBean();
                bean.setCode(statusCode);
                bean.setMsg("");
                mCallback.onRequestDefeat(bean);
            }
        }
    }

    @Override
    protected void onResponseDefeat() {
        // Uses -1 to separate a transport failure from the -2 used for unparseable bodies;
        // saveParams is still handed over first.
        if (mCallback != null) {
            mCallback.setSaveParams(mSaveParams);
            ResponseBean bean = new ResponseBean<>();
            bean.setCode(-1);
            bean.setMsg("请求失败");
            mCallback.onRequestDefeat(bean);
        }
    }

    // 特定错误码时退出登录
    protected void errorHandle(int code, String msg) {
        // Only these six codes log out; 50005 and every other code fall through and do nothing.
        // Logout exceptions are printed and swallowed, so response handling continues.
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
                break;
        }
    }

    /**
     * For each response it receives one of onRequestSuccess or onRequestDefeat, and the request
     * calls setSaveParams just before that call.
     */
    public static abstract class Callback<T> {
        private Map<String, Object> saveParams;

        public Map<String, Object> getSaveParams() {
            return saveParams;
        }

        public void setSaveParams(Map<String, Object> mSaveParams) {
            this.saveParams = mSaveParams;
        }

        public abstract void onRequestSuccess(T result);

        public abstract void onRequestDefeat(ResponseBean bean);

    }

    public void setIsParse(boolean value) {
        mIsParse = value;
    }

    public boolean getIsParse() {
        return mIsParse;
    }

    public void setSaveParams(Map<String, Object> params) {
        this.mSaveParams = params;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    /**
     * Copies every entry into a new HashMap, removing space characters from String values and
     * passing other types through untouched; tabs and other whitespace are kept.
     */
    private Map<String, Object> replaceMap(Map<String, Object> params) {
        Map<String, Object> realMap = new HashMap<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                String realStr = ((String) value).replaceAll(" ", "");
                realMap.put(key, realStr);
            } else {
                realMap.put(key, value);
            }
        }
        return realMap;
    }
}
