package com.galravex.statistics.bean

/**
 * 角色统计数据
 */
class RoleStatisBean : BaseStatisBean() {
    //职业id
    var job_id: String? = null

    //职业名
    var job_name: String? = null
}
