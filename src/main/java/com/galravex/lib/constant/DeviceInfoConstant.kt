package com.galravex.lib.constant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.util.deviceutils.CPUUtil
import com.galravex.lib.util.deviceutils.SystemInfoUtils

/**
 * The device block sent with requests and events.
 */
object DeviceInfoConstant {
    /** The device id (SystemInfoUtils.getDeviceId), set by the SDK start. */
    var ANDROID_ID = ""

    private var mCpuUtil: CPUUtil? = null
    private var mBatteryContext: Context? = null
    private var mBatteryLevel = -1

    private val mBatteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level >= 0 && scale > 0) mBatteryLevel = level * 100 / scale
        }
    }

    @JvmStatic
    fun getDeviceInfo(): Map<String, Any?> = deviceInfo(SDKContextHolder.getContext())

    /** The device block plus this process's CPU use (%) and the battery level (%, -1 unknown). */
    @JvmStatic
    fun getDeviceInfoV2(context: Context?): Map<String, Any?> {
        val map = deviceInfo(context)
        map["cpu"] = mCpuUtil?.getCPUUsage() ?: 0f
        map["battery"] = mBatteryLevel
        return map
    }

    private fun deviceInfo(context: Context?): LinkedHashMap<String, Any?> = linkedMapOf(
        // The start already read (and saved) the id; before it, it is read from the saved files.
        "device_id" to ANDROID_ID.ifEmpty { SystemInfoUtils.getDeviceId(context) },
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
        "os" to "android",
        "os_ver" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT
    )

    @JvmStatic
    fun initCPUUtil() {
        mCpuUtil = CPUUtil()
    }

    @JvmStatic
    fun initBatteryUtil(context: Context) {
        unRegisterBatteryUtil()
        mBatteryContext = context
        context.registerReceiver(mBatteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    @JvmStatic
    fun unRegisterBatteryUtil() {
        mBatteryContext?.unregisterReceiver(mBatteryReceiver)
        mBatteryContext = null
    }
}
