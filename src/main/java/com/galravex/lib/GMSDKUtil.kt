package com.galravex.lib

import android.content.Context
import com.galravex.lib.authentication.SDKServiceUtil
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.HttpConstant
import com.galravex.lib.network.net.HttpManager
import com.galravex.lib.util.deviceutils.SystemInfoUtils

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
        // The server's permission answer (SdkAppraisalBean) is asked for here.
    }
}
