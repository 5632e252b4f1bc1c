/*
 * Collects game analytics events in one singleton and posts each one as a nested map through
 * StatisticsEventRequest. init must run first: it sets mAppraisal, which every public event method
 * checks, then sends a device_login event, starts the timer whose handler reports cumulative play
 * time, and resends rows cached earlier. Login, register and enterGame store user and role details
 * in shared fields, and sendEventData and the timer handler read them back into later events. A
 * failed send gains device and app fields and is stored through StatisticsSql unless its text
 * contains play_game. A 401 code on either send path triggers a token refresh.
 */
package com.galravex.statistics.constant

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import com.galravex.lib.SDKContextHolder
import com.galravex.lib.constant.DeviceInfoConstant
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.db.statistics.StatisticsBean
import com.galravex.lib.db.statistics.StatisticsSql
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.lib.network.utils.JsonUtils
import com.galravex.lib.util.deviceutils.GMAppVersionUtils
import com.galravex.lib.util.deviceutils.GMNetworkUtils
import com.galravex.lib.util.timer.TimerManager
import com.galravex.statistics.bean.BaseStatisBean
import com.galravex.statistics.bean.PayStatisBean
import com.galravex.statistics.bean.RoleStatisBean
import com.galravex.statistics.request.StatisticsEventRequest
import com.galravex.statistics.request.StsTokenRequest

object StatisConstant {

    private val TAG = "StatisticsConstant"

    private var mBoxId: String? = null //用于盒子分发-盒子id
    private var mUserId: String? = null //用于盒子分发-用户id
    private var currentTime: Long = 0 //当前时间
    /**
     * Both times are seconds since the epoch, set by onReception and onBackstage; lastTime starts
     * at 0, so an onReception before any onBackstage always sees a gap over 30 seconds.
     */
    private var lastTime: Long = 0 //进入后台的时间

    private var mContext: Context? = null  //全局上下文
    private var mAppId: String? = null  //全局id
    private var mChannel: String? = null  //全局渠道号
    /**
     * Cumulative play time reported by each play_game event; it grows by 60 per timer message and
     * is reset neither by clearInfo nor by a second init.
     */
    private var mTimes: Int = 0  //线上时长统计时间
    /**
     * Set by enterGame and cleared by clearInfo; the timer handler copies its non-empty fields
     * into play_game events.
     */
    private var mStatisBean: RoleStatisBean? = null

    /**
     * With 0, setLogin and setRegister send their event without properties and ignore the caller's
     * map; otherwise the event is sent only when a non-empty map is given, and it carries that
     * map.
     */
    private var mLoginPermissions = 0 //是否手动记录登录注册事件 0为自动 非0为手动
    /**
     * Read by setPrePay and setPayFinish: 0 sends every pay event, otherwise one is sent only when
     * SDKConstant.SDK_STATISTICS_VIP is non-zero and the caller passes a non-empty map.
     */
    private var mPayPermissions = 0 //是否手动记录支付事件 0为自动 非0为手动
    /**
     * False until init; every public event method checks it, so events raised before init are
     * dropped, though setLogin, setRegister and setBoxID still store their ids.
     */
    private var mAppraisal = false  //统计数据权限


    /**
     * 计时器
     */
    private val mTimer: TimerManager by lazy {
        // Lazy so that TimerManager is built on first use, after mHandler, declared further down,
        // has been initialized; an eager initializer here would run first and pass a null handler.
        TimerManager(mHandler)
    }

    /**
     * Order matters: mAppraisal is set before onDeviceStart and onStartTimer, both of which do
     * nothing while it is false, and sendEventsData runs last to resend rows cached by earlier
     * sessions.
     */
    fun init(context: Context, app_id: String, channel: String, loginPermissions: Int, payPermissions: Int) {
        mContext = context
        mAppId = app_id
        mChannel = channel
        mLoginPermissions = loginPermissions
        mPayPermissions = payPermissions
        mAppraisal = true
        onDeviceStart()
        onStartTimer()
        sendEventsData()
    }

