package com.galravex.statistics.bean

/**
 * 基础统计数据，即每个统计都需要带上的参数
 */
open class BaseStatisBean {
    //服务器id
    var server_id: String? = null

    //服务器名
    var server_name: String? = null

    //角色id
    var role_id: String? = null

    //角色名
    var role_name: String? = null

    //角色等级
    var role_level: String? = null
}
