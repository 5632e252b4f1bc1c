package com.galravex.statistics.request

import com.fasterxml.jackson.core.type.TypeReference
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.bean.ResponseBean

/**
 * Statistics events to the log service's statistics logstore. The service answers 200 with an
 * empty body, so callers send with isParse = false and nothing is parsed.
 */
class StatisticsEventRequest : BaseHttpRequest<ResponseBean<Any?>>() {

    override fun setTypeReference(): TypeReference<*>? = null

    override fun setBaseUrl(): String = "https://${SDKConstant.ALIYUN_PROJECT}.${SDKConstant.ALIYUN_ENDPOINT}"

    override fun setUrl(): String = "/logstores/${SDKConstant.ALIYUN_LOGSTORE_STATISTICS}/shards/lb"
}
