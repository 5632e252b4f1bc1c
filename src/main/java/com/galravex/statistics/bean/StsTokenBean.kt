package com.galravex.statistics.bean

/**
 * The log service token from the server: credentials, project, endpoint and logstore.
 */
class StsTokenBean {
    var accessKeyId: String? = null
    var accessKeySecret: String? = null
    var securityToken: String? = null
    var project: String? = null
    var endpoint: String? = null
    var logStore: String? = null
}
