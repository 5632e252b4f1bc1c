/*
 * Same host and reply type as the order request, but at the status path; the reply's status field
 * carries the order's state.
 */
package com.galravex.pay.request

import com.fasterxml.jackson.core.type.TypeReference
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.pay.bean.PayResponseBean

/**
 * Asks for an order's status by order_no.
 */
class PayStatusRequest : BaseHttpRequest<ResponseBean<PayResponseBean>>() {

    /**
     * The anonymous subclass lets Jackson see ResponseBean<PayResponseBean> rather than a raw
     * type.
     */
    override fun setTypeReference(): TypeReference<*> =
        object : TypeReference<ResponseBean<PayResponseBean>>() {}

    override fun setBaseUrl(): String = HttpConstant.appraisalUrl

    override fun setUrl(): String = "/api/v1/pay/status"
}
