/*
 * pay stores the listener in one shared slot and starts PayActivity with the bean under the
 * "payBean" extra; each callback forwards to whatever listener is stored.
 */
package com.galravex.pay

import android.app.Activity
import android.content.Intent
import com.galravex.pay.bean.PayBean
import com.galravex.pay.callback.GMPayListener

/**
 * The game's entry to payments: opens the pay screen and hands each outcome to the game's listener.
 */
object GMPayManager {

    private var mListener: GMPayListener? = null

    @JvmStatic
    fun pay(activity: Activity, payBean: PayBean, listener: GMPayListener) {
        // A later pay replaces it; before any pay, the callbacks do nothing.
        mListener = listener
        val intent = Intent(activity, PayActivity::class.java)
        // PayBean is Serializable, which lets it travel as an extra.
        intent.putExtra("payBean", payBean)
        activity.startActivity(intent)
    }

    fun payOrderSuccessCallback(order: String, payType: Int) {
        mListener?.onPayOrderSuccess(order, payType)
    }

    fun payOrderErrorCallback(msg: String?) {
        mListener?.onPayOrderError(msg)
    }

    fun paySuccessCallback(payType: Int) {
        mListener?.onPaySuccess(payType)
    }

    fun payErrorCallback(msg: String?) {
        mListener?.onPayError(msg)
    }
}