    /**
     * 登录成功事件，记录user信息
     * @param user_id  用户id
     * @param map  自定义统计事件
     */
    fun setLogin(user_id: String, map: Map<String, Any>?) {
        // The user id is stored even before init, so events sent after init still carry it in
        // their user block.
        mUserId = user_id
        if (mAppraisal) {
            if (mLoginPermissions == 0) {
                sendEventData("user_login", "track")
            } else {
                if (!map.isNullOrEmpty()) {
                    sendEventData("user_login", "track", map)
                }
            }
        }
    }

    /**
     * 注册成功事件，记录user信息
     * @param user_id  用户id
     * @param map  自定义统计事件
     */
    fun setRegister(user_id: String, map: Map<String, Any>?) {
        // Mirrors setLogin with the user_register event, under the same mLoginPermissions rule.
        mUserId = user_id
        if (mAppraisal) {
            if (mLoginPermissions == 0) {
                sendEventData("user_register", "track")
            } else {
                if (!map.isNullOrEmpty()) {
                    sendEventData("user_register", "track", map)
                }
            }
        }
    }

    /**
     * 设置盒子id
     */
    fun setBoxID(box_id: String) {
        // A non-empty box id adds a boxid field to every later event and stops clearInfo from
        // blanking mUserId.
        mBoxId = box_id
    }

    /**
     * 定时上报在线时长
     */
    private val mHandler = object : Handler() {
        // Runs for each timer message, on the thread whose Looper the no-argument Handler bound to
        // when this object was initialized. Each call adds 60 before reporting, so the third
        // message sends times = 180. Only non-empty role fields are copied; with no role set, the
        // event carries times alone.
        override fun handleMessage(msg: Message) {
            mTimes += 60
            val map = LinkedHashMap<String, Any>()
            map["times"] = mTimes
            if (null != mStatisBean) {
                if (!mStatisBean!!.server_id.isNullOrEmpty()) {
                    map["servid"] = mStatisBean!!.server_id!!
                }
                if (!mStatisBean!!.server_name.isNullOrEmpty()) {
                    map["server_name"] = mStatisBean!!.server_name!!
                }
                if (!mStatisBean!!.role_level.isNullOrEmpty()) {
                    map["role_level"] = mStatisBean!!.role_level!!
                }
                if (!mStatisBean!!.role_name.isNullOrEmpty()) {
                    map["role_name"] = mStatisBean!!.role_name!!
                }
                if (!mStatisBean!!.role_id.isNullOrEmpty()) {
                    map["role_id"] = mStatisBean!!.role_id!!
                }
                if (!mStatisBean!!.job_id.isNullOrEmpty()) {
                    map["job_id"] = mStatisBean!!.job_id!!
                }
                if (!mStatisBean!!.job_name.isNullOrEmpty()) {
                    map["job_name"] = mStatisBean!!.job_name!!
                }
            }
            // No mAppraisal check is needed here because the private timer starts only through
            // onStartTimer, which checks it.
            sendEventData("play_game", "track", map)
        }

    }

    /**
     * 进入游戏事件，记录游戏小时
     */
    fun enterGame(bean: RoleStatisBean, event_map: Map<String, Any>?) {
        // The role is stored before the mAppraisal check, so play_game reports use it even if this
        // game_login event is dropped.
        mStatisBean = bean
        if (mAppraisal) {
            val map = LinkedHashMap<String, Any>()
            // Caller entries go in first, so each non-null bean field overwrites a caller key of
            // the same name such as servid; fields are checked for null only, so empty strings are
            // sent.
            if (!event_map.isNullOrEmpty()) map.putAll(event_map!!)
            if (null != bean.server_id) {
                map["servid"] = bean.server_id!!
            }
            if (null != bean.server_name) {
                map["server_name"] = bean.server_name!!
            }
            if (null != bean.role_id) {
                map["role_id"] = bean.role_id!!
            }
            if (null != bean.role_name) {
                map["role_name"] = bean.role_name!!
            }
            if (null != bean.role_level) {
                map["role_level"] = bean.role_level!!
            }
            if (null != bean.job_id) {
                map["job_id"] = bean.job_id!!
            }
            if (null != bean.job_name) {
                map["job_name"] = bean.job_name!!
            }
            sendEventData("game_login", "track", map)
        }
    }

