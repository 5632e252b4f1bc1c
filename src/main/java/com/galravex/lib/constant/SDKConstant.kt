package com.galravex.lib.constant

/**
 * SDK-wide settings: the game's ids from the SDK start, the statistics level from the server's
 * permission answer, and the log service credentials from the token answer.
 */
object SDKConstant {
    val SDK_TAG = "GMSDK"

    var SDK_APP_ID = ""
    var SDK_CHANNEL = ""

    /** 1: besides the automatic events, the map overloads and custom events report (StatisManager). */
    var SDK_STATISTICS_VIP = 0

    var ALIYUN_ACCESS_KEY_ID: String? = ""
    var ALIYUN_ACCESS_KEY_SECRET: String? = ""
    var ALIYUN_SECURITY_TOKEN: String? = ""
    var ALIYUN_PROJECT: String? = ""
    var ALIYUN_ENDPOINT: String? = ""
    var ALIYUN_LOGSTORE_APM: String? = ""
    var ALIYUN_LOGSTORE_STATISTICS: String? = ""
}
