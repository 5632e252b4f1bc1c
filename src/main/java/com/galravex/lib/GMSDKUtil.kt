package com.galravex.lib

import android.content.Context
import android.util.Log
import com.galravex.lib.authentication.SDKServiceUtil
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.HttpManager
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.util.deviceutils.SystemInfoUtils
import com.galravex.statistics.bean.SdkAppraisalBean
import com.galravex.statistics.constant.RefreshStsTokenCallback
import com.galravex.statistics.constant.StatisConstant
import com.galravex.statistics.request.AppraisalRequest

/**
 * The SDK start: the game calls init once with its context, app id and channel.
 */
object GMSDKUtil {

    /** True once init has run; requests then carry the device block. */
    var inited = false
        private set

    @JvmStatic
    fun init(context: Context, appId: String, channel: String) {
        SDKContextHolder.setContext(context)
        SDKConstant.SDK_APP_ID = appId
        SDKConstant.SDK_CHANNEL = channel
        HttpConstant.SDK_APPID = appId
        HttpConstant.SDK_PACK_NAME = context.packageName
        // The OAID comes first: it is the preferred source of the device id.
        SystemInfoUtils.OAIDInit(context)
        DeviceInfoConstant.ANDROID_ID = SystemInfoUtils.getDeviceId(context)
        HttpManager.init(context)
        SDKServiceUtil.getTrackService()?.trackModulePreInit()
        inited = true
        // The server's permissions start statistics and the tracker.
        val request = AppraisalRequest()
        request.callback = object : BaseHttpRequest.Callback<ResponseBean<SdkAppraisalBean>>() {
            override fun onRequestSuccess(result: ResponseBean<SdkAppraisalBean>?) {
                val bean = result?.data ?: return
                SDKConstant.SDK_STATISTICS_VIP = bean.vip_level
                HttpConstant.SDK_TRIPARTITE = bean.tripartite
                bean.stsToken?.let { RefreshStsTokenCallback.save(it) }
                if (bean.statistical == 1) StatisConstant.init(context, appId, channel, bean.login, bean.pay)
                SDKServiceUtil.getTrackService()?.trackModuleInit(context, bean.tracker, bean.netSampleRate)
            }

            override fun onRequestDefeat(bean: ResponseBean<*>?) {
                Log.e(SDKConstant.SDK_TAG, "appraisal: ${bean?.code} ${bean?.msg}")
            }
        }
        request.sendPostRequest()
    }
}
