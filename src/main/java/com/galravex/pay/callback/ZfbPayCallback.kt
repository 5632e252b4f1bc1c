package com.galravex.pay.callback

/**
 * The Alipay result, handed from AlipayManager to the pay screen.
 */
interface ZfbPayCallback {

    fun payResultSuccess()

    fun payResultError()
}