    /**
     * 切换账号或者登出清除user_id和创角信息
     */
    fun clearInfo() {
        // Example: with box id b1, mUserId is kept and only the box id is blanked; with no box id,
        // mUserId becomes empty and later events drop the user block.
        if (mBoxId.isNullOrEmpty()) {
            mUserId = ""
        }
        mStatisBean = null
        mBoxId = ""
    }

    /**
     * 选角事件，记录role_id
     */
    fun setCreateRole(bean: RoleStatisBean, role_map: Map<String, Any>?) {
        // Unlike enterGame, it does not store the bean, so play_game events keep the role set by
        // enterGame.
        if (mAppraisal) {
            val map = LinkedHashMap<String, Any>()
            if (!role_map.isNullOrEmpty()) map.putAll(role_map!!)
            if (null != bean.server_id) {
                map["servid"] = bean.server_id!!
            }
            if (null != bean.server_name) {
                map["server_name"] = bean.server_name!!
            }
            if (null != bean.role_id) {
                map["role_id"] = bean.role_id!!
            }

            if (null != bean.role_name) {
                map["role_name"] = bean.role_name!!
            }
            if (null != bean.role_level) {
                map["role_level"] = bean.role_level!!
            }
            if (null != bean.job_id) {
                map["job_id"] = bean.job_id!!
            }
            if (null != bean.job_name) {
                map["job_name"] = bean.job_name!!
            }
            sendEventData("create_role", "track", map)
        }
    }


    /**
     * 角色升级事件，记录role_id，role_level
     */
    fun setRoleUpgrade(bean: BaseStatisBean) {
        if (mAppraisal) {
            // Typed Any? and filled without checks, so null fields are sent as null entries rather
            // than left out; no caller map is merged and no job fields are sent.
            val map = LinkedHashMap<String, Any?>()
            map["role_id"] = bean.role_id
            map["servid"] = bean.server_id
            map["role_name"] = bean.role_name
            map["server_name"] = bean.server_name
            map["role_level"] = bean.role_level
            sendEventData("role_upgrade", "track", map)
        }
    }

    /**
     * 预支付事件  sdk首次创建订单
     * @param bean  支付回调的参数
     */
    fun setPrePay(bean: PayStatisBean, pay_map: Map<String, Any>?) {
        if (mAppraisal) {
            // Example: with mPayPermissions = 1 and SDK_STATISTICS_VIP = 0, no prepay event is
            // sent whatever pay_map holds; with mPayPermissions = 0 it is sent even when pay_map
            // is null.
            if (mPayPermissions == 0 || (SDKConstant.SDK_STATISTICS_VIP != 0 && !pay_map.isNullOrEmpty())) {
                val map = LinkedHashMap<String, Any>()
                if (!pay_map.isNullOrEmpty()) map.putAll(pay_map!!)
                if (null != bean.server_id) {
                    map["servid"] = bean.server_id!!
                }
                if (null != bean.server_name) {
                    map["server_name"] = bean.server_name!!
                }
                if (null != bean.role_id) {
                    map["role_id"] = bean.role_id!!
                }

                if (null != bean.role_name) {
                    map["role_name"] = bean.role_name!!
                }
                if (null != bean.role_level) {
                    map["role_level"] = bean.role_level!!
                }
                if (null != bean.order_id) {
                    map["order_id"] = bean.order_id!!
                }
                if (null != bean.amount) {
                    map["amount"] = bean.amount!!
                }
                if (null != bean.channel) {
                    map["channel"] = bean.channel!!
                }
                if (null != bean.prodid) {
                    map["prodid"] = bean.prodid!!
                }
                if (null != bean.job_id) {
                    map["job_id"] = bean.job_id!!
                }
                if (null != bean.job_name) {
                    map["job_name"] = bean.job_name!!
                }
                if (null != bean.prod_name) {
                    map["prod_name"] = bean.prod_name!!
                }
                sendEventData("prepay", "track", map)
            }
        }
    }

