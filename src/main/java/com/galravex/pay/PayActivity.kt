/*
 * Shows a payment screen for an order passed in through the intent, lets the user pick Alipay, its
 * "hb" variant (payType 12) or WeChat, and places the order on the server. A successful order
 * request hands off either to AlipayManager, whose result returns through the ZfbPayCallback
 * methods, or to WechatPayWebActivity, after which onResume polls the order status through
 * mHandler. The order number, payType and the loading animation are shared by these steps: while
 * the animation runs, taps on back and on the pay buttons only show a toast. Each placed order is
 * recorded in PayOrderSql until a result deletes its row.
 */
package com.galravex.pay

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.db.pay.PayOrderSql
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils
import com.galravex.pay.alipay.AlipayManager
import com.galravex.pay.bean.PayBean
import com.galravex.pay.bean.PayResponseBean
import com.galravex.pay.callback.ZfbPayCallback
import com.galravex.pay.request.PayRequest
import com.galravex.pay.request.PayStatusRequest
import com.galravex.pay.utils.ApkUtils
import com.galravex.pay.utils.setOnFastClickListener
import com.galravex.pay.wechat.WechatPayWebActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

class PayActivity : BaseActivity(), ZfbPayCallback {

    private val TAG = "GMPAY"
    private lateinit var mIvAliPay: ImageView
    private lateinit var mIvLoading: ImageView
    private lateinit var mIvback: ImageView
    private lateinit var mTvGameInfo: TextView
    private lateinit var mTvPayMoney: TextView
    private lateinit var mTvPayMsg: TextView
    private lateinit var mIvHbPay: ImageView
    private lateinit var mIvWxchatPay: ImageView
    private lateinit var mLoadAnim: Animation

    private lateinit var qtPay: LinearLayout
    private lateinit var wxPay: LinearLayout

