/*
 * Checks game statistics events (login, register, box id, role, payment, page visits, custom
 * events) and forwards them to StatisConstant, which does the actual recording. Each event comes
 * in two overloads. The overload that takes a map forwards only when
 * SDKConstant.SDK_STATISTICS_VIP is 1. The overload without a map always forwards and passes null
 * as the map. Every check logs an error and returns at the first missing field, so nothing partial
 * is ever forwarded. exitGame clears what StatisConstant holds and then closes the shared
 * database.
 */
package com.galravex.statistics.constant

import android.util.Log
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.db.GmDatabaseHelper
import com.galravex.lib.network.net.HttpConstant
import com.galravex.statistics.bean.PayStatisBean
import com.galravex.statistics.bean.RoleStatisBean

/**
 * description 自有统计管理器
 *
 */
object StatisManager {

    private const val TAG = "StatisManager"

    /**
     * 设置用户登录
     */
    fun setLogin(user_id: String, map: Map<String, Any>?) {
        // An empty id is logged and dropped before any flag is read. A null id cannot reach here
        // because the parameter type is non-null.
        if (user_id.isEmpty()) {
            Log.e(TAG, "setLogin: user_id为空")
            return
        }
        // With the flag at 0 this call is dropped without any log. For example, setLogin("u1",
        // map) records nothing, while setLogin("u1") below still records with a null map.
        if (SDKConstant.SDK_STATISTICS_VIP == 1) StatisConstant.setLogin(user_id, map)
    }

    /**
     * This overload has no VIP gate, so it forwards whatever the value of SDK_STATISTICS_VIP.
     */
    fun setLogin(user_id: String) {
        if (user_id.isEmpty()) {
            Log.e(TAG, "setLogin: user_id为空")
            return
        }
        StatisConstant.setLogin(user_id, null)
    }

    /**
     * 注册
     */
    fun setRegister(user_id: String, map: Map<String, Any>?) {
        if (user_id.isEmpty()) {
            Log.e(TAG, "setRegister: user_id为空")
            return
        }
        // This uses the same gate as the map overload of setLogin, so a non-VIP setting drops this
        // register event without any log.
        if (SDKConstant.SDK_STATISTICS_VIP == 1) StatisConstant.setRegister(user_id, map)
    }

    /**
     * This overload has no VIP gate and always forwards a null map once user_id is non-empty.
     */
    fun setRegister(user_id: String) {
        if (user_id.isEmpty()) {
            Log.e(TAG, "setRegister: user_id为空")
            return
        }
        StatisConstant.setRegister(user_id, null)
    }

    /**
     * 设置盒子id
     */
    fun setBoxID(box_id: String) {
        // The box id is forwarded with no VIP gate and only the empty check.
        if (box_id.isEmpty()) {
            Log.e(TAG, "setBoxID: box_id为空")
            return
        }
        StatisConstant.setBoxID(box_id)
    }