    /**
     * 支付完成 记录充值事件
     */
    fun setPayFinish(bean: PayStatisBean, pay_map: Map<String, Any>?) {
        if (mAppraisal) {
            // Same gate and fields as setPrePay; only the event name, charge, differs.
            if (mPayPermissions == 0 || (SDKConstant.SDK_STATISTICS_VIP != 0 && !pay_map.isNullOrEmpty())) {
                val map = LinkedHashMap<String, Any>()
                if (!pay_map.isNullOrEmpty()) map.putAll(pay_map!!)
                if (null != bean.server_id) {
                    map["servid"] = bean.server_id!!
                }
                if (null != bean.server_name) {
                    map["server_name"] = bean.server_name!!
                }
                if (null != bean.role_id) {
                    map["role_id"] = bean.role_id!!
                }

                if (null != bean.role_name) {
                    map["role_name"] = bean.role_name!!
                }
                if (null != bean.role_level) {
                    map["role_level"] = bean.role_level!!
                }
                if (null != bean.order_id) {
                    map["order_id"] = bean.order_id!!
                }
                if (null != bean.amount) {
                    map["amount"] = bean.amount!!
                }
                if (null != bean.channel) {
                    map["channel"] = bean.channel!!
                }
                if (null != bean.prodid) {
                    map["prodid"] = bean.prodid!!
                }
                if (null != bean.job_id) {
                    map["job_id"] = bean.job_id!!
                }
                if (null != bean.job_name) {
                    map["job_name"] = bean.job_name!!
                }
                if (null != bean.prod_name) {
                    map["prod_name"] = bean.prod_name!!
                }
                sendEventData("charge", "track", map)
            }
        }
    }

    /**
     * 页面访问事件
     * @param map  自定义参数
     */
    fun setAccessPage(map: Map<String, Any>) {
        if (mAppraisal) {
            sendEventData("pv", "track", map)
        }
    }

    /**
     * 事件，用来统计用户行为
     * @param event_name  行为参数
     * @param map  自定义参数
     */
    fun setOnEvent(event_name: String, map: Map<String, Any>) {
        if (mAppraisal) {
            // The caller picks the event name, while the type is track, as for every event sent
            // from this object.
            sendEventData(event_name, "track", map)
        }
    }

    /**
     * 进入监听时间
     */
    fun onStartTimer() {
        if (mAppraisal) {
            // Both timer methods act only after init; onReception and onBackstage call them as the
            // app moves between foreground and background.
            mTimer.startTimer()
        }
    }

    /**
     * 退出监听时间
     */
    fun onStopTimer() {
        if (mAppraisal) {
            mTimer.stopTimer()
        }
    }

    /**
     * 程序在前台监听事件
     */
    fun onReception() {
        if (mAppraisal) {
            onStartTimer()
            currentTime = System.currentTimeMillis() / 1000
            // Example: backgrounded at 1000 s and foregrounded at 1040 s gives 40 > 30, so a new
            // device_login event is sent; at 1020 s none is sent. The timer restarts either way.
            if (currentTime - lastTime > 30) {
                onDeviceStart()
            }
        }
    }

    /**
     * 程序在后台监听事件
     */
    fun onBackstage() {
        if (mAppraisal) {
            onStopTimer()
            // Stored in whole seconds to match the comparison in onReception.
            lastTime = System.currentTimeMillis() / 1000
        }
    }

    /**
     * 设备信息
     */
    private fun onDeviceStart() {
        if (mAppraisal) {
            sendEventData("device_login", "track")
        }
    }

    /**
     * 获取设备信息
     */
    fun printDeviceInfo() {
        Log.i(TAG, "getDeviceInfo: ${DeviceInfoConstant.getDeviceInfo()}")

    }

