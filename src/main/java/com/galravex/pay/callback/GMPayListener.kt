package com.galravex.pay.callback

/**
 * The game's listener for a payment. payType: 1 alipay, 2 wechat, 12 alipay (hb).
 */
interface GMPayListener {

    /** The server placed the order. */
    fun onPayOrderSuccess(order: String, payType: Int)

    /** The server refused the order. */
    fun onPayOrderError(msg: String?)

    fun onPaySuccess(payType: Int)

    fun onPayError(msg: String?)
}
