/*
 * Request that supplies the appraisal base URL and the stsToken path, which the AbsBaseRequest
 * send methods combine into the request address.
 */
package com.galravex.tracker.request;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;

/**
 * 获取日志服务的stsToken
 */
public class StsTokenRequest extends AbsBaseRequest {

    @Override
    public String setBaseUrl() {
        return HttpConstant.appraisalUrl;
    }

    @Override
    public String setUrl() {
        return "/api/v1/app/stsToken";
    }
}
