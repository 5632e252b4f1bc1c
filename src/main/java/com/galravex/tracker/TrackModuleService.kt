/*
 * Implements TrackModuleInterface by forwarding pre-init, init, user options and HTTP listener
 * factories to the TrackManager singleton.
 */
package com.galravex.tracker

import android.content.Context
import android.util.Log
import com.galravex.lib.authentication.TrackModuleInterface
import com.galravex.lib.constant.SDKConstant
import com.galravex.tracker.bean.TrackOptions
import okhttp3.EventListener

class TrackModuleService : TrackModuleInterface {
    /**
     * Does nothing; TrackManager is only initialised through trackModuleInit.
     */
    override fun init(context: Context) {
    }

    override fun trackModulePreInit() {
        TrackManager.preInit()
    }

    override fun trackModuleInit(context: Context, type: Int, netSampleRate: Int) {
        // Only type 1 starts tracking with the given network sample rate; any other value marks
        // TrackManager as having no permission and logs an error.
        if (type == 1) {

            TrackManager.init(context, netSampleRate)
        } else {
            TrackManager.noPermission()
            Log.e(SDKConstant.SDK_TAG, "应用性能模块没有权限，请联系运营获取权限")
        }
    }

    override fun setTrackOptions(userId: String, serverId: String) {
        TrackManager.setTrackOptions(TrackOptions(userId, serverId))
    }

    override fun getOkHttpListener(): EventListener.Factory {
        return TrackManager.getOkHttpListener()
    }

    /**
     * Returns the factory for the library's own URL HTTP client, separate from the OkHttp factory.
     */
    override fun getURLHttpListener(): com.galravex.lib.network.urlhttp.EventListener.Factory {
        return TrackManager.getURLHttpListener()
    }
}
