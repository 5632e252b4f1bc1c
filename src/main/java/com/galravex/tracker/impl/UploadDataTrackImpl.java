/*
 * Sends performance data to the APM logstore on the track host, either one event or a batch of
 * JSON strings, each through a fresh request. Each request's callback reports success or failure
 * to ReportDataManager; a 401 first flags a token refresh and starts the token request, and only
 * then reports the failure.
 */
package com.galravex.tracker.impl;

import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.tracker.ReportDataManager;
import com.galravex.tracker.interfaces.IUploadCallback;

import java.util.List;
import java.util.Map;

/**
 * 上报性能数据到日志服务
 */
public class UploadDataTrackImpl {

    private final IUploadCallback mUploadCallback = ReportDataManager.get();

    /**
     * 单条上报，事件已带基础参数，不再添加公参
     */
    public void onUploadTrackData(Map<String, Object> params) {
        newRequest().sendAliYunPostRequest(params, false);
    }

    /**
     * 批量上报，每条为一个json
     */
    public void onBatchUploadTrackData(List<String> list) {
        newRequest().sendAliYunPostRequest(list);
    }

    private AbsBaseRequest newRequest() {
        // A new request per upload, so one upload's callback never answers for another.
        TrackRequest request = new TrackRequest();
        request.setCallBack(new AbsBaseRequest.CallBack<ResponseBean<Object>>() {
            @Override
            public void onRequestSuccess(ResponseBean<Object> result) {
                mUploadCallback.onSuccess();
            }

            @Override
            public void onRequestDefeat(ResponseBean response) {
                // token过期，重新获取
                if (response != null && response.getCode() == 401) {
                    ReportDataManager.get().mIsRefreshToken = true;
                    ReportDataManager.get().startStsTokenRequest();
                }
                mUploadCallback.onFail();
            }
        });
        return request;
    }

    private static class TrackRequest extends AbsBaseRequest {

        @Override
        public String setBaseUrl() {
            // The host is HttpConstant's trackUrl, not the endpoint from the token.
            return HttpConstant.trackUrl;
        }

        @Override
        public String setUrl() {
            // The logstore name is read from SDKConstant on each call rather than stored in the
            // request.
            return "/logstores/" + SDKConstant.INSTANCE.getALIYUN_LOGSTORE_APM() + "/shards/lb";
        }
    }
}