    /**
     * 用户进入游戏角色选服界面统计
     */
    fun enterGame(bean: RoleStatisBean, map: Map<String, Any>?) {
        // Only server_id and job_id are required here. role_id is not checked for this event.
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: job_id为空")
            return
        }
        // Both ids are checked before the gate, so invalid beans log an error even when the gate
        // would drop the event.
        if (SDKConstant.SDK_STATISTICS_VIP == 1) StatisConstant.enterGame(bean, map)
    }

    /**
     * This is the same validation as above but has no gate. The map sent on is null.
     */
    fun enterGame(bean: RoleStatisBean) {
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "enterGame: job_id为空")
            return
        }
        StatisConstant.enterGame(bean, null)
    }

    /**
     * 清除统计信息并关闭数据库
     */
    fun exitGame() {
        // Info is cleared before the database is closed, so the clearing step runs while the
        // database is still open.
        StatisConstant.clearInfo()
        GmDatabaseHelper.close()
    }

    /**
     * 创建角色
     */
    fun setCreateRole(bean: RoleStatisBean, map: Map<String, Any>?) {
        // The checks run in the order role_id, server_id, job_id. Only the first missing field is
        // logged.
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: job_id为空")
            return
        }
        if (SDKConstant.SDK_STATISTICS_VIP == 1) StatisConstant.setCreateRole(bean, map)
    }

    /**
     * This overload has no gate and always forwards null as the map when all three ids are
     * present.
     */
    fun setCreateRole(bean: RoleStatisBean) {
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: server_id为空")
            return
        }
        if (bean.job_id.isNullOrEmpty()) {
            Log.e(TAG, "setCreateRole: job_id为空")
            return
        }
        StatisConstant.setCreateRole(bean, null)
    }

    /**
     * 角色升级统计
     */
    fun setRoleUpgrade(bean: RoleStatisBean) {
        // The role upgrade has a single overload with no map and no VIP gate. It requires role_id
        // and server_id but not job_id.
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleUpgrade: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setRoleUpgrade: server_id为空")
            return
        }
        StatisConstant.setRoleUpgrade(bean)
    }

    /**
     * 玩家调用支付
     */
    fun setPrePay(bean: PayStatisBean, map: Map<String, Any>?) {
        // Only null and exactly 0 are rejected here. For example, an amount of 0 logs and returns,
        // while 1 continues to the order_id check.
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        // The remaining required fields are order_id, channel, role_id and server_id, checked in
        // that order.
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        // All five checks run before the gate, so a valid bean with VIP off is silently dropped.
        if (SDKConstant.SDK_STATISTICS_VIP == 1) StatisConstant.setPrePay(bean, map)
    }

    /**
     * This is identical validation to the map overload, but it forwards unconditionally with a
     * null map.
     */
    fun setPrePay(bean: PayStatisBean) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        StatisConstant.setPrePay(bean, null)
    }

    /**
     * 玩家完成充值
     */
    fun setPayFinish(bean: PayStatisBean, map: Map<String, Any>?) {
        // The completed payment requires more fields than setPrePay: prodid, role_name, role_level
        // and server_name are also required.
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        // A null or empty string fails isNullOrEmpty. A value made only of spaces passes.
        if (bean.prodid.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: prodid为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.role_name.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_name为空")
            return
        }
        if (bean.role_level.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_level为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        if (bean.server_name.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_name为空")
            return
        }
        if (SDKConstant.SDK_STATISTICS_VIP == 1) StatisConstant.setPayFinish(bean, map)
    }

    /**
     * This is the non-gated twin of the method above. All nine fields must be present before
     * StatisConstant receives a null map.
     */
    fun setPayFinish(bean: PayStatisBean) {
        if (bean.amount == null || bean.amount == 0) {
            Log.e(TAG, "setPrePay: amount必填参数为空或amount小于0")
            return
        }
        if (bean.order_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: order_id为空")
            return
        }
        if (bean.channel.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: channel为空")
            return
        }
        if (bean.prodid.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: prodid为空")
            return
        }
        if (bean.role_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_id为空")
            return
        }
        if (bean.role_name.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_name为空")
            return
        }
        if (bean.role_level.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: role_level为空")
            return
        }
        if (bean.server_id.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_id为空")
            return
        }
        if (bean.server_name.isNullOrEmpty()) {
            Log.e(TAG, "setPrePay: server_name为空")
            return
        }
        StatisConstant.setPayFinish(bean, null)
    }

    /**
     * 页面访问统计
     */
    fun setAccessPage(map: Map<String, Any>) {
        // Page visits are forwarded as given, with no validation and no VIP gate.
        StatisConstant.setAccessPage(map)
    }

    /**
     * 自定义事件
     */
    fun setOnEvent(event_name: String, map: Map<String, Any>) {
        // An empty event name is dropped before the VIP and third-party settings are read.
        if (event_name.isEmpty()) {
            Log.e(TAG, "setOnEvent: event_name为空")
            return
        }
        // Only the value 0 takes this branch. Any other value, not just 1, falls to the else
        // branch and forwards.
        if (SDKConstant.SDK_STATISTICS_VIP == 0) {
            // With VIP at 0, the event is forwarded only when SDK_TRIPARTITE equals one of these
            // three constants. Otherwise it is dropped without any log.
            if (HttpConstant.SDK_TRIPARTITE == HttpConstant.UMENG_TRIPARTITE ||
                HttpConstant.SDK_TRIPARTITE == HttpConstant.MONITOR_TRIPARTITE ||
                HttpConstant.SDK_TRIPARTITE == HttpConstant.GAT_TRIPARTITE
            ) {
                StatisConstant.setOnEvent(event_name, map)
            } else if (HttpConstant.SDK_TRIPARTITE == HttpConstant.UMENG_TRIPARTITE) {
                StatisConstant.setOnEvent(event_name, map)
            }
        } else {
            // When VIP is non-zero, the event is forwarded whatever SDK_TRIPARTITE holds.
            StatisConstant.setOnEvent(event_name, map)
        }
    }

    /**
     * 开启定时器
     */
    internal fun onStartTimer() {
        // This is internal, so only code in the same module can start the timer. Stopping it goes
        // through onStopTimer below.
        StatisConstant.onStartTimer()
    }

    /**
     * 关闭定时器
     */
    internal fun onStopTimer() {
        StatisConstant.onStopTimer()
    }

    /**
     * This delegates directly, with no checks and no gate.
     */
    fun printDeviceInfo() {
        StatisConstant.printDeviceInfo()
    }
}