    /**
     * Read once in initView; when null, the labels stay unset and onPlaceOrder returns without a
     * request.
     */
    private var mPayBean: PayBean? = null
    // 1: alipay, 2: wechat, 12: alipay (hb)
    private var payType = 1
    /**
     * Order number from the last successful place-order response, empty until then; onResume tests
     * it, and status callbacks compare their own order id against it.
     */
    private var order = ""
    /**
     * Status queries since the last onResume reset; the third "fail" result ends polling.
     */
    private var checkOrderNum = 0
    /**
     * Each message, whatever its what value, runs one status query for the current order; onResume
     * and the retry path send them with a delay.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            checkOrderStatus(order)
        }
    }

    companion object {
        /**
         * Held in the companion object, so it is shared by all instances and replaced on every
         * order.
         */
        private var params: HashMap<String, Any?>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_pay"))
        initView()
        initListener()
    }

    private fun initView() {
        mIvLoading = findViewById(ProxyUtils.getControl(this, "pay_loading_view"))
        mLoadAnim = AnimationUtils.loadAnimation(this, ProxyUtils.getAnim(this, "xqhy_loading"))
        mLoadAnim.interpolator = LinearInterpolator()
        mTvGameInfo = findViewById(ProxyUtils.getControl(this, "tv_pay_game_info"))
        mTvPayMoney = findViewById(ProxyUtils.getControl(this, "tv_pay_money"))
        mTvPayMsg = findViewById(ProxyUtils.getControl(this, "tv_pay_msg"))
        mIvAliPay = findViewById(ProxyUtils.getControl(this, "iv_pay_ali"))
        mIvWxchatPay = findViewById(ProxyUtils.getControl(this, "iv_pay_wxchat"))
        mIvback = findViewById(ProxyUtils.getControl(this, "back"))
        qtPay = findViewById(ProxyUtils.getControl(this, "qt_pay"))
        wxPay = findViewById(ProxyUtils.getControl(this, "wx_pay"))
        mIvHbPay = findViewById(ProxyUtils.getControl(this, "iv_pay_hb"))

        // Null if the extra is missing or is not a PayBean.
        mPayBean = intent.getSerializableExtra("payBean") as? PayBean
        mIvback.setImageDrawable(getDrawable(ProxyUtils.getDrawable(this, "xqhy_icon_close")))
        if (mPayBean != null) {
            // For example, server "S1" and role "Ann" give "【S1】- Ann".
            mTvGameInfo.text = "【" + mPayBean!!.server_name + "】- " + mPayBean!!.role_name
            mTvPayMoney.text = getString(ProxyUtils.getString(this, "pay_money"), mPayBean!!.price)
            mTvPayMsg.text = mPayBean!!.props_name
        }
    }

    private fun startProgressAnimation() {
        mIvLoading.visibility = View.VISIBLE
        mIvLoading.startAnimation(mLoadAnim)
    }

    private fun stopProgressAnimation() {
        mIvLoading.clearAnimation()
        mIvLoading.visibility = View.GONE
    }

    /**
     * The loading view's running animation acts as the busy flag for back and every pay button;
     * only the WeChat button starts it before ordering.
     */
    private fun initListener() {
        mIvback.setOnFastClickListener {
            if (mIvLoading.animation == null) {
                finish()
            } else {
                GMToastUtils.show("支付中...请稍后")
            }
        }
        // Hides the tapped qtPay layout and shows the wxPay layout in its place.
        qtPay.setOnFastClickListener {
            qtPay.visibility = View.GONE
            wxPay.visibility = View.VISIBLE
        }
        mIvAliPay.setOnFastClickListener {
            if (mIvLoading.animation == null) {
                payType = 1
                onPlaceOrder()
            } else {
                GMToastUtils.show("支付中...请稍后")
            }
        }
        mIvWxchatPay.setOnFastClickListener {
            if (mIvLoading.animation == null) {
                startProgressAnimation()
                payType = 2
                onPlaceOrder()
            } else {
                GMToastUtils.show("支付中...请稍后")
            }
        }
        mIvHbPay.setOnFastClickListener {
          if (mIvLoading.animation == null) {
                payType = 12
                onPlaceOrder()
            } else {
                GMToastUtils.show("支付中...请稍后")
            }
        }
    }

    /**
     * Builds the order parameters from mPayBean and the current payType, posts them, and on
     * success passes the reply to the payment channel chosen by payType.
     */
    private fun onPlaceOrder() {
        if (mPayBean == null) {
            Log.d(TAG, "payBean is null")
            return
        }
        if (mPayBean != null) {
            // "pay_way" sends payType (1, 2 or 12); "sdk_version" and "scene" are fixed.
            PayActivity.params = mutableMapOf(
                "game_id" to mPayBean!!.game_id,
                "main_server_id" to mPayBean!!.main_server_id,
                "server_id" to mPayBean!!.server_id,
                "role_id" to mPayBean!!.role_id,
                "server_name" to mPayBean!!.server_name,
                "trade_no" to mPayBean!!.trade_no,
                "price" to mPayBean!!.price,
                "props_name" to mPayBean!!.props_name,
                "role_name" to mPayBean!!.role_name,
                "payplatform2cp" to mPayBean!!.payplatform2cp,
                "uid" to mPayBean!!.userId,
                "prodid" to mPayBean!!.prodid,
                "sdk_version" to 1,
                "scene" to 10,
                "role_level" to mPayBean!!.role_level,
                "job_id" to mPayBean!!.job_id,
                "job_name" to mPayBean!!.job_name,
                "pay_way" to payType,
            ) as HashMap<String, Any?>
            val request = PayRequest()
            request.sendPostRequest(PayActivity.params!!)
            request.setCallback(object : BaseHttpRequest.Callback<ResponseBean<PayResponseBean>>() {
                // Only a non-null response reports the error; the loading view stops either way.
                override fun onRequestDefeat(data: ResponseBean<*>?) {
                    if (data != null) {
                        GMPayManager.payOrderErrorCallback(data.msg)
                        GMToastUtils.show(data.msg)
                    }
                    stopProgressAnimation()
                }

                override fun onRequestSuccess(data: ResponseBean<PayResponseBean>) {
                    // Stored before dispatch so that payResultSuccess, payResultError and onResume
                    // all refer to this order.
                    order = data.data.order_no.toString()
                    GMPayManager.payOrderSuccessCallback(order, payType)

                    when (payType) {
                        // Both Alipay types go through AlipayManager with payType passed on; the
                        // outcome arrives in payResultSuccess or payResultError.
                        1, 12 -> {
                            val manager = AlipayManager()
                            manager.setCallback(this@PayActivity)
                            manager.pay(this@PayActivity, data.data.order,payType)
                        }
                        2 -> {
                            // "com.tencent.mm" is the WeChat package name; the web page gets the
                            // URL and referer from the response, and polling resumes when this
                            // activity returns to the foreground.
                            if (ApkUtils.checkIsInstall(this@PayActivity, "com.tencent.mm")) {
                                //跳转webview进行支付
                                val intent =
                                    Intent(this@PayActivity, WechatPayWebActivity::class.java)
                                intent.putExtra("URL", data.data.mWeb_url)
                                intent.putExtra("referer", data.data.referer)
                                startActivity(intent)
                                stopProgressAnimation()
                            } else {
                                GMToastUtils.show("未安装微信")
                                stopProgressAnimation()
                            }
                        }
                    }
                    // A row is inserted for every successful order, whichever channel, stamped
                    // with the local time as yyyy-MM-dd HH:mm:ss, for example 2000-01-01 09:30:00.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    PayOrderSql.insert(
                        order,
                        simpleDateFormat.format(Date()),
                        mPayBean!!.prodid,
                        mPayBean!!.price
                    )
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // After returning from the WeChat page, polling starts 500 ms later. A pending poll is
        // dropped and the retry count reset, so each return gets its own three tries. On first
        // launch payType is 1, and before an order is placed the order is empty: nothing is polled.
        if (payType == 2 && order.isNotEmpty()) {
            startProgressAnimation()
            checkOrderNum = 0;
            mHandler.removeCallbacksAndMessages(null)
            mHandler.sendEmptyMessageDelayed(0, 500)
        }
    }

    /**
     * Each call counts one try. A "success" status reports payment and ends polling, a "fail"
     * status retries after one second until the third try, and any other status schedules nothing,
     * so the loading view keeps running. With three fails after onResume, queries go out at 0.5 s,
     * 1.5 s and 2.5 s, then the activity closes.
     */
    private fun checkOrderStatus(orderId: String) {
        checkOrderNum++
        val request = PayStatusRequest()
        request.setCallback(object : BaseHttpRequest.Callback<ResponseBean<PayResponseBean>>() {
            override fun onRequestSuccess(data: ResponseBean<PayResponseBean>) {
                if (data.data.status == "success") {
                    GMPayManager.paySuccessCallback(payType)
                    PayOrderSql.delete(orderId)
                    mHandler.removeCallbacksAndMessages(null)
                    // orderId is the id captured when the query was sent; if a newer order has
                    // replaced order, the row is still deleted but the activity stays open.
                    if (orderId == order) {
                        finish()
                    }
                    Log.d(TAG, "query wxpay success $orderId")
                } else if (data.data.status == "fail") {
                    // The count was already incremented above, so this branch fires on the third
                    // consecutive failed status.
                    if (checkOrderNum>=3){
                        mHandler.removeCallbacksAndMessages(null)
                        stopProgressAnimation()
                        // The error callback is reported and the activity closes only for the
                        // current order; for an older id, polling and the loading view just stop.
                        if (orderId == order) {
                            GMPayManager.payErrorCallback("支付失败")
                            finish()
                        }
                    }else{
                        //1秒后再去检查
                        mHandler.sendEmptyMessageDelayed(0, 1000)
                    }
                    Log.d(TAG, "query wxpay  fail$orderId")
                }
            }

            override fun onRequestDefeat(data: ResponseBean<*>?) {
                Log.d(TAG, "Order interface query failed")
                // No retry is scheduled here, so polling and the loading view stop after a failed
                // request.
                stopProgressAnimation()
                data?.msg?.let { GMPayManager.payErrorCallback(it) }
            }

        })
        // The callback is attached before the post, so the reply always has a handler; the order
        // number is the only parameter.
        request.sendPostRequest(mutableMapOf<String, Any>("order_no" to orderId))

    }

    /**
     * Alipay results need no status polling: the stored row for the current order is deleted and
     * the screen closes.
     */
    override fun payResultSuccess() {
        PayOrderSql.delete(order)
        finish()
        Log.d(TAG, "zfbpay success $order")
    }

    /**
     * Failure is handled like success here: the row is removed and the activity closes, with only
     * the log line differing.
     */
    override fun payResultError() {
        PayOrderSql.delete(order)
        finish()
        Log.d(TAG, "zfbpay fail $order")
    }
}
