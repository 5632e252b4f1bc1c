/*
 * Starts the SDK: init stores the context and the game's ids in the shared settings objects, reads
 * the device id, builds the shared HTTP client, lets any linked tracker pre-initialise, and then
 * asks the server for its permissions. The permission answer sets the statistics level and
 * third-party statistics, saves the log service token when one is sent, starts statistics when
 * allowed and starts the tracker. init also registers a single activity-lifecycle listener that
 * counts started activities to report foreground and background.
 */
package com.galravex.lib

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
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

    /** The application whose activities are followed: registered once. */
    private var followedApp: Application? = null

    @JvmStatic
    fun init(context: Context, appId: String, channel: String) {
        // The context is stored first, because the database helper and the device block read it
        // back from SDKContextHolder.
        SDKContextHolder.setContext(context)
        SDKConstant.SDK_APP_ID = appId
        SDKConstant.SDK_CHANNEL = channel
        HttpConstant.SDK_APPID = appId
        HttpConstant.SDK_PACK_NAME = context.packageName
        // The OAID comes first: it is the preferred source of the device id.
        SystemInfoUtils.OAIDInit(context)
        // Read after OAIDInit so that the id can come from the OAID; kept here so
        // DeviceInfoConstant doesn't read it again.
        DeviceInfoConstant.ANDROID_ID = SystemInfoUtils.getDeviceId(context)
        // The client must exist before the request sent at the end of init; a second init keeps
        // the first client.
        HttpManager.init(context)
        SDKServiceUtil.getTrackService()?.trackModulePreInit()
        inited = true
        // The cast needs a context whose application context is an Application.
        followActivities(context.applicationContext as Application)
        // The server's permissions start statistics and the tracker.
        val request = AppraisalRequest()
        request.callback = object : BaseHttpRequest.Callback<ResponseBean<SdkAppraisalBean>>() {
            override fun onRequestSuccess(result: ResponseBean<SdkAppraisalBean>?) {
                // An answer with no body or no data leaves every setting as it was and starts
                // neither statistics nor the tracker.
                val bean = result?.data ?: return
                SDKConstant.SDK_STATISTICS_VIP = bean.vip_level
                HttpConstant.SDK_TRIPARTITE = bean.tripartite
                bean.stsToken?.let { RefreshStsTokenCallback.save(it) }
                // Statistics start only when the server sends statistical = 1; any other value
                // skips them, while the tracker call below still runs.
                if (bean.statistical == 1) StatisConstant.init(context, appId, channel, bean.login, bean.pay)
                SDKServiceUtil.getTrackService()?.trackModuleInit(context, bean.tracker, bean.netSampleRate)
            }

            override fun onRequestDefeat(bean: ResponseBean<*>?) {
                // Both values print as null when the failure has no answer body.
                Log.e(SDKConstant.SDK_TAG, "appraisal: ${bean?.code} ${bean?.msg}")
            }
        }
        request.sendPostRequest()
    }

    /** The game's first activity started: foreground; its last one stopped: background. */
    private fun followActivities(app: Application) {
        // Identity check: calling init again with the same application registers no second
        // listener, which would count every start twice.
        if (followedApp === app) return
        followedApp = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Counts activities between onStart and onStop for as long as the application lives.
            private var started = 0

            override fun onActivityStarted(activity: Activity) {
                // For example, starting two activities goes 0→1, reporting the foreground, then
                // 1→2, reporting nothing; stopping both reports the background only at 1→0.
                if (started++ == 0) StatisConstant.onReception()
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) StatisConstant.onBackstage()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
