package com.galravex.statistics.bean

/**
 * 支付统计数据
 */
class PayStatisBean : BaseStatisBean() {
    //金额
    var amount: Int? = null

    //订单号
    var order_id: String? = null

    //支付渠道
    var channel: String? = null

    //商品id
    var prodid: String? = null

    //职业id
    var job_id: String? = null

    //职业名
    var job_name: String? = null

    //商品名
    var prod_name: String? = null
}
