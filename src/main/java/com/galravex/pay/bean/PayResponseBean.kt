package com.galravex.pay.bean

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The server's answer to an order (order_no, order, mWeb_url, referer) or to a status query
 * (order_no, status: "success" or "fail").
 */
data class PayResponseBean(
    @JsonProperty("order_no")
    var order_no: String? = null,
    // Alipay's order string
    @JsonProperty("order")
    var order: String? = null,
    // WeChat's H5 pay page
    @JsonProperty("mWeb_url")
    var mWeb_url: String? = null,
    @JsonProperty("referer")
    var referer: String? = null,
    @JsonProperty("status")
    var status: String? = null
)
