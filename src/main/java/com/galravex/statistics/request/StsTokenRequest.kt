/*
 * Asks the appraisal host for a token and parses it as a ResponseBean wrapping StsTokenBean, the
 * type RefreshStsTokenCallback takes.
 */
package com.galravex.statistics.request

import com.fasterxml.jackson.core.type.TypeReference
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.statistics.bean.StsTokenBean

/**
 * A new log service token for the statistics logstore.
 */
class StsTokenRequest : BaseHttpRequest<ResponseBean<StsTokenBean>>() {

    /**
     * An anonymous subclass, so the type arguments survive erasure.
     */
    override fun setTypeReference(): TypeReference<*> = object : TypeReference<ResponseBean<StsTokenBean>>() {}

    override fun setBaseUrl(): String = HttpConstant.appraisalUrl

    override fun setUrl(): String = "/api/v1/app/stsToken"
}
