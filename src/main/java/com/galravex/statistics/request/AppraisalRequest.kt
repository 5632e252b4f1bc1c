/*
 * Sends to the appraisal path on the appraisal host and parses the answer as a ResponseBean
 * wrapping SdkAppraisalBean.
 */
package com.galravex.statistics.request

import com.fasterxml.jackson.core.type.TypeReference
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.statistics.bean.SdkAppraisalBean

/**
 * The SDK start's permission request.
 */
class AppraisalRequest : BaseHttpRequest<ResponseBean<SdkAppraisalBean>>() {

    /**
     * The anonymous subclass keeps both type arguments for Jackson at runtime.
     */
    override fun setTypeReference(): TypeReference<*> = object : TypeReference<ResponseBean<SdkAppraisalBean>>() {}

    override fun setBaseUrl(): String = HttpConstant.appraisalUrl

    override fun setUrl(): String = "/api/v1/app/appraisal"
}