    /**
     * 阿里云发送统计事件
     */
    private fun sendEventData(event_name: String, event_type: String, properities: Map<String, Any?>? = null) {
        // The payload is built in order: an optional user block holding the id, an optional boxid,
        // the event block with name, type and time in seconds, then the given properties under the
        // key properities.
        val map = LinkedHashMap<String, Any>()
        if (!mUserId.isNullOrEmpty()) {
            val userMap = LinkedHashMap<String, Any>()
            userMap["id"] = mUserId!!
            map["user"] = userMap
        }
        if (!mBoxId.isNullOrEmpty()) {
            map["boxid"] = mBoxId!!
        }
        val eventMap = LinkedHashMap<String, Any>()
        eventMap["name"] = event_name
        eventMap["type"] = event_type
        eventMap["time"] = (System.currentTimeMillis() / 1000)
        map["event"] = eventMap
        if (properities != null) {
            map["properities"] = properities
        }
        val request = StatisticsEventRequest()
        request.isParse = false
        request.callback = object : BaseHttpRequest.Callback<ResponseBean<Any?>>() {
            override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                Log.e(TAG, "onRequestSuccess: ")
            }

            override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                Log.e(TAG, "onRequestDefeat: ${data?.code}")
                // A 401 code requests a new token; the event is still cached below, so a later
                // init can resend it.
                if (data != null && data.code == 401) {
                    refreshStsToken()
                }
                // These device and app fields are added only on failure, to the same map passed to
                // sendAliYunPostRequest, before it is serialized for the cache.
                map["device"] = DeviceInfoConstant.getDeviceInfo()
                map["net_type"] = GMNetworkUtils.getNetworkType(SDKContextHolder.getContext())
                map["sdk_ver"] = "1.2.1"
                map["app_ver"] = GMAppVersionUtils.getVersionName(SDKContextHolder.getContext())
                map["appid"] = SDKConstant.SDK_APP_ID
                // The channel is written only when it differs from the empty string.
                if ("" != SDKConstant.SDK_CHANNEL) {
                    map["channel"] = SDKConstant.SDK_CHANNEL
                }
                val info = JsonUtils.ObjectToJson(map)
                // 在线时长事件失败不缓存重试
                if (map.toString().indexOf("play_game") == -1) {
                    StatisticsSql.insert(info)
                }
            }
        }
        request.sendAliYunPostRequest(map)
    }

    /**
     * 重试统计事件
     */
    private fun sendEventsData() {
        // Called only from init; each cached row's info goes in as one string element of a list,
        // sent in a single request.
        val list = StatisticsSql.query()
        if (list != null && list.isNotEmpty()) {
            val listMap: MutableList<String> = ArrayList()
            for (bean: StatisticsBean in list) {
                listMap.add(bean.info.toString())
            }
            val request = StatisticsEventRequest()
            request.isParse = false
            request.callback = object : BaseHttpRequest.Callback<ResponseBean<Any?>>() {
                override fun onRequestSuccess(data: ResponseBean<Any?>?) {
                    Log.e(TAG, "sendEventsData----onRequestSuccess: ")
                    // The rows sent are deleted only after the server accepts the batch; on
                    // failure they stay for the next init, as do rows cached meanwhile.
                    StatisticsSql.delete(list.size)
                }

                override fun onRequestDefeat(data: ResponseBean<Any?>?) {
                    Log.e(TAG, "sendEventsData-----onRequestDefeat: ")
                    // A 401 code also requests a new token for later sends.
                    if (data != null && data.code == 401) {
                        refreshStsToken()
                    }
                }
            }
            request.sendPostJsonRequest(listMap)
        }
    }

    /**
     *刷新Token
     */
    internal fun refreshStsToken() {
        // The token request posts an empty body, and RefreshStsTokenCallback handles the reply.
        val map = LinkedHashMap<String, Any>()
        val request = StsTokenRequest()
        request.callback = RefreshStsTokenCallback()
        request.sendPostJsonRequest(map)
    }
}
